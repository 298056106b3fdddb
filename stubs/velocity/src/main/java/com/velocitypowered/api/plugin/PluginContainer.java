// Stand-in for Velocity's API (stubs/velocity): one loaded plugin.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginContainer {

    Optional<?> getInstance();
}

// Stand-in for Velocity's API (stubs/velocity): the plugins the proxy has loaded.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> getPlugin(String id);
}

// Stand-in for Velocity's API (stubs/velocity): registers listeners for events.
package com.velocitypowered.api.event;

public interface EventManager {

    void register(Object plugin, Object listener);
}

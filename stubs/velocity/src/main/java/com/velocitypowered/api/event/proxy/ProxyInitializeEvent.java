// Stand-in for Velocity's API (stubs/velocity): fired once the plugins are loaded.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}

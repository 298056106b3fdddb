// Stand-in for Velocity's API (stubs/velocity): fired when the proxy stops.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}

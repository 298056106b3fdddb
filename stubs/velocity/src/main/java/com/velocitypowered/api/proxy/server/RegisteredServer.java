// Stand-in for Velocity's API (stubs/velocity): a backend server the proxy knows.
package com.velocitypowered.api.proxy.server;

public interface RegisteredServer {

    ServerInfo getServerInfo();
}

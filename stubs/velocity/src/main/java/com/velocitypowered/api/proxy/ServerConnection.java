// Stand-in for Velocity's API (stubs/velocity): a player's link to the backend server they are on.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

public interface ServerConnection {

    ServerInfo getServerInfo();
}

// Stand-in for Velocity's API (stubs/velocity): a player connected to the proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {

    String getUsername();

    UUID getUniqueId();

    Optional<ServerConnection> getCurrentServer();

    InetSocketAddress getRemoteAddress();

    void disconnect(Component reason);
}

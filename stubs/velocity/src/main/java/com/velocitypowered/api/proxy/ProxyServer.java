// Stand-in for Velocity's API (stubs/velocity): the proxy as its plugins see it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {

    CommandManager getCommandManager();

    EventManager getEventManager();

    PluginManager getPluginManager();

    Collection<Player> getAllPlayers();

    Optional<Player> getPlayer(String username);

    Optional<Player> getPlayer(UUID uuid);
}

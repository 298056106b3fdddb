package net.calvolor.ssproxy.listeners;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.Optional;

import net.calvolor.ssproxy.Ssproxy;
import net.calvolor.ssproxy.commands.SsproxyCommand;
import net.calvolor.ssproxy.managers.BanManager;
import net.calvolor.ssproxy.managers.WhitelistManager;

public class ConnectionListener {
    private final Ssproxy plugin;

    public ConnectionListener(Ssproxy plugin) {
        this.plugin = plugin;
    }

    /**
     * A player with an active ban is refused with the ban screen. Otherwise, while the whitelist is
     * on, a player whose UUID is not listed is refused.
     */
    @Subscribe
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();

        Optional<BanManager.BanInfo> banInfo = plugin.getBanManager().getActiveBan(player.getUniqueId(), player.getUsername());
        if (banInfo.isPresent()) {
            BanManager.BanInfo ban = banInfo.get();
            event.setResult(ResultedEvent.ComponentResult.denied(
                    SsproxyCommand.createBanMessage(plugin, ban.reason(), ban.bannedBy(), ban.getFormattedDuration())));
            return;
        }

        WhitelistManager whitelist = plugin.getWhitelistManager();
        if (whitelist.isEnabled() && !whitelist.isWhitelisted(player.getUniqueId())) {
            event.setResult(ResultedEvent.ComponentResult.denied(plugin.getMessageManager().component("whitelist.not_whitelisted")));
        }
    }

    /**
     * The first server of a connection records the player; a later switch only updates the server.
     */
    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String serverName = event.getServer().getServerInfo().getName();

        if (event.getPreviousServer().isEmpty()) {
            String ip = player.getRemoteAddress().getAddress().getHostAddress();
            plugin.getPlayerDataManager().updatePlayer(player.getUniqueId(), player.getUsername(), ip, serverName);
        } else {
            plugin.getPlayerDataManager().updateServer(player.getUniqueId(), serverName);
        }
    }

    /**
     * Forgets the player's reply partner, and stamps the server they left from as last seen.
     */
    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        plugin.getMessageManager().removePlayer(player.getUniqueId());
        player.getCurrentServer().ifPresent(conn ->
                plugin.getPlayerDataManager().updateServer(player.getUniqueId(), conn.getServerInfo().getName()));
    }
}

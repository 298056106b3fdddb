package net.calvolor.ssproxy.managers;

import com.velocitypowered.api.proxy.Player;

import net.kyori.adventure.text.Component;
import net.calvolor.ssproxy.Ssproxy;

/**
 * Sends global chat to every player on every server. Global chat is on when the proxy starts, and
 * /ssproxy globalchat turns it off and on until the next start.
 */
public class GlobalChatManager {

    private final Ssproxy plugin;
    private volatile boolean enabled = true;

    public GlobalChatManager(Ssproxy plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Send a message to all players on all servers
     */
    public void sendGlobalMessage(Player sender, String message) {
        String serverName = sender.getCurrentServer()
                .map(conn -> conn.getServerInfo().getName())
                .orElse("Unknown");

        Component component = plugin.getMessageManager().component(
                "globalchat.format",
                "server", serverName,
                "sender", sender.getUsername(),
                "message", message);

        for (Player player : plugin.getServer().getAllPlayers()) {
            player.sendMessage(component);
        }

        plugin.getLogger().info("[GlobalChat] [" + serverName + "] " + sender.getUsername() + ": " + message);
    }
}

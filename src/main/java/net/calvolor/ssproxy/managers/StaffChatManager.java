/*
 * Delivers staff chat lines from three origins (a player, the Discord bridge, or the console) to
 * every online player who holds the configured staff permission. Each path reads prefix and
 * permission from the config manager on every call, formats the line through the message manager
 * with a template key per origin, sends it and logs it. Player and console lines are also
 * forwarded to the Discord bot when one exists. Lines that came from Discord are not forwarded
 * back.
 */
package net.calvolor.ssproxy.managers;

import com.velocitypowered.api.proxy.Player;

import net.kyori.adventure.text.Component;
import net.calvolor.ssproxy.Ssproxy;

public class StaffChatManager {

    private final Ssproxy plugin;

    public StaffChatManager(Ssproxy plugin) {
        this.plugin = plugin;
    }

    /**
     * Send a message to all staff members
     */
    public void sendStaffMessage(Player sender, String message) {
        String prefix = plugin.getConfigManager().getStaffChatPrefix();
        String permission = plugin.getConfigManager().getStaffChatPermission();

        // A sender who is not yet connected to a backend server is labelled Unknown.
        String serverName = sender.getCurrentServer()
                .map(conn -> conn.getServerInfo().getName())
                .orElse("Unknown");

        // Create message component
        Component component = plugin.getMessageManager().component(
                "staffchat.format.server_message",
                "prefix", prefix,
                "server", serverName,
                "sender", sender.getUsername(),
                "message", message);

        // Send to all staff
        for (Player player : plugin.getServer().getAllPlayers()) {
            // The sender sees their own line only if they hold the permission themselves.
            if (player.hasPermission(permission)) {
                player.sendMessage(component);
            }
        }

        // Log the message
        plugin.getLogger().info("[StaffChat] [" + serverName + "] " + sender.getUsername() + ": " + message);

        // Send to Discord
        if (plugin.getDiscordBot() != null) {
            // A null bot means nothing goes to Discord. In-game delivery above happens either way.
            plugin.getDiscordBot().sendStaffChatMessage(sender.getUsername(), serverName, message);
        }
    }

    /**
     * Send a staff message from Discord
     */
    public void sendStaffMessageFromDiscord(String username, String message) {
        String prefix = plugin.getConfigManager().getStaffChatPrefix();
        String permission = plugin.getConfigManager().getStaffChatPermission();

        Component component = plugin.getMessageManager().component(
                "staffchat.format.discord_message",
                "prefix", prefix,
                "sender", username,
                "message", message);

        // Same delivery as for player messages, but there is no Discord forwarding after it, so a
        // line relayed from Discord is not echoed back into it.
        for (Player player : plugin.getServer().getAllPlayers()) {
            if (player.hasPermission(permission)) {
                player.sendMessage(component);
            }
        }

        plugin.getLogger().info("[StaffChat] [Discord] " + username + ": " + message);
    }

    public void sendStaffMessageFromConsole(String message) {
        String prefix = plugin.getConfigManager().getStaffChatPrefix();
        String permission = plugin.getConfigManager().getStaffChatPermission();

        // Create message component
        Component component = plugin.getMessageManager().component(
                "staffchat.format.console_message",
                "prefix", prefix,
                "message", message);

        // Send to all staff
        for (Player player : plugin.getServer().getAllPlayers()) {
            if (player.hasPermission(permission)) {
                player.sendMessage(component);
            }
        }

        // Log the message
        plugin.getLogger().info("[StaffChat] [Console]: " + message);

        // Send to Discord
        if (plugin.getDiscordBot() != null) {
            // Console lines reach Discord with the fixed sender Console and the fixed server
            // Proxy.
            plugin.getDiscordBot().sendStaffChatMessage("Console", "Proxy", message);
        }
    }
}

/*
 * Handles /reply by sending the player's message to whoever MessageManager stores as that player's
 * reply target. It refuses non-players, empty argument lists, players with no stored target and
 * targets no longer on the proxy, each with its own reply. Delivery happens in the static
 * sendPrivateMessage, which also records the sender's new reply target and logs the message, so
 * repeated replies keep going to the same player.
 */
package net.calvolor.ssproxy.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.calvolor.ssproxy.Ssproxy;

public class ReplyCommand implements SimpleCommand {

    private final Ssproxy plugin;

    public ReplyCommand(Ssproxy plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(SimpleCommand.Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        if (!(source instanceof Player sender)) {
            source.sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return;
        }

        if (args.length < 1) {
            sender.sendMessage(Component.text("Usage: /reply <message>", NamedTextColor.RED));
            return;
        }

        // Get reply target
        UUID targetUuid = plugin.getMessageManager().getReplyTarget(sender.getUniqueId());
        // A null target means no reply target is stored for this player, so there is nobody to
        // reply to.
        if (targetUuid == null) {
            sender.sendMessage(plugin.getMessageManager().component("reply.none"));
            return;
        }

        // Get target player
        Optional<Player> targetOpt = plugin.getServer().getPlayer(targetUuid);
        // The stored UUID can outlive the target's session; an empty Optional means that player is
        // not connected to the proxy now.
        if (targetOpt.isEmpty()) {
            sender.sendMessage(plugin.getMessageManager().component("reply.target_offline"));
            return;
        }

        Player target = targetOpt.get();
        // Joined with single spaces but, unlike /gchat, neither trimmed nor checked for emptiness.
        String message = String.join(" ", args);

        sendPrivateMessage(plugin, sender, target, message);
    }

    /**
     * Sends the message to both players, pairs them for /reply, and logs it to Discord and the
     * console. MessageCommand sends through here too.
     */
    static void sendPrivateMessage(Ssproxy plugin, Player sender, Player target, String message) {
        // Format messages
        Component senderMsg = plugin.getMessageManager().component(
                "msg.format.sender",
                "target", target.getUsername(),
                "message", message
        );

        Component receiverMsg = plugin.getMessageManager().component(
                "msg.format.receiver",
                "sender", sender.getUsername(),
                "message", message
        );

        // Send messages
        sender.sendMessage(senderMsg);
        // Only the sender's entry is updated below, so the receiver's own /reply target is left
        // unchanged by this message.
        target.sendMessage(receiverMsg);

        // Update the sender's reply target
        plugin.getMessageManager().setReplyTarget(sender.getUniqueId(), target.getUniqueId());

        // Log to Discord
        if (plugin.getDiscordBot() != null) {
            // A player not currently connected to a backend server has no connection, so "Unknown"
            // is logged as the server name.
            String senderServer = sender.getCurrentServer().map(conn -> conn.getServerInfo().getName()).orElse("Unknown");
            String targetServer = target.getCurrentServer().map(conn -> conn.getServerInfo().getName()).orElse("Unknown");

            plugin.getDiscordBot().sendPrivateMessageLog(
                    sender.getUsername(),
                    senderServer,
                    target.getUsername(),
                    targetServer,
                    message
            );
        }

        // Log to console
        plugin.getLogger().info("[MSG] " + sender.getUsername() + " -> " + target.getUsername() + ": " + message);
    }

}

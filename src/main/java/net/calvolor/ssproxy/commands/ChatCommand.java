/*
 * Handles /gchat: a player's arguments become one message that GlobalChatManager.sendGlobalMessage
 * sends, after a chain of checks that each stop with a reply. The checks run in a fixed order:
 * player source, at least one argument, the ssproxy.chat.global permission, global chat enabled,
 * the player not globally muted, and finally a non-empty message.
 */
package net.calvolor.ssproxy.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.calvolor.ssproxy.Ssproxy;

public class ChatCommand implements SimpleCommand {

    private final Ssproxy plugin;

    public ChatCommand(Ssproxy plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(final Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // Console and other non-player sources are refused, since the mute check and the send both
        // need a Player.
        if (!(source instanceof Player player)) {
            source.sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return;
        }

        // Usage is shown before the permission check, so a player lacking ssproxy.chat.global who
        // types bare /gchat still sees usage.
        if (args.length < 1) {
            sendUsage(player);
            return;
        }

        // Check permission
        if (!player.hasPermission("ssproxy.chat.global")) {
            player.sendMessage(plugin.getMessageManager().component("chat.no_permission_global"));
            return;
        }

        // Check if global chat is enabled
        if(!plugin.getGlobalChatManager().isEnabled()){
            player.sendMessage(plugin.getMessageManager().component("globalchat.disabled"));
            return;
        }

        // Check if player is globally muted
        if(plugin.getGlobalMuteManager().isMuted(player.getUniqueId(), player.getUsername())){
            player.sendMessage(plugin.getMessageManager().component("globalchat.muted"));
            return;
        }

        // Join message
        String message = String.join(" ", args).trim();

        // Arguments are joined with single spaces and trimmed, so ["hello", "world"] becomes
        // "hello world", while arguments that join to only whitespace land here and show usage.
        if(message.isEmpty()){
            sendUsage(player);
            return;
        }

        plugin.getGlobalChatManager().sendGlobalMessage(player, message);
    }

    private void sendUsage(Player player) {
        player.sendMessage(Component.text("Global Chat:", NamedTextColor.GOLD));
        player.sendMessage(Component.text("/gchat <message>", NamedTextColor.YELLOW)
                .append(Component.text(" - Send a message to all servers", NamedTextColor.GRAY)));
    }

    /**
     * Always completes immediately with an empty list, so no suggestions are offered.
     */
    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        // No tab completion
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

}

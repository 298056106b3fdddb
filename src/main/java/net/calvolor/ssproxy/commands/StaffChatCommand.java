/*
 * Handles /staffchat and /sc: the arguments are joined into one message and passed to
 * StaffChatManager, attributed to the sending player or, for any other source, sent as a console
 * message. Access is gated by the permission node named in the configuration, and bare or blank
 * input shows usage instead.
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

public class StaffChatCommand implements SimpleCommand {

    private final Ssproxy plugin;

    public StaffChatCommand(Ssproxy plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(final Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // If no arguments provided, show usage
        if (args.length == 0) {
            sendUsage(source);
            return;
        }

        // Trimming lets whitespace-only arguments fall into the usage branch below rather than
        // sending a blank message.
        String message = String.join(" ", args).trim();

        if(message.isEmpty()){
            sendUsage(source);
            return;
        }

        // Any source that is not a player, including the console, takes the console path.
        if (source instanceof Player player) {
            plugin.getStaffChatManager().sendStaffMessage(player, message);
        } else {
            // Console sending StaffChat message
            plugin.getStaffChatManager().sendStaffMessageFromConsole(message);
        }
    }

    private void sendUsage(CommandSource source) {
        source.sendMessage(Component.text("Staff Chat:", NamedTextColor.GOLD));
        source.sendMessage(Component.text("/sc <message>", NamedTextColor.YELLOW)
                .append(Component.text(" - Send a message to staff chat", NamedTextColor.GRAY)));
    }

    /**
     * Velocity consults this before executing; the node is read from ConfigManager on each call
     * rather than cached.
     */
    @Override
    public boolean hasPermission(final Invocation invocation) {
        return invocation.source().hasPermission(plugin.getConfigManager().getStaffChatPermission());
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        // No tab completion
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

}

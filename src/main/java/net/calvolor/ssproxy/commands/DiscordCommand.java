/*
 * Answers /discord from any source, player or console, with the message stored under the
 * discord.link key; arguments are ignored.
 */
package net.calvolor.ssproxy.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.calvolor.ssproxy.Ssproxy;

public class DiscordCommand implements SimpleCommand {

    private final Ssproxy plugin;

    public DiscordCommand(Ssproxy plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(final Invocation invocation) {
        // There is no player check or permission override, so every source gets the same reply.
        CommandSource source = invocation.source();

        // Send the discord link message
        source.sendMessage(plugin.getMessageManager().component("discord.link"));
    }

    /**
     * Returns an already-completed empty list, so no suggestions are offered for any input.
     */
    @Override
    public CompletableFuture<List<String>> suggestAsync(final Invocation invocation) {
        // No arguments, return empty suggestions
        return CompletableFuture.completedFuture(List.of());
    }

}

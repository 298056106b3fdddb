/*
 * Handles the private-message command and its aliases by resolving the first argument to an online
 * player and joining the remaining words into the text. Delivery and reply pairing are left to
 * ReplyCommand.sendPrivateMessage, so /msg and /reply behave the same. Tab completion is built
 * synchronously and offers online usernames only while the first argument is being typed.
 */
package net.calvolor.ssproxy.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.calvolor.ssproxy.Ssproxy;

/**
 * Handles /msg and its aliases whisper, w and tell, sending a private message to an online player
 * the same way /reply does, and pairing the two players for /reply.
 */
public class MessageCommand implements SimpleCommand {

    private final Ssproxy plugin;

    public MessageCommand(Ssproxy plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(SimpleCommand.Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // Only a Player can be the sender, because sendPrivateMessage needs a Player to pair with
        // the target; console and other sources stop here.
        if (!(source instanceof Player sender)) {
            source.sendMessage(Component.text("This command can only be used by players.", NamedTextColor.RED));
            return;
        }

        // A target and at least one word of text are both required, so "/msg Bob" alone gets the
        // usage line.
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /msg <player> <message>", NamedTextColor.RED));
            return;
        }

        Optional<Player> targetOpt = plugin.getServer().getPlayer(args[0]);
        if (targetOpt.isEmpty()) {
            // The offline notice fills its "player" placeholder with the name exactly as it was
            // typed.
            sender.sendMessage(plugin.getMessageManager().component("msg.player_offline", "player", args[0]));
            return;
        }

        // Every argument after the target is rejoined with single spaces, so "/w Bob hi there"
        // sends "hi there".
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        ReplyCommand.sendPrivateMessage(plugin, sender, targetOpt.get(), message);
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(SimpleCommand.Invocation invocation) {
        String[] args = invocation.arguments();
        List<String> suggestions = new ArrayList<>();

        // Online player names for the first argument, matched ignoring case.
        if (args.length <= 1) {
            // With no arguments yet, the empty prefix matches every online player. Once a second
            // argument has started, args.length is above 1 and the list stays empty.
            String input = args.length == 0 ? "" : args[0].toLowerCase();
            for (Player player : plugin.getServer().getAllPlayers()) {
                if (player.getUsername().toLowerCase().startsWith(input)) {
                    suggestions.add(player.getUsername());
                }
            }
        }
        // The list is complete by this point, so the future is returned already finished.
        return CompletableFuture.completedFuture(suggestions);
    }

}

/*
 * Keeps muted players from chatting across the proxy. On each chat event it asks the plugin's mute
 * manager for an active mute by UUID or username. If one is found, it replaces the chat text and
 * sends the player the mute reason and remaining time through the message manager.
 */
package net.calvolor.ssproxy.listeners;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.Optional;

import net.calvolor.ssproxy.Ssproxy;
import net.calvolor.ssproxy.managers.MuteManager;

public class ChatListener {
    private static final String SUPPRESSED_CHAT_MESSAGE = "\u200B";
    private final Ssproxy plugin;

    public ChatListener(Ssproxy plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        Player player = event.getPlayer();

        // Check if player is muted
        Optional<MuteManager.MuteInfo> muteInfo = plugin.getMuteManager().getActiveMute(player.getUniqueId(), player.getUsername());

        if (muteInfo.isPresent()) {
            // Suppress the chat message by replacing it with an invisible, non-empty one.
            event.setResult(PlayerChatEvent.ChatResult.message(SUPPRESSED_CHAT_MESSAGE));

            // Send mute message to player
            MuteManager.MuteInfo mute = muteInfo.get();
            // Permanent mutes get the &c colour code and timed ones &e. The code is put in front
            // of the duration text before the template fills {duration}.
            String duration = mute.getFormattedDuration("Permanent", "Expired");
            String durationColor = mute.isPermanent() ? "&c" : "&e";
            player.sendMessage(plugin.getMessageManager().component(
                    "chat.mute.active",
                    "reason", mute.reason(),
                    "duration", durationColor + duration
            ));
        }
    }
}

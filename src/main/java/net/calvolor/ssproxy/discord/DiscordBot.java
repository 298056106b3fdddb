package net.calvolor.ssproxy.discord;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.calvolor.ssproxy.Ssproxy;

/**
 * Bridges staff chat, broadcasts and private message logs to the Discord channels named in config,
 * and passes staff chat written in Discord back to in-game staff. Until the bot has connected, or
 * after its login failed, messages for Discord are dropped.
 */
public class DiscordBot extends ListenerAdapter {

    private final Ssproxy plugin;
    private volatile JDA jda;

    public DiscordBot(Ssproxy plugin) {
        this.plugin = plugin;
    }

    /**
     * Logs in on a thread of its own, so the proxy's start is not held up by Discord.
     */
    public void start() {
        Thread login = new Thread(() -> {
            try {
                jda = JDABuilder.createLight(plugin.getConfigManager().getDiscordToken(),
                                GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT)
                        .addEventListeners(this)
                        .build();
            } catch (Exception e) {
                plugin.getLogger().error("Failed to log in to Discord! The proxy runs on without it.", e);
            }
        }, "ssproxy-discord-login");
        login.setDaemon(true);
        login.start();
    }

    public void shutdown() {
        if (jda != null) {
            jda.shutdown();
        }
    }

    /**
     * Staff chat written in the staff chat channel by a person, not a bot, reaches in-game staff.
     */
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        if (event.getAuthor().isBot() || !event.getChannel().getId().equals(plugin.getConfigManager().getDiscordStaffChatChannelId())) {
            return;
        }
        plugin.getStaffChatManager().sendStaffMessageFromDiscord(event.getAuthor().getName(), event.getMessage().getContentDisplay());
    }

    public void sendStaffChatMessage(String username, String server, String message) {
        send(plugin.getConfigManager().getDiscordStaffChatChannelId(), "[" + server + "] " + username + ": " + message);
    }

    public void sendBroadcastMessage(String message) {
        send(plugin.getConfigManager().getDiscordBroadcastChannelId(), message);
    }

    public void sendPrivateMessageLog(String sender, String senderServer, String target, String targetServer, String message) {
        send(plugin.getConfigManager().getDiscordMsgChannelId(),
                "[" + senderServer + "] " + sender + " -> [" + targetServer + "] " + target + ": " + message);
    }

    private void send(String channelId, String text) {
        JDA current = jda;
        if (current == null || current.getStatus() != JDA.Status.CONNECTED) {
            return;
        }
        TextChannel channel = current.getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warn("Discord channel " + channelId + " was not found.");
            return;
        }
        channel.sendMessage(text).queue();
    }
}

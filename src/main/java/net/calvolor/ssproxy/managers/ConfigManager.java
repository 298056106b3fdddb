/*
 * Reads config.properties from the plugin data directory into typed fields and hands them out
 * through getters. The constructor does not read the file: loadConfig, or reloadConfig which only
 * calls it, must run first, or every getter returns null or false. A missing file is first written
 * from a built-in template and then parsed with java.util.Properties. Each key falls back to a
 * hard-coded default when it is absent.
 */
package net.calvolor.ssproxy.managers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.calvolor.ssproxy.Ssproxy;

public class ConfigManager {
    private final Ssproxy plugin;
    private final Path configPath;
    /**
     * The same Properties object is reused across reloads and cleared before each read.
     */
    private Properties config;
    
    // Settings
    private String discordToken;
    private String discordStaffChatChannelId;
    private String discordBroadcastChannelId;
    private String discordMsgChannelId;
    private boolean discordEnabled;
    private String staffChatPrefix;
    private String broadcastPrefix;
    private String staffChatPermission;
    private String broadcastPermission;

    public ConfigManager(Ssproxy plugin) {
        this.plugin = plugin;
        this.configPath = plugin.getDataDirectory().resolve("config.properties");
        this.config = new Properties();
    }

    public void loadConfig() {
        try {
            Files.createDirectories(plugin.getDataDirectory());

            if (!Files.exists(configPath)) {
                createDefaultConfig();
            }

            try (InputStream is = Files.newInputStream(configPath)) {
                // Cleared first, so a key removed from the file falls back to its default.
                config.clear();
                config.load(is);
            }

            // Load settings
            discordEnabled = Boolean.parseBoolean(config.getProperty("discord.enabled", "false"));
            // The empty-string defaults apply only when a key is absent. A freshly written file
            // carries the template's placeholder values instead, so those are what get loaded.
            discordToken = config.getProperty("discord.token", "");
            discordStaffChatChannelId = config.getProperty("discord.staffchat-channel-id", "");
            discordBroadcastChannelId = config.getProperty("discord.broadcast-channel-id", "");
            discordMsgChannelId = config.getProperty("discord.msg-channel-id", "");
            // These defaults match the template's values, including the trailing space.
            staffChatPrefix = config.getProperty("staffchat.prefix", "&8[&bStaffchat&8] &7>>&r ");
            broadcastPrefix = config.getProperty("broadcast.prefix", "&8[&cNetwork Broadcast&8] &7>>&r ");
            staffChatPermission = config.getProperty("staffchat.permission", "ssproxy.staffchat");
            broadcastPermission = config.getProperty("broadcast.permission", "ssproxy.broadcast");

            plugin.getLogger().info("Configuration loaded successfully!");
        } catch (IOException e) {
            // The fields are assigned only after a successful read. On failure they keep the
            // previous load's values, or null and false before any load.
            plugin.getLogger().error("Failed to load configuration!", e);
        }
    }

    private void createDefaultConfig() throws IOException {
        // Text blocks strip trailing spaces, so the prefixes end in the \s escape to keep one.
        // Properties.load keeps trailing whitespace in a value, so that space survives into the
        // prefix.
        String defaultConfig = """
                # ssproxy Configuration
                
                # Discord Integration
                discord.enabled=false
                discord.token=YOUR_BOT_TOKEN_HERE
                discord.staffchat-channel-id=YOUR_CHANNEL_ID_HERE
                discord.broadcast-channel-id=YOUR_CHANNEL_ID_HERE
                discord.msg-channel-id=YOUR_CHANNEL_ID_HERE
                
                # Staff Chat Settings
                # Use & for color codes
                staffchat.prefix=&8[&bStaffchat&8] &7>>&r\s
                staffchat.permission=ssproxy.staffchat
                
                # Broadcast Settings
                broadcast.prefix=&8[&cNetwork Broadcast&8] &7>>&r\s
                broadcast.permission=ssproxy.broadcast
                """;

        // This runs only when the file is absent, so an existing file with user edits is never
        // overwritten.
        Files.writeString(configPath, defaultConfig);
        plugin.getLogger().info("Created default configuration file.");
    }

    public void reloadConfig() {
        loadConfig();
    }

    // Getters
    public boolean isDiscordEnabled() {
        return discordEnabled;
    }

    public String getDiscordToken() {
        return discordToken;
    }

    public String getDiscordStaffChatChannelId() {
        return discordStaffChatChannelId;
    }

    public String getDiscordBroadcastChannelId() {
        return discordBroadcastChannelId;
    }

    public String getDiscordMsgChannelId() {
        return discordMsgChannelId;
    }

    public String getStaffChatPrefix() {
        return staffChatPrefix;
    }

    public String getBroadcastPrefix() {
        return broadcastPrefix;
    }

    public String getStaffChatPermission() {
        return staffChatPermission;
    }

    public String getBroadcastPermission() {
        return broadcastPermission;
    }
}

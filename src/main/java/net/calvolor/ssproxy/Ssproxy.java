/*
 * Main Velocity plugin class that builds every manager on proxy start-up, wires commands and
 * listeners to them, and closes some of them on shutdown. Velocity constructs it with the injected
 * proxy, logger and data folder, then fires the initialize event. There, configuration loads
 * first, managers are created in a fixed order, the Discord bot starts only when enabled, and
 * commands and listeners are registered last. Managers, the bot and the commands all receive this
 * instance and reach one another through its getters, so those getters return null until
 * initialization has assigned the fields.
 */
package net.calvolor.ssproxy;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import net.calvolor.ssproxy.commands.ChatCommand;
import net.calvolor.ssproxy.commands.DiscordCommand;
import net.calvolor.ssproxy.commands.MessageCommand;
import net.calvolor.ssproxy.commands.ReplyCommand;
import net.calvolor.ssproxy.commands.SsproxyCommand;
import net.calvolor.ssproxy.commands.StaffChatCommand;
import net.calvolor.ssproxy.discord.DiscordBot;
import net.calvolor.ssproxy.listeners.ChatListener;
import net.calvolor.ssproxy.listeners.ConnectionListener;
import net.calvolor.ssproxy.managers.BanManager;
import net.calvolor.ssproxy.managers.ConfigManager;
import net.calvolor.ssproxy.managers.GlobalChatManager;
import net.calvolor.ssproxy.managers.GlobalMuteManager;
import net.calvolor.ssproxy.managers.MessageManager;
import net.calvolor.ssproxy.managers.MuteManager;
import net.calvolor.ssproxy.managers.PlayerDataManager;
import net.calvolor.ssproxy.managers.StaffChatManager;
import net.calvolor.ssproxy.managers.WhitelistManager;

import org.slf4j.Logger;

@Plugin(
        id = "ssproxy",
        name = "ssproxy",
        version = BuildConstants.VERSION,
        description = "Custom proxy plugin for CalvoLor network",
        authors = {"CalvoLor"}
)
public class Ssproxy {

    // Injected values, set once in the constructor and never changed afterwards.
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // Assigned only in onProxyInitialization; each stays null before that event, so anything
    // reading a getter must run after it.
    private ConfigManager configManager;
    private StaffChatManager staffChatManager;
    private WhitelistManager whitelistManager;
    private PlayerDataManager playerDataManager;
    private BanManager banManager;
    private MuteManager muteManager;
    private GlobalMuteManager globalMuteManager;
    private MessageManager messageManager;
    private GlobalChatManager globalChatManager;
    // Left null when Discord is disabled in the config; callers such as ReplyCommand check for
    // null before logging to it.
    private DiscordBot discordBot;

    // Velocity builds the plugin through Guice and supplies these three values; @DataDirectory
    // selects this plugin's own data folder. Managers are built later in the initialize event
    // rather than here.
    @Inject
    public Ssproxy(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        logger.info("Starting SS Proxy Protocol!");

        // 1. Initialize Configuration
        configManager = new ConfigManager(this);
        // Loaded before any manager is built, since the Discord check below reads it.
        configManager.loadConfig();

        // 2. Initialize Managers
        staffChatManager = new StaffChatManager(this);
        // Each manager is assigned to its field before the next one is constructed, so a later
        // manager can already reach an earlier one through the getters. Only the whitelist and
        // player data managers are told to load here.
        whitelistManager = new WhitelistManager(this);
        whitelistManager.load();
        
        playerDataManager = new PlayerDataManager(this);
        playerDataManager.load();
        
        banManager = new BanManager(this);
        muteManager = new MuteManager(this);
        globalMuteManager = new GlobalMuteManager(this);
        messageManager = new MessageManager(this);
        globalChatManager = new GlobalChatManager(this);

        // 3. Initialize Discord Bot (only if enabled)
        if (configManager.isDiscordEnabled()) {
            discordBot = new DiscordBot(this);
            discordBot.start();
        }

        // 4. Register Commands
        registerCommands();

        // 5. Register Listeners
        registerListeners();

        logger.info("SSProxy has been enabled!");
    }

    // Each resource is null-checked because the bot exists only when enabled and the fields stay
    // null if initialization never reached them. The bot is shut down first, then the ban, mute
    // and global mute managers are closed; the other managers get no shutdown call here.
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Shutdown Discord Bot
        if (discordBot != null) {
            discordBot.shutdown();
        }
        
        // Close BanManager
        if (banManager != null) {
            banManager.close();
        }
        
        // Close MuteManager
        if (muteManager != null) {
            muteManager.close();
        }
        
        // Close GlobalMuteManager
        if (globalMuteManager != null) {
            globalMuteManager.close();
        }
        
        logger.info("SSProxy has been disabled!");
    }

    // Registers six commands, each with a CommandMeta naming its primary label, any aliases and
    // this plugin as owner: staffchat/sc, discord, ssproxy, msg/whisper/w/tell, reply/r, and
    // gchat, which maps to ChatCommand. It runs after all managers exist, so commands executing
    // later find the managers assigned.
    private void registerCommands() {
        CommandManager commandManager = server.getCommandManager();

        // StaffChat command
        CommandMeta staffChatMeta = commandManager.metaBuilder("staffchat")
                .aliases("sc")
                .plugin(this)
                .build();
        commandManager.register(staffChatMeta, new StaffChatCommand(this));

        // Discord command
        CommandMeta discordMeta = commandManager.metaBuilder("discord")
                .plugin(this)
                .build();
        commandManager.register(discordMeta, new DiscordCommand(this));

        // Ssproxy command
        CommandMeta ssproxyMeta = commandManager.metaBuilder("ssproxy")
                .plugin(this)
                .build();
        commandManager.register(ssproxyMeta, new SsproxyCommand(this));

        // Message command (whisper)
        CommandMeta msgMeta = commandManager.metaBuilder("msg")
                .aliases("whisper", "w", "tell")
                .plugin(this)
                .build();
        commandManager.register(msgMeta, new MessageCommand(this));

        // Reply command
        CommandMeta replyMeta = commandManager.metaBuilder("reply")
                .aliases("r")
                .plugin(this)
                .build();
        commandManager.register(replyMeta, new ReplyCommand(this));

        // Global chat command
        CommandMeta gChatMeta = commandManager.metaBuilder("gchat")
                .plugin(this)
                .build();
        commandManager.register(gChatMeta, new ChatCommand(this));
    }

    // Registered last, after the commands, with this plugin as owner so Velocity ties the
    // listeners to it.
    private void registerListeners() {
        // Register chat listener
        server.getEventManager().register(this, new ChatListener(this));
        
        // Register connection listener
        server.getEventManager().register(this, new ConnectionListener(this));
    }

    // Getters
    public ProxyServer getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    // Like the other manager getters, returns null if called before onProxyInitialization.
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public StaffChatManager getStaffChatManager() {
        return staffChatManager;
    }

    public WhitelistManager getWhitelistManager() {
        return whitelistManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public BanManager getBanManager() {
        return banManager;
    }

    public MuteManager getMuteManager() {
        return muteManager;
    }

    public GlobalMuteManager getGlobalMuteManager() {
        return globalMuteManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public GlobalChatManager getGlobalChatManager() {
        return globalChatManager;
    }

    // Returns null whenever Discord is disabled, so callers must check before use.
    public DiscordBot getDiscordBot() {
        return discordBot;
    }

}

/*
 * Implements the proxy-wide /ssproxy command. execute lowercases the first argument and hands
 * control to one handler per subcommand. Each handler checks its own permission node, validates
 * the argument count, and then acts through managers reached via the plugin before replying with
 * message-file keys or inline Adventure text. The ban, tempban, mute, tempmute and muteglobal
 * handlers resolve their target the same way: first an online player, then stored player data,
 * otherwise the typed name with no UUID. Shared helpers parse and format durations, render
 * last-seen times and page the help, while hasPermission and suggestAsync serve as Velocity's gate
 * and tab completion.
 */
package net.calvolor.ssproxy.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.calvolor.ssproxy.Ssproxy;
import net.calvolor.ssproxy.managers.BanManager;
import net.calvolor.ssproxy.managers.MuteManager;
import net.calvolor.ssproxy.managers.PlayerDataManager;
import net.calvolor.ssproxy.managers.WhitelistManager;

/**
 * Holds no moderation or whitelist state of its own. Every ban, mute, whitelist and chat flag
 * lives in a manager obtained from the plugin at the moment a handler runs.
 */
public class SsproxyCommand implements SimpleCommand {

    /**
     * The single route to the server, logger, config, messages and every manager. Handlers call
     * its getters on each invocation instead of keeping manager references.
     */
    private final Ssproxy plugin;
    /**
     * Turns '&' colour codes into Adventure formatting. Only the broadcast handler uses it, so
     * both the configured prefix and the typed message can carry codes.
     */
    private final LegacyComponentSerializer legacySerializer;
    /**
     * Each match is a run of digits followed by one unit. "mo" comes before the single-letter
     * class in the alternation, so "1mo" is read as months and not as one minute followed by a
     * stray 'o'.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)(mo|[wdhms])");
    /**
     * Used to clamp the requested page and to build the help page-number suggestions. It must
     * equal the number of cases in sendHelp's page switch.
     */
    private static final int TOTAL_HELP_PAGES = 3;

    public SsproxyCommand(Ssproxy plugin) {
        this.plugin = plugin;
        // Ampersand-based legacy format, matching the "&c"/"&e" style codes used elsewhere in this
        // class.
        this.legacySerializer = LegacyComponentSerializer.legacyAmpersand();
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // With no arguments sendHelp sees an empty array, so it falls back to page 1.
        if (args.length == 0) {
            sendHelp(source, args);
            return;
        }

        // Lowercased so "BAN" and "ban" reach the same handler. Later arguments keep their case,
        // so usernames and reasons are passed through as typed.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "broadcast" -> handleBroadcast(source, args);
            case "reload" -> handleReload(source);
            case "whitelist" -> handleWhitelist(source, args);
            case "list" -> handleList(source);
            case "find" -> handleFind(source, args);
            case "who" -> handleWho(source, args);
            case "kick" -> handleKick(source, args);
            case "ban" -> handleBan(source, args);
            case "tempban" -> handleTempban(source, args);
            case "unban" -> handleUnban(source, args);
            case "banlist" -> handleBanlist(source);
            case "mute" -> handleMute(source, args);
            case "tempmute" -> handleTempmute(source, args);
            case "unmute" -> handleUnmute(source, args);
            case "mutelist" -> handleMutelist(source);
            case "muteglobal" -> handleMuteGlobal(source, args);
            case "unmuteglobal" -> handleUnmuteGlobal(source, args);
            case "globalmutelist" -> handleGlobalMutelist(source);
            case "globalchat" -> handleGlobalChat(source, args);
            case "help" -> sendHelp(source, args);
            // Unknown subcommands also show help. sendHelp reads a page number only when the first
            // argument is "help", so this path always prints page 1.
            default -> sendHelp(source, args);
        }
    }

    /**
     * Uses a permission node read from config rather than a fixed string. The same node is part of
     * the OR in hasPermission.
     */
    private void handleBroadcast(CommandSource source, String[] args) {
        if (!source.hasPermission(plugin.getConfigManager().getBroadcastPermission())) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.broadcast.no_permission"));
            return;
        }

        if (args.length < 2) {
            source.sendMessage(Component.text("Usage: /ssproxy broadcast <message>", NamedTextColor.RED));
            return;
        }

        // Join all arguments after "broadcast" as the message
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Read from config on every broadcast, so a reload changes the prefix without
        // re-registering the command.
        String prefix = plugin.getConfigManager().getBroadcastPrefix();
        // The prefix is joined before deserialization, so an '&' code at the end of the prefix
        // also colours the start of the message.
        String formattedMessage = prefix + message;

        // Convert legacy color codes & to Adventure Component
        Component component = legacySerializer.deserialize(formattedMessage);

        // Broadcast to all players on all servers
        for (Player player : plugin.getServer().getAllPlayers()) {
            // Iterates every player on the proxy, regardless of which backend server they are on.
            player.sendMessage(component);
        }

        // The bot may be absent, so forwarding is skipped when the getter returns null. The bot
        // receives the raw joined text without the prefix and without colour conversion.
        if (plugin.getDiscordBot() != null) {
            plugin.getDiscordBot().sendBroadcastMessage(message);
        }

        // A non-player source, such as the proxy console, is recorded as "Console" in the log
        // line.
        String senderName = source instanceof Player p ? p.getUsername() : "Console";
        plugin.getLogger().info("[Broadcast] " + senderName + ": " + message);

        source.sendMessage(plugin.getMessageManager().component("ssproxy.broadcast.sent"));
    }

    /**
     * Reloads in the order config, whitelist, messages. The success reply is built after
     * loadMessages, so it already uses the newly loaded text, while the permission-denied reply
     * above uses the old text.
     */
    private void handleReload(CommandSource source) {
        if (!source.hasPermission("ssproxy.admin")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.reload.no_permission"));
            return;
        }

        plugin.getConfigManager().reloadConfig();
        plugin.getWhitelistManager().load();
        plugin.getMessageManager().loadMessages();
        source.sendMessage(plugin.getMessageManager().component("ssproxy.reload.success"));
    }

    /**
     * Dispatches on the second argument. A missing or unrecognised action prints the whitelist
     * help instead of an error.
     */
    private void handleWhitelist(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.whitelist.manage")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.no_permission"));
            return;
        }

        if (args.length < 2) {
            sendWhitelistHelp(source);
            return;
        }

        String action = args[1].toLowerCase();
        WhitelistManager wm = plugin.getWhitelistManager();

        switch (action) {
            case "on" -> {
                // Only flips the manager's flag. Whether that flag is enforced at login is up to
                // code that reads isEnabled.
                wm.setEnabled(true);
                source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.enabled"));
            }

            case "off" -> {
                wm.setEnabled(false);
                source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.disabled"));
            }

            case "add" -> {
                if (args.length < 3) {
                    source.sendMessage(Component.text("Usage: /ssproxy whitelist add <username>", NamedTextColor.RED));
                    return;
                }

                String username = args[2];

                // Sent before the lookup starts, because the result arrives later through the
                // future's callback rather than on this call.
                source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.add.lookup"));

                // The callback runs when the lookup completes, possibly after this method has
                // returned. It replies to the same source captured here.
                wm.lookupUuid(username).thenAccept((result) -> {
                    if (result.isPresent()) {
                        WhitelistManager.UuidLookupResult lookup = result.get();
                        // addPlayer returns false when the UUID is already present, which selects
                        // the "already" message. Both replies show the username returned by the
                        // lookup, not the text typed by the sender.
                        boolean added = wm.addPlayer(lookup.uuid, lookup.username);

                        if (added) {
                            source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.add.success", "player", lookup.username));
                        } else {
                            source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.add.already", "player", lookup.username));
                        }
                    } else {
                        // An empty lookup result reports the name exactly as typed, since no
                        // resolved name exists.
                        source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.add.not_found", "player", username));
                    }
                });
            }

            case "remove" -> {
                if (args.length < 3) {
                    source.sendMessage(Component.text("Usage: /ssproxy whitelist remove <username>", NamedTextColor.RED));
                    return;
                }

                String username = args[2];
                // Removal resolves only against names already stored in the whitelist and makes no
                // remote lookup, so a player renamed since being added must be removed under the
                // stored name.
                Optional<UUID> uuid = wm.getUuidByName(username);

                if (uuid.isPresent()) {
                    wm.removePlayer(uuid.get());
                    source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.remove.success", "player", username));
                } else {
                    source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.remove.not_found", "player", username));
                }
            }

            case "list" -> {
                // Shows the stored names only. Their order is whatever iteration order the
                // manager's map has.
                Map<UUID, String> whitelist = wm.getWhitelist();
                if (whitelist.isEmpty()) {
                    source.sendMessage(plugin.getMessageManager().component("ssproxy.whitelist.list.empty"));
                } else {
                    source.sendMessage(Component.text("Whitelisted players (" + whitelist.size() + "):", NamedTextColor.GOLD));

                    for (String name : whitelist.values()) {
                        source.sendMessage(Component.text(" - " + name, NamedTextColor.GRAY));
                    }
                }
            }

            case "status" -> {
                boolean enabled = wm.isEnabled();
                // The count is the size of the stored map and does not depend on whether the
                // whitelist is enabled.
                int count = wm.getWhitelist().size();
                source.sendMessage(Component.text("Whitelist status: ", NamedTextColor.GOLD).append(Component.text(enabled ? "ENABLED" : "DISABLED", enabled ? NamedTextColor.GREEN : NamedTextColor.RED)));
                source.sendMessage(Component.text("Whitelisted players: " + count, NamedTextColor.GRAY));
            }

            default -> sendWhitelistHelp(source);
        }
    }

    /**
     * Shared by the missing-action and unknown-action cases of handleWhitelist. The lines it
     * prints must track that switch's cases by hand.
     */
    private void sendWhitelistHelp(CommandSource source) {
        source.sendMessage(Component.text("Whitelist Commands:", NamedTextColor.GOLD));
        source.sendMessage(Component.text("/ssproxy whitelist on", NamedTextColor.YELLOW).append(Component.text(" - Enable the whitelist", NamedTextColor.GRAY)));
        source.sendMessage(Component.text("/ssproxy whitelist off", NamedTextColor.YELLOW).append(Component.text(" - Disable the whitelist", NamedTextColor.GRAY)));
        source.sendMessage(Component.text("/ssproxy whitelist add <user>", NamedTextColor.YELLOW).append(Component.text(" - Add a player to the whitelist", NamedTextColor.GRAY)));
        source.sendMessage(Component.text("/ssproxy whitelist remove <user>", NamedTextColor.YELLOW).append(Component.text(" - Remove a player from the whitelist", NamedTextColor.GRAY)));
        source.sendMessage(Component.text("/ssproxy whitelist list", NamedTextColor.YELLOW).append(Component.text(" - Show all whitelisted players", NamedTextColor.GRAY)));
        source.sendMessage(Component.text("/ssproxy whitelist status", NamedTextColor.YELLOW).append(Component.text(" - Show whitelist status", NamedTextColor.GRAY)));
    }

    /**
     * Groups every connected player under their current backend server name. Players without a
     * current server connection are collected under "Unknown".
     */
    private void handleList(CommandSource source) {
        if (!source.hasPermission("ssproxy.list")) {
            source.sendMessage(Component.text("You don't have permission to use this command.", NamedTextColor.RED));
            return;
        }

        Collection<Player> allPlayers = plugin.getServer().getAllPlayers();

        if (allPlayers.isEmpty()) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.list.empty"));
            return;
        }

        // The TreeMap orders server names by String.compareTo, which compares character codes.
        // With servers "hub" and "Unknown", "Unknown" prints first because 'U' sorts before 'h'.
        Map<String, List<String>> playersByServer = new TreeMap<>();

        for (Player player : allPlayers) {
            String serverName = player.getCurrentServer().map(conn -> conn.getServerInfo().getName()).orElse("Unknown");

            // Creates the list the first time a server name appears, then appends to it. For two
            // players on "hub" and one on "lobby", the map holds {"hub"=[a,b], "lobby"=[c]}.
            playersByServer.computeIfAbsent(serverName, k -> new ArrayList<>()).add(player.getUsername());
        }

        source.sendMessage(Component.text("Online Players (" + allPlayers.size() + "):", NamedTextColor.GOLD));

        for (Map.Entry<String, List<String>> entry : playersByServer.entrySet()) {
            String serverName = entry.getKey();

            List<String> players = entry.getValue();
            // Sorts in place. The lists belong to the local map and are discarded when the method
            // returns.
            Collections.sort(players);

            source.sendMessage(Component.text(serverName + " (" + players.size() + "):", NamedTextColor.AQUA));

            String playerList = String.join(", ", players);

            source.sendMessage(Component.text("  " + playerList, NamedTextColor.GRAY));
        }
    }

    /**
     * Reports only online players. Unlike who, there is no fallback to stored player data.
     */
    private void handleFind(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.find")) {
            source.sendMessage(Component.text("You don't have permission to use this command.", NamedTextColor.RED));
            return;
        }

        if (args.length < 2) {
            source.sendMessage(Component.text("Usage: /ssproxy find <username>", NamedTextColor.RED));
            return;
        }

        String targetName = args[1];
        Optional<Player> target = plugin.getServer().getPlayer(targetName);

        if (target.isEmpty()) {
            source.sendMessage(Component.text("Player " + targetName + " is not online.", NamedTextColor.RED));
            return;
        }

        Player player = target.get();
        String serverName = player.getCurrentServer().map(conn -> conn.getServerInfo().getName()).orElse("Unknown");

        // Shows the username held by the Player object, which may differ in case from the name
        // that was typed.
        source.sendMessage(Component.text(player.getUsername() + " is on ", NamedTextColor.GREEN).append(Component.text(serverName, NamedTextColor.AQUA)));
    }

    /**
     * The online branch reads live connection details. The offline branch falls back to the last
     * snapshot kept by PlayerDataManager, so its IP and server are as of the player's last
     * recorded session.
     */
    private void handleWho(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.admin.who")) {
            source.sendMessage(Component.text("You don't have permission to use this command.", NamedTextColor.RED));
            return;
        }

        if (args.length < 2) {
            source.sendMessage(Component.text("Usage: /ssproxy who <username>", NamedTextColor.RED));
            return;
        }

        String targetName = args[1];
        Optional<Player> target = plugin.getServer().getPlayer(targetName);

        if (target.isPresent()) {
            Player player = target.get();
            String serverName = player.getCurrentServer().map(conn -> conn.getServerInfo().getName()).orElse("Unknown");

            // Shows the numeric host address of the player's current connection, without the port.
            String ipAddress = player.getRemoteAddress().getAddress().getHostAddress();

            source.sendMessage(Component.text("Player Info ", NamedTextColor.GOLD).append(Component.text("(Online)", NamedTextColor.GREEN)));
            source.sendMessage(Component.text("  Username: ", NamedTextColor.GRAY).append(Component.text(player.getUsername(), NamedTextColor.WHITE)));
            source.sendMessage(Component.text("  UUID: ", NamedTextColor.GRAY).append(Component.text(player.getUniqueId().toString(), NamedTextColor.WHITE)));
            source.sendMessage(Component.text("  IP: ", NamedTextColor.GRAY).append(Component.text(ipAddress, NamedTextColor.WHITE)));
            source.sendMessage(Component.text("  Server: ", NamedTextColor.GRAY).append(Component.text(serverName, NamedTextColor.AQUA)));
        } else {
            Optional<PlayerDataManager.PlayerData> data = plugin.getPlayerDataManager().getPlayerDataByName(targetName);

            if (data.isEmpty()) {
                source.sendMessage(Component.text("No data found for player: " + targetName + " Make sure they've played before!", NamedTextColor.RED));
                return;
            }

            PlayerDataManager.PlayerData pd = data.get();
            // lastSeen is subtracted from System.currentTimeMillis inside formatLastSeen, so it is
            // treated as epoch milliseconds.
            String lastSeenFormatted = formatLastSeen(pd.lastSeen);

            source.sendMessage(Component.text("Player Info ", NamedTextColor.GOLD).append(Component.text("(Offline)", NamedTextColor.RED)));
            source.sendMessage(Component.text("  Username: ", NamedTextColor.GRAY).append(Component.text(pd.username, NamedTextColor.WHITE)));
            source.sendMessage(Component.text("  UUID: ", NamedTextColor.GRAY).append(Component.text(pd.uuid.toString(), NamedTextColor.WHITE)));
            source.sendMessage(Component.text("  IP: ", NamedTextColor.GRAY).append(Component.text(pd.ip, NamedTextColor.WHITE)));
            source.sendMessage(Component.text("  Last Server: ", NamedTextColor.GRAY).append(Component.text(pd.lastServer, NamedTextColor.AQUA)));
            source.sendMessage(Component.text("  Last Seen: ", NamedTextColor.GRAY).append(Component.text(lastSeenFormatted, NamedTextColor.WHITE)));
        }
    }

    /**
     * Kicks only players who are online. There is no record kept and no offline fallback.
     */
    private void handleKick(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.kick")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.kick.no_permission"));
            return;
        }

        if (args.length < 2) {
            source.sendMessage(Component.text("Usage: /ssproxy kick <player> [reason]", NamedTextColor.RED));
            return;
        }

        String targetName = args[1];
        Optional<Player> targetOpt = plugin.getServer().getPlayer(targetName);

        if (targetOpt.isEmpty()) {
            source.sendMessage(Component.text("Player " + targetName + " is not online.", NamedTextColor.RED));
            return;
        }

        Player target = targetOpt.get();

        // Everything after the player name becomes the reason. For "kick Steve spam bot" the
        // arguments are [kick, Steve, spam, bot] and the reason is "spam bot". With only two
        // arguments, the configured default reason is used.
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : plugin.getMessageManager().text("ssproxy.kick.default_reason");

        String kickerName = source instanceof Player p ? p.getUsername() : "Console";
        // The screen names the kicker and the reason. It is built before disconnect, which ends
        // the player's session with that component as the message.
        Component kickMessage = plugin.getMessageManager().component("moderation.kick.screen", "reason", reason, "kicked_by", kickerName);
        target.disconnect(kickMessage);

        source.sendMessage(plugin.getMessageManager().component("ssproxy.kick.success", "player", target.getUsername(), "reason", reason));

        plugin.getLogger().info("[Kick] " + kickerName + " kicked " + target.getUsername() + " for: " + reason);
    }

    /**
     * Needs at least three arguments, so a reason is mandatory. A null duration is passed to
     * banPlayer, and both the screen and the log call the ban permanent.
     */
    private void handleBan(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.ban")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.ban.no_permission"));
            return;
        }

        if (args.length < 3) {
            source.sendMessage(Component.text("Usage: /ssproxy ban <player> <reason>", NamedTextColor.RED));
            return;
        }

        String targetName = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        String bannerName = source instanceof Player p ? p.getUsername() : "Console";

        // Stays null when the name matches neither an online player nor stored data. The ban
        // manager then receives only the typed name.
        UUID targetUuid = null;
        Optional<Player> onlinePlayer = plugin.getServer().getPlayer(targetName);

        if (onlinePlayer.isPresent()) {
            targetUuid = onlinePlayer.get().getUniqueId();
            // Replaces the typed name with the canonical username, so the stored ban, replies and
            // log all use the same spelling.
            targetName = onlinePlayer.get().getUsername();
        } else {
            Optional<PlayerDataManager.PlayerData> data = plugin.getPlayerDataManager().getPlayerDataByName(targetName);

            if (data.isPresent()) {
                targetUuid = data.get().uuid;
                targetName = data.get().username;
            }
        }

        // Checked before banning, so an existing active ban is reported as "already" instead of
        // being replaced. The lookup gets both the UUID, which may be null, and the name.
        Optional<BanManager.BanInfo> existingBan = plugin.getBanManager().getActiveBan(targetUuid, targetName);

        if (existingBan.isPresent()) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.ban.already", "player", targetName));
            return;
        }

        boolean success = plugin.getBanManager().banPlayer(targetUuid, targetName, reason, bannerName, null);
        if (success) {
            // The online Optional is from before the ban, so only a player who was connected at
            // lookup time is disconnected.
            if (onlinePlayer.isPresent()) {
                // The "Permanent" label is a literal here, not a message key, so it is not
                // translated by the message files.
                Component banMessage = createBanMessage(plugin, reason, bannerName, "Permanent");
                onlinePlayer.get().disconnect(banMessage);
            }

            source.sendMessage(plugin.getMessageManager().component("ssproxy.ban.success", "player", targetName, "reason", reason));

            plugin.getLogger().info("[Ban] " + bannerName + " permanently banned " + targetName + " for: " + reason);
        } else {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.ban.failed"));
        }
    }

    /**
     * The duration is the third argument and the reason is everything after it, so at least four
     * arguments are required.
     */
    private void handleTempban(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.tempban")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.tempban.no_permission"));
            return;
        }

        if (args.length < 4) {
            source.sendMessage(Component.text("Usage: /ssproxy tempban <player> <duration> <reason>", NamedTextColor.RED));
            source.sendMessage(Component.text("Duration examples: 1mo, 2w, 7d, 12h, 30m (mo=months, w=weeks)", NamedTextColor.GRAY));
            return;
        }

        String targetName = args[1];
        String durationStr = args[2];
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        String bannerName = source instanceof Player p ? p.getUsername() : "Console";

        Duration duration = parseDuration(durationStr);
        // parseDuration returns null for input with no recognisable unit or a zero total. Any
        // input that does not yield a positive span is rejected before the target is resolved.
        if (duration == null || duration.isZero() || duration.isNegative()) {
            source.sendMessage(Component.text("Invalid duration: " + durationStr, NamedTextColor.RED));
            source.sendMessage(Component.text("Use format like: 1d, 12h, 30m, 2d12h", NamedTextColor.GRAY));
            return;
        }

        // Target resolution mirrors handleBan: online player first, then stored data, otherwise
        // the typed name with a null UUID.
        UUID targetUuid = null;
        Optional<Player> onlinePlayer = plugin.getServer().getPlayer(targetName);
        if (onlinePlayer.isPresent()) {
            targetUuid = onlinePlayer.get().getUniqueId();
            targetName = onlinePlayer.get().getUsername();
        } else {
            Optional<PlayerDataManager.PlayerData> data = plugin.getPlayerDataManager().getPlayerDataByName(targetName);
            if (data.isPresent()) {
                targetUuid = data.get().uuid;
                targetName = data.get().username;
            }
        }

        // Like handleBan, this refuses to stack a second ban on a player who already has an active
        // one.
        Optional<BanManager.BanInfo> existingBan = plugin.getBanManager().getActiveBan(targetUuid, targetName);
        if (existingBan.isPresent()) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.ban.already", "player", targetName));
            return;
        }

        boolean success = plugin.getBanManager().banPlayer(targetUuid, targetName, reason, bannerName, duration);

        if (success) {
            // Formatted once and reused for the ban screen, the sender's reply and the log. For
            // 2d12h the text is "2 days, 12 hours".
            String formattedDuration = formatDuration(duration);

            if (onlinePlayer.isPresent()) {
                Component banMessage = createBanMessage(plugin, reason, bannerName, formattedDuration);
                onlinePlayer.get().disconnect(banMessage);
            }

            source.sendMessage(plugin.getMessageManager().component("ssproxy.tempban.success",
                            "player", targetName, "duration", formattedDuration, "reason", reason));

            plugin.getLogger().info("[TempBan] " + bannerName + " temporarily banned " + targetName + " for " + formattedDuration + " - Reason: " + reason);
        } else {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.ban.failed"));
        }
    }

    /**
     * Passes only the typed name to the ban manager and does not resolve the canonical username.
     * The boolean result alone decides between the success and "not banned" replies.
     */
    private void handleUnban(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.unban")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.unban.no_permission"));
            return;
        }

        if (args.length < 2) {
            source.sendMessage(Component.text("Usage: /ssproxy unban <player>", NamedTextColor.RED));
            return;
        }

        String targetName = args[1];
        String unbannerName = source instanceof Player p ? p.getUsername() : "Console";

        boolean success = plugin.getBanManager().unbanPlayer(targetName);

        if (success) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.unban.success", "player", targetName));

            plugin.getLogger().info("[Unban] " + unbannerName + " unbanned " + targetName);
        } else {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.unban.not_banned", "player", targetName));
        }
    }

    private void handleBanlist(CommandSource source) {
        if (!source.hasPermission("ssproxy.banlist")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.banlist.no_permission"));
            return;
        }

        // Empty list short-circuits with the empty message, so the header never shows a count of
        // zero.
        List<BanManager.BanInfo> bans = plugin.getBanManager().getActiveBans();

        if (bans.isEmpty()) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.banlist.empty"));
            return;
        }

        source.sendMessage(plugin.getMessageManager().component("ssproxy.banlist.header", "count", String.valueOf(bans.size())));

        for (BanManager.BanInfo ban : bans) {
            // The two arguments are the labels used for permanent and lapsed entries.
            String duration = ban.getFormattedDuration("Permanent", "Expired");

            // Prepends a legacy code to the placeholder value: red for permanent entries, yellow
            // for timed ones.
            String coloredDuration = (ban.isPermanent() ? "&c" : "&e") + duration;

            source.sendMessage(plugin.getMessageManager().component("ssproxy.banlist.entry",
                            "player", ban.username(),
                            "duration", coloredDuration,
                            "reason", ban.reason(),
                            "staff", ban.bannedBy()
                    ));
        }
    }

    /**
     * Same flow as handleBan with the mute manager. The player is not disconnected; an online
     * target is sent a notice instead.
     */
    private void handleMute(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.mute")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.mute.no_permission"));
            return;
        }

        if (args.length < 3) {
            source.sendMessage(Component.text("Usage: /ssproxy mute <player> <reason>", NamedTextColor.RED));
            return;
        }

        String targetName = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        String muterName = source instanceof Player p ? p.getUsername() : "Console";

        UUID targetUuid = null;
        // Target resolution: online player first, then stored data, otherwise the typed name with
        // a null UUID.
        Optional<Player> onlinePlayer = plugin.getServer().getPlayer(targetName);
        if (onlinePlayer.isPresent()) {
            targetUuid = onlinePlayer.get().getUniqueId();
            targetName = onlinePlayer.get().getUsername();
        } else {
            Optional<PlayerDataManager.PlayerData> data = plugin.getPlayerDataManager().getPlayerDataByName(targetName);
            if (data.isPresent()) {
                targetUuid = data.get().uuid;
                targetName = data.get().username;
            }
        }

        // Prevents replacing an existing active mute; the sender is told the player is already
        // muted.
        Optional<MuteManager.MuteInfo> existingMute = plugin.getMuteManager().getActiveMute(targetUuid, targetName);
        if (existingMute.isPresent()) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.mute.already", "player", targetName));
            return;
        }

        // Permanent mute (null duration)
        boolean success = plugin.getMuteManager().mutePlayer(targetUuid, targetName, reason, muterName, null);

        if (success) {
            // Only a target who was online when the command began gets the notice. The duration
            // placeholder carries its own red colour code.
            onlinePlayer.ifPresent(player -> player.sendMessage(plugin.getMessageManager().component("moderation.mute.player_notice", "reason", reason, "duration", "&cPermanent")));

            source.sendMessage(plugin.getMessageManager().component("ssproxy.mute.success", "player", targetName, "reason", reason));

            plugin.getLogger().info("[Mute] " + muterName + " permanently muted " + targetName + " for: " + reason);
        } else {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.mute.failed"));
        }
    }

    /**
     * Same argument layout and duration checks as handleTempban, applied to the mute manager.
     */
    private void handleTempmute(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.tempmute")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.tempmute.no_permission"));
            return;
        }

        if (args.length < 4) {
            source.sendMessage(Component.text("Usage: /ssproxy tempmute <player> <duration> <reason>", NamedTextColor.RED));
            source.sendMessage(Component.text("Duration examples: 1mo, 2w, 7d, 12h, 30m (mo=months, w=weeks)", NamedTextColor.GRAY));
            return;
        }

        String targetName = args[1];
        String durationStr = args[2];
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        String muterName = source instanceof Player p ? p.getUsername() : "Console";

        Duration duration = parseDuration(durationStr);
        // Rejects any input that parseDuration cannot turn into a positive span.
        if (duration == null || duration.isZero() || duration.isNegative()) {
            source.sendMessage(Component.text("Invalid duration: " + durationStr, NamedTextColor.RED));
            source.sendMessage(Component.text("Use format like: 1d, 12h, 30m, 2d12h", NamedTextColor.GRAY));
            return;
        }

        // Target resolution mirrors handleMute.
        UUID targetUuid = null;
        Optional<Player> onlinePlayer = plugin.getServer().getPlayer(targetName);
        if (onlinePlayer.isPresent()) {
            targetUuid = onlinePlayer.get().getUniqueId();
            targetName = onlinePlayer.get().getUsername();
        } else {
            Optional<PlayerDataManager.PlayerData> data = plugin.getPlayerDataManager().getPlayerDataByName(targetName);
            if (data.isPresent()) {
                targetUuid = data.get().uuid;
                targetName = data.get().username;
            }
        }

        // An active mute of either kind blocks a new timed mute.
        Optional<MuteManager.MuteInfo> existingMute = plugin.getMuteManager().getActiveMute(targetUuid, targetName);
        if (existingMute.isPresent()) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.mute.already", "player", targetName));
            return;
        }

        boolean success = plugin.getMuteManager().mutePlayer(targetUuid, targetName, reason, muterName, duration);

        if (success) {
            String formattedDuration = formatDuration(duration);

            // Yellow code prefix, matching the colour the mute list uses for timed entries.
            onlinePlayer.ifPresent(player -> player.sendMessage(plugin.getMessageManager().component("moderation.mute.player_notice", "reason", reason, "duration", "&e" + formattedDuration)));

            source.sendMessage(plugin.getMessageManager().component("ssproxy.tempmute.success", "player", targetName, "duration", formattedDuration, "reason", reason));

            plugin.getLogger().info("[TempMute] " + muterName + " temporarily muted " + targetName + " for " + formattedDuration + " - Reason: " + reason);
        } else {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.mute.failed"));
        }
    }

    /**
     * Like handleUnban, this works on the typed name only.
     */
    private void handleUnmute(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.unmute")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.unmute.no_permission"));
            return;
        }

        if (args.length < 2) {
            source.sendMessage(Component.text("Usage: /ssproxy unmute <player>", NamedTextColor.RED));
            return;
        }

        String targetName = args[1];
        String unmuterName = source instanceof Player p ? p.getUsername() : "Console";

        boolean success = plugin.getMuteManager().unmutePlayer(targetName);

        if (success) {
            // The online lookup happens after the unmute succeeds, and only to decide whether to
            // notify the player in-game.
            Optional<Player> onlinePlayer = plugin.getServer().getPlayer(targetName);
            onlinePlayer.ifPresent(player -> player.sendMessage(plugin.getMessageManager().component("moderation.unmute.player_notice")));

            source.sendMessage(plugin.getMessageManager().component("ssproxy.unmute.success", "player", targetName));

            plugin.getLogger().info("[Unmute] " + unmuterName + " unmuted " + targetName);
        } else {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.unmute.not_muted", "player", targetName));
        }
    }

    /**
     * Same layout as handleBanlist, with mute entries and the mutedBy field shown as staff.
     */
    private void handleMutelist(CommandSource source) {
        if (!source.hasPermission("ssproxy.mutelist")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.mutelist.no_permission"));
            return;
        }

        List<MuteManager.MuteInfo> mutes = plugin.getMuteManager().getActiveMutes();

        if (mutes.isEmpty()) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.mutelist.empty"));
            return;
        }

        source.sendMessage(plugin.getMessageManager().component("ssproxy.mutelist.header", "count", String.valueOf(mutes.size())));

        for (MuteManager.MuteInfo mute : mutes) {
            String duration = mute.getFormattedDuration("Permanent", "Expired");

            // Red for permanent mutes and yellow for timed mutes, prepended as a legacy code to
            // the placeholder.
            String coloredDuration = (mute.isPermanent() ? "&c" : "&e") + duration;

            source.sendMessage(plugin.getMessageManager().component("ssproxy.mutelist.entry",
                            "player", mute.username(),
                            "duration", coloredDuration,
                            "reason", mute.reason(),
                            "staff", mute.mutedBy()
                    ));
        }
    }

    /**
     * Takes no reason and no duration. It makes no active-mute pre-check and relies on the global
     * mute manager returning false when the player is already muted.
     */
    private void handleMuteGlobal(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.muteglobal")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.muteglobal.no_permission"));
            return;
        }

        if (args.length < 2) {
            source.sendMessage(Component.text("Usage: /ssproxy muteglobal <player>", NamedTextColor.RED));
            return;
        }

        String targetName = args[1];
        String muterName = source instanceof Player p ? p.getUsername() : "Console";

        // Target resolution is the same as for the other mute and ban handlers.
        UUID targetUuid = null;
        Optional<Player> onlinePlayer = plugin.getServer().getPlayer(targetName);
        if (onlinePlayer.isPresent()) {
            targetUuid = onlinePlayer.get().getUniqueId();
            targetName = onlinePlayer.get().getUsername();
        } else {
            Optional<PlayerDataManager.PlayerData> data = plugin.getPlayerDataManager().getPlayerDataByName(targetName);
            if (data.isPresent()) {
                targetUuid = data.get().uuid;
                targetName = data.get().username;
            }
        }

        // The boolean doubles as the "already muted" signal, so the else branch reports an
        // existing global mute.
        boolean success = plugin.getGlobalMuteManager().mutePlayer(targetUuid, targetName, muterName);

        if (success) {
            onlinePlayer.ifPresent(player -> player.sendMessage(plugin.getMessageManager().component("globalchat.muted")));

            source.sendMessage(plugin.getMessageManager().component("ssproxy.muteglobal.success", "player", targetName));

            plugin.getLogger().info("[GlobalMute] " + muterName + " globally muted " + targetName);
        } else {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.muteglobal.already", "player", targetName));
        }
    }

    /**
     * Works on the typed name. A false result is reported as "not muted".
     */
    private void handleUnmuteGlobal(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.unmuteglobal")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.unmuteglobal.no_permission"));
            return;
        }

        if (args.length < 2) {
            source.sendMessage(Component.text("Usage: /ssproxy unmuteglobal <player>", NamedTextColor.RED));
            return;
        }

        String targetName = args[1];
        String unmuterName = source instanceof Player p ? p.getUsername() : "Console";

        boolean success = plugin.getGlobalMuteManager().unmutePlayer(targetName);

        if (success) {
            // Looked up only after a successful unmute, to tell an online player that global chat
            // is open to them again.
            Optional<Player> onlinePlayer = plugin.getServer().getPlayer(targetName);
            onlinePlayer.ifPresent(player -> player.sendMessage(plugin.getMessageManager().component("globalchat.unmuted")));

            source.sendMessage(plugin.getMessageManager().component("ssproxy.unmuteglobal.success", "player", targetName));

            plugin.getLogger().info("[GlobalUnmute] " + unmuterName + " globally unmuted " + targetName);
        } else {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.unmuteglobal.not_muted", "player", targetName));
        }
    }

    private void handleGlobalMutelist(CommandSource source) {
        if (!source.hasPermission("ssproxy.globalmutelist")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.globalmutelist.no_permission"));
            return;
        }

        // Names only, with no reason or staff attached. An empty list prints the empty message
        // instead of a header.
        List<String> muted = plugin.getGlobalMuteManager().getMutedUsernames();

        if (muted.isEmpty()) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.globalmutelist.empty"));
            return;
        }

        source.sendMessage(plugin.getMessageManager().component("ssproxy.globalmutelist.header", "count", String.valueOf(muted.size())));

        for (String name : muted) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.globalmutelist.entry", "player", name));
        }
    }

    /**
     * With no action it reports the current state. "on" and "off" toggle the manager's flag and
     * log who did it; anything else prints usage.
     */
    private void handleGlobalChat(CommandSource source, String[] args) {
        if (!source.hasPermission("ssproxy.globalchat")) {
            source.sendMessage(plugin.getMessageManager().component("ssproxy.globalchat.no_permission"));
            return;
        }

        // No action given: show the current state and usage
        if (args.length < 2) {
            // Only reads the flag; nothing changes when no action is given.
            boolean enabled = plugin.getGlobalChatManager().isEnabled();

            // The state text carries its own colour code, green for ON and red for OFF.
            source.sendMessage(plugin.getMessageManager().component("ssproxy.globalchat.current_state", "state", enabled ? "&aON" : "&cOFF"));

            source.sendMessage(Component.text("Usage: /ssproxy globalchat <on|off>", NamedTextColor.YELLOW));
            return;
        }

        String action = args[1].toLowerCase();
        // Only needed for the log lines in the two toggle cases.
        String senderName = source instanceof Player p ? p.getUsername() : "Console";

        switch (action) {
            case "on" -> {
                plugin.getGlobalChatManager().setEnabled(true);
                source.sendMessage(plugin.getMessageManager().component("ssproxy.globalchat.enabled"));
                plugin.getLogger().info("[GlobalChat] " + senderName + " enabled global chat");
            }

            case "off" -> {
                plugin.getGlobalChatManager().setEnabled(false);
                source.sendMessage(plugin.getMessageManager().component("ssproxy.globalchat.disabled"));
                plugin.getLogger().info("[GlobalChat] " + senderName + " disabled global chat");
            }
            default ->
                source.sendMessage(Component.text("Usage: /ssproxy globalchat <on|off>", NamedTextColor.RED));
        }
    }

    /**
     * The appeal URL text is read from the messages on every call, so a reload affects later ban
     * screens. ConnectionListener shows the same screen at login.
     */
    public static Component createBanMessage(Ssproxy plugin, String reason, String bannedBy, String duration) {
        // Public and static so other classes can build the ban screen without an instance. The
        // duration is either the literal "Permanent" or text from formatDuration.
        return plugin.getMessageManager().component("moderation.ban.screen",
                        "reason", reason,
                        "duration", duration,
                        "banned_by", bannedBy,
                        "appeal_url", plugin.getMessageManager().text("moderation.appeal_url")
                );
    }

    /**
     * find() scans left to right and sums every digit-and-unit group, ignoring characters between
     * groups. For "2d12h" the total is 60 hours, "1mo2w" gives 44 days, and "5x3h" gives 3 hours
     * because "5x" matches nothing.
     */
    private Duration parseDuration(String input) {
        Duration total = Duration.ZERO;
        Matcher matcher = DURATION_PATTERN.matcher(input);

        while (matcher.find()) {
            // The regex captures only digits here, so parseLong never sees a sign or other
            // characters.
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);

            // The default case cannot be reached through the pattern, whose unit group captures
            // exactly these six units.
            Duration duration = switch(unit) {
                case "mo" -> Duration.ofDays(value * 30); // Month = 30 days
                case "w" -> Duration.ofDays(value * 7);
                case "d" -> Duration.ofDays(value);
                case "h" -> Duration.ofHours(value);
                case "m" -> Duration.ofMinutes(value);
                case "s" -> Duration.ofSeconds(value);
                default -> Duration.ZERO;
            };
            total = total.plus(duration);
        }
        // A zero total, as from "0d" or input with no match, becomes null. Callers then treat null
        // as invalid without also having to test for zero.
        return total.isZero() ? null : total;
    }

    /**
     * Splits whole days into 30-day months, 7-day weeks and leftover days, matching
     * parseDuration's month length. Hours and minutes come from the remainders, and seconds are
     * dropped. For 44 days, 3 hours and 30 minutes the result is "1 month, 2 weeks, 3 hours, 30
     * minutes".
     */
    private String formatDuration(Duration duration) {
        long totalDays = duration.toDays();
        long months = totalDays / 30;
        long weeks = (totalDays % 30) / 7;
        // The days left after removing whole months and then whole weeks. For 44 days: 44 % 30 =
        // 14, and 14 % 7 = 0.
        long days = (totalDays % 30) % 7;
        // The hours beyond whole days. For 60 hours, 60 % 24 = 12.
        long hours = duration.toHours() % 24;
        long minutes = duration.toMinutes() % 60;

        StringBuilder sb = new StringBuilder();

        if (months > 0) sb.append(months).append(" month").append(months != 1 ? "s" : "");
        if (weeks > 0) {
            // Adds a separator only when an earlier unit has already been written, so the text
            // never starts with a comma.
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(weeks).append(" week").append(weeks != 1 ? "s" : "");
        }
        if (days > 0) {
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(days).append(" day").append(days != 1 ? "s" : "");
        }
        if (hours > 0) {
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(hours).append(" hour").append(hours != 1 ? "s" : "");
        }
        if (minutes > 0) {
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(minutes).append(" minute").append(minutes != 1 ? "s" : "");
        }

        // Reached when every unit is zero, such as a span of 45 seconds, so callers always get
        // non-empty text.
        if (sb.isEmpty()) {
            sb.append("less than a minute");
        }
        return sb.toString();
    }

    /**
     * Shows only the largest non-zero unit, with each step truncated by integer division. A gap of
     * 90,000,000 ms is 25 hours, which prints "1 day ago". Gaps under a minute, and timestamps
     * ahead of the clock that give negative values, print "Just now".
     */
    private String formatLastSeen(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;

        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) return days + " day" + (days != 1 ? "s" : "") + " ago";

        if (hours > 0) return hours + " hour" + (hours != 1 ? "s" : "") + " ago";

        if (minutes > 0) return minutes + " minute" + (minutes != 1 ? "s" : "") + " ago";

        return "Just now";
    }

    /**
     * The page number is read only when the first argument is "help" and a second one exists.
     * Non-numeric text leaves page 1, and the value is then clamped, so "help 7" shows page 3 and
     * "help 0" shows page 1.
     */
    private void sendHelp(CommandSource source, String[] args) {
        int page = 1;

        if (args.length >= 2 && args[0].equalsIgnoreCase("help")) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException ignored) {}
        }

        // Clamps to the range 1 to TOTAL_HELP_PAGES, so the switch below always hits a case.
        page = Math.max(1, Math.min(page, TOTAL_HELP_PAGES));

        source.sendMessage(Component.text("SSProxy Commands ", NamedTextColor.GOLD).append(Component.text("(Page " + page + "/" + TOTAL_HELP_PAGES + ")", NamedTextColor.GRAY)));

        switch (page) {
            case 1 -> {
                source.sendMessage(Component.text("General:", NamedTextColor.AQUA));
                source.sendMessage(Component.text("/ssproxy broadcast <message>", NamedTextColor.YELLOW).append(Component.text(" - Broadcast a message network-wide", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy reload", NamedTextColor.YELLOW).append(Component.text(" - Reload the configuration", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy whitelist", NamedTextColor.YELLOW).append(Component.text(" - Manage the proxy whitelist", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy list", NamedTextColor.YELLOW).append(Component.text(" - List all players by server", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy find <player>", NamedTextColor.YELLOW).append(Component.text(" - Find which server a player is on", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy who <player>", NamedTextColor.YELLOW).append(Component.text(" - Show player info", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy globalchat <on|off>", NamedTextColor.YELLOW).append(Component.text(" - Enable/disable global chat", NamedTextColor.GRAY)));
            }
            case 2 -> {
                source.sendMessage(Component.text("Moderation - Bans:", NamedTextColor.AQUA));
                source.sendMessage(Component.text("/ssproxy kick <player> [reason]", NamedTextColor.YELLOW).append(Component.text(" - Kick a player", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy ban <player> <reason>", NamedTextColor.YELLOW).append(Component.text(" - Permanently ban a player", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy tempban <player> <duration> <reason>", NamedTextColor.YELLOW).append(Component.text(" - Temporarily ban", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy unban <player>", NamedTextColor.YELLOW).append(Component.text(" - Unban a player", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy banlist", NamedTextColor.YELLOW).append(Component.text(" - List all active bans", NamedTextColor.GRAY)));
            }
            case 3 -> {
                source.sendMessage(Component.text("Moderation - Mutes:", NamedTextColor.AQUA));
                source.sendMessage(Component.text("/ssproxy mute <player> <reason>", NamedTextColor.YELLOW).append(Component.text(" - Permanently mute a player", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy tempmute <player> <duration> <reason>", NamedTextColor.YELLOW).append(Component.text(" - Temporarily mute", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy unmute <player>", NamedTextColor.YELLOW).append(Component.text(" - Unmute a player", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy mutelist", NamedTextColor.YELLOW).append(Component.text(" - List all active mutes", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy muteglobal <player>", NamedTextColor.YELLOW).append(Component.text(" - Mute from global chat", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy unmuteglobal <player>", NamedTextColor.YELLOW).append(Component.text(" - Unmute from global chat", NamedTextColor.GRAY)));
                source.sendMessage(Component.text("/ssproxy globalmutelist", NamedTextColor.YELLOW).append(Component.text(" - List all active global mutes", NamedTextColor.GRAY)));
            }
        }

        // The footer is omitted on the last page because there is no next page to point to.
        if (page < TOTAL_HELP_PAGES) {
            source.sendMessage(Component.text("Use /ssproxy help " + (page + 1) + " for the next page.", NamedTextColor.GRAY));
        }
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        CommandSource source = invocation.source();

        return source.hasPermission("ssproxy.admin") || source.hasPermission(plugin.getConfigManager().getBroadcastPermission()) ||
                source.hasPermission("ssproxy.whitelist.manage") || source.hasPermission("ssproxy.list") ||
                source.hasPermission("ssproxy.find") || source.hasPermission("ssproxy.admin.who") ||
                source.hasPermission("ssproxy.kick") ||

                source.hasPermission("ssproxy.ban") || source.hasPermission("ssproxy.tempban") ||
                source.hasPermission("ssproxy.unban") || source.hasPermission("ssproxy.banlist") ||

                source.hasPermission("ssproxy.mute") || source.hasPermission("ssproxy.tempmute") ||
                source.hasPermission("ssproxy.unmute") || source.hasPermission("ssproxy.mutelist") ||

                source.hasPermission("ssproxy.muteglobal") || source.hasPermission("ssproxy.unmuteglobal") ||
                source.hasPermission("ssproxy.globalmutelist") ||

                source.hasPermission("ssproxy.globalchat");
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        String[] args = invocation.arguments();
        List<String> suggestions = new ArrayList<>();

        // Zero arguments means nothing has been typed after the command. The empty input then
        // matches every subcommand.
        if (args.length <= 1) {
            String input = args.length == 0 ? "" : args[0].toLowerCase();

            // Kept by hand in step with the switch in execute. A subcommand missing here still
            // works but is never suggested.
            List<String> subCommands = Arrays.asList("broadcast", "reload", "whitelist", "list", "find", "who", "kick", "ban", "tempban", "unban", "banlist", "mute", "tempmute", "unmute", "mutelist", "muteglobal", "unmuteglobal", "globalmutelist", "globalchat", "help");

            for (String cmd : subCommands) {
                if (cmd.startsWith(input)) {
                    suggestions.add(cmd);
                }
            }
        }

        else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            String input = args[1].toLowerCase();

            if (subCommand.equals("globalchat")) {
                List<String> actions = Arrays.asList("on", "off");
                for (String action : actions) {
                    if (action.startsWith(input)) {
                        suggestions.add(action);
                    }
                }
            } else if (subCommand.equals("help")) {
                // Offers the page numbers 1 through TOTAL_HELP_PAGES that sendHelp accepts.
                for (int i = 1; i <= TOTAL_HELP_PAGES; i++) {
                    String pageStr = String.valueOf(i);
                    if (pageStr.startsWith(input)) {
                        suggestions.add(pageStr);
                    }
                }
            } else if (subCommand.equals("whitelist")) {
                List<String> whitelistActions = Arrays.asList("on", "off", "add", "remove", "list", "status");

                for (String action : whitelistActions) {
                    if (action.startsWith(input)) {
                        suggestions.add(action);
                    }
                }
            }

            else if (subCommand.equals("find") || subCommand.equals("who") || subCommand.equals("kick") || subCommand.equals("ban") || subCommand.equals("tempban") || subCommand.equals("mute") || subCommand.equals("tempmute") || subCommand.equals("muteglobal")) {
                // For subcommands that take a player, only online names are suggested, even though
                // ban, tempban, mute, tempmute and muteglobal also accept offline players.
                for (Player player : plugin.getServer().getAllPlayers()) {
                    if (player.getUsername().toLowerCase().startsWith(input)) {
                        suggestions.add(player.getUsername());
                    }
                }
            }

            else if (subCommand.equals("unban")) {
                // Suggests names from active bans, which is the name form unbanPlayer receives.
                for (BanManager.BanInfo ban : plugin.getBanManager().getActiveBans()) {
                    if (ban.username().toLowerCase().startsWith(input)) {
                        suggestions.add(ban.username());
                    }
                }
            }

            else if (subCommand.equals("unmute")) {
                // Suggests usernames from active mutes, matching the name handleUnmute passes on.
                for (MuteManager.MuteInfo mute : plugin.getMuteManager().getActiveMutes()) {
                    if (mute.username().toLowerCase().startsWith(input)) {
                        suggestions.add(mute.username());
                    }
                }
            }

            else if (subCommand.equals("unmuteglobal")) {
                // Suggests the global mute manager's stored names, which handleUnmuteGlobal passes
                // to unmutePlayer.
                for (String name : plugin.getGlobalMuteManager().getMutedUsernames()) {
                    if (name.toLowerCase().startsWith(input)) {
                        suggestions.add(name);
                    }
                }
            }
        }

        else if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            String action = args[1].toLowerCase();
            String input = args[2].toLowerCase();

            // Suggests stored whitelist names, the only names the remove action can resolve
            // through getUuidByName.
            if (subCommand.equals("whitelist") && action.equals("remove")) {
                for (String name : plugin.getWhitelistManager().getWhitelist().values()) {
                    if (name.toLowerCase().startsWith(input)) {
                        suggestions.add(name);
                    }
                }
            }

            else if (subCommand.equals("whitelist") && action.equals("add")) {
                // Suggests online players, although add accepts any name that the UUID lookup can
                // resolve.
                for (Player player : plugin.getServer().getAllPlayers()) {
                    if (player.getUsername().toLowerCase().startsWith(input)) {
                        suggestions.add(player.getUsername());
                    }
                }
            }

            else if (subCommand.equals("tempban") || subCommand.equals("tempmute")) {
                // Every entry is accepted by parseDuration. For example, "1mo" is 30 days and "1w"
                // is 7 days.
                List<String> durations = Arrays.asList("1h", "6h", "12h", "1d", "3d", "1w", "2w", "1mo", "3mo", "6mo");
                for (String dur : durations) {
                    if (dur.toLowerCase().startsWith(input)) {
                        suggestions.add(dur);
                    }
                }
            }
        }
        // Already completed, because every source consulted above is read synchronously.
        return CompletableFuture.completedFuture(suggestions);
    }
}

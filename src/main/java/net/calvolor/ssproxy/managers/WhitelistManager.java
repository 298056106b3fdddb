/*
 * Maintains an on/off flag and a map of allowed player UUIDs with names, both stored together in
 * whitelist.json. The constructor does not read the file; load fills the state and writes a
 * disabled, empty default first if the file is missing. Each mutation saves the whole file
 * immediately. lookupUuid resolves a name to a UUID asynchronously, trying the fastlogin plugin's
 * stored profile, then the Mojang profile API, and finally a derived offline UUID, so commands can
 * add players who have never joined.
 */
package net.calvolor.ssproxy.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.velocitypowered.api.plugin.PluginContainer;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.calvolor.ssproxy.Ssproxy;

public class WhitelistManager {

    private final Ssproxy plugin;
    private final Path whitelistPath;
    private final Gson gson;
    private final HttpClient httpClient;
    /**
     * Maps UUID to the name recorded when the player was added. Access checks look only at the
     * UUID.
     */
    private final Map<UUID, String> whitelist;
    /**
     * Mirrors the enabled key in whitelist.json.
     */
    private boolean enabled;

    public WhitelistManager(Ssproxy plugin) {
        this.plugin = plugin;
        this.whitelistPath = plugin.getDataDirectory().resolve("whitelist.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.httpClient = HttpClient.newHttpClient();
        this.whitelist = new HashMap<>();
        this.enabled = false;
    }

    /**
     * A file that parses to null changes nothing, and a JSON object without an enabled key loads
     * as disabled. If reading fails, the error is logged and the previous state stays.
     */
    public void load() {
        try {
            Files.createDirectories(plugin.getDataDirectory());
            if (!Files.exists(whitelistPath)) {
                createDefaultWhitelist();
            }

            try (Reader reader = Files.newBufferedReader(whitelistPath)) {
                WhitelistData data = gson.fromJson(reader, WhitelistData.class);
                if (data != null) {
                    this.enabled = data.enabled;
                    this.whitelist.clear();
                    if (data.players != null) {
                        // A comma left after the last entry by a hand edit reads as a null entry.
                        data.players.removeIf(Objects::isNull);
                        // Bad UUID text is logged and skipped while the remaining entries still
                        // load.
                        for (WhitelistEntry entry : data.players) {
                            try {
                                UUID uuid = UUID.fromString(entry.uuid);
                                whitelist.put(uuid, entry.name);
                            } catch (IllegalArgumentException e) {
                                plugin.getLogger().warn("Invalid UUID in whitelist: " + entry.uuid);
                            }
                        }
                    }
                }
            }

            plugin.getLogger().info("Whitelist loaded: " + whitelist.size() + " players, enabled: " + enabled);

        } catch (IOException | JsonParseException e) {
            plugin.getLogger().error("Failed to load whitelist!", e);
        }
    }

    /**
     * Throws instead of logging, so load's catch handles a failed write and the read is skipped.
     */
    private void createDefaultWhitelist() throws IOException {
        WhitelistData data = new WhitelistData();
        data.enabled = false;
        data.players = new ArrayList<>();
        String json = gson.toJson(data);
        Files.writeString(whitelistPath, json);
        plugin.getLogger().info("Created default whitelist.json");
    }

    /**
     * Overwrites the file with the current flag and every entry. Errors are only logged.
     */
    public void save() {
        try {
            WhitelistData data = new WhitelistData();
            data.enabled = enabled;
            data.players = new ArrayList<>();

            for (Map.Entry<UUID, String> entry : whitelist.entrySet()) {
                WhitelistEntry player = new WhitelistEntry();
                player.uuid = entry.getKey().toString();
                player.name = entry.getValue();
                data.players.add(player);
            }

            String json = gson.toJson(data);
            Files.writeString(whitelistPath, json);

        } catch (IOException e) {
            plugin.getLogger().error("Failed to save whitelist!", e);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Saves immediately, so the flag survives a restart.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
    }

    public boolean isWhitelisted(UUID uuid) {
        return whitelist.containsKey(uuid);
    }

    /**
     * Returns false for a UUID already present and leaves its stored name unchanged; otherwise it
     * adds the entry and saves.
     */
    public boolean addPlayer(UUID uuid, String username) {
        if (whitelist.containsKey(uuid))
            return false;
        whitelist.put(uuid, username);
        save();
        return true;
    }

    /**
     * Returns false if the UUID is absent and saves only when an entry was actually removed.
     */
    public boolean removePlayer(UUID uuid) {
        if (!whitelist.containsKey(uuid))
            return false;
        whitelist.remove(uuid);
        save();
        return true;
    }

    /**
     * Case-insensitive scan over stored names. If two entries carry the same name, HashMap order
     * decides which UUID comes back.
     */
    public Optional<UUID> getUuidByName(String username) {
        for (Map.Entry<UUID, String> entry : whitelist.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(username)) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * Returns a read-only view, not a copy, so later additions and removals show through it.
     */
    public Map<UUID, String> getWhitelist() {
        return Collections.unmodifiableMap(whitelist);
    }

    /**
     * Lookup UUID from username.
     * First tries FastLogin, then Mojang API, then falls back to an offline UUID.
     */
    public CompletableFuture<Optional<UuidLookupResult>> lookupUuid(String username) {
        // Runs on the common fork-join pool because it may block on reflection calls and an HTTP
        // request. Every path inside yields a present Optional, since the offline UUID is the last
        // fallback. Only the log shows which source answered.
        return CompletableFuture.supplyAsync(() -> {
            // Try FastLogin first
            Optional<UuidLookupResult> fastLoginResult = lookupUuidViaFastLogin(username);
            if (fastLoginResult.isPresent()) {
                plugin.getLogger().info("Resolved UUID for " + username + " via FastLogin");
                return fastLoginResult;
            }

            // Try Mojang API for premium accounts
            try {
                // The name is URL-encoded so that characters outside path syntax cannot break the
                // request URI.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create("https://api.mojang.com/users/profiles/minecraft/"
                                + URLEncoder.encode(username, StandardCharsets.UTF_8)))
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                // Any other status, such as the one for an unknown name, falls through to the
                // offline UUID.
                if (response.statusCode() == 200) {
                    MojangProfile profile = gson.fromJson(response.body(), MojangProfile.class);
                    if (profile != null && profile.id != null) {
                        // Mojang returns UUID without dashes, add them back
                        String uuidStr = profile.id.replaceFirst(
                                "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})",
                                "$1-$2-$3-$4-$5");
                        // The pattern splits the 32-character id into groups of 8, 4, 4, 4 and 12
                        // joined by dashes, the form UUID.fromString accepts.
                        UUID uuid = UUID.fromString(uuidStr);
                        plugin.getLogger().info("Resolved UUID for " + username + " via Mojang API (premium)");
                        return Optional.of(new UuidLookupResult(uuid, profile.name));
                    }
                }
            } catch (Exception e) {
                // Network, interruption, JSON and UUID format errors all end here and lead to the
                // offline fallback.
                plugin.getLogger().warn("Failed Mojang API lookup for " + username + ": " + e.getMessage());
            }

            // Generate offline-mode UUID as fallback
            UUID offlineUuid = generateOfflineUuid(username);
            plugin.getLogger().info("Generated offline UUID for " + username + ": " + offlineUuid);
            return Optional.of(new UuidLookupResult(offlineUuid, username));
        });
    }

    /**
     * Try to lookup UUID via FastLogin plugin's storage, using reflection.
     */
    private Optional<UuidLookupResult> lookupUuidViaFastLogin(String username) {
        // Walks instance, getCore, getStorage and loadProfile(name) by reflection, so there is no
        // compile-time dependency on that plugin. getMethod finds only public methods. Any missing
        // method or failing call along this chain reaches the outer catch, which logs at debug
        // level, and the method returns empty.
        try {
            Optional<PluginContainer> fastLoginPlugin = plugin.getServer()
                    .getPluginManager().getPlugin("fastlogin");

            // An absent plugin, or one with no live instance, means no lookup is attempted.
            if (fastLoginPlugin.isEmpty() || fastLoginPlugin.get().getInstance().isEmpty()) {
                return Optional.empty();
            }

            Object fastLoginInstance = fastLoginPlugin.get().getInstance().get();

            // Get the core instance via reflection
            Method getCoreMethod = fastLoginInstance.getClass().getMethod("getCore");
            Object core = getCoreMethod.invoke(fastLoginInstance);
            if (core == null) {
                return Optional.empty();
            }

            // Get storage from core
            Method getStorageMethod = core.getClass().getMethod("getStorage");
            Object storage = getStorageMethod.invoke(core);
            if (storage == null) {
                return Optional.empty();
            }

            // Load the stored profile by name
            Method loadProfileMethod = storage.getClass().getMethod("loadProfile", String.class);
            Object profile = loadProfileMethod.invoke(storage, username);

            if (profile == null) {
                return Optional.empty();
            }

            // Premium UUID, returned as an Optional
            Method getUuidMethod = profile.getClass().getMethod("getOptPremiumUUID");
            Method getNameMethod = profile.getClass().getMethod("getName");

            Object uuidObj = getUuidMethod.invoke(profile);
            String name = (String) getNameMethod.invoke(profile);

            // A present premium UUID wins. The profile's name is used when set, otherwise the
            // requested name.
            if (uuidObj instanceof Optional<?> optUuid) {
                if (optUuid.isPresent() && optUuid.get() instanceof UUID uuid) {
                    return Optional.of(new UuidLookupResult(uuid, name != null ? name : username));
                }
            }

            // Fallback: the profile's stored UUID, if that method exists
            try {
                // Reached only when no premium UUID was found. A missing getUuid is ignored
                // without logging.
                Method getIdMethod = profile.getClass().getMethod("getUuid");
                Object storedUuid = getIdMethod.invoke(profile);
                if (storedUuid instanceof UUID uuid) {
                    return Optional.of(new UuidLookupResult(uuid, name != null ? name : username));
                }
            } catch (NoSuchMethodException ignored) {
                // Method doesn't exist in this version
            }

        } catch (Exception e) {
            plugin.getLogger().debug("FastLogin lookup failed for " + username + ": " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Generate an offline-mode UUID from a username.
     * Uses nameUUIDFromBytes with the "OfflinePlayer:" prefix.
     */
    public static UUID generateOfflineUuid(String username) {
        // Deterministic: the same name always gives the same version 3 (MD5-based) UUID, and names
        // differing only in case give different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pairs the resolved UUID with the name reported by whichever source resolved it, or with the
     * requested name for the offline fallback.
     */
    public static class UuidLookupResult {
        public final UUID uuid;
        public final String username;

        public UuidLookupResult(UUID uuid, String username) {
            this.uuid = uuid;
            this.username = username;
        }
    }

    private static class WhitelistData {
        boolean enabled;
        List<WhitelistEntry> players;
    }

    private static class WhitelistEntry {
        String uuid;
        String name;
    }

    /**
     * Shape of the profile API response; its id comes without dashes.
     */
    private static class MojangProfile {
        String id;
        String name;
    }
}

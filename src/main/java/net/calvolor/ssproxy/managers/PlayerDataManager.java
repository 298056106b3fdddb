/*
 * Keeps one record per player UUID, holding the last name, IP address, last backend server and
 * last-seen time, and persists the records to playerdata.json in the data directory. The
 * constructor does not read the file; load fills the map. After that, updatePlayer and
 * updateServer change the in-memory record and rewrite the whole file on each call. Lookups by
 * UUID go straight to the map, while lookups by name scan it.
 */
package net.calvolor.ssproxy.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.calvolor.ssproxy.Ssproxy;

public class PlayerDataManager {

    private final Ssproxy plugin;
    private final Path dataPath;
    private final Gson gson;

    /**
     * Keyed by UUID, so a player who changes name keeps one record, which takes the new name on
     * their next join.
     */
    private final Map<UUID, PlayerData> playerData;

    public PlayerDataManager(Ssproxy plugin) {
        this.plugin = plugin;
        this.dataPath = plugin.getDataDirectory().resolve("playerdata.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.playerData = new HashMap<>();
    }

    /**
     * If reading or parsing fails, the error is logged and the map keeps its previous contents.
     */
    public void load() {
        try {
            Files.createDirectories(plugin.getDataDirectory());
            if (!Files.exists(dataPath)) {
                save();
                return;
            }

            try (Reader reader = Files.newBufferedReader(dataPath)) {
                PlayerDataFile data = gson.fromJson(reader, PlayerDataFile.class);
                if (data != null && data.players != null) {
                    playerData.clear();
                    // A comma left after the last entry by a hand edit reads as a null entry.
                    data.players.removeIf(Objects::isNull);
                    // Entries whose uuid text is not a valid UUID are logged and skipped while the
                    // rest still load. A UUID that appears twice keeps the later entry.
                    for (PlayerDataEntry entry : data.players) {
                        try {
                            UUID uuid = UUID.fromString(entry.uuid);
                            PlayerData pd = new PlayerData(uuid, entry.username, entry.ip, entry.lastServer,
                                    entry.lastSeen);
                            playerData.put(uuid, pd);
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warn("Invalid UUID in playerdata: " + entry.uuid);
                        }
                    }
                }
            }

            plugin.getLogger().info("Player data loaded: " + playerData.size() + " players");

        } catch (IOException | JsonParseException e) {
            plugin.getLogger().error("Failed to load player data!", e);
        }
    }

    /**
     * Rebuilds the whole file from the map. Because it iterates a HashMap, entries are written in
     * no fixed order.
     */
    public void save() {
        try {
            PlayerDataFile data = new PlayerDataFile();
            data.players = new ArrayList<>();

            for (PlayerData pd : playerData.values()) {
                PlayerDataEntry entry = new PlayerDataEntry();
                entry.uuid = pd.uuid.toString();
                entry.username = pd.username;
                entry.ip = pd.ip;
                entry.lastServer = pd.lastServer;
                entry.lastSeen = pd.lastSeen;
                data.players.add(entry);
            }

            String json = gson.toJson(data);
            Files.writeString(dataPath, json);

        } catch (IOException e) {
            plugin.getLogger().error("Failed to save player data!", e);
        }
    }

    /**
     * Update player data on join
     */
    public void updatePlayer(UUID uuid, String username, String ip, String server) {
        // Creates the record on first sight, or overwrites name, IP and server on an existing one.
        // lastSeen takes the current wall-clock millis in both cases, and every call saves.
        PlayerData pd = playerData.get(uuid);
        if (pd == null) {
            pd = new PlayerData(uuid, username, ip, server, System.currentTimeMillis());
        } else {
            pd.username = username;
            pd.ip = ip;
            pd.lastServer = server;
            pd.lastSeen = System.currentTimeMillis();
        }
        // For an existing record this puts back the same object, so it only has an effect for a
        // new one.
        playerData.put(uuid, pd);
        save();
    }

    /**
     * Update player's last server
     */
    public void updateServer(UUID uuid, String server) {
        // Unknown UUIDs are ignored and no record is created, so only players added by
        // updatePlayer or load are tracked.
        PlayerData pd = playerData.get(uuid);
        if (pd != null) {
            pd.lastServer = server;
            pd.lastSeen = System.currentTimeMillis();
            save();
        }
    }

    /**
     * The returned object is the stored one. Changing its public fields changes the map, but the
     * change reaches the file only on the next save.
     */
    public Optional<PlayerData> getPlayerData(UUID uuid) {
        return Optional.ofNullable(playerData.get(uuid));
    }

    public Optional<PlayerData> getPlayerDataByName(String username) {
        // Linear, case-insensitive scan. If two UUIDs share a name, HashMap order decides which
        // record is returned.
        for (PlayerData pd : playerData.values()) {
            if (pd.username.equalsIgnoreCase(username)) {
                return Optional.of(pd);
            }
        }
        return Optional.empty();
    }

    // Data classes
    public static class PlayerData {
        public UUID uuid;
        public String username;
        public String ip;
        public String lastServer;
        public long lastSeen;

        public PlayerData(UUID uuid, String username, String ip, String lastServer, long lastSeen) {
            this.uuid = uuid;
            this.username = username;
            this.ip = ip;
            this.lastServer = lastServer;
            this.lastSeen = lastSeen;
        }
    }

    private static class PlayerDataFile {
        List<PlayerDataEntry> players;
    }

    /**
     * File form of PlayerData, with the UUID held as text for JSON.
     */
    private static class PlayerDataEntry {
        String uuid;
        String username;
        String ip;
        String lastServer;
        long lastSeen;
    }
}

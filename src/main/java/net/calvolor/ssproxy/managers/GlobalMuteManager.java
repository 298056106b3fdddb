/*
 * Keeps the list of globally muted players in globalmutes.json. The list is loaded at construction
 * and the whole file is rewritten after each change. Entries hold no reason or expiry and are
 * deleted outright on unmute. Matching uses the UUID string or the case-insensitive username, and
 * mutePlayer checks isMuted first to refuse a second entry.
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
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.calvolor.ssproxy.Ssproxy;

public class GlobalMuteManager {
    private final Ssproxy plugin;
    private final Path dataPath;
    private final Gson gson;
    private final List<GlobalMuteData> mutes;


    // JSON-serializable data model
    private static class GlobalMuteDataFile {
        List<GlobalMuteData> mutes;
    }

    private static class GlobalMuteData {
        String uuid;
        String username;
        String mutedBy;
    }

    public GlobalMuteManager(Ssproxy plugin) {
        this.plugin = plugin;
        this.dataPath = plugin.getDataDirectory().resolve("globalmutes.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.mutes = new ArrayList<>();
        load();
    }

    /**
     * Creates the file holding an empty list when it is missing. On an IOException or a JSON
     * syntax error it logs the error and keeps the in-memory list as it was.
     */
    public void load() {
        try {
            Files.createDirectories(plugin.getDataDirectory());

            if (!Files.exists(dataPath)) {
                save();
                return;
            }

            try (Reader reader = Files.newBufferedReader(dataPath)) {
                GlobalMuteDataFile data = gson.fromJson(reader, GlobalMuteDataFile.class);
                // JSON null or a missing mutes key leaves the current list unchanged.
                if (data != null && data.mutes != null) {
                    mutes.clear();
                    mutes.addAll(data.mutes);
                    // A comma left after the last entry by a hand edit reads as a null entry.
                    mutes.removeIf(Objects::isNull);
                }
            }
            plugin.getLogger().info("Global mute data loaded: " + mutes.size() + " mutes");
        } catch (IOException | JsonParseException e) {
            plugin.getLogger().error("Failed to load global mute data!", e);
        }
    }

    public void save() {
        try {
            GlobalMuteDataFile data = new GlobalMuteDataFile();
            data.mutes = new ArrayList<>(mutes);

            String json = gson.toJson(data);
            Files.writeString(dataPath, json);
        } catch (IOException e) {
            plugin.getLogger().error("Failed to save global mute data!", e);
        }
    }

    public void close() {
        save();
    }

    /**
     * Returns false and changes nothing when isMuted already matches by UUID or by name. Otherwise
     * it appends and saves. A null UUID stores a name-only entry.
     */
    public boolean mutePlayer(UUID uuid, String username, String mutedBy) {
        if (isMuted(uuid, username)) {
            return false; // Player is already muted
        }

        GlobalMuteData mute = new GlobalMuteData();
        mute.uuid = uuid != null ? uuid.toString() : null;
        mute.username = username;
        mute.mutedBy = mutedBy;

        mutes.add(mute);
        save();
        return true;
    }

    public boolean unmutePlayer(String username) {
        // Removes every entry with that name ignoring case. An entry stored under a different name
        // is kept even if its UUID belongs to the same player.
        boolean removed = mutes.removeIf(m -> m.username.equalsIgnoreCase(username));

        if (removed) {
            save();
        }

        return removed;
    }

    /**
     * The UUID is compared only when both sides are non-null. The name check runs for every entry,
     * so either kind of match counts.
     */
    public boolean isMuted(UUID uuid, String username) {
        for (GlobalMuteData mute : mutes) {
            if (uuid != null && mute.uuid != null && mute.uuid.equals(uuid.toString())) {
                return true;
            }
            if (mute.username.equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns stored names in list order with their original case.
     */
    public List<String> getMutedUsernames() {
        List<String> names = new ArrayList<>();
        for (GlobalMuteData mute : mutes) {
            names.add(mute.username);
        }
        return names;
    }
}

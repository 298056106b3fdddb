/*
 * Keeps every mute issued, active or lifted, in a list backed by mutes.json in the plugin's data
 * directory, and reads that file on construction. Mutes are only appended and later flagged
 * inactive, either by unmutePlayer or when a lookup finds one past its expiry. Each change
 * rewrites the whole file. Lookups match an entry by UUID or by name ignoring case and return
 * MuteInfo records, which turn stored epoch milliseconds into Instant and format the time left for
 * display.
 */
package net.calvolor.ssproxy.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.calvolor.ssproxy.Ssproxy;

public class MuteManager {

    private final Ssproxy plugin;
    private final Path dataPath;
    private final Gson gson;

    /**
     * Holds every mute ever issued, including lifted and expired ones. Entries are only flagged
     * inactive, never removed, so the list and mutes.json keep growing.
     */
    private final List<MuteData> mutes;

    public MuteManager(Ssproxy plugin) {
        this.plugin = plugin;
        this.dataPath = plugin.getDataDirectory().resolve("mutes.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.mutes = new ArrayList<>();

        // Loading here means a new instance already reflects mutes.json, and a missing file is
        // created empty on the spot.
        load();
    }

    /**
     * The list is replaced only when the file parses to an object with a mutes array. If reading
     * or parsing fails, the error is logged and the list keeps what it held before.
     */
    public void load() {
        try {
            Files.createDirectories(plugin.getDataDirectory());
            if (!Files.exists(dataPath)) {
                // Writes an empty mutes array, so later saves and hand edits start from a valid
                // file.
                save();
                return;
            }

            try (Reader reader = Files.newBufferedReader(dataPath)) {
                MuteDataFile data = gson.fromJson(reader, MuteDataFile.class);
                if (data != null && data.mutes != null) {
                    mutes.clear();
                    mutes.addAll(data.mutes);
                    // A comma left after the last entry by a hand edit reads as a null entry.
                    mutes.removeIf(Objects::isNull);
                }
            }

            plugin.getLogger().info("Mute data loaded: " + mutes.size() + " mutes");

        } catch (IOException | JsonParseException e) {
            plugin.getLogger().error("Failed to load mute data!", e);
        }
    }

    /**
     * Serializes a copy of the whole list and overwrites the file, so every change rewrites all
     * entries. Write failures are logged, not thrown, so callers get no signal that a save failed.
     */
    public void save() {
        try {
            MuteDataFile data = new MuteDataFile();
            data.mutes = new ArrayList<>(mutes);
            String json = gson.toJson(data);
            Files.writeString(dataPath, json);

        } catch (IOException e) {
            plugin.getLogger().error("Failed to save mute data!", e);
        }
    }

    public void close() {
        save();
    }

    /**
     * Mute a player
     */
    public boolean mutePlayer(UUID uuid, String username, String reason, String mutedBy, Duration duration) {
        // A new entry is appended even if the player already has an active mute; lookups then
        // return the first active, unexpired match in list order. A null duration makes the mute
        // permanent, and a null UUID leaves the entry matchable only by name. A two-hour Duration
        // puts expiresAt about 7,200,000 ms after mutedAt. The method always returns true.
        MuteData mute = new MuteData();
        mute.uuid = uuid != null ? uuid.toString() : null;
        mute.username = username;
        mute.reason = reason;
        mute.mutedBy = mutedBy;
        mute.mutedAt = Instant.now().toEpochMilli();
        mute.expiresAt = duration != null ? Instant.now().plus(duration).toEpochMilli() : null;
        mute.active = true;

        mutes.add(mute);
        save();

        return true;
    }

    /**
     * Unmute a player
     */
    public boolean unmutePlayer(String username) {
        // Matches only by name, ignoring case, and deactivates every active entry with that name,
        // so duplicates from repeated mutes are all lifted. The file is saved once, and only if
        // something changed.
        boolean found = false;

        for (MuteData mute : mutes) {
            if (mute.active && mute.username.equalsIgnoreCase(username)) {
                mute.active = false;
                found = true;
            }
        }

        if (found) {
            save();
        }

        return found;
    }

    /**
     * Check if player is muted
     */
    public Optional<MuteInfo> getActiveMute(UUID uuid, String username) {
        for (MuteData mute : mutes) {
            if (!mute.active)
                continue;

            // Check by UUID first
            boolean matches = false;
            // A stored UUID lets the mute follow a player across name changes, and the name check
            // below catches entries created without a UUID.
            if (uuid != null && mute.uuid != null && mute.uuid.equals(uuid.toString())) {
                matches = true;
            }
            // Fall back to username
            if (mute.username.equalsIgnoreCase(username)) {
                matches = true;
            }

            if (matches) {
                // Check if expired
                if (mute.expiresAt != null && Instant.now().toEpochMilli() > mute.expiresAt) {
                    // Expiry is strict, so at exactly expiresAt the mute still applies. An expired
                    // match is deactivated and saved at once, and the scan continues because a
                    // later entry for the same player may still be active.
                    mute.active = false;
                    save();
                    continue;
                }

                // Converts the stored UUID text and epoch millis into UUID and Instant for the
                // caller.
                return Optional.of(new MuteInfo(
                        mute.uuid != null ? UUID.fromString(mute.uuid) : null,
                        mute.username,
                        mute.reason,
                        mute.mutedBy,
                        Instant.ofEpochMilli(mute.mutedAt),
                        mute.expiresAt != null ? Instant.ofEpochMilli(mute.expiresAt) : null));
            }
        }
        return Optional.empty();
    }

    /**
     * Get all active mutes
     */
    public List<MuteInfo> getActiveMutes() {
        // Lapsed entries found on the way are deactivated, and the file is written once after the
        // loop instead of once per entry.
        List<MuteInfo> activeMutes = new ArrayList<>();
        boolean needsSave = false;

        for (MuteData mute : mutes) {
            if (!mute.active)
                continue;

            // Check if expired
            if (mute.expiresAt != null && Instant.now().toEpochMilli() > mute.expiresAt) {
                mute.active = false;
                needsSave = true;
                continue;
            }

            activeMutes.add(new MuteInfo(
                    mute.uuid != null ? UUID.fromString(mute.uuid) : null,
                    mute.username,
                    mute.reason,
                    mute.mutedBy,
                    Instant.ofEpochMilli(mute.mutedAt),
                    mute.expiresAt != null ? Instant.ofEpochMilli(mute.expiresAt) : null));
        }

        if (needsSave)
            save();
        return activeMutes;
    }

    // Data classes
    private static class MuteDataFile {
        List<MuteData> mutes;
    }

    /**
     * JSON shape of one entry. Times are epoch milliseconds, and the UUID is kept as text.
     */
    private static class MuteData {
        String uuid;
        String username;
        String reason;
        String mutedBy;
        Long mutedAt;
        Long expiresAt; // null = permanent
        boolean active;
    }

    /**
     * Read-only snapshot handed to callers; a null expiresAt means permanent.
     */
    public record MuteInfo(
            UUID uuid,
            String username,
            String reason,
            String mutedBy,
            Instant mutedAt,
            Instant expiresAt) {
        public boolean isPermanent() {
            return expiresAt == null;
        }

        public String getFormattedDuration() {
            return getFormattedDuration("Permanent", "Expired");
        }

        /**
         * Shows whole days, hours and minutes left, skipping zero parts and dropping seconds. For
         * 1 d 2 h 30 min 45 s: toDays gives 1, toHours 26 % 24 gives 2, and toMinutes 1590 % 60
         * gives 30, so the result is "1d 2h 30m".
         */
        public String getFormattedDuration(String permanentLabel, String expiredLabel) {
            if (isPermanent()) {
                return permanentLabel;
            }

            Duration remaining = Duration.between(Instant.now(), expiresAt);
            if (remaining.isNegative()) {
                return expiredLabel;
            }

            long days = remaining.toDays();
            long hours = remaining.toHours() % 24;
            long minutes = remaining.toMinutes() % 60;

            StringBuilder sb = new StringBuilder();
            if (days > 0) {
                sb.append(days).append("d ");
            }
            if (hours > 0) {
                sb.append(hours).append("h ");
            }
            // With under a minute left every part is zero, so the empty builder forces "0m". A
            // remaining time of exactly zero is not negative and also shows "0m".
            if (minutes > 0 || sb.isEmpty()) {
                sb.append(minutes).append("m");
            }

            // trim drops the trailing space left when the last part shown is days or hours, as in
            // "2h".
            return sb.toString().trim();
        }
    }
}

/*
 * Keeps bans in an in-memory list mirrored to bans.json in the plugin data directory through Gson.
 * The constructor loads the file at once. After that, adding a ban, deactivating by name, or
 * expiring a timed ban during a lookup rewrites the whole file through save(). Entries are only
 * ever flagged inactive, never removed, so the file keeps past bans. Lookups match by UUID string
 * or case-insensitive username and turn the stored epoch milliseconds into the public BanInfo
 * record.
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

public class BanManager {
    private final Ssproxy plugin;
    private final Path dataPath;
    private final Gson gson;
    /**
     * Holds active and inactive entries alike; the active flag decides whether an entry counts.
     */
    private final List<BanData> bans;

    public BanManager(Ssproxy plugin) {
        this.plugin = plugin;
        this.dataPath = plugin.getDataDirectory().resolve("bans.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.bans = new ArrayList<>();
        load();
    }

    /**
     * A missing file is created holding an empty list. On an IOException or a JSON syntax error the
     * error is logged and the in-memory list is left as it was.
     */
    public void load() {
        try {
            Files.createDirectories(plugin.getDataDirectory());
            if (!Files.exists(dataPath)) {
                // On first run this writes the current, still empty list so the file exists for
                // hand edits.
                save();
                return;
            }

            try (Reader reader = Files.newBufferedReader(dataPath)) {
                BanDataFile data = gson.fromJson(reader, BanDataFile.class);
                // A file holding JSON null, or one without a bans key, leaves the current list
                // untouched instead of clearing it.
                if (data != null && data.bans != null) {
                    bans.clear();
                    bans.addAll(data.bans);
                    // A comma left after the last entry by a hand edit reads as a null entry.
                    bans.removeIf(Objects::isNull);
                }
            }
            plugin.getLogger().info("Ban data loaded: " + bans.size() + " bans");
        } catch (IOException | JsonParseException e) {
            plugin.getLogger().error("Failed to load ban data!", e);
        }
    }

    public void save() {
        try {

            BanDataFile data = new BanDataFile();
            data.bans = new ArrayList<>(bans);

            String json = gson.toJson(data);
            // Files.writeString truncates and replaces the whole file with UTF-8 text on each
            // save.
            Files.writeString(dataPath, json);
        } catch (IOException e) {
            plugin.getLogger().error("Failed to save ban data!", e);
        }
    }

    public void close() {
        save();
    }

    /**
     * Always appends a new active entry and returns true, without checking for an existing ban, so
     * banning twice leaves two active entries. A null duration stores expiresAt as null, meaning
     * permanent. Otherwise expiry is now plus the duration in milliseconds: a one-hour ban made at
     * 1,000,000 ms expires at 4,600,000 ms.
     */
    public boolean banPlayer(UUID uuid, String username, String reason, String bannedBy, Duration duration) {
        BanData ban = new BanData();
        ban.uuid = uuid != null ? uuid.toString() : null;
        ban.username = username;
        ban.reason = reason;
        ban.bannedBy = bannedBy;
        ban.bannedAt = Instant.now().toEpochMilli();
        ban.expiresAt = duration != null ? Instant.now().plus(duration).toEpochMilli() : null;
        ban.active = true;

        bans.add(ban);
        save();
        return true;
    }

    /**
     * Deactivates every active entry whose name matches ignoring case, not just the first. It
     * ignores the UUID and writes the file only if at least one entry changed.
     */
    public boolean unbanPlayer(String username) {
        boolean found = false;
        for (BanData ban : bans) {
            if (ban.active && ban.username.equalsIgnoreCase(username)) {
                ban.active = false;
                found = true;
            }
        }

        if (found) {
            save();
        }

        return found;
    }

    /**
     * Returns the first active entry whose UUID string or name (ignoring case) matches. A matching
     * timed ban past its expiry is flagged inactive and saved on the spot, and the scan goes on,
     * so a later valid entry can still be returned.
     */
    public Optional<BanInfo> getActiveBan(UUID uuid, String username) {
        for (BanData ban : bans) {
            if (!ban.active) continue;

            boolean matches = false;
            if (uuid != null && ban.uuid != null && ban.uuid.equals(uuid.toString())) {
                matches = true;
            }
            if (ban.username.equalsIgnoreCase(username)) {
                matches = true;
            }

            if (matches) {
                // Check if temporary ban has expired
                if (ban.expiresAt != null && Instant.now().toEpochMilli() > ban.expiresAt) {
                    ban.active = false;
                    save();
                    continue;
                }

                return Optional.of(new BanInfo(
                        ban.uuid != null ? UUID.fromString(ban.uuid) : null,
                        ban.username,
                        ban.reason,
                        ban.bannedBy,
                        Instant.ofEpochMilli(ban.bannedAt),
                        ban.expiresAt != null ? Instant.ofEpochMilli(ban.expiresAt) : null
                ));
            }
        }


        return Optional.empty();
    }

    /**
     * Runs the same expiry sweep as getActiveBan over all entries, but saves once at the end
     * instead of once per expired entry.
     */
    public List<BanInfo> getActiveBans() {
        List<BanInfo> activeBans = new ArrayList<>();
        boolean needsSave = false;

        for (BanData ban : bans) {
            if (!ban.active) continue;

            // Check if temporary ban has expired
            if (ban.expiresAt != null && Instant.now().toEpochMilli() > ban.expiresAt) {
                ban.active = false;
                needsSave = true;
                continue;
            }

            activeBans.add(new BanInfo(
                    ban.uuid != null ? UUID.fromString(ban.uuid) : null,
                    ban.username,
                    ban.reason,
                    ban.bannedBy,
                    Instant.ofEpochMilli(ban.bannedAt),
                    ban.expiresAt != null ? Instant.ofEpochMilli(ban.expiresAt) : null
            ));
        }

        if (needsSave) {
            save();
        }

        return activeBans;
    }

    // Inner classes for JSON serialization
    private static class BanDataFile {
        List<BanData> bans;
    }

    /**
     * bannedAt and expiresAt are epoch milliseconds, and a null expiresAt is permanent. The UUID
     * is kept as a string and is null for bans made by name only.
     */
    private static class BanData {
        String uuid;
        String username;
        String reason;
        String bannedBy;
        Long bannedAt;
        Long expiresAt;
        boolean active;
    }

    // Public record for return values
    public record BanInfo(UUID uuid, String username, String reason, String bannedBy,
                         Instant bannedAt, Instant expiresAt) {
        public boolean isPermanent() {
            return expiresAt == null;
        }

        public String getFormattedDuration() {
            return getFormattedDuration("Permanent", "Expired");
        }

        /**
         * Rounds down to whole minutes and leaves out zero units. For example, 1 day, 0 hours, 5
         * minutes and 30 seconds gives "1d 5m". Under one minute left gives "0m", because the
         * builder is still empty. Expiry is judged against the clock at call time, so an older
         * record can report expiredLabel.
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
            // The remainder keeps only the part below the next larger unit: 26 hours shows as 1d
            // plus 2h.
            long hours = remaining.toHours() % 24;
            long minutes = remaining.toMinutes() % 60;

            StringBuilder sb = new StringBuilder();
            if (days > 0) sb.append(days).append("d ");
            if (hours > 0) sb.append(hours).append("h ");
            if (minutes > 0 || sb.isEmpty()) sb.append(minutes).append("m");

            // trim removes the trailing space left when minutes are omitted, as in "2h ".
            return sb.toString().trim();
        }
    }
}

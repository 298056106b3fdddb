/*
 * Loads message templates from messages/en.messages in the data directory, copying the bundled
 * resource there on first run. It renders them by substituting {name} placeholders, turning /n
 * into line breaks and parsing & colour codes into Adventure Components. Every text overload ends
 * in the Map version, and every component overload passes that text to the legacy ampersand
 * serializer. It also keeps a concurrent map of reply partners between pairs of players, keyed by
 * UUID.
 */
package net.calvolor.ssproxy.managers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.calvolor.ssproxy.Ssproxy;

public class MessageManager {
    /**
     * Matches /n only when the character before it is not a slash. So "a/nb" becomes two lines,
     * while "//n" is left exactly as typed.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("(?<!/)/n");

    private final Ssproxy plugin;
    private final Path messagesFile;
    private final LegacyComponentSerializer legacySerializer;
    private final Map<UUID, UUID> replyTargets;

    private final Map<String, String> messages;

    public MessageManager(Ssproxy plugin) {
        this.plugin = plugin;
        this.messagesFile = plugin.getDataDirectory().resolve("messages").resolve("en.messages");
        this.legacySerializer = LegacyComponentSerializer.legacyAmpersand();
        this.replyTargets = new ConcurrentHashMap<>();

        this.messages = new ConcurrentHashMap<>();
        loadMessages();
    }

    /**
     * Links the two players to each other so either can reply. A later pairing with a third player
     * overwrites both new entries but leaves the old partner still pointing back.
     */
    public void setReplyTarget(UUID sender, UUID receiver) {
        replyTargets.put(sender, receiver);
        replyTargets.put(receiver, sender);
    }

    public UUID getReplyTarget(UUID sender) {
        return replyTargets.get(sender);
    }

    /**
     * Drops only this player's own entry; other players whose target is this UUID keep it.
     */
    public void removePlayer(UUID uuid) {
        replyTargets.remove(uuid);
    }

    public void loadMessages() {
        try {
            Files.createDirectories(messagesFile.getParent());

            if (!Files.exists(messagesFile)) {
                createDefaultMessagesFile();
            }

            loadMessagesFromDisk();

            plugin.getLogger().info("Messages loaded: " + messages.size() + " entries");
        } catch (IOException e) {
            plugin.getLogger().error("Failed to load messages!", e);
        }
    }

    public String text(String key) {
        return text(key, Map.of());
    }

    public String text(String key, String... placeholders) {
        return text(key, placeholdersMap(placeholders));
    }

    /**
     * An unknown key logs a warning and renders the key itself. Null values become empty strings.
     * Newlines are decoded after substitution, so /n inside a value also breaks the line. For
     * example, "Hi {name}" with name=Bob gives "Hi Bob".
     */
    public String text(String key, Map<String, String> placeholders) {
        String template = messages.get(key);
        if (template == null) {
            plugin.getLogger().warn("Missing message key: " + key);
            template = key;
        }

        String resolved = template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String value = Objects.toString(entry.getValue(), "");
            resolved = resolved.replace("{" + entry.getKey() + "}", value);
        }

        return decodeNewlines(resolved);
    }

    public Component component(String key) {
        return legacySerializer.deserialize(text(key));
    }

    public Component component(String key, String... placeholders) {
        return legacySerializer.deserialize(text(key, placeholders));
    }

    public Component component(String key, Map<String, String> placeholders) {
        return legacySerializer.deserialize(text(key, placeholders));
    }

    private void createDefaultMessagesFile() throws IOException {
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("messages/en.messages")) {
            if (input == null) {
                throw new IOException("Bundled messages file not found: messages/en.messages");
            }
            // Files.copy without options fails if the target exists, but this is reached only when
            // the file is missing.
            Files.copy(input, messagesFile);
        }
    }

    private void loadMessagesFromDisk() throws IOException {
        // Clearing first makes keys deleted from the file disappear on reload instead of
        // lingering.
        messages.clear();
        try (BufferedReader reader = Files.newBufferedReader(messagesFile, StandardCharsets.UTF_8)) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }

                // Splits on the first '=', so values may contain '='. A line with no '=' (-1) or
                // starting with '=' (0) is skipped with a warning. A key made only of spaces
                // passes this check and is caught just below.
                int delimiter = line.indexOf('=');
                if (delimiter <= 0) {
                    plugin.getLogger().warn("Invalid messages entry at line " + lineNumber + ": " + line);
                    continue;
                }

                String key = line.substring(0, delimiter).trim();
                // Values are trimmed, so a message cannot keep leading or trailing spaces.
                String value = line.substring(delimiter + 1).trim();
                if (key.isEmpty()) {
                    plugin.getLogger().warn("Empty message key at line " + lineNumber);
                    continue;
                }

                messages.put(key, value);
            }
        }
    }

    private static String decodeNewlines(String value) {
        return NEWLINE_PATTERN.matcher(value).replaceAll("\n");
    }

    /**
     * Takes alternating keys and values, and an odd count throws IllegalArgumentException. A
     * repeated key keeps its last value. For example, ("reason","spam","duration","5m") maps
     * reason to spam and duration to 5m.
     */
    private static Map<String, String> placeholdersMap(String... placeholders) {
        Map<String, String> map = new HashMap<>();
        if (placeholders.length % 2 != 0) {
            throw new IllegalArgumentException("Placeholders must be key/value pairs.");
        }
        for (int i = 0; i < placeholders.length; i += 2) {
            map.put(placeholders[i], placeholders[i + 1]);
        }
        return map;
    }
}

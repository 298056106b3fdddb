/*
 * Checks the proxy's data files across a start and a stop. Starting in an empty folder must create
 * the config, the English messages and five JSON lists, and closing must write a deleted bans.json
 * back. The second test fills every list through commands, then adds a trailing comma before each
 * list's closing bracket and expects a restart to read every entry. It then drops the comma after
 * quoted values and expects a restart still to answer, with no bans.
 */
package net.calvolor.ssproxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @Test
    void startWritesTheDataFilesAndStopSavesTheModerationLists(@TempDir Path folder) throws Exception {
        ProxyRun proxy = new ProxyRun(folder);
        for (String file : List.of("config.properties", "messages/en.messages", "whitelist.json", "playerdata.json",
                "bans.json", "mutes.json", "globalmutes.json")) {
            assertTrue(Files.exists(proxy.data.resolve(file)), file);
        }

        // Removing bans.json after the start means that, if the file is back after close, it can
        // only have come from the save at stop.
        Files.delete(proxy.data.resolve("bans.json"));
        proxy.close();
        assertTrue(Files.exists(proxy.data.resolve("bans.json")));
    }

    @Test
    void handEditedListsWithATrailingCommaStillLoadAndBrokenOnesDoNotStopTheStart(@TempDir Path folder) throws Exception {
        List<String> lists = List.of("whitelist.json", "playerdata.json", "bans.json", "mutes.json", "globalmutes.json");
        ProxyRun proxy = new ProxyRun(folder);
        proxy.run("join Alice", "join Bob", "ssproxy whitelist add Steve", "ssproxy ban Carl x", "ssproxy mute Alice spam",
                "ssproxy muteglobal Alice");
        proxy.close();

        for (String file : lists) {
            proxy.edit(file, "}\n  ]", "},\n  ]");
        }
        try (ProxyRun restarted = new ProxyRun(folder)) {
            String out = restarted.run("ssproxy whitelist list", "ssproxy who Bob", "ssproxy banlist", "ssproxy mutelist",
                    "ssproxy globalmutelist");
            for (String line : List.of("&7 - Steve", "&7  Username: &fBob", "&7- &fCarl", "&7- &fAlice &7(", "Muted from global chat (1)")) {
                assertTrue(out.contains(line), line);
            }
        }

        for (String file : lists) {
            proxy.edit(file, "\",", "\"");
        }
        try (ProxyRun restarted = new ProxyRun(folder)) {
            assertTrue(restarted.run("ssproxy banlist").contains("[console] &7There are no active bans."));
        }
    }
}

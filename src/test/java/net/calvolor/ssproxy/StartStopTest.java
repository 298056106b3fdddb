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

        Files.delete(proxy.data.resolve("bans.json"));
        proxy.close();
        assertTrue(Files.exists(proxy.data.resolve("bans.json")));
    }
}

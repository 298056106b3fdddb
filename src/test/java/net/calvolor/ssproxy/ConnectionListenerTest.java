/*
 * Checks login refusals and the player data kept from connections. Each test builds its own
 * ProxyRun on a temporary folder, so a second ProxyRun on the same folder acts as a restart and
 * shows what the plugin stored.
 */
package net.calvolor.ssproxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logins refused for bans and the whitelist, and the player data kept from connections.
 */
class ConnectionListenerTest {

    @TempDir
    Path folder;

    @Test
    void whitelistStoresPlayersByUuidAndRefusesOthersWhileOn() throws Exception {
        try (ProxyRun proxy = new ProxyRun(folder)) {
            String out = proxy.run("ssproxy whitelist add Steve", "ssproxy whitelist list", "ssproxy whitelist status");
            assertTrue(out.contains("[console] &aAdded Steve to the whitelist."));
            assertTrue(out.contains("[console] &7 - Steve"));
            assertTrue(out.contains("[console] &6Whitelist status: &cDISABLED"));
            // Steve has never joined, so the stored UUID is the offline-mode one, which
            // UUID.nameUUIDFromBytes derives from "OfflinePlayer:" plus the name.
            assertTrue(proxy.file("whitelist.json").contains("\"uuid\": \"" + UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes())));

            // Carl is not listed and is refused. Steve gets in because his joining UUID equals the
            // stored offline UUID.
            out = proxy.run("ssproxy whitelist on", "join Carl", "join Steve", "ssproxy whitelist remove Steve");
            assertTrue(out.contains("[Carl disconnected] &cYou are not whitelisted on this network."));
            assertFalse(out.contains("[Steve disconnected]"));
            assertTrue(out.contains("[console] &aRemoved Steve from the whitelist."));
            // With the whitelist off, an unlisted player is let in again.
            assertFalse(proxy.run("ssproxy whitelist off", "join Carl").contains("[Carl disconnected]"));
        }
    }

    @Test
    void whitelistRefusesDuplicatesAndUnknownNamesAndKeepsItsStateAcrossARestart() throws Exception {
        try (ProxyRun proxy = new ProxyRun(folder)) {
            // Adding a name twice and removing a name that was never added are both answered
            // without changing the list.
            String out = proxy.run("ssproxy whitelist add Steve", "ssproxy whitelist add Steve", "ssproxy whitelist remove Nobody",
                    "ssproxy whitelist on");
            assertTrue(out.contains("[console] &eSteve is already whitelisted."));
            assertTrue(out.contains("[console] &cNobody is not on the whitelist."));
        }
        // The fresh plugin on the same folder reports ENABLED, which shows the on state outlived
        // the restart.
        try (ProxyRun proxy = new ProxyRun(folder)) {
            assertTrue(proxy.run("ssproxy whitelist status").contains("&aENABLED"));
        }
    }

    @Test
    void aBanByNameRefusesTheLoginWithTheBanScreenAndRecordsNothing() throws Exception {
        try (ProxyRun proxy = new ProxyRun(folder)) {
            // The ban is made by name before Carl has ever joined, so the login check matches him
            // by username.
            String out = proxy.run("ssproxy ban Carl cheating", "join Carl");
            assertTrue(out.contains("[Carl disconnected] &cYou are banned from this network!\n\n&7Reason: &fcheating\n"
                    + "&7Duration: &fPermanent\n&7Banned by: &fConsole\n\n&7Appeal at: &bhttps://example.com/appeal"));
            // The refused login never reaches a server connection, so no player data is written
            // for him.
            assertFalse(proxy.file("playerdata.json").contains("Carl"));
        }
    }

    @Test
    void connectionsRecordPlayerDataAndQuitForgetsTheReplyPartner() throws Exception {
        try (ProxyRun proxy = new ProxyRun(folder)) {
            // The join sets the IP and first server. The switch then replaces only the server.
            proxy.run("join Alice lobby 127.0.0.5", "join Bob", "as Alice /msg Bob hi", "switch Alice survival");
            // The sleep makes the timestamps from the join and switch fall before `left`, so only
            // a write at quit can satisfy the lastSeen check.
            Thread.sleep(5);
            long left = System.currentTimeMillis();
            proxy.run("quit Alice");
            // The pattern follows the JSON layout field by field and captures lastSeen as digits.
            Matcher alice = Pattern.compile("\"username\": \"Alice\",\n      \"ip\": \"127.0.0.5\",\n"
                    + "      \"lastServer\": \"survival\",\n      \"lastSeen\": (\\d+)").matcher(proxy.file("playerdata.json"));
            assertTrue(alice.find());
            assertTrue(Long.parseLong(alice.group(1)) >= left);
            // The rejoin works, but /r finds no partner because the disconnect forgot the pairing.
            assertTrue(proxy.run("join Alice", "as Alice /r x").contains("[Alice] &cYou have nobody to reply to."));
        }
        try (ProxyRun proxy = new ProxyRun(folder)) {
            String out = proxy.run("ssproxy who Alice");
            assertTrue(out.contains("[console] &7  IP: &f127.0.0.1\n[console] &7  Last Server: &blobby"));
        }
    }
}

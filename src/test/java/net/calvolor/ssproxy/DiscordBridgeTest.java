/*
 * Runs the plugin against local services that answer as the Discord API and the profile lookup,
 * and reads what those services print to see which channel each message reached. The services
 * start once for the whole class and their output is never cleared, so every check searches the
 * full history with contains.
 */
package net.calvolor.ssproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.services.StandInServices;

/**
 * The plugin against the stand-in Discord and profile lookup (stubs/services), which the test JVM
 * reaches through stubs/hosts as the proxy does.
 */
class DiscordBridgeTest {

    /**
     * Shared across all tests in the class, including the account line the services print when
     * they start.
     */
    static final ByteArrayOutputStream SERVICES_OUTPUT = new ByteArrayOutputStream();
    static StandInServices services;

    @TempDir
    Path folder;

    @BeforeAll
    static void startServices() throws Exception {
        // The services are given the trust store named by the system property, the token they
        // accept, the three channel IDs they know, and one account name for the profile lookup.
        services = new StandInServices(Path.of(System.getProperty("javax.net.ssl.trustStore")), "bot-token",
                List.of("1001", "1002", "1003"), List.of("Notch"), new PrintStream(SERVICES_OUTPUT, true, StandardCharsets.UTF_8));
        services.start();
    }

    @AfterAll
    static void stopServices() throws Exception {
        services.stop();
    }

    static String discord() {
        return SERVICES_OUTPUT.toString(StandardCharsets.UTF_8);
    }

    /**
     * Discord delivery is queued asynchronously, so this polls up to 100 times at 100 ms
     * intervals, about ten seconds in all. The final assert carries the expected text as its
     * failure message.
     */
    static void await(Supplier<String> output, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !output.get().contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(output.get().contains(expected), expected);
    }

    ProxyRun startWithDiscord(String token) throws Exception {
        Files.createDirectories(folder.resolve("plugins/ssproxy"));
        // The config turns Discord on and routes staff chat, broadcasts and private message logs
        // to the three channel IDs the services know.
        Files.writeString(folder.resolve("plugins/ssproxy/config.properties"), "discord.enabled=true\ndiscord.token=" + token
                + "\ndiscord.staffchat-channel-id=1001\ndiscord.broadcast-channel-id=1002\ndiscord.msg-channel-id=1003\n");
        return new ProxyRun(folder);
    }

    @Test
    void chatReachesItsChannelsAndStaffChatFromDiscordReachesStaff() throws Exception {
        try (ProxyRun proxy = startWithDiscord("bot-token")) {
            // The bot logs in on its own thread, and anything sent before it connects is dropped.
            // The loop resends a console staff message until one arrives, which proves the bot is
            // connected.
            for (int i = 0; i < 100 && !discord().contains("StandInBot: [Proxy] Console: ready?"); i++) {
                proxy.run("sc ready?");
                Thread.sleep(100);
            }
            proxy.run("join Alice", "perm Alice ssproxy.staffchat", "join Bob survival", "as Alice /sc hi", "ssproxy broadcast Hello",
                    "as Alice /msg Bob hi there");
            // Each kind of message arrives in its own channel, shown by the "#id" before the bot's
            // name.
            await(DiscordBridgeTest::discord, "#1001 StandInBot: [lobby] Alice: hi");
            await(DiscordBridgeTest::discord, "#1002 StandInBot: Hello");
            await(DiscordBridgeTest::discord, "#1003 StandInBot: [lobby] Alice -> [survival] Bob: hi there");

            // A message posted by a person in the staff channel reaches only in-game staff. The
            // bot does not echo it back to Discord.
            services.post("1001", "Mia", "hello staff");
            await(proxy::output, "[Alice] &8[&bStaffchat&8] &7>>&r &7[&9Discord&7] &bMia&7: &fhello staff");
            assertFalse(proxy.output().contains("[Bob] &8[&bStaffchat"));
            assertFalse(discord().contains("StandInBot: [Discord]"));
        }
    }

    @Test
    void aRefusedLoginLeavesTheOtherJobsWorking() throws Exception {
        try (ProxyRun proxy = startWithDiscord("wrong-token")) {
            // A wrong token is refused by the services, but in-game staff chat keeps working.
            await(DiscordBridgeTest::discord, "refused a request with a wrong token");
            assertTrue(proxy.run("join Alice", "perm Alice ssproxy.staffchat", "as Alice /sc still here")
                    .contains("[Alice] &8[&bStaffchat&8] &7>>&r &7[&elobby&7] &bAlice&7: &fstill here"));
        }
    }

    @Test
    void whitelistAddStoresThePremiumUuidOrElseTheOfflineOne() throws Exception {
        // At start the services print the account's UUID without dashes. The groups split it
        // 8-4-4-4-12 so the next steps can rebuild the dashed form.
        Matcher account = Pattern.compile("account Notch (\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})").matcher(discord());
        assertTrue(account.find());
        try (ProxyRun proxy = new ProxyRun(folder)) {
            // A lowercase name is stored with the premium UUID under the account's own
            // capitalisation. An unknown name falls back to the offline UUID.
            proxy.run("ssproxy whitelist add notch", "ssproxy whitelist add Nobody");
            String whitelist = proxy.file("whitelist.json");
            String premium = String.join("-", account.group(1), account.group(2), account.group(3), account.group(4), account.group(5));
            assertTrue(whitelist.contains("\"uuid\": \"" + premium + "\",\n      \"name\": \"Notch\""));
            assertTrue(whitelist.contains("\"uuid\": \"" + UUID.nameUUIDFromBytes("OfflinePlayer:Nobody".getBytes()) + "\",\n      \"name\": \"Nobody\""));
        }
    }
}

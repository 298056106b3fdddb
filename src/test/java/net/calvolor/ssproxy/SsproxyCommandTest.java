/*
 * Exercises the /ssproxy subcommands from the console and as players, and checks their exact
 * output. It covers lookups, kicks, bans, mutes, duration parsing, permission checks, usage
 * replies, help paging, tab completion and message-file decoding. Every test starts the plugin on
 * an empty folder through ProxyTest.
 */
package net.calvolor.ssproxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The lookup, kick, ban and help parts of /ssproxy, and the rules they share.
 */
class SsproxyCommandTest extends ProxyTest {

    @Test
    void listGroupsPlayersByServerSorted() {
        // Servers appear in name order, and the names within each server are sorted, so Alice
        // comes before Zed.
        String out = proxy.run("join Zed survival", "join Alice survival", "join Bob lobby", "ssproxy list");
        assertTrue(out.contains("[console] &6Online Players (3):\n[console] &blobby (1):\n[console] &7  Bob\n"
                + "[console] &bsurvival (2):\n[console] &7  Alice, Zed\n"));
    }

    @Test
    void findNamesTheServerOfAnOnlinePlayer() {
        // Lookup ignores case, while the reply shows the stored username.
        String out = proxy.run("join Alice survival", "ssproxy find alice", "ssproxy find Nobody");
        assertTrue(out.contains("[console] &aAlice is on &bsurvival"));
        assertTrue(out.contains("[console] &cPlayer Nobody is not online."));
    }

    @Test
    void whoShowsLiveDataOnlineAndStoredDataOffline() {
        // A joining player gets the offline-mode UUID derived from "OfflinePlayer:" plus the name.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes()).toString();
        String out = proxy.run("join Alice lobby 127.0.0.5", "ssproxy who Alice");
        assertTrue(out.contains("[console] &6Player Info &a(Online)"));
        assertTrue(out.contains("[console] &7  UUID: &f" + uuid + "\n[console] &7  IP: &f127.0.0.5\n[console] &7  Server: &blobby"));
        // After quitting, who switches to the stored record and shows the last server and a fresh
        // last-seen time.
        out = proxy.run("quit Alice", "ssproxy who Alice");
        assertTrue(out.contains("[console] &6Player Info &c(Offline)"));
        assertTrue(out.contains("[console] &7  Last Server: &blobby\n[console] &7  Last Seen: &fJust now"));
    }

    @Test
    void kickDisconnectsWithTheKickScreen() {
        String out = proxy.run("join Alice", "ssproxy kick Alice spamming");
        assertTrue(out.contains("[Alice disconnected] &cYou were kicked from the network!\n\n&7Reason: &fspamming\n&7Kicked by: &fConsole"));
        assertTrue(out.contains("[console] &aKicked Alice: &fspamming"));
    }

    @Test
    void tempbanDisconnectsRefusesLoginAndIsListedUntilUnbanned() {
        // Banning an online player disconnects them. The rejoin shows the time remaining, a moment
        // under the full period, as 2d 11h 59m, and the ban list shows the same figure.
        String out = proxy.run("join Alice", "ssproxy tempban Alice 2d12h griefing", "join Alice", "ssproxy banlist");
        assertTrue(out.contains("[Alice disconnected] &cYou are banned from this network!\n\n&7Reason: &fgriefing\n"
                + "&7Duration: &f2 days, 12 hours\n&7Banned by: &fConsole"));
        assertTrue(out.contains("[console] &aBanned Alice for 2 days, 12 hours: &fgriefing"));
        assertTrue(out.contains("[Alice disconnected] &cYou are banned from this network!\n\n&7Reason: &fgriefing\n&7Duration: &f2d 11h 59m"));
        assertTrue(out.contains("[console] &7- &fAlice &7(&e2d 11h 59m&7) &fgriefing &7by Console"));
        // After the unban the join succeeds. A zero duration is rejected as invalid.
        out = proxy.run("ssproxy unban Alice", "join Alice", "ssproxy tempban Bob 0h x");
        assertTrue(out.contains("[console] &aUnbanned Alice."));
        assertFalse(out.contains("[Alice disconnected]"));
        assertTrue(out.contains("[console] &cInvalid duration: 0h"));
    }

    @Test
    void durationsTellMonthsFromMinutesAndRefuseText() {
        // "mo" means months and "m" means minutes, and a count of 1 uses the singular unit. Names
        // that have never joined can still be muted.
        String out = proxy.run("ssproxy tempmute Ann 1mo x", "ssproxy tempmute Ben 1m x", "ssproxy tempban Cid abc x");
        assertTrue(out.contains("[console] &aMuted Ann for 1 month: &fx"));
        assertTrue(out.contains("[console] &aMuted Ben for 1 minute: &fx"));
        assertTrue(out.contains("[console] &cInvalid duration: abc"));
    }

    @Test
    void bansAreRefusedTwiceExpireAndAreLiftedByNameInAnyCase() throws Exception {
        // The duplicate check ignores case, while the reply echoes the name as typed.
        String out = proxy.run("ssproxy ban Alice x", "ssproxy ban alice y", "ssproxy tempban Bob 1s z");
        assertTrue(out.contains("[console] &calice is already banned."));
        // Waiting past one second lets the 1s tempban expire, so Bob's join is allowed.
        Thread.sleep(1100);
        out = proxy.run("join Bob", "ssproxy unban ALICE", "join Alice");
        assertFalse(out.contains("disconnected"));
        assertTrue(out.contains("[console] &aUnbanned ALICE."));
    }

    @Test
    void lookupsOfPlayersNeverSeenOrOfflineAreAnswered() {
        // A never-seen player has no stored data for who, and kick needs the player to be online.
        String out = proxy.run("ssproxy who Ghost", "ssproxy kick Ghost");
        assertTrue(out.contains("[console] &cNo data found for player: Ghost Make sure they've played before!"));
        assertTrue(out.contains("[console] &cPlayer Ghost is not online."));
    }

    @Test
    void permissionsAreCheckedByEachHandler() {
        proxy.run("join Bob");
        // With no permission at all, /ssproxy is unknown to the player.
        assertTrue(proxy.run("as Bob /ssproxy list").contains("[Bob] Unknown command."));
        // Holding only ssproxy.list lets the list work while every other subcommand refuses with
        // its own message, so each handler checks its own permission.
        String out = proxy.run("perm Bob ssproxy.list", "as Bob /ssproxy list", "as Bob /ssproxy ban X y",
                "as Bob /ssproxy whitelist on", "as Bob /ssproxy reload", "as Bob /ssproxy globalchat off", "as Bob /gchat hi");
        assertTrue(out.contains("[Bob] &6Online Players (1):"));
        assertTrue(out.contains("[Bob] &cYou don't have permission to ban players."));
        assertTrue(out.contains("[Bob] &cYou don't have permission to manage the whitelist."));
        assertTrue(out.contains("[Bob] &cYou don't have permission to reload."));
        assertTrue(out.contains("[Bob] &cYou don't have permission to toggle global chat."));
        assertTrue(out.contains("[Bob] &cYou don't have permission to use global chat."));
    }

    @Test
    void missingArgumentsAreAnsweredWithUsage() {
        // Leaving out the tempmute reason or the message text gives the usage line. A bare /gchat
        // prints its help line, and the console is refused /msg.
        String out = proxy.run("join Bob", "ssproxy kick", "ssproxy tempmute Bob 1h", "as Bob /msg Alice", "as Bob /gchat", "msg Bob hi");
        assertTrue(out.contains("[console] &cUsage: /ssproxy kick <player> [reason]"));
        assertTrue(out.contains("[console] &cUsage: /ssproxy tempmute <player> <duration> <reason>"));
        assertTrue(out.contains("[Bob] &cUsage: /msg <player> <message>"));
        assertTrue(out.contains("[Bob] &e/gchat <message>&7 - Send a message to all servers"));
        assertTrue(out.contains("[console] &cThis command can only be used by players."));
    }

    @Test
    void helpShowsTheAskedPageWithinRangeAndForUnknownSubcommands() {
        // Page 2 of 3 points to the next page. An unknown subcommand and page 0 both show page 1,
        // and page 9 is held to page 3, which has no next-page hint.
        String out = proxy.run("ssproxy help 2");
        assertTrue(out.contains("[console] &6SSProxy Commands &7(Page 2/3)\n[console] &bModeration - Bans:"));
        assertTrue(out.contains("[console] &7Use /ssproxy help 3 for the next page."));
        assertTrue(proxy.run("ssproxy nothing").contains("(Page 1/3)"));
        assertTrue(proxy.run("ssproxy help 0").contains("(Page 1/3)"));
        out = proxy.run("ssproxy help 9");
        assertTrue(out.contains("(Page 3/3)\n[console] &bModeration - Mutes:"));
        assertFalse(out.contains("next page"));
    }

    @Test
    void suggestionsFollowTheArgumentBeingTyped() {
        // Adam is banned without ever joining, so he is offered for unban but not among online
        // players. Amy is offered only for whitelist removal.
        proxy.run("join Alice", "join Abe", "ssproxy ban Adam x", "ssproxy whitelist add Amy");
        assertTrue(proxy.run("tab console ssproxy te").contains("[console] Suggestions: tempban, tempmute"));
        String online = proxy.run("tab console ssproxy ban A");
        assertTrue(online.contains("Alice") && online.contains("Abe") && !online.contains("Adam"));
        assertTrue(proxy.run("tab console ssproxy unban a").contains("Suggestions: Adam"));
        assertTrue(proxy.run("tab console ssproxy whitelist r").contains("Suggestions: remove"));
        assertTrue(proxy.run("tab console ssproxy whitelist remove a").contains("Suggestions: Amy"));
        // After a player name, the duration argument offers a fixed list of durations.
        assertTrue(proxy.run("tab console ssproxy tempmute Alice 1").contains("Suggestions: 1h, 12h, 1d, 1w, 1mo"));
        // The newline straight after Alice shows that no other name followed, since Abe does not
        // start with "al".
        assertTrue(proxy.run("tab console msg al").contains("Suggestions: Alice\n"));
    }

    @Test
    void messagesShowMissingKeysAsTheKeyAndDecodeLineBreaksAndPlaceholders() throws Exception {
        // With the line deleted, the message shows as its own key.
        proxy.edit("messages/en.messages", "discord.link=&9Join our Discord: &bhttps://discord.gg/your-invite", "");
        // In the result, "/n" becomes a line break, "//n" stays as written, a placeholder used
        // twice is filled both times, and the unknown {x} is left untouched.
        proxy.edit("messages/en.messages", "ssproxy.unban.not_banned=&c{player} is not banned.", "ssproxy.unban.not_banned=a/nb//nc {player}{player} {x}");
        String out = proxy.run("ssproxy reload", "discord", "ssproxy unban Zed");
        assertTrue(out.contains("[console] discord.link"));
        assertTrue(out.contains("[console] a\nb//nc ZedZed {x}"));
    }
}

/*
 * Drives the plugin through ProxyRun by sending console and player lines, then checks the exact
 * colour-coded text each recipient received. Each line of output is tagged with its receiver, for
 * example "[Bob]" or "[console]". ProxyTest gives every test a fresh folder, so default messages
 * apply unless a test edits the files the plugin wrote on start.
 */
package net.calvolor.ssproxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Staff chat, /discord, broadcasts, global chat, private messages and mutes.
 */
class ChatTest extends ProxyTest {

    @Test
    void staffChatReachesOnlyStaffAndIsUnknownToOthers() {
        // Bob lacks ssproxy.staffchat, so his /sc is unknown to him. A bare "sc" from the console
        // prints the help line for the command instead of sending anything.
        String out = proxy.run("join Alice", "perm Alice ssproxy.staffchat", "join Bob", "as Alice /sc hi", "sc from console",
                "as Bob /sc x", "sc");
        assertTrue(out.contains("[Alice] &8[&bStaffchat&8] &7>>&r &7[&elobby&7] &bAlice&7: &fhi"));
        assertTrue(out.contains("[Alice] &8[&bStaffchat&8] &7>>&r &cConsole&7: &ffrom console"));
        // Every staff chat line starts with "&8", so this shows Bob received no staff chat at all.
        assertFalse(out.contains("[Bob] &8"));
        assertTrue(out.contains("[Bob] Unknown command."));
        assertTrue(out.contains("[console] &e/sc <message>&7 - Send a message to staff chat"));
    }

    @Test
    void discordShowsTheLink() {
        assertTrue(proxy.run("discord").contains("[console] &9Join our Discord: &bhttps://discord.gg/your-invite"));
    }

    @Test
    void broadcastReachesEveryPlayerWithThePrefix() {
        // The second broadcast has no text, so it only produces the usage reply.
        String out = proxy.run("join Alice", "ssproxy broadcast &aHello", "ssproxy broadcast");
        assertTrue(out.contains("[Alice] &8[&cNetwork Broadcast&8] &7>>&r &aHello"));
        assertTrue(out.contains("[console] &aBroadcast sent."));
        assertTrue(out.contains("[console] &cUsage: /ssproxy broadcast <message>"));
    }

    @Test
    void reloadUsesTheEditedPrefixAndMessages() throws Exception {
        proxy.run("join Alice", "perm Alice ssproxy.staffchat");
        // The edits replace the default prefix and the console staff-chat format. "ssproxy reload"
        // must pick up both, and the result is the new prefix followed directly by "|hi".
        proxy.edit("config.properties", "staffchat.prefix=&8[&bStaffchat&8] &7>>&r ", "staffchat.prefix=&4[SC]");
        proxy.edit("messages/en.messages", "{prefix}&cConsole&7: &f{message}", "{prefix}|{message}");
        String out = proxy.run("ssproxy reload", "sc hi");
        assertTrue(out.contains("[console] &aConfiguration and messages reloaded."));
        assertTrue(out.contains("[Alice] &4[SC]|hi"));
    }

    @Test
    void globalChatReachesPlayersOnEveryServer() {
        // Bob is on survival yet sees the lobby tag, because the tag names the sender's server.
        // His own /gchat is refused because he has no permission.
        String out = proxy.run("join Alice", "perm Alice ssproxy.chat.global", "join Bob survival", "as Alice /gchat hi", "as Bob /gchat x");
        assertTrue(out.contains("[Alice] &7[&aGlobal&7] [&elobby&7] &bAlice&7: &fhi"));
        assertTrue(out.contains("[Bob] &7[&aGlobal&7] [&elobby&7] &bAlice&7: &fhi"));
        assertTrue(out.contains("[Bob] &cYou don't have permission to use global chat."));
    }

    @Test
    void globalChatOffRefusesUntilTurnedOn() {
        proxy.run("join Alice", "perm Alice ssproxy.chat.global");
        // A bare "ssproxy globalchat" only reports the current state.
        String out = proxy.run("ssproxy globalchat off", "as Alice /gchat hi", "ssproxy globalchat");
        assertTrue(out.contains("[Alice] &cGlobal chat is currently disabled."));
        assertTrue(out.contains("[console] &7Global chat is &cOFF"));
        out = proxy.run("ssproxy globalchat on", "as Alice /gchat hi");
        assertTrue(out.contains("[Alice] &7[&aGlobal&7]"));
    }

    @Test
    void globalMuteRefusesGlobalChatUntilUnmuted() {
        proxy.run("join Alice", "perm Alice ssproxy.chat.global");
        // A global mute blocks only global chat. The mute list shows the muted name.
        String out = proxy.run("ssproxy muteglobal Alice", "as Alice /gchat hi", "ssproxy globalmutelist");
        assertTrue(out.contains("[console] &aMuted Alice from global chat."));
        assertTrue(out.contains("[Alice] &cYou are muted from global chat."));
        assertFalse(out.contains("[Alice] &7[&aGlobal&7]"));
        assertTrue(out.contains("[console] &7- &fAlice"));
        out = proxy.run("ssproxy unmuteglobal Alice", "as Alice /gchat hi");
        assertTrue(out.contains("[Alice] &7[&aGlobal&7] [&elobby&7] &bAlice&7: &fhi"));
    }

    @Test
    void msgReachesBothPlayers() {
        // The /w alias reaches the same handler as /msg, and each side sees "You" in place of its
        // own name.
        String out = proxy.run("join Alice", "join Bob survival", "as Alice /w Bob hi there");
        assertTrue(out.contains("[Alice] &7[&dYou &7-> &dBob&7] &fhi there"));
        assertTrue(out.contains("[Bob] &7[&dAlice &7-> &dYou&7] &fhi there"));
    }

    @Test
    void msgToAPlayerWhoIsNotOnlineIsAnswered() {
        assertTrue(proxy.run("join Alice", "as Alice /msg Nobody x").contains("[Alice] &cPlayer Nobody is not online."));
    }

    @Test
    void replyGoesToTheLastPartnerAndNeedsOne() {
        // Bob's /r reaches Alice because her /msg paired them. Carl never exchanged a message, so
        // he has no partner.
        String out = proxy.run("join Alice", "join Bob", "join Carl", "as Alice /msg Bob hi", "as Bob /r thanks", "as Carl /reply x");
        assertTrue(out.contains("[Alice] &7[&dBob &7-> &dYou&7] &fthanks"));
        assertTrue(out.contains("[Carl] &cYou have nobody to reply to."));
    }

    @Test
    void tempMuteBlocksChatWithANoticeUntilUnmuted() {
        proxy.run("join Alice", "join Bob");
        // "as Alice hello" is ordinary chat, not a command.
        String out = proxy.run("ssproxy tempmute Alice 30m spam", "as Alice hello");
        assertTrue(out.contains("[Alice] &cYou have been muted. Reason: &fspam &7| Duration: &e30 minutes"));
        // The word appears nowhere in the output, so the blocked message was neither delivered nor
        // echoed.
        assertFalse(out.contains("hello"));
        // A moment has passed since the mute, leaving just under 30 minutes, which is shown as
        // 29m.
        assertTrue(out.contains("[Alice] &cYou are muted! Reason: &fspam &7| Time left: &e29m"));
        out = proxy.run("ssproxy unmute Alice", "as Alice hello");
        assertTrue(out.contains("[Alice] &aYou have been unmuted."));
        assertTrue(out.contains("[Bob] <Alice> hello"));
    }

    @Test
    void mutesArePermanentInRedRefusedTwiceAndLiftedByNameInAnyCase() {
        proxy.run("join Alice");
        // The second mute is refused and the first reason is kept. The list therefore counts one
        // mute.
        String out = proxy.run("ssproxy mute Alice rude", "ssproxy mute Alice again", "as Alice hi", "ssproxy mutelist");
        assertTrue(out.contains("[console] &cAlice is already muted."));
        assertTrue(out.contains("[Alice] &cYou are muted! Reason: &frude &7| Time left: &cPermanent"));
        assertTrue(out.contains("[console] &6Active mutes (1):"));
        // Unmute matches the stored name regardless of case, and the reply echoes the name as
        // typed.
        assertTrue(proxy.run("ssproxy unmute ALICE").contains("[console] &aUnmuted ALICE."));
    }
}

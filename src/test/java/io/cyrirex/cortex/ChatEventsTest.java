/*
 * Tests chat handling on a shared server where "Listener" records what other players see. The
 * tests check the speaker's warnings and the notes and punishments stored in sbc_player_notes and
 * sbc_punishments. They also check the chat kept as report evidence in sbc_reports and the click
 * action on a sender's name.
 */
package io.cyrirex.cortex;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Chat: auto-moderation (punishment.yml), chat evidence in reports, clickable names. */
class ChatEventsTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(false);
        server.join("Listener");
    }

    /** The player chats; returns what the listening player saw of it. */
    private static String say(String player, String message) {
        server.clearReceived("Listener");
        server.chat(player, message);
        return text("Listener");
    }

    private static int count(String sql, Object... args) {
        return rows(sql, args).size();
    }

    @Test
    void autoModStripsColoursFiltersSwearsAndMutesSpam() {
        UUID amy = server.join("Amy").getUniqueId();
        // The &c colour code is removed for an ordinary player, while the operator Opal keeps it.
        assertTrue(say("Amy", "&cHello there").contains("<Amy> Hello there"), text("Listener"));

        assertFalse(say("Amy", "you idiot").contains("idiot"), text("Listener"));
        assertTrue(text("Amy").contains("WARNING: Inappropriate Language")
                && text("Amy").contains("Auto-Mod: Your message contained inappropriate language."), text("Amy"));
        assertTrue(eventually(() -> count("SELECT id FROM sbc_player_notes WHERE player_uuid = ? AND note_type = "
                + "'AUTOMOD' AND note_text LIKE '%idiot%'", amy.toString()) == 1), "swear note");

        UUID cal = server.join("Cal").getUniqueId();
        // Three quick lines pass. The fourth is blocked and brings a one-hour mute, so the fifth
        // is blocked as muted.
        for (String line : new String[]{"one", "two", "three"}) {
            server.chat("Cal", line);
        }
        assertFalse(say("Cal", "four").contains("four"), text("Listener"));
        assertTrue(text("Cal").contains("Slow down! You're sending messages too quickly."), text("Cal"));
        assertTrue(eventually(() -> count("SELECT id FROM sbc_punishments WHERE target_uuid = ? AND type = 'MUTE' "
                + "AND duration = '1h' AND reason LIKE '%AUTO-MOD%Spam%' AND active", cal.toString()) == 1), "mute");
        server.clearReceived("Cal");
        assertFalse(say("Cal", "five").contains("five"), text("Listener"));
        assertTrue(text("Cal").contains("YOU ARE MUTED"), text("Cal"));
    }

    @Test
    void antiSpamAllowsTheLimitAndForgetsOlderMessages() {
        UUID dan = server.join("Dan").getUniqueId();
        server.clearReceived("Listener");
        for (String line : new String[]{"a1", "a2", "a3"}) {
            server.chat("Dan", line);
        }
        // Waiting 1.1 s lets the first three lines age out, so three more are allowed and no
        // punishment is stored.
        server.sleep(1100);
        for (String line : new String[]{"b1", "b2", "b3"}) {
            server.chat("Dan", line);
        }
        String seen = text("Listener");
        for (String line : new String[]{"a1", "a2", "a3", "b1", "b2", "b3"}) {
            assertTrue(seen.contains("<Dan> " + line), seen);
        }
        server.runUntilIdle(5000);
        assertEquals(0, count("SELECT id FROM sbc_punishments WHERE target_uuid = ?", dan.toString()));
    }

    @Test
    void swearFilterBranches() {
        server.join("Eve");
        // any case, inside a longer word, hidden by a colour code: blocked; blocked lines do not count as spam
        for (String swear : new String[]{"IDIOT!", "badwords galore", "id&ciot"}) {
            assertEquals("", say("Eve", swear), swear);
        }
        // Three blocked lines followed by this one would trip the three-line spam limit if they
        // counted, so "good game" getting through shows they do not.
        assertTrue(say("Eve", "good game").contains("<Eve> good game"), text("Listener"));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of warnings, here 3.
        assertEquals(3, text("Eve").split("Your message contained inappropriate language", -1).length - 1,
                text("Eve"));

        server.join("Opal");
        server.op("Opal");
        assertTrue(say("Opal", "&agg").contains("<Opal> &agg"), "colour codes kept with cortex.chat.color");
    }

    @Test
    void reportCarriesTheReportedPlayersChat() {
        UUID fay = server.join("Fay").getUniqueId();
        server.join("Gus");
        server.chat("Fay", "meet me at spawn");
        cmd("Gus", "/report Fay");
        assertEquals("Report Player: Fay", ChatColor.stripColor(server.openTitle("Gus")));
        // Clicking slot 10 in the report menu submits the report here.
        click("Gus", 10);
        assertTrue(eventually(() -> text("Gus").contains("Report submitted successfully!")), text("Gus"));
        // The report's forensic_evidence holds Fay's earlier chat line.
        assertEquals(1, count("SELECT id FROM sbc_reports WHERE target_uuid = ? AND forensic_evidence "
                + "LIKE '%meet me at spawn%'", fay.toString()));
    }

    @Test
    void chatNameOpensTheSendersShowcase() {
        server.join("Hal");
        // The sender's name carries a click action that runs /showcase with their name.
        assertTrue(say("Hal", "hello").contains("<Hal> hello {click: /showcase Hal}"), text("Listener"));
    }
}

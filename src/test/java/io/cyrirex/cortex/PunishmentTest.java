/*
 * Runs the punish menus as a staff member would, then checks the stored sbc_punishments row, the
 * staff-activity log, and how mute, kick and ban act on chat and logins. The int constants are
 * slot numbers in the three menu steps: type, duration and reason. punish walks one whole path for
 * Judge. Tests that need a second staff member in parallel, or a changed menu configuration,
 * repeat the steps by hand. Witness is an ordinary online player whose inbox shows whether chat
 * was delivered.
 */
package io.cyrirex.cortex;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The punish GUI (player data → Punish): mute, kick and ban, stored and enforced at login and in chat. */
class PunishmentTest extends ServerTestBase {

    /**
     * Slots in the punishment-type menu.
     */
    private static final int MUTE = 2, KICK = 4, BAN = 6;
    /**
     * Slots in the duration menu. The mistyped-duration test uses PERM + 1 onward for the buttons
     * it adds.
     */
    private static final int H1 = 0, D1 = 1, PERM = 4;
    /**
     * Slots in the reason menu. CUSTOM makes staff type the reason in chat.
     */
    private static final int HACKING = 0, CHAT = 1, CUSTOM = 4;

    @BeforeAll
    static void start() throws Exception {
        startServer(false);
        server.join("Judge");
        server.op("Judge");
        server.join("Witness");
    }

    /** /staff inspect target → Punish → type → duration (-1: none) → reason; returns what the staff member saw. */
    private static String punish(String target, int type, int duration, int reason) {
        cmd("Judge", "/staff inspect " + target);
        // Waits until the inspect GUI offers its punish action; slot 51 then opens the punish
        // menu.
        assertTrue(eventually(() -> server.describeOpenInventory("Judge").toString().contains("action=punish")));
        click("Judge", 51);
        // substring(2) drops the § colour code at the start of the title.
        assertEquals("Punish: " + target, server.openTitle("Judge").substring(2));
        click("Judge", type);
        // Kick has no duration step, so callers pass -1 to go straight to the reason menu.
        if (duration >= 0) {
            assertTrue(server.openTitle("Judge").endsWith("Select Duration"), server.openTitle("Judge"));
            click("Judge", duration);
        }
        assertTrue(server.openTitle("Judge").endsWith("Select Reason"), server.openTitle("Judge"));
        click("Judge", reason);
        return text("Judge");
    }

    private static Map<String, Object> punishment(String target) {
        // Newest first, so a player punished more than once yields the latest row.
        List<Map<String, Object>> rows = rows("SELECT * FROM sbc_punishments WHERE target_uuid = ? ORDER BY id DESC",
                id(target));
        assertFalse(rows.isEmpty(), "no punishment stored for " + target);
        return rows.get(0);
    }

    private static String id(String name) {
        return uuid(name).toString();
    }

    /** The player chats; true when the Witness received the line. */
    private static boolean chatHeard(String player, String line) {
        // Both inboxes are cleared first, so only this chat line can make the check pass.
        server.clearReceived(player);
        server.clearReceived("Witness");
        server.chat(player, line);
        server.runUntilIdle(5000);
        return text("Witness").contains(line);
    }

    @Test
    void muteWithCustomReasonIsStoredAndStopsChat() {
        server.join("Rude");
        // With CUSTOM, the menu ends by asking Judge for a reason. The punishment is issued only
        // after Judge's next chat line.
        String prompt = punish("Rude", MUTE, H1, CUSTOM);
        assertTrue(prompt.contains("Type the custom reason in chat:"), prompt);
        server.clearReceived("Judge");
        server.chat("Judge", "being rude");
        server.runUntilIdle(5000);
        assertTrue(eventually(() -> text("Judge").contains("Punishment issued successfully!")), text("Judge"));
        // The reason Judge types is taken as input and is not delivered to other players.
        assertFalse(text("Witness").contains("being rude"), "the typed reason is not broadcast");
        assertTrue(text("Rude").contains("MUTED"), text("Rude"));

        Map<String, Object> row = punishment("Rude");
        assertEquals("MUTE", row.get("type"));
        assertEquals("1h", row.get("duration"));
        assertEquals("being rude", row.get("reason"));
        // Exactly one staff-activity row is logged for this mute.
        assertEquals(1, rows("SELECT * FROM sbc_staff_activity WHERE action_type = 'PUNISH_MUTE' AND target_uuid = ?",
                id("Rude")).size());

        // Rude's chat no longer reaches Witness, and Rude is shown the stored reason.
        assertFalse(chatHeard("Rude", "hello everyone"));
        assertTrue(text("Rude").contains("YOU ARE MUTED") && text("Rude").contains("Reason: being rude"), text("Rude"));
        assertTrue(chatHeard("Judge", "staff can talk"));
    }

    @Test
    void twoStaffMembersEachStayOnTheirOwnMenuStep() {
        server.join("Bailiff");
        server.op("Bailiff");
        server.join("Spammer");
        server.join("Griefer");
        // Judge and Bailiff open punish menus for different targets and stop at different steps.
        // Each later click must act on the clicker's own step and target.
        cmd("Judge", "/staff inspect Spammer");
        assertTrue(eventually(() -> server.describeOpenInventory("Judge").toString().contains("action=punish")));
        click("Judge", 51);
        cmd("Bailiff", "/staff inspect Griefer");
        assertTrue(eventually(() -> server.describeOpenInventory("Bailiff").toString().contains("action=punish")));
        click("Bailiff", 51);
        click("Bailiff", MUTE);
        assertTrue(server.openTitle("Bailiff").endsWith("Select Duration"), server.openTitle("Bailiff"));

        // Judge is still on the type menu even though Bailiff has moved on to durations.
        click("Judge", MUTE);
        assertTrue(server.openTitle("Judge").endsWith("Select Duration"), server.openTitle("Judge"));
        click("Judge", H1);
        click("Judge", HACKING);
        assertTrue(eventually(() -> text("Judge").contains("Punishment issued successfully!")), text("Judge"));
        assertEquals("Hacking", punishment("Spammer").get("reason"));

        // Bailiff resumes at the duration step and punishes his own target, Griefer, with a 1d
        // chat mute.
        click("Bailiff", D1);
        click("Bailiff", CHAT);
        assertTrue(eventually(() -> text("Bailiff").contains("Punishment issued successfully!")), text("Bailiff"));
        assertEquals("Chat Violation", punishment("Griefer").get("reason"));
        assertEquals("1d", punishment("Griefer").get("duration"));
    }

    @Test
    void banIsRefusedAtLoginAndKickOnlyDisconnects() {
        server.join("Cheater");
        // A permanent ban for Hacking removes the online player at once.
        String staffSaw = punish("Cheater", BAN, PERM, HACKING);
        assertTrue(eventually(() -> server.player("Cheater") == null), "banned player is kicked");
        assertTrue(eventually(() -> text("Judge").contains("Punishment issued successfully!")), staffSaw);
        assertEquals("BAN", punishment("Cheater").get("type"));
        // A refused login returns null here, and refusal gives the text shown to the player.
        assertNull(server.join("Cheater"), "banned player is refused");
        String refusal = server.refusal("Cheater");
        assertTrue(refusal.contains("YOU ARE BANNED") && refusal.contains("Reason: Hacking")
                && refusal.contains("This ban is permanent"), refusal);

        server.join("Loud");
        // Kick skips the duration step, hence -1.
        punish("Loud", KICK, -1, CHAT);
        assertTrue(eventually(() -> server.player("Loud") == null), "kicked");
        assertTrue(text("Loud").contains("KICKED") && text("Loud").contains("Chat Violation"), text("Loud"));
        assertEquals("KICK", punishment("Loud").get("type"));
        // A kick leaves no lasting block, so the player can join again.
        assertNotNull(server.join("Loud"), "a kick is no ban");
    }

    @Test
    void durationsExpiryAndPermanence() {
        // timed ban: expires a day later, shown with its duration; once expired the player gets in again
        server.join("Temp");
        punish("Temp", BAN, D1, HACKING);
        assertTrue(eventually(() -> server.player("Temp") == null));
        Timestamp expires = (Timestamp) punishment("Temp").get("expires_at");
        assertNotNull(expires);
        // The value is in minutes: a 1d ban must expire 24 * 60 = 1440 minutes from now, give or
        // take 2.
        long hours = Duration.between(Instant.now(), expires.toInstant()).toMinutes();
        assertTrue(Math.abs(hours - 24 * 60) <= 2, "1d ban expires in a day, got minutes " + hours);
        assertNull(server.join("Temp"));
        assertTrue(server.refusal("Temp").contains("Duration: 1d"), server.refusal("Temp"));
        // Moving expires_at a minute into the past makes the ban expired without waiting a day.
        rows("UPDATE sbc_punishments SET expires_at = ? WHERE target_uuid = ?",
                Timestamp.from(Instant.now().minusSeconds(60)), id("Temp"));
        assertNotNull(server.join("Temp"), "an expired ban no longer refuses the login");

        // timed mute: expires an hour later; once expired, chat passes again
        server.join("Chatty");
        punish("Chatty", MUTE, H1, HACKING);
        assertTrue(eventually(() -> !rows("SELECT id FROM sbc_punishments WHERE target_uuid = ?", id("Chatty")).isEmpty()));
        expires = (Timestamp) punishment("Chatty").get("expires_at");
        // A 1h mute must expire 60 minutes from now, give or take 2.
        assertTrue(Math.abs(Duration.between(Instant.now(), expires.toInstant()).toMinutes() - 60) <= 2, "" + expires);
        assertFalse(chatHeard("Chatty", "am I muted"));
        assertTrue(text("Chatty").contains("Duration: 1h"), text("Chatty"));
        rows("UPDATE sbc_punishments SET expires_at = ? WHERE target_uuid = ?",
                Timestamp.from(Instant.now().minusSeconds(60)), id("Chatty"));
        assertTrue(chatHeard("Chatty", "free again"), "an expired mute no longer stops chat: " + text("Chatty"));

        // permanent mute: no expiry, told it is permanent
        server.join("Forever");
        punish("Forever", MUTE, PERM, HACKING);
        assertTrue(eventually(() -> !rows("SELECT id FROM sbc_punishments WHERE target_uuid = ?", id("Forever")).isEmpty()));
        // A permanent punishment stores no expiry.
        assertNull(punishment("Forever").get("expires_at"));
        assertFalse(chatHeard("Forever", "still here"));
        assertTrue(text("Forever").contains("This mute is permanent"), text("Forever"));
    }

    @Test
    void mistypedDurationIsRefusedNotStoredAsPermanent() throws Exception {
        // punishment.yml with duration buttons mistyped by the admin: uppercase unit, unknown unit, zero,
        // negative, not a number; they come after the five shipped buttons
        server.join("Typo");
        cmd("Judge", "/staff inspect Typo");
        assertTrue(eventually(() -> server.describeOpenInventory("Judge").toString().contains("action=punish")));
        click("Judge", 51);
        // The open menu's holder keeps its FileConfiguration in a private field named config.
        // Reflection reaches it so the test can add duration buttons to the live menu.
        Object gui = server.openInventory("Judge").getHolder();
        java.lang.reflect.Field field = gui.getClass().getDeclaredField("config");
        field.setAccessible(true);
        org.bukkit.configuration.file.FileConfiguration config = (org.bukkit.configuration.file.FileConfiguration) field.get(gui);
        List<String> typos = List.of("1H", "90m", "0d", "-2h", "xd");
        // Each key gets a display entry, so typo i sits at slot PERM + 1 + i; for example, 90m is
        // at slot 6.
        typos.forEach(typo -> config.set("durations." + typo + ".display", typo));
        try {
            for (int i = 0; i < typos.size(); i++) {
                // Alternates ban and mute, so both paths meet a bad duration: 1H, 0d and xd as
                // bans, 90m and -2h as mutes.
                punish("Typo", i % 2 == 0 ? BAN : MUTE, PERM + 1 + i, HACKING);
                assertTrue(eventually(() -> text("Judge").contains("Failed to execute punishment!")),
                        typos.get(i) + ": " + text("Judge"));
                // Every bad duration must fail outright: no stored row, no kick and no mute
                // message.
                assertTrue(rows("SELECT id FROM sbc_punishments WHERE target_uuid = ?", id("Typo")).isEmpty(),
                        typos.get(i) + " stored");
                assertNotNull(server.player("Typo"), typos.get(i) + ": kicked");
                assertFalse(text("Typo").contains("MUTED"), typos.get(i) + ": " + text("Typo"));
            }
        } finally {
            // Setting each key to null removes the added buttons even if an assertion fails, so
            // later tests see the shipped menu.
            typos.forEach(typo -> config.set("durations." + typo, null));
        }
        // After all five failed attempts, Typo can still chat.
        assertTrue(chatHeard("Typo", "not muted"));
    }
}

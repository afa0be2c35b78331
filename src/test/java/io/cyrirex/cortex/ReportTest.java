/*
 * Drives /report and the staff report screens end to end on one stub server with no web API.
 * Tattler files reports against Griefer by clicking reason slots, and Sheriff, in staff mode,
 * opens Active Reports, picks a report and changes its status. Checks read the chat each player
 * received, the open inventory's slot descriptions and sbc_reports rows through the base helpers.
 * The database lives for the whole class, so reports pile up across tests. Each test therefore
 * works by report id, by row counts taken before its own clicks, or by the live active count.
 */
package io.cyrirex.cortex;

import io.cyrirex.stubs.server.StubPlayer;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /report (reason GUI, custom reason, evidence, staff notice) and the reports triage from /staff. */
class ReportTest extends ServerTestBase {

    /**
     * The opped staff player, kept as a StubPlayer so tests can read its sidebar, UUID and
     * location directly.
     */
    private static StubPlayer sheriff;

    @BeforeAll
    static void start() throws Exception {
        startServer(false);
        sheriff = server.join("Sheriff");
        server.op("Sheriff");
        cmd("Sheriff", "/staff");
        click("Sheriff", 0); // staff mode: the staff scoreboard
        server.join("Griefer");
        server.join("Tattler");
        server.chat("Griefer", "lava on your house");
        server.chat("Griefer", "you will never catch me");
        server.runUntilIdle(5000);
    }

    private static String inv(String player) {
        return String.join("\n", server.describeOpenInventory(player));
    }

    /**
     * Counts reports still waiting for triage (PENDING or OPEN). The staff sidebar's "Reports: N"
     * is compared with this live count, not a fixed number, because other tests in the class leave
     * their own reports behind.
     */
    private static long activeCount() {
        return rows("SELECT id FROM sbc_reports WHERE status IN ('PENDING', 'OPEN')").size();
    }

    /** Tattler reports Griefer with the reason in the slot; returns the new report's id. */
    private static long report(int reasonSlot) {
        cmd("Tattler", "/report Griefer");
        click("Tattler", reasonSlot);
        assertTrue(eventually(() -> text("Tattler").contains("Report submitted successfully! ID: #")), text("Tattler"));
        String t = text("Tattler");
        // The id is the text after "ID: #" (five characters) up to the first whitespace: for "ID:
        // #7 more" the substring is "7 more" and the split yields 7.
        return Long.parseLong(t.substring(t.indexOf("ID: #") + 5).split("\\s")[0]);
    }

    private static Map<String, Object> stored(long id) {
        // rows lower-cases column labels, so keys are names like "status"; get(0) throws when no
        // row has that id.
        return rows("SELECT * FROM sbc_reports WHERE id = ?", id).get(0);
    }

    /** /staff → Active Reports → the report → Manage Report #id. */
    private static void manage(long id) {
        manage("Sheriff", id);
    }

    private static void manage(String staff, long id) {
        cmd(staff, "/staff");
        click(staff, 4);
        // The closing quote in the match keeps Report #1 from also matching Report #12.
        assertTrue(eventually(() -> inv(staff).contains("\"Report #" + id + "\"")), inv(staff));
        String line = server.describeOpenInventory(staff).stream()
                .filter(l -> l.contains("\"Report #" + id + "\"")).findFirst().orElseThrow();
        // Each description line starts with "slot " (five characters), so the slot number lies
        // between index 5 and the colon: "slot 12: …" gives 12.
        click(staff, Integer.parseInt(line.substring(5, line.indexOf(':'))));
        assertTrue(eventually(() -> server.openTitle(staff).endsWith("Manage Report #" + id)),
                server.openTitle(staff));
    }

    @Test
    void reportByReasonOrCustomReasonIsStoredWithEvidenceAndStaffNotified() {
        cmd("Tattler", "/report Griefer");
        assertTrue(server.openTitle("Tattler").endsWith("Report Player: §eGriefer"), server.openTitle("Tattler"));
        assertTrue(inv("Tattler").contains("slot 13: TNT \"Griefing\""), inv("Tattler"));
        // Sheriff's messages are cleared just before the click so the staff notice found below
        // comes from this report.
        server.clearReceived("Sheriff");
        click("Tattler", 13);
        assertTrue(eventually(() -> text("Tattler").contains("Report submitted successfully! ID: #")), text("Tattler"));
        assertTrue(eventually(() -> text("Sheriff").contains("[REPORT] Tattler reported Griefer for: Griefing")),
                text("Sheriff"));
        Map<String, Object> row = rows("SELECT * FROM sbc_reports WHERE description = 'Griefing'").get(0);
        assertEquals("PENDING", row.get("status"));
        assertEquals("Tattler", row.get("reporter_name"));
        assertEquals("Griefer", row.get("reported_name"));
        String evidence = String.valueOf(row.get("forensic_evidence"));
        // Both lines Griefer chatted in start() must be saved with the report as forensic
        // evidence.
        assertTrue(evidence.contains("lava on your house") && evidence.contains("you will never catch me"), evidence);
        assertTrue(eventually(() -> StaffModeTest.sidebar(sheriff).contains("Reports: " + activeCount())),
                StaffModeTest.sidebar(sheriff));

        // Slot 22 asks for a custom reason, and Tattler's next chat line becomes the description
        // instead of a chat message.
        cmd("Tattler", "/report Griefer");
        assertTrue(String.join("\n", click("Tattler", 22)).contains("Type your custom reason in chat:"));
        // Cleared so the check below sees only what Griefer received after Tattler typed.
        server.clearReceived("Griefer");
        server.chat("Tattler", "duping items at spawn");
        assertTrue(eventually(() -> text("Tattler").contains("Report submitted successfully!")), text("Tattler"));
        assertFalse(text("Griefer").contains("duping"), "the reason typed is not broadcast");
        assertEquals(1, rows("SELECT id FROM sbc_reports WHERE description = 'duping items at spawn'").size());
        assertTrue(eventually(() -> StaffModeTest.sidebar(sheriff).contains("Reports: " + activeCount())),
                StaffModeTest.sidebar(sheriff));

        // Self-reports and unknown or offline names are refused with a message and open no menu.
        assertTrue(String.join("\n", cmd("Tattler", "/report Tattler")).contains("You cannot report yourself."));
        assertTrue(String.join("\n", cmd("Tattler", "/report Ghost")).contains("Player not found or offline: Ghost"));
    }

    @Test
    void reasonMenuFilesOnlyTheReasonClicked() {
        // Puts dirt in Tattler's hotbar slot 0 on the main thread so a click can land on the
        // player's own item.
        server.onMain(() -> {
            server.player("Tattler").getInventory().setItem(0, new ItemStack(Material.DIRT));
            return null;
        });
        int before = rows("SELECT id FROM sbc_reports").size();
        cmd("Tattler", "/report Griefer");
        // Raw slot 54 sits past the 27 menu slots and the 27 main-inventory slots, so it is hotbar
        // slot 0 holding the dirt. Neither it nor slot 26 may file a report.
        assertFalse(String.join("\n", click("Tattler", 54)).contains("Report submitted"), text("Tattler")); // own dirt
        assertFalse(String.join("\n", click("Tattler", 26)).contains("Report submitted"), text("Tattler")); // the marker
        // The row count stays put until a real reason is clicked, then rises by exactly one.
        assertEquals(before, rows("SELECT id FROM sbc_reports").size());
        assertTrue(String.join("\n", click("Tattler", 11)).contains("Report submitted successfully!"), text("Tattler"));
        assertEquals(before + 1, rows("SELECT id FROM sbc_reports").size());
    }

    @Test
    void manageReportShowsEvidenceTeleportsAndSetsStatus() {
        // Slot 10 files a Hacking/Cheating report. Griefer is then moved to x = 25 so the teleport
        // shows in Sheriff's position.
        long id = report(10);
        server.move("Griefer", 25, 64, 25);
        manage(id);
        assertTrue(inv("Sheriff").contains("Reason: Hacking/Cheating"), inv("Sheriff"));

        // Slot 24 opens an evidence view titled with the reported name that lists the saved chat
        // lines.
        click("Sheriff", 24);
        assertTrue(server.openTitle("Sheriff").contains("Evidence: Griefer"), server.openTitle("Sheriff"));
        assertTrue(inv("Sheriff").contains("lava on your house"), inv("Sheriff"));

        // Each action leaves the manage screen, so it is reopened before the next one.
        manage(id);
        assertTrue(String.join("\n", click("Sheriff", 34)).contains("Teleported to Griefer"), text("Sheriff"));
        assertEquals(25.0, sheriff.getLocation().getX());

        manage(id);
        // Slot 28 sets INVESTIGATING and records the clicking staff member's UUID as staff_uuid.
        click("Sheriff", 28);
        assertTrue(eventually(() -> text("Sheriff").contains("Report #" + id + " set to INVESTIGATING")),
                text("Sheriff"));
        assertEquals("INVESTIGATING", stored(id).get("status"));
        assertEquals(sheriff.getUniqueId().toString(), stored(id).get("staff_uuid"));
    }

    @Test
    void manageReportIgnoresClicksInOwnInventory() {
        long id = report(11);
        // Dirt goes in slot 19 of Sheriff's own storage. With a 54-slot manage screen above it,
        // raw slot 64 is 54 + (19 − 9), so the click lands on that dirt.
        server.onMain(() -> {
            sheriff.getInventory().setItem(19, new ItemStack(Material.DIRT));
            return null;
        });
        manage(id);
        click("Sheriff", 64); // the dirt in slot 19 of Sheriff's own inventory
        assertFalse(text("Sheriff").contains("set to"), text("Sheriff"));
        assertEquals("PENDING", stored(id).get("status"));
    }

    @Test
    void twoStaffKeepTheirOwnReportScreens() {
        long first = report(14);
        long second = report(16);
        server.join("Deputy");
        server.op("Deputy");
        // Both /staff commands are issued before any wait, so the two staff menus are built at the
        // same time.
        server.command("Sheriff", "/staff");
        server.command("Deputy", "/staff");
        server.runUntilIdle(5000);
        assertTrue(inv("Sheriff").contains("slot 4: BOOK \"Active Reports\""), inv("Sheriff"));
        assertTrue(inv("Deputy").contains("slot 4: BOOK \"Active Reports\""), inv("Deputy"));

        cmd("Sheriff", "/staff");
        cmd("Deputy", "/staff");
        // Both clicks go out before one shared wait, so the two Active Reports lists load together
        // and each must still list the first report.
        server.click("Sheriff", 4);
        server.click("Deputy", 4);
        server.runUntilIdle(5000);
        assertTrue(inv("Sheriff").contains("\"Report #" + first + "\""), inv("Sheriff"));
        assertTrue(inv("Deputy").contains("\"Report #" + first + "\""), inv("Deputy"));

        manage(first);
        // Sheriff and Deputy hold manage screens for different reports. Sheriff's status click
        // must act only on his own report, leaving the second one PENDING.
        manage("Deputy", second);
        click("Sheriff", 28);
        assertTrue(eventually(() -> text("Sheriff").contains("Report #" + first + " set to INVESTIGATING")),
                text("Sheriff"));
        assertEquals("INVESTIGATING", stored(first).get("status"));
        assertEquals("PENDING", stored(second).get("status"));
        server.quit("Deputy");
    }

    @Test
    void reportStatusFlow() {
        // Two fresh reports, one to resolve and one to dismiss; resolved_at stays null until a
        // final status is set.
        long resolved = report(12);
        long dismissed = report(15);
        assertEquals("PENDING", stored(resolved).get("status"));
        assertNull(stored(resolved).get("resolved_at"));

        manage(resolved);
        // Slot 30 resolves and slot 32 dismisses, and both must fill resolved_at.
        click("Sheriff", 30);
        assertTrue(eventually(() -> "RESOLVED".equals(stored(resolved).get("status"))), "" + stored(resolved));
        assertNotNull(stored(resolved).get("resolved_at"));

        manage(dismissed);
        click("Sheriff", 32);
        assertTrue(eventually(() -> "DISMISSED".equals(stored(dismissed).get("status"))), "" + stored(dismissed));
        assertNotNull(stored(dismissed).get("resolved_at"));
        assertTrue(eventually(() -> StaffModeTest.sidebar(sheriff).contains("Reports: " + activeCount())),
                StaffModeTest.sidebar(sheriff));

        // On reopened Active Reports, closed reports are gone. Slot 50 there opens All Reports,
        // which still lists both closed statuses.
        cmd("Sheriff", "/staff");
        click("Sheriff", 4);
        server.runUntilIdle(5000);
        assertFalse(inv("Sheriff").contains("\"Report #" + resolved + "\""), "closed reports leave the active list");
        click("Sheriff", 50);
        assertTrue(server.openTitle("Sheriff").endsWith("[Cortex] All Reports"), server.openTitle("Sheriff"));
        assertTrue(eventually(() -> inv("Sheriff").contains("Status: RESOLVED")
                && inv("Sheriff").contains("Status: DISMISSED")), inv("Sheriff"));
        click("Sheriff", 50);
    }
}

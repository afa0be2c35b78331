/*
 * Tests staff mode, which is turned on and off with slot 0 of the Staff Control Panel. Each test
 * uses enterStaffMode with a new player name, because one server is shared by the whole class.
 * That helper opens the panel for an opped player who holds known items and clicks the toggle. The
 * tests check the toolbar, vanish, game mode and flight, and that inventory and position come back
 * on toggle-off or quit. They also check the staff tools and the sidebar built by the sidebar
 * helper. The last tests check that vanilla punishment commands are blocked for opped staff, while
 * look-alike command names pass through.
 */
package io.cyrirex.cortex;

import io.cyrirex.stubs.server.StubPlayer;
import io.cyrirex.stubs.server.StubServer;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Staff mode from the Staff Control Panel, the staff tools, the staff scoreboard and the vanilla command block. */
class StaffModeTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(false);
        // Visitor is the non-staff player used to check vanish and block messages, and as a
        // possible random-teleport destination.
        server.join("Visitor");
    }

    /** /staff, then the panel's toggle (slot 0); returns the staff member. */
    private static StubPlayer enterStaffMode(String name) {
        StubPlayer staff = server.join(name);
        server.op(name);
        server.onMain(() -> {
            // Slots 0 and 8 are filled because the toolbar takes them over. That lets the restore
            // checks prove that the original items come back.
            staff.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
            staff.getInventory().setItem(8, new ItemStack(Material.BREAD));
            return null;
        });
        cmd(name, "/staff");
        assertTrue(server.openTitle(name).contains("[Cortex] Staff Control Panel"), server.openTitle(name));
        // Slot 0 of the panel is the staff mode toggle, and clicking it again in a test turns the
        // mode off.
        click(name, 0);
        return staff;
    }

    @Test
    void panelToggleTurnsStaffModeOnAndOff() {
        StubPlayer staff = enterStaffMode("Warden");
        String on = text("Warden");
        assertTrue(on.contains("Inventory saved") && on.contains("Staff toolbar equipped"), on);
        assertTrue(on.contains("(title) ＳＴＡＦＦ ＭＯＤＥ"), on);
        assertEquals(Material.COMPASS, staff.getInventory().getItem(0).getType());
        assertEquals(Material.NETHER_STAR, staff.getInventory().getItem(4).getType());
        assertEquals(Material.PACKED_ICE, staff.getInventory().getItem(6).getType());
        // A lime dye in slot 8 means the staff member is vanished.
        assertEquals(Material.LIME_DYE, staff.getInventory().getItem(8).getType(), "the vanish toggle shows Vanished");
        assertEquals(GameMode.CREATIVE, staff.getGameMode());
        assertTrue(staff.isFlying());
        assertFalse(server.player("Visitor").canSee(staff), "vanished from non-staff");
        // The still-open panel now reports the mode as ON.
        assertTrue(server.describeOpenInventory("Warden").toString().contains("Status: ON"),
                server.describeOpenInventory("Warden").toString());

        click("Warden", 0);
        String off = text("Warden");
        assertTrue(off.contains("Inventory restored") && off.contains("Vanish disabled"), off);
        assertEquals(Material.DIAMOND, staff.getInventory().getItem(0).getType());
        assertEquals(5, staff.getInventory().getItem(0).getAmount());
        assertEquals(Material.BREAD, staff.getInventory().getItem(8).getType(), "slot 8 is restored too");
        // Slot 4 held nothing before staff mode, so after the toolbar is removed it must be empty
        // again.
        assertEquals(null, staff.getInventory().getItem(4));
        assertEquals(GameMode.SURVIVAL, staff.getGameMode());
        assertTrue(server.player("Visitor").canSee(staff));
    }

    @Test
    void turningStaffModeOffReturnsToWhereItWasTurnedOn() {
        StubPlayer staff = enterStaffMode("Roamer");
        // The position at switch-on is saved, so it can be compared after the move and the
        // toggle-off.
        double x = staff.getLocation().getX(), y = staff.getLocation().getY(), z = staff.getLocation().getZ();
        server.move("Roamer", 120, 80, -40);
        server.runUntilIdle(5000);
        assertEquals(120.0, staff.getLocation().getX());

        click("Roamer", 0);
        assertTrue(text("Roamer").contains("Inventory restored"), text("Roamer"));
        assertEquals(x, staff.getLocation().getX());
        assertEquals(y, staff.getLocation().getY());
        assertEquals(z, staff.getLocation().getZ());
    }

    @Test
    void quittingInStaffModeGivesTheSavedInventoryBack() {
        StubPlayer staff = enterStaffMode("Leaver");
        assertEquals(Material.COMPASS, staff.getInventory().getItem(0).getType());
        // Quitting while in staff mode restores the inventory and survival mode. The StubPlayer
        // object can still be read after the quit.
        server.quit("Leaver");
        server.runUntilIdle(5000);
        assertEquals(Material.DIAMOND, staff.getInventory().getItem(0).getType());
        assertEquals(GameMode.SURVIVAL, staff.getGameMode());
    }

    @Test
    void staffToolsFreezeLaunchRandomTeleportAndInspect() {
        enterStaffMode("Tooler");
        StubPlayer suspect = server.join("Suspect");
        server.move("Suspect", 40, 64, 40);
        server.runUntilIdle(5000);

        // Slot 6 holds the packed ice, which is the freeze tool.
        server.slot("Tooler", 6); // freeze gun on a player
        server.clearReceived("Tooler");
        server.interact("Tooler", "Suspect");
        server.runUntilIdle(5000);
        assertTrue(text("Tooler").contains("Frozen Suspect"), text("Tooler"));
        assertTrue(text("Suspect").contains("You have been frozen by a staff member!"), text("Suspect"));
        // While frozen, the move to 50 is ignored, so X stays at 40.
        server.move("Suspect", 50, 64, 50);
        server.runUntilIdle(5000);
        assertEquals(40.0, suspect.getLocation().getX());
        // Using the freeze tool on the player a second time unfreezes them.
        server.interact("Tooler", "Suspect");
        server.runUntilIdle(5000);
        server.move("Suspect", 50, 64, 50);
        server.runUntilIdle(5000);
        assertEquals(50.0, suspect.getLocation().getX(), "unfrozen player moves again");

        server.slot("Tooler", 1); // launcher
        server.clearReceived("Tooler");
        server.use("Tooler");
        assertTrue(text("Tooler").contains("Launched!"), text("Tooler"));

        server.slot("Tooler", 2); // random teleport: to a player without staff mode permission
        server.clearReceived("Tooler");
        server.use("Tooler");
        server.runUntilIdle(5000);
        // Either of the two non-staff players online is an accepted destination.
        assertTrue(text("Tooler").matches("(?s).*\\[Cortex] Teleported to (Suspect|Visitor).*"), text("Tooler"));

        server.slot("Tooler", 4); // inspector on a player
        server.interact("Tooler", "Suspect");
        server.runUntilIdle(5000);
        // Slot 4, the nether star, opens the same player data dashboard as /staff inspect.
        assertEquals("ＰＬＡＹＥＲ ＤＡＴＡ", server.openTitle("Tooler"));
        assertTrue(eventually(() -> server.describeOpenInventory("Tooler").toString().contains("Suspect - ONLINE")),
                server.describeOpenInventory("Tooler").toString());
    }

    @Test
    void staffScoreboardShowsServerAndReports() {
        StubPlayer staff = enterStaffMode("Boarder");
        // The sidebar is filled after staff mode starts, so its report count is awaited.
        assertTrue(eventually(() -> sidebar(staff).contains("Reports: 0")), sidebar(staff));
        assertTrue(sidebar(staff).contains("TPS: ") && sidebar(staff).contains("Count: "), sidebar(staff));
    }

    @Test
    void vanillaPunishmentCommandsAreBlockedForStaff() {
        server.join("Op");
        server.op("Op");
        for (String line : new String[] {"/ban Visitor", "/kick Visitor", "/mute Visitor", "/tempban Visitor 1d"}) {
            // Each blocked command gets the GUI-only notice instead of running.
            assertTrue(String.join("\n", cmd("Op", line)).contains("Strict GUI Mandate Active"), line + ": " + text("Op"));
        }
        // Visitor is not opped, so Visitor's /ban never gets the notice.
        assertFalse(String.join("\n", cmd("Visitor", "/ban Op")).contains("Strict GUI Mandate"), text("Visitor"));
    }

    @Test
    void otherCommandsStartingWithThoseNamesAreNotBlocked() {
        server.join("Lister");
        server.op("Lister");
        // These names only start with the blocked words. They must fall through to the server's
        // unknown-command reply.
        for (String line : new String[] {"/banlist", "/kickstart", "/mutechat", "/tempbanned"}) {
            String got = String.join("\n", cmd("Lister", line));
            assertFalse(got.contains("Strict GUI Mandate"), line + ": " + got);
            assertTrue(got.contains(StubServer.UNKNOWN_COMMAND), line + ": " + got);
        }
    }

    /** The sidebar of the player's scoreboard: title, then each line's text, colour codes stripped. */
    static String sidebar(StubPlayer p) {
        return server.onMain(() -> {
            Scoreboard board = p.getScoreboard();
            // With no scoreboard or no sidebar objective, the result is "", so the eventually poll
            // keeps trying.
            Objective objective = board == null ? null : board.getObjective(DisplaySlot.SIDEBAR);
            if (objective == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder(ChatColor.stripColor(objective.getDisplayName()));
            for (String entry : board.getEntries()) {
                // Each sidebar line's text is its team prefix, so every entry must have a team.
                // The order follows getEntries().
                assertNotNull(board.getEntryTeam(entry));
                sb.append('\n').append(ChatColor.stripColor(board.getEntryTeam(entry).getPrefix()));
            }
            return sb.toString();
        });
    }
}

/*
 * Drives the staff screens through a running test server and checks them by their text
 * descriptions: the player data dashboard that /staff inspect opens, the Player Manager pages,
 * notes, deep inventory and teleports. The server is started once for the whole class, and every
 * test shares it. Players that one test joins stay known to later tests, so each test picks its
 * own names. The dashboard title appears at once, but its contents load later, so tests wait with
 * eventually for a marker before they read those contents. The helpers inv and slotOf turn the
 * open inventory's description lines into text to search and slot numbers to click.
 */
package io.cyrirex.cortex;

import io.cyrirex.stubs.server.StubPlayer;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The staff GUIs: player data (from /staff inspect and the Player Manager), notes, deep inventory, teleports. */
class StaffGuiTest extends ServerTestBase {

    /**
     * The dashboard title is compared exactly, so any change to its characters breaks every
     * inspect.
     */
    private static final String DATA = "ＰＬＡＹＥＲ ＤＡＴＡ";

    @BeforeAll
    static void start() throws Exception {
        // Admin is opped so it can run the staff commands, and Target stays online for every test.
        // That is why page 1 of the Player Manager lists Target as ONLINE and page 2 must leave it
        // out.
        startServer(false);
        server.join("Admin");
        server.op("Admin");
        server.join("Target");
    }

    private static String inv(String player) {
        // Lines are joined with newlines so an assertion message shows the whole inventory, and so
        // contains() can match text from any slot.
        return String.join("\n", server.describeOpenInventory(player));
    }

    /** The first slot of the open inventory whose description contains the text. */
    private static int slotOf(String player, String text) {
        // Description lines take the form "slot 36: DIAMOND x3". Patterns such as "Target\""
        // include the closing quote of the item name, so "Target" does not also match a longer
        // name that starts with it.
        for (String line : server.describeOpenInventory(player)) {
            if (line.contains(text)) {
                // "slot " is five characters, so "slot 36: DIAMOND x3" gives substring(5, 7),
                // which is "36". A matching line with no colon makes indexOf return -1, and
                // substring then throws.
                return Integer.parseInt(line.substring(5, line.indexOf(':')));
            }
        }
        // When no line matches, the failure message includes the full inventory.
        throw new AssertionError(text + " not in " + inv(player));
    }

    /** /staff inspect, waiting until the dashboard has loaded. */
    private static void inspect(String target) {
        cmd("Admin", "/staff inspect " + target);
        // The title is checked at once, before loading finishes. The contents are only trusted
        // after the punish button appears.
        assertEquals(DATA, server.openTitle("Admin"));
        assertTrue(eventually(() -> inv("Admin").contains("action=punish")), inv("Admin"));
    }

    private static String id(String name) {
        // The inspect tests pass this string form of the UUID instead of a name.
        return uuid(name).toString();
    }

    @Test
    void inspectByNameOrUuidShowsPlayerData() {
        server.console("coins add Target 250");
        // Waits until the console grant is done, so the dashboard reads the new balance. It shows
        // 250 as "$250.00", with two decimals.
        server.runUntilIdle(5000);
        inspect("Target");
        assertTrue(inv("Admin").contains("Target - ONLINE") && inv("Admin").contains("Balance: $250.00"), inv("Admin"));

        // Joining and quitting gives the plugin a record of a player who is now offline.
        server.join("Gone");
        server.quit("Gone");
        server.runUntilIdle(5000);
        inspect(id("Gone")); // as an alert's click command does
        assertTrue(inv("Admin").contains("Gone - OFFLINE"), inv("Admin"));
        server.console("coins add Gone 7");
        server.runUntilIdle(5000);
        // After 7 coins are added to the offline player, the dashboard must show "$7.00".
        inspect("Gone"); // an offline player by name, from the plugin's records
        assertTrue(inv("Admin").contains("Gone - OFFLINE") && inv("Admin").contains("Balance: $7.00"), inv("Admin"));

        cmd("Admin", "/staff inspect Nobody");
        // A name with no record opens no dashboard, and the reply arrives as a chat message. It is
        // awaited because the lookup is not immediate.
        assertTrue(eventually(() -> text("Admin").contains("Player not found: Nobody")), text("Admin"));
    }

    @Test
    void twoStaffMembersEachSeeAndActOnTheirOwnTarget() {
        server.join("Mod");
        server.op("Mod");
        server.join("Other");
        server.move("Target", 30, 64, -12);
        server.move("Other", -50, 64, 7);
        server.runUntilIdle(5000);
        // Both commands run in one main-thread task, so neither dashboard loads between them. Each
        // loaded result must still reach the staff member who asked for it.
        server.onMain(() -> { // both open before either dashboard has loaded
            server.command("Admin", "/staff inspect Target");
            server.command("Mod", "/staff inspect Other");
            return null;
        });
        assertTrue(eventually(() -> inv("Admin").contains("action=punish")), inv("Admin"));
        assertTrue(eventually(() -> inv("Mod").contains("action=punish")), inv("Mod"));
        // The coordinates match the earlier move calls, shown as whole numbers.
        assertTrue(inv("Admin").contains("Target - ONLINE") && inv("Admin").contains("Coords: 30 64 -12"), inv("Admin"));
        assertTrue(inv("Mod").contains("Other - ONLINE") && inv("Mod").contains("Coords: -50 64 7"), inv("Mod"));

        // A left click on slot 48 teleports the staff member to the target, so Admin's X becomes
        // 30.0.
        assertTrue(String.join("\n", click("Admin", 48)).contains("Teleported to Target"), text("Admin"));
        assertEquals(30.0, server.player("Admin").getLocation().getX());
    }

    @Test
    void playerManagerPagesLeadToPlayerData() {
        // Away exists only as an offline player, so it belongs on the offline page.
        server.join("Away");
        server.quit("Away");
        cmd("Admin", "/staff");
        // Slot 1 of the control panel opens the Player Manager.
        click("Admin", 1);
        // replaceAll("§.", "") removes each colour code, which is the section sign plus one
        // character, before the title is compared.
        assertEquals("Player Manager (Page 1)", server.openTitle("Admin").replaceAll("§.", ""));
        click("Admin", slotOf("Admin", "Target\" lore=[Status: ONLINE"));
        assertEquals(DATA, server.openTitle("Admin"));
        assertTrue(eventually(() -> inv("Admin").contains("Target - ONLINE")), inv("Admin"));

        cmd("Admin", "/staff");
        click("Admin", 1);
        // Slot 53 moves to page 2, which per the assertions below lists offline players only.
        click("Admin", 53);
        assertEquals("Player Manager (Page 2)", server.openTitle("Admin").replaceAll("§.", ""));
        assertTrue(eventually(() -> inv("Admin").contains("Away\" lore=[Status: OFFLINE")), inv("Admin"));
        assertFalse(inv("Admin").contains("Target\""), "online players are not on the offline pages");
        click("Admin", slotOf("Admin", "Away\""));
        assertTrue(eventually(() -> inv("Admin").contains("Away - OFFLINE")), inv("Admin"));
    }

    @Test
    void playerManagerOfflinePagesOfTwoStaff() {
        server.join("Absent");
        server.quit("Absent");
        server.join("Helper");
        server.op("Helper");
        cmd("Admin", "/staff");
        click("Admin", 1);
        cmd("Helper", "/staff");
        click("Helper", 1);
        // Both staff members click before anything is awaited, so the two offline-page loads
        // overlap. One runUntilIdle then lets both finish.
        server.click("Admin", 53);
        server.click("Helper", 53);
        server.runUntilIdle(5000);
        assertTrue(inv("Admin").contains("Absent\" lore=[Status: OFFLINE"), inv("Admin"));
        assertTrue(inv("Helper").contains("Absent\" lore=[Status: OFFLINE"), inv("Helper"));
        // Helper leaves at the end, because the server is shared with the other tests in this
        // class.
        server.quit("Helper");
    }

    @Test
    void staffNotesAddedByChatAreListed() {
        inspect("Target");
        // Slot 49 on the dashboard opens the notes history for the inspected player.
        click("Admin", 49);
        assertTrue(server.openTitle("Admin").endsWith("History: Target"), server.openTitle("Admin"));
        assertTrue(eventually(() -> inv("Admin").contains("action=add_note")), inv("Admin"));
        // On the history screen, slot 49 holds the add-note button, and clicking it asks for the
        // note in chat.
        assertTrue(String.join("\n", click("Admin", 49)).contains("Type your note in chat"), text("Admin"));
        // Target's received lines are cleared so the check below sees only what arrives after the
        // note.
        server.clearReceived("Target");
        // The next chat line from Admin is taken as the note text, not as public chat.
        server.chat("Admin", "uses an x-ray client");
        server.runUntilIdle(5000);
        assertTrue(text("Admin").contains("Note added successfully!"), text("Admin"));
        assertFalse(text("Target").contains("x-ray"), "the note is not broadcast");
        // The list refreshes on its own and shows the text together with its author.
        assertTrue(eventually(() -> inv("Admin").contains("uses an x-ray client")
                && inv("Admin").contains("By: Admin")), inv("Admin"));
    }

    @Test
    void notesOfTwoStaffMembersLoadIntoTheirOwnScreens() {
        server.join("Scribe");
        server.op("Scribe");
        server.join("Quiet");
        inspect("Target");
        cmd("Scribe", "/staff inspect Quiet");
        // Scribe waits for the notes button, so its dashboard is ready before the clicks that
        // overlap.
        assertTrue(eventually(() -> inv("Scribe").contains("action=notes_manager")), inv("Scribe"));
        server.onMain(() -> { // both open before either list has loaded
            server.click("Admin", 49);
            server.click("Scribe", 49);
            return null;
        });
        assertTrue(server.openTitle("Admin").endsWith("History: Target"), server.openTitle("Admin"));
        assertTrue(server.openTitle("Scribe").endsWith("History: Quiet"), server.openTitle("Scribe"));
        assertTrue(eventually(() -> inv("Admin").contains("action=add_note")), inv("Admin"));
        assertTrue(eventually(() -> inv("Scribe").contains("action=add_note")), inv("Scribe"));
    }

    @Test
    void deepInventoryViewsCopiesAndClears() {
        server.join("Hoarder");
        StubPlayer hoarder = server.player("Hoarder");
        StubPlayer admin = server.player("Admin");
        server.onMain(() -> {
            // Items are set inside onMain so the inventory changes happen on the server's main
            // thread.
            hoarder.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
            hoarder.getEnderChest().setItem(0, new ItemStack(Material.EMERALD, 7));
            return null;
        });
        inspect("Hoarder");
        // Slot 47 opens the deep inventory view of the player's own inventory.
        click("Admin", 47);
        assertEquals("Deep Inv: Hoarder", server.openTitle("Admin"));
        // The target's hotbar slot 0 appears at view slot 36.
        assertTrue(inv("Admin").contains("slot 36: DIAMOND x3"), inv("Admin"));

        // Slot 51 copies the shown inventory into Admin's own, so Admin's slot 0 now holds the
        // diamonds.
        assertTrue(String.join("\n", click("Admin", 51)).contains("Copied Inventory to your inventory."));
        assertEquals(Material.DIAMOND, admin.getInventory().getItem(0).getType());

        // Clicking 47 again switches the view to the ender chest, where chest slot 0 appears at
        // view slot 9.
        click("Admin", 47);
        assertEquals("Deep Inv: Hoarder (Ender Chest)", server.openTitle("Admin"));
        assertTrue(inv("Admin").contains("slot 9: EMERALD x7") && !inv("Admin").contains("DIAMOND"), inv("Admin"));

        // In the ender chest view, slot 49 empties only the chest. The view updates to drop the
        // emerald, and the diamond in the main inventory stays.
        assertTrue(String.join("\n", click("Admin", 49)).contains("Cleared Hoarder's Ender Chest."), text("Admin"));
        assertEquals(null, hoarder.getEnderChest().getItem(0));
        assertFalse(inv("Admin").contains("EMERALD"), inv("Admin"));
        assertEquals(Material.DIAMOND, hoarder.getInventory().getItem(0).getType(), "only the ender chest was cleared");
    }

    @Test
    void deepInventoryOfTwoStaffMembersKeepsEachTarget() {
        server.join("Warden");
        server.op("Warden");
        server.join("Miser");
        server.join("Spender");
        StubPlayer miser = server.player("Miser");
        StubPlayer spender = server.player("Spender");
        server.onMain(() -> {
            miser.getEnderChest().setItem(0, new ItemStack(Material.EMERALD, 7));
            spender.getEnderChest().setItem(0, new ItemStack(Material.GOLD_INGOT, 2));
            return null;
        });
        // Each staff member opens the deep inventory view of a different target, to check that
        // targets do not mix.
        inspect("Miser");
        click("Admin", 47);
        assertEquals("Deep Inv: Miser", server.openTitle("Admin"));
        cmd("Warden", "/staff inspect Spender");
        assertTrue(eventually(() -> inv("Warden").contains("action=deep_inventory")), inv("Warden"));
        click("Warden", 47);
        assertEquals("Deep Inv: Spender", server.openTitle("Warden"));

        // Admin switches to the ender chest view and clears it. Only Miser's chest empties, and
        // Warden's view of Spender stays open as it was.
        click("Admin", 47);
        assertEquals("Deep Inv: Miser (Ender Chest)", server.openTitle("Admin"));
        assertTrue(String.join("\n", click("Admin", 49)).contains("Cleared Miser's Ender Chest."), text("Admin"));
        assertEquals(null, miser.getEnderChest().getItem(0));
        assertEquals(Material.GOLD_INGOT, spender.getEnderChest().getItem(0).getType());
        assertEquals("Deep Inv: Spender", server.openTitle("Warden"));
    }

    @Test
    void teleportsServerHealthAndWebPortal() {
        server.move("Target", 30, 64, -12);
        server.runUntilIdle(5000);
        inspect("Target");
        assertTrue(String.join("\n", click("Admin", 48)).contains("Teleported to Target"), text("Admin"));
        assertEquals(30.0, server.player("Admin").getLocation().getX());

        inspect("Target");
        // Slot 0 on the dashboard gives the web portal link. With no URL configured, it replies
        // with a message instead.
        assertTrue(String.join("\n", click("Admin", 0)).contains("Web portal URL not configured"), text("Admin"));
        server.onMain(() -> {
            // The config is changed on the main thread. The dashboard is then reopened, and the
            // link is built from the configured URL followed by "player/" and the target's UUID.
            server.getPlugin().getConfig().set("cortex.portal-url", "https://portal.example/");
            return null;
        });
        inspect("Target");
        assertTrue(String.join("\n", click("Admin", 0)).contains("https://portal.example/player/" + id("Target")),
                text("Admin"));

        cmd("Admin", "/staff");
        // Admin stands at 0, 0 first, so the random teleport on slot 2 can be seen as a change in
        // X or Z.
        server.move("Admin", 0, 64, 0);
        assertTrue(String.join("\n", click("Admin", 2)).contains("[Cortex Staff] Teleported to "), text("Admin"));
        assertFalse(server.player("Admin").getLocation().getX() == 0.0 && server.player("Admin").getLocation().getZ() == 0.0);

        cmd("Admin", "/staff");
        // Slot 8 reopens the control panel. Its Server Health lore must start with a TPS value of
        // one or two digits and two decimals, for example "TPS: 20.00".
        assertTrue(String.join("\n", click("Admin", 8)).contains("(inventory opened) \"[Cortex] Staff Control Panel\""),
                text("Admin"));
        assertTrue(inv("Admin").matches("(?s).*\"Server Health\" lore=\\[TPS: \\d{1,2}\\.\\d\\d.*"), inv("Admin"));
    }

    @Test
    void rightClickOnTeleportPullsThePlayer() {
        server.move("Target", 30, 64, -12);
        server.move("Admin", -5, 64, 5);
        server.runUntilIdle(5000);
        inspect("Target");
        server.clearReceived("Admin");
        // A right click on the teleport slot does the opposite of a left click: it pulls the
        // target to the staff member. Both players therefore end at X -5.
        server.click("Admin", 48, ClickType.RIGHT);
        server.runUntilIdle(5000);
        assertTrue(text("Admin").contains("Pulled Target to you"), text("Admin"));
        assertEquals(-5.0, server.player("Target").getLocation().getX());
        assertEquals(-5.0, server.player("Admin").getLocation().getX());
    }
}

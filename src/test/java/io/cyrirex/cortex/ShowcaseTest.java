/*
 * Exercises the showcase editor, the public viewer and the cosmetics hub against the web API stub,
 * which holds cosmetic ownership and coin balances keyed by player UUID. The server and stub are
 * shared by every test in the class, so each test joins its own players under names no other test
 * uses. Most steps run a command or click, then poll the open inventory's title or one slot's
 * description until the expected text appears. Some tests send commands without waiting in
 * between, so two players' screens are built at the same time.
 */
package io.cyrirex.cortex;

import io.cyrirex.stubs.webapi.WebApiStub;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /showcase (editor, title, bio, border, viewer) and the /cosmetics hub, on the web API stand-in. */
class ShowcaseTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        // Passing true points the plugin's API URL, server key and Discord webhook at the stub.
        startServer(true);
    }

    @Test
    void editorSlotClickPlacesAnOwnedCosmetic() {
        server.join("Eve");
        // The stub marks the halo as owned before the editor opens. Slot 10 of the editor is
        // showcase slot #1.
        api.grantCosmetic(id("Eve"), "halo_gold");
        open("Eve", "/showcase", "My Showcase");
        assertTrue(slot("Eve", 10).contains("Cosmetic Slot #1"), slot("Eve", 10));

        click("Eve", 10);
        assertTrue(opened("Eve", "Select a Cosmetic for Slot #1"), server.openTitle("Eve"));
        // In the picker, slot 10 is the owned halo. Picking it must confirm placement and show the
        // halo in editor slot 10.
        click("Eve", 10);
        assertTrue(eventually(() -> text("Eve").contains("Cosmetic placed in slot #1!")
                && slot("Eve", 10).contains("Golden Halo")), text("Eve") + "\n" + server.describeOpenInventory("Eve"));
    }

    /** Another player opens their collection while one picks a cosmetic for a slot: the pick still goes to that slot. */
    @Test
    void slotPickKeepsItsSlotWhileAnotherPlayerBrowsesTheCollection() {
        server.join("Oda");
        server.join("Pia");
        // Oda starts a pick for slot #2 (editor slot 11), and Pia opens her own collection before
        // Oda chooses. The choice must still land in Oda's slot 11.
        api.grantCosmetic(id("Oda"), "halo_gold");
        open("Oda", "/showcase", "My Showcase");
        click("Oda", 11);
        assertTrue(opened("Oda", "Select a Cosmetic for Slot #2"), server.openTitle("Oda"));
        open("Pia", "/cosmetics", "Cosmetics Hub");
        click("Pia", 22);
        assertTrue(opened("Pia", "My Collection"), server.openTitle("Pia"));
        click("Oda", 10);
        assertTrue(eventually(() -> text("Oda").contains("Cosmetic placed in slot #2!")
                && slot("Oda", 11).contains("Golden Halo")), text("Oda") + "\n" + server.describeOpenInventory("Oda"));
    }

    /** The web API is down while the player's inventory fills up: the held item comes back at their feet. */
    @Test
    void failedDepositIntoAFullInventoryDropsTheItem() throws IOException {
        server.join("Ned");
        server.hold("Ned", Material.DIAMOND_SWORD);
        open("Ned", "/showcase", "My Showcase");
        // Item entities are counted before the failure so exactly one new drop can be checked.
        long drops = drops();
        // The port is kept because the plugin's config points at it; finally restarts the stub on
        // that same port.
        int port = api.getPort();
        api.stop();
        try {
            // Both steps run in one main-thread task. The click on slot 28 starts depositing the
            // held sword, and 64 × 36 dirt fills all 36 storage slots. The sword that comes back
            // from the failed deposit then has to be dropped.
            server.onMain(() -> {
                server.click("Ned", 28);
                return server.player("Ned").getInventory().addItem(new ItemStack(Material.DIRT, 64 * 36));
            });
            assertTrue(eventually(() -> text("Ned").contains("Failed to deposit item.")), text("Ned"));
            assertEquals(drops + 1, drops());
        } finally {
            // Reassigns api so later tests and stopServer use the restarted stub.
            api = new WebApiStub().start(port, API_KEY);
        }
    }

    @Test
    void titleBioAndBorderShowInThePublicViewer() {
        server.join("Fay");
        server.join("Gus");
        // Title, bio and border can be set by command while the showcase is still private, and Gus
        // is told it is private when he tries to view it.
        assertTrue(String.join("\n", cmd("Fay", "/showcase title Master Builder")).contains("Title set to: Master Builder"), text("Fay"));
        assertTrue(String.join("\n", cmd("Fay", "/showcase bio I build castles")).contains("Bio updated!"), text("Fay"));
        assertTrue(String.join("\n", cmd("Fay", "/showcase border gold")).contains("Border set to: GOLD"), text("Fay"));
        assertTrue(String.join("\n", cmd("Gus", "/showcase Fay")).contains("This showcase is private."), text("Gus"));

        open("Fay", "/showcase", "My Showcase");
        // Slot 48 of the editor toggles visibility, here from private to public.
        click("Fay", 48);
        assertTrue(eventually(() -> text("Fay").contains("Your showcase is now public")), text("Fay"));

        open("Gus", "/showcase Fay", "Fay's Showcase");
        // Slot 4 of the viewer is the owner's head, whose description carries title and bio. The
        // gold border shows as yellow panes in slot 0.
        String head = slot("Gus", 4);
        assertTrue(head.contains("Master Builder") && head.contains("I build castles"), head);
        assertTrue(slot("Gus", 0).contains("YELLOW_STAINED_GLASS_PANE"), slot("Gus", 0));
    }

    /** What /showcase checks before anything is stored. */
    @Test
    void showcaseCommandChecks() {
        server.join("Hub");
        // Both limits are inclusive: a 64-character title passes and 65 fails; a 255-character bio
        // passes and 256 fails.
        String title64 = "T".repeat(64);
        assertTrue(String.join("\n", cmd("Hub", "/showcase title " + title64)).contains("Title set to"), text("Hub"));
        assertTrue(String.join("\n", cmd("Hub", "/showcase title " + title64 + "X")).contains("Title must be under 64 characters."), text("Hub"));
        assertTrue(String.join("\n", cmd("Hub", "/showcase bio " + "b".repeat(256))).contains("Bio must be under 255 characters."), text("Hub"));
        assertTrue(String.join("\n", cmd("Hub", "/showcase bio " + "b".repeat(255))).contains("Bio updated!"), text("Hub"));
        assertTrue(String.join("\n", cmd("Hub", "/showcase border RAINBOW")).contains("Invalid style. Choose: DEFAULT, GOLD, DIAMOND, EMERALD, NETHER, OCEAN"), text("Hub"));
        // A subcommand with no argument prints its usage; an unknown name is read as a player and
        // reported not found.
        assertTrue(String.join("\n", cmd("Hub", "/showcase title")).contains("Usage: /showcase title <text>"), text("Hub"));
        assertTrue(String.join("\n", cmd("Hub", "/showcase border")).contains("Usage: /showcase border <style>"), text("Hub"));
        assertTrue(String.join("\n", cmd("Hub", "/showcase Nobody")).contains("Player 'Nobody' not found."), text("Hub"));

        open("Hub", "/showcase", "My Showcase");
        // Slot 50 sums up what was stored: the 64-character title from the first accepted set, and
        // DEFAULT because RAINBOW was refused.
        String info = slot("Hub", 50);
        assertTrue(info.contains("Title: " + title64 + ", Border: DEFAULT"), info);
    }

    @Test
    void cosmeticsHubShopCollectionBrowserProfileAndInfo() {
        server.join("Hal");
        server.join("Ida");
        // Ida goes public first so she appears in the player browser later.
        open("Ida", "/showcase", "My Showcase");
        click("Ida", 48);
        assertTrue(eventually(() -> text("Ida").contains("now public")), text("Ida"));

        // A balance of 300 covers the Flame Trail in shop slot 10. After the purchase the stub
        // holds 50, so 250 was charged.
        api.setBalance(id("Hal"), 300);
        open("Hal", "/cosmetics", "Cosmetics Hub");
        click("Hal", 20);
        assertTrue(opened("Hal", "Cosmetics Shop"), server.openTitle("Hal"));
        assertTrue(slot("Hal", 50).contains("300 Cortex Coins"), slot("Hal", 50));
        assertTrue(slot("Hal", 10).contains("Flame Trail"), slot("Hal", 10));
        click("Hal", 10);
        assertTrue(eventually(() -> text("Hal").contains("New Balance: 50 Cortex Coins")), text("Hal"));
        assertTrue(text("Hal").contains("PURCHASE COMPLETE") && text("Hal").contains("-250 Cortex Coins"), text("Hal"));
        assertEquals(50.0, api.getBalance(id("Hal")));
        assertTrue(eventually(() -> slot("Hal", 10).contains("OWNED")), server.describeOpenInventory("Hal").toString());

        open("Hal", "/cosmetics", "Cosmetics Hub");
        click("Hal", 22);
        assertTrue(opened("Hal", "My Collection"), server.openTitle("Hal"));
        // Clicking an owned cosmetic in the collection adds it to the profile, and the editor then
        // shows it in slot #1.
        click("Hal", 10);
        assertTrue(eventually(() -> text("Hal").contains("Cosmetic added to your profile!")), text("Hal"));

        open("Hal", "/cosmetics", "Cosmetics Hub");
        click("Hal", 31);
        assertTrue(opened("Hal", "My Showcase"), server.openTitle("Hal"));
        assertTrue(slot("Hal", 10).contains("Flame Trail"), slot("Hal", 10));

        open("Hal", "/cosmetics", "Cosmetics Hub");
        // Hub slot 29 opens the browser, where Ida sits at slot 10 and clicking her opens her
        // showcase. Slot 33 prints the guide in chat.
        click("Hal", 29);
        assertTrue(opened("Hal", "Player Showcases"), server.openTitle("Hal"));
        assertTrue(slot("Hal", 10).contains("Ida"), server.describeOpenInventory("Hal").toString());
        click("Hal", 10);
        assertTrue(opened("Hal", "Ida's Showcase"), server.openTitle("Hal"));

        open("Hal", "/cosmetics", "Cosmetics Hub");
        assertTrue(String.join("\n", click("Hal", 33)).contains("COSMETICS GUIDE"), text("Hal"));
    }

    /** Two players open the hub at once: each head shows that player's own cosmetics. */
    @Test
    void hubsOpenedTogetherShowEachPlayersOwnCount() {
        server.join("Jon");
        server.join("Kit");
        api.grantCosmetic(id("Jon"), "aura_frost");
        // Both /cosmetics commands go out without waiting, so the two hubs are built together. The
        // head in slot 13 must count each viewer's own cosmetics, 1 and 0.
        server.command("Jon", "/cosmetics");
        server.command("Kit", "/cosmetics");
        assertTrue(eventually(() -> slot("Jon", 13).contains("Cosmetics owned: 1")
                && slot("Kit", 13).contains("Cosmetics owned: 0")), slot("Jon", 13) + "\n" + slot("Kit", 13));
    }

    /** Two players page the player browser: each keeps their own page. */
    @Test
    void browserPagesArePerViewer() {
        // Twenty-nine more public owners are enough to spread the browser over two pages.
        List<String> owners = IntStream.range(0, 29).mapToObj(i -> "Pub" + i).toList();
        owners.forEach(server::join);
        togglePrivacy(owners, "now public");
        try {
            for (String viewer : List.of("Lou", "Max")) {
                server.join(viewer);
                open(viewer, "/cosmetics", "Cosmetics Hub");
                click(viewer, 29);
                assertTrue(opened(viewer, "Page 1/2"), server.openTitle(viewer));
            }
            // Max turns to page 2 first. Lou's next-page click on slot 53 must then move Lou from
            // his own page 1 to page 2 and show a player entry at slot 10.
            click("Max", 53);
            assertTrue(opened("Max", "Page 2/2"), server.openTitle("Max"));
            click("Lou", 53);
            assertTrue(opened("Lou", "Page 2/2") && slot("Lou", 10).contains("browser_view_player"),
                    server.openTitle("Lou") + "\n" + server.describeOpenInventory("Lou"));
        } finally {
            // Runs in finally, so the 29 owners are made private again even when an assertion
            // fails.
            togglePrivacy(owners, "now private");
        }
    }

    /** Each owner opens their editor and clicks the visibility toggle. */
    private static void togglePrivacy(List<String> owners, String done) {
        // Received messages are cleared first so the wait for done cannot be met by an earlier
        // toggle's message. Commands and clicks go out to all owners before each wait.
        owners.forEach(p -> server.clearReceived(p));
        owners.forEach(p -> server.command(p, "/showcase"));
        assertTrue(eventually(() -> owners.stream().allMatch(p -> text(p).contains("My Showcase"))));
        owners.forEach(p -> server.click(p, 48));
        assertTrue(eventually(() -> owners.stream().allMatch(p -> text(p).contains(done))));
    }

    /** Items lying in the world. */
    private static long drops() {
        // Counted inside onMain, which returns the count from the main thread.
        return server.onMain(() -> server.getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.ITEM).count());
    }

    private static String id(String name) {
        return uuid(name).toString();
    }

    /**
     * Runs the command, then waits for a title containing the text. On failure the message shows
     * the title and all chat received.
     */
    private static void open(String player, String line, String title) {
        cmd(player, line);
        assertTrue(opened(player, title), server.openTitle(player) + "\n" + text(player));
    }

    private static boolean opened(String player, String title) {
        return eventually(() -> server.openTitle(player).contains(title));
    }

    /** The description of one slot of the player's open inventory, or "" when it is empty. */
    private static String slot(String player, int slot) {
        List<String> lines = server.describeOpenInventory(player);
        // The colon after the number keeps slot 1 from matching slot 10.
        return lines.stream().filter(l -> l.startsWith("slot " + slot + ":")).findFirst().orElse("");
    }
}

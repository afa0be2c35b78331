/*
 * Exercises the battle pass through commands, inventory clicks, direct BattlePassService calls and
 * a plugin message. It then checks coins in sbc_players, tiers in sbc_battlepass_progress,
 * milestones in sbc_global_milestones and the players' messages. Gifts and premium purchases take
 * two steps: the first command only previews the cost, and coins move when /pass confirm runs. One
 * server serves every test, so each test joins its own players and one test restores the table it
 * renames.
 */
package io.cyrirex.cortex;

import io.cyrirex.cortex.battlepass.BattlePassService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The battle pass: gifts, the GUI and its claims, premium purchase, info, and network milestones. */
class BattlePassTest extends ServerTestBase {

    /**
     * Taken from the running plugin. Its methods return futures that the tests join, so results
     * and messages are in place before the next assertion.
     */
    private static BattlePassService service;

    @BeforeAll
    static void start() throws Exception {
        startServer(false);
        service = serviceOf("pass", "battlePassService");
    }

    /**
     * The stored value has two decimal places. BigDecimal.equals compares scale, so a balance of
     * 350 equals only new BigDecimal("350.00").
     */
    private static BigDecimal coins(String name) {
        return (BigDecimal) rows("SELECT coins FROM sbc_players WHERE uuid = ?", uuid(name).toString()).get(0)
                .get("coins");
    }

    /**
     * Waiting for idle after the console command means the new balance is stored before anything
     * reads it.
     */
    private static void setCoins(String name, String amount) {
        server.console("coins set " + name + " " + amount);
        server.runUntilIdle(5000);
    }

    /**
     * Picks the line for one slot from the open inventory's description; a slot with no line is
     * reported as empty.
     */
    private static String slot(String player, int slot) {
        return server.describeOpenInventory(player).stream().filter(l -> l.startsWith("slot " + slot + ": "))
                .findFirst().orElse("slot " + slot + ": empty");
    }

    /** Waits for the text: the pass's async work joins futures inside the common pool, which can look idle. */
    private static boolean shown(String player, String part) {
        return eventually(() -> text(player).contains(part));
    }

    @Test
    void giftTiersThenClaimInGui() {
        server.join("Pat");
        server.join("Quinn");
        setCoins("Pat", "500");
        // Three tiers preview as $150.0, which is 50 per tier. So 500 becomes 350 after
        // confirming, and a one-tier gift turns 500 into 450 in the next test.
        String preview = String.join("\n", cmd("Pat", "/pass gift Quinn 3"));
        assertTrue(preview.contains("Total Cost: $150.0") && preview.contains("Run /pass confirm to send gift"),
                preview);
        assertEquals(new BigDecimal("500.00"), coins("Pat"), "nothing is taken before the confirmation");
        server.clearReceived("Quinn");
        cmd("Pat", "/pass confirm");
        assertTrue(shown("Pat", "[Battle Pass] Gifted 3 tiers to Quinn!"), text("Pat"));
        assertTrue(shown("Quinn", "You received 3 tiers from Pat!"), text("Quinn"));
        assertEquals(new BigDecimal("350.00"), coins("Pat"));
        assertEquals(3, rows("SELECT current_tier FROM sbc_battlepass_progress WHERE player_uuid = ?",
                uuid("Quinn").toString()).get(0).get("current_tier"));

        cmd("Quinn", "/pass");
        assertEquals("Battle Pass - Page 1", server.openTitle("Quinn").replaceAll("§.", ""));
        // At tier 3, slot 10 holds the free tier 1 reward with action claim:free:1. Slot 21 shows
        // tier 3 reached (lime), slot 22 shows tier 4 not reached (red), and slot 28 shows a
        // premium reward locked for a free pass.
        assertTrue(slot("Quinn", 10).contains("GOLD_NUGGET \"Click to Claim: 100 Cortex Coins\"")
                && slot("Quinn", 10).endsWith("action=claim:free:1"), slot("Quinn", 10));
        assertTrue(slot("Quinn", 21).contains("LIME_STAINED_GLASS_PANE \"Tier 3\""), slot("Quinn", 21));
        assertTrue(slot("Quinn", 22).contains("RED_STAINED_GLASS_PANE \"Tier 4\""), slot("Quinn", 22));
        assertTrue(slot("Quinn", 28).contains("GRAY_DYE \"Locked: 500 Cortex Coins\" lore=[Requires Premium Pass]"),
                slot("Quinn", 28));

        assertTrue(click("Quinn", 10).contains("[Battle Pass] Received $100.0 Cortex Coins!"), text("Quinn"));
        assertTrue(eventually(() -> coins("Quinn").compareTo(new BigDecimal("100")) == 0), coins("Quinn") + "");
        assertTrue(slot("Quinn", 10).contains("MINECART \"Claimed: 100 Cortex Coins\""), slot("Quinn", 10));
    }

    @Test
    void giftsInQuickSuccessionEachGiveTheirTiers() {
        server.join("Vic");
        server.join("Wes");
        server.join("Xena");
        setCoins("Vic", "500");
        setCoins("Wes", "500");
        // Both gifts to Xena are pending before either is confirmed. Each confirm must add its own
        // tier, so Xena ends at tier 2 rather than 1.
        cmd("Vic", "/pass gift Xena 1");
        cmd("Wes", "/pass gift Xena 1");
        cmd("Vic", "/pass confirm");
        assertTrue(shown("Vic", "[Battle Pass] Gifted 1 tiers to Xena!"), text("Vic"));
        cmd("Wes", "/pass confirm");
        assertTrue(shown("Wes", "[Battle Pass] Gifted 1 tiers to Xena!"), text("Wes"));
        assertEquals(new BigDecimal("450.00"), coins("Vic"));
        assertEquals(new BigDecimal("450.00"), coins("Wes"));
        assertEquals(2, rows("SELECT current_tier FROM sbc_battlepass_progress WHERE player_uuid = ?",
                uuid("Xena").toString()).get(0).get("current_tier"), "each paid tier arrives, the second a tier higher");
    }

    @Test
    void premiumPurchaseAndPrice() {
        server.join("Rita");
        // 999.99 is one cent short of the 1000 price, so confirming fails and the balance stays as
        // it was.
        setCoins("Rita", "999.99");
        cmd("Rita", "/pass buy");
        assertTrue(text("Rita").contains("Price: $1000.0") && text("Rita").contains("Run /pass confirm to purchase"),
                text("Rita"));
        cmd("Rita", "/pass confirm");
        assertTrue(shown("Rita", "[Battle Pass] Insufficient Cortex Coins! Cost: $1000.0"), text("Rita"));
        assertEquals(new BigDecimal("999.99"), coins("Rita"), "nothing is taken when the price is not met");
        assertTrue(String.join("\n", cmd("Rita", "/pass info")).contains("Status: Free Pass"), text("Rita"));

        setCoins("Rita", "1500");
        cmd("Rita", "/pass buy");
        cmd("Rita", "/pass confirm");
        assertTrue(shown("Rita", "[Battle Pass] Premium Pass Activated!"), text("Rita"));
        // 1500 minus the 1000 price leaves exactly 500.00.
        assertEquals(new BigDecimal("500.00"), coins("Rita"), "exactly the premium price is taken");
        String info = String.join("\n", cmd("Rita", "/pass info"));
        // A new premium pass starts at tier 0 of 50, with 1000 XP needed for the next tier.
        assertTrue(info.contains("Current Tier: 0 / 50") && info.contains("XP to Next Tier: 1000")
                && info.contains("Status: PREMIUM PASS"), info);
        // Once premium is owned, buy is refused and confirm has nothing pending, so the balance
        // stays at 500.00.
        assertTrue(cmd("Rita", "/pass buy").contains("[Battle Pass] You already own the Premium Pass!"),
                text("Rita"));
        assertTrue(cmd("Rita", "/pass confirm").contains("[Battle Pass] Nothing to confirm!"), text("Rita"));
        assertEquals(new BigDecimal("500.00"), coins("Rita"));
    }

    @Test
    void infoDuringADatabaseErrorShowsNoBlankProgress() {
        server.join("Yara");
        server.join("Zed");
        setCoins("Zed", "500");
        cmd("Zed", "/pass gift Yara 2");
        cmd("Zed", "/pass confirm");
        assertTrue(shown("Yara", "You received 2 tiers from Zed!"), text("Yara"));
        // Renaming the table makes every progress read fail until the finally block renames it
        // back for the other tests on the shared server.
        rows("ALTER TABLE sbc_battlepass_progress RENAME TO sbc_battlepass_progress_away");
        try {
            cmd("Yara", "/pass info");
            assertTrue(shown("Yara", "[Battle Pass] Failed to load progress!"), text("Yara"));
            // The failure must not be shown as tier 0 progress.
            assertFalse(text("Yara").contains("Current Tier: 0"), text("Yara"));
            BigDecimal before = coins("Zed");
            cmd("Zed", "/pass gift Yara 1");
            cmd("Zed", "/pass confirm");
            assertTrue(shown("Zed", "[Battle Pass] Failed to load progress!"), text("Zed"));
            assertEquals(before, coins("Zed"), "a gift whose progress can't be read charges nothing");
        } finally {
            rows("ALTER TABLE sbc_battlepass_progress_away RENAME TO sbc_battlepass_progress");
        }
        cmd("Yara", "/pass info");
        assertTrue(shown("Yara", "Current Tier: 2 / 50"), text("Yara"));
    }

    @Test
    void claimRules() {
        server.join("Sam");
        UUID sam = uuid("Sam");
        // 1000 XP is one tier's worth from tier 0, so Sam reaches tier 1 and goes no further.
        service.grantXP(sam, "PLAYER_KILL", 1000).join();
        server.clearReceived("Sam");
        // Refusals return false with a message: tier 3 is above Sam's tier, and premium rewards
        // need the premium pass.
        assertFalse(service.claimReward(sam, "free", 3).join());
        assertTrue(text("Sam").contains("[Battle Pass] Tier 3 not unlocked yet!"), text("Sam"));
        assertFalse(service.claimReward(sam, "premium", 1).join());
        assertTrue(text("Sam").contains("[Battle Pass] Premium Pass required!"), text("Sam"));
        assertTrue(service.claimReward(sam, "free", 1).join());
        assertFalse(service.claimReward(sam, "free", 1).join());
        assertTrue(text("Sam").contains("[Battle Pass] Reward already claimed!"), text("Sam"));
        assertTrue(eventually(() -> coins("Sam").compareTo(new BigDecimal("100")) == 0), "paid: " + coins("Sam"));
        // After idle the balance is still exactly 100.00, so the refused second claim paid
        // nothing.
        server.runUntilIdle(5000);
        assertEquals(new BigDecimal("100.00"), coins("Sam"), "the reward is paid once");
    }

    @Test
    void milestoneMessageUnlocksLockedTiers() {
        server.join("Tess");
        UUID tess = uuid("Tess");
        assertTrue(service.isTierLocked(tess, 15).join(), "tier 15 waits for the SKYWARS:WINS_10 milestone");
        // The message on cortex:battlepass_sync names the action, the player's UUID and the
        // milestone key. Handling it stores a row in sbc_global_milestones, tells the player and
        // unlocks tier 15.
        server.pluginMessage("Tess", "cortex:battlepass_sync", "UNLOCK_MILESTONE", tess.toString(), "SKYWARS:WINS_10");
        assertTrue(eventually(() -> text("Tess").contains("[Battle Pass] Global Milestone Unlocked!")), text("Tess"));
        assertEquals(1, rows("SELECT 1 FROM sbc_global_milestones WHERE player_uuid = ? AND milestone_key = ?",
                tess.toString(), "SKYWARS:WINS_10").size());
        assertFalse(service.isTierLocked(tess, 15).join());
    }
}

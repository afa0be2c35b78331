/*
 * Checks the alert system on one server shared by every test. Players, zombie crowds and baseline
 * pings are set up once. Each test then produces hopper moves, redstone updates, /home teleports
 * or ping changes, and reads back the sbc_alerts rows and the lines the operator "Staff" received.
 * Timed checks are made due with fastForward(600) and then polled with waitFor. Each test uses its
 * own coordinates and players, because location alerts are matched by coordinate text and rows
 * stay in the shared database.
 */
package io.cyrirex.cortex;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Lag and anomaly alerts: stored in sbc_alerts and sent to staff; the thresholds the listeners use. */
class AlertsTest extends ServerTestBase {

    /** The entity-density check runs every 30 s (600 ticks): the tests make it due at once. */
    private static final long TIMER_WAIT_MS = 10_000;
    private static long joinedAt;

    @BeforeAll
    static void start() throws Exception {
        startServer(false);
        server.join("Staff");
        server.op("Staff");
        for (String name : new String[]{"Tom", "Ula", "Vic", "Pip", "Wes", "Xan"}) {
            server.join(name);
            // Every player starts at 20 ms, the baseline for the ping-spike checks: 900 is 880
            // above it, 520 is exactly 500 above it and 521 is 501 above it.
            server.ping(name, 20);
        }
        // entities within the 3x3 chunks around a player, the player included: 201, 150, 151
        crowd("Dee", 1000, 200);
        crowd("Yul", 2000, 149);
        crowd("Zed", 3000, 150);
        joinedAt = System.currentTimeMillis();
    }

    /**
     * Puts the player in the middle of block (at, 64, at) with the zombies. Callers use 1000, 2000
     * and 3000, which lie in chunks 62, 125 and 187, so no crowd falls inside another player's 3x3
     * chunk area.
     */
    private static void crowd(String name, int at, int mobs) {
        server.join(name);
        server.move(name, at + 0.5, 64, at + 0.5);
        server.spawn(name, EntityType.ZOMBIE, mobs);
    }

    /** Waits until the ping monitor (every 5 s) has seen everyone's first ping. */
    private static void afterFirstPingSample() {
        // 6.5 s after setup covers one 5 s ping period plus 1.5 s; Math.max turns a negative
        // remainder into no wait once that time has passed.
        server.sleep(Math.max(0, joinedAt + 6500 - System.currentTimeMillis()));
    }

    private static String id(String name) {
        return uuid(name).toString();
    }

    /** Level and type of each alert with that title about the player. */
    private static List<Map<String, Object>> alerts(String name, String title) {
        return rows("SELECT alert_level, alert_type FROM sbc_alerts WHERE player_uuid = ? AND title = ?",
                id(name), title);
    }

    /**
     * Counts LAG rows whose details contain the coordinate text, such as "(10, 64, 10)", with any
     * text on either side of it.
     */
    private static int lagAlertsAt(String location) {
        return rows("SELECT id FROM sbc_alerts WHERE alert_type = 'LAG' AND details LIKE ?",
                "%" + location + "%").size();
    }

    /**
     * Each /home runs as the player's own command: 16 of them exceed the teleport limit and 15 do
     * not.
     */
    private static void teleports(String name, int times) {
        for (int i = 0; i < times; i++) {
            server.command(name, "/home");
        }
    }

    @Test
    void hopperAndRedstoneSpamAlertStaff() {
        // 150 moves and 250 updates at one spot are over the 100 and 200 limits that
        // alertThresholds pins down.
        server.hopper(10, 64, 10, 150);
        server.redstone(12, 64, 12, 250);
        assertTrue(eventually(() -> text("Staff").contains("[ALERT] ⚠ Hopper Spam Detected [Click to View] - Staff")
                && text("Staff").contains("[ALERT] ⚠ Redstone Lag Detected [Click to View] - Staff")), text("Staff"));
        // One row each, so the 50 moves and 50 updates past the limits do not each add an alert.
        assertEquals(1, lagAlertsAt("(10, 64, 10)"));
        assertEquals(1, lagAlertsAt("(12, 64, 12)"));
    }

    @Test
    void hopperAndRedstoneCountsStartOverEveryTenSeconds() {
        server.hopper(14, 64, 14, 60);
        server.redstone(16, 64, 16, 120);
        // 200 ticks are 10 s at 20 ticks per second, so the second batch falls in a new period.
        // Each period holds 60 moves and 120 updates, under the limits, though the totals of 120
        // and 240 are over them.
        server.fastForward(200);
        server.runUntilIdle(5000);
        server.hopper(14, 64, 14, 60);
        server.redstone(16, 64, 16, 120);
        server.runUntilIdle(5000);
        assertEquals(0, lagAlertsAt("(14, 64, 14)"), "120 hopper moves in two periods");
        assertEquals(0, lagAlertsAt("(16, 64, 16)"), "240 redstone updates in two periods");
    }

    @Test
    void anomaliesAreStoredAndSentToStaff() {
        teleports("Tom", 16);
        afterFirstPingSample();
        server.ping("Pip", 900);
        server.fastForward(600);
        assertTrue(server.waitFor(() -> !alerts("Tom", "Excessive Teleportation").isEmpty()
                && !alerts("Pip", "Ping Spike Detected").isEmpty()
                && !alerts("Dee", "Entity Density Critical").isEmpty(), TIMER_WAIT_MS), "alerts stored");
        assertEquals(Map.of("alert_level", "MEDIUM", "alert_type", "ABUSE"),
                alerts("Tom", "Excessive Teleportation").get(0));
        assertEquals(Map.of("alert_level", "MEDIUM", "alert_type", "CHEAT"), alerts("Pip", "Ping Spike Detected").get(0));
        assertEquals(Map.of("alert_level", "CRITICAL", "alert_type", "LAG"),
                alerts("Dee", "Entity Density Critical").get(0));
        // Each alert line carries a click action that runs /staff inspect with the player's UUID.
        // The critical density alert also sends staff a title.
        for (String line : new String[]{
                "[ALERT] 🚫 Excessive Teleportation [Click to View] - Tom {click: /staff inspect " + id("Tom") + "}",
                "[ALERT] 🛡 Ping Spike Detected [Click to View] - Pip {click: /staff inspect " + id("Pip") + "}",
                "[ALERT] ⚠ Entity Density Critical [Click to View] - Dee {click: /staff inspect " + id("Dee") + "}",
                "(title) Entity Density Critical / Dee"}) {
            assertTrue(eventually(() -> server.received("Staff").contains(line)), line + "\n" + text("Staff"));
        }
    }

    @Test
    void circularTransferAlertOnJoinOnlyForMoneySentBack() {
        for (String name : new String[]{"Quinn", "Rory", "Sid", "Tia"}) {
            server.join(name);
            server.console("coins add " + name + " 100");
        }
        server.runUntilIdle(5000);
        // ordinary payments of round amounts, while others receive the same amounts
        for (String payer : new String[]{"Sid", "Sid", "Tia", "Tia", "Quinn", "Quinn", "Quinn", "Quinn"}) {
            String payee = payer.equals("Quinn") ? "Rory" : payer.equals("Sid") ? "Tia" : "Sid";
            assertTrue(cmd(payer, "/coins pay " + payee + " 10").contains("Sent 10.00 ⛃ to " + payee), text(payer));
        }
        for (String name : new String[]{"Quinn", "Sid"}) {
            server.quit(name);
            server.join(name);
        }
        assertTrue(server.waitFor(() -> !alerts("Sid", "Circular Transfer Detected").isEmpty(), TIMER_WAIT_MS),
                "Sid's payments came back to him");
        assertTrue(eventually(() -> text("Staff").contains("Circular Transfer Detected [Click to View] - Sid")),
                text("Staff"));
        // Lets Quinn's join-time check finish before asserting that it stored nothing; an empty
        // list could otherwise just mean the check had not run yet.
        server.runUntilIdle(5000);
        assertEquals(List.of(), alerts("Quinn", "Circular Transfer Detected"), "Quinn only paid Rory");
    }

    /**
     * Each pair is one value at its limit and one just over it: hopper 100/101, redstone 200/201,
     * teleports 15/16, ping rise 500/501, entities 150 (Yul) and 151 (Zed).
     */
    @Test
    void alertThresholds() {
        // at the limit: nothing; one over: an alert
        server.hopper(20, 64, 20, 100);
        server.hopper(22, 64, 22, 101);
        server.redstone(24, 64, 24, 200);
        server.redstone(26, 64, 26, 201);
        teleports("Ula", 15);
        teleports("Vic", 16);
        afterFirstPingSample();
        server.ping("Wes", 520);
        server.ping("Xan", 521);
        server.fastForward(600);
        assertTrue(server.waitFor(() -> lagAlertsAt("(22, 64, 22)") == 1 && lagAlertsAt("(26, 64, 26)") == 1
                && !alerts("Vic", "Excessive Teleportation").isEmpty()
                && !alerts("Xan", "Ping Spike Detected").isEmpty()
                && !alerts("Zed", "Entity Density Critical").isEmpty(), TIMER_WAIT_MS), "alerts over the limits");
        server.runUntilIdle(5000);
        assertEquals(0, lagAlertsAt("(20, 64, 20)"), "100 hopper moves");
        assertEquals(0, lagAlertsAt("(24, 64, 24)"), "200 redstone updates");
        assertEquals(List.of(), alerts("Ula", "Excessive Teleportation"), "15 teleports");
        assertEquals(List.of(), alerts("Wes", "Ping Spike Detected"), "ping up by 500 ms");
        assertEquals(List.of(), alerts("Yul", "Entity Density Critical"), "150 entities");
    }
}

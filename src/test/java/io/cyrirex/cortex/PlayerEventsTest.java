/*
 * Checks that joins, quits, kills, boss kills and hits are written to the database, and that they
 * show up in the inspect and leaderboard GUIs. The rows may appear after the triggering call
 * returns, so most checks poll with eventually until the expected row is present. The local join
 * helper also waits for the player's combat-stats row, so kill tests start only once that profile
 * exists.
 */
package io.cyrirex.cortex;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Join/quit tracking, combat stats and their leaderboard, combat forensics. */
class PlayerEventsTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(false);
    }

    private static UUID join(String name) {
        UUID id = server.join(name).getUniqueId();
        // Waits until the sbc_combat_stats row exists before returning, so kills are counted
        // against an existing profile.
        assertTrue(eventually(() -> !combatStats(id).isEmpty()), "combat profile of " + name);
        return id;
    }

    private static List<Map<String, Object>> combatStats(UUID id) {
        return rows("SELECT kills, deaths, highest_streak, boss_kills FROM sbc_combat_stats WHERE uuid = ?",
                id.toString());
    }

    @Test
    void joinStoresProfileAndHistoryAndQuitAddsPlaytime() {
        // Joins with an explicit address so its stored form can be checked.
        UUID id = server.join("Jade", "10.20.30.40").getUniqueId();
        Map<String, Object> profile = rows("SELECT last_known_name, first_join, last_seen, last_ip_enc "
                + "FROM sbc_players WHERE uuid = ?", id.toString()).get(0);
        assertEquals("Jade", profile.get("last_known_name"));
        assertNotNull(profile.get("first_join"));
        // The bytes are read as ISO-8859-1 so that each byte maps to one character, and the plain
        // address must not appear anywhere in them.
        assertFalse(new String((byte[]) profile.get("last_ip_enc"), StandardCharsets.ISO_8859_1).contains("10.20.30.40"),
                "IP stored encrypted");
        // /staff inspect counts the other account on the same stored IP
        server.join("Jet", "10.20.30.40");
        // Jade is made operator only to open the inspect GUI. Jet shares Jade's address, so
        // exactly one alt account is expected.
        server.op("Jade");
        cmd("Jade", "/staff inspect Jet");
        assertTrue(eventually(() -> server.describeOpenInventory("Jade").toString().contains("Alt Accounts: 1")),
                server.describeOpenInventory("Jade").toString());
        assertTrue(eventually(() -> !rows("SELECT id FROM sbc_behavior_history WHERE player_uuid = ? "
                + "AND behavior_type = 'LOGIN'", id.toString()).isEmpty()), "LOGIN history");

        // Sleeps just over a second, so the session lasts long enough for the logout row and total
        // playtime to reach at least 1.
        server.sleep(1100);
        server.quit("Jade");
        assertTrue(eventually(() -> !rows("SELECT id FROM sbc_behavior_history WHERE player_uuid = ? "
                + "AND behavior_type = 'LOGOUT' AND `value` >= 1", id.toString()).isEmpty()), "LOGOUT with playtime");
        assertTrue(eventually(() -> !rows("SELECT uuid FROM sbc_players WHERE uuid = ? "
                + "AND total_playtime_seconds >= 1", id.toString()).isEmpty()), "playtime added on quit");
    }

    @Test
    void killsDeathsStreaksAndBossKillsAreStored() {
        UUID kai = join("Kai");
        UUID lou = join("Lou");
        // The victim comes first and the killer second. Kai kills Lou twice (streak 2), dies to
        // Lou (streak reset), then kills Lou again (streak 1), so Kai's best streak stays 2.
        server.kill("Lou", "Kai");
        server.kill("Lou", "Kai");
        server.kill("Kai", "Lou");
        server.kill("Lou", "Kai");
        // The Wither and the Ender Dragon count as boss kills and the zombie does not, giving 2.
        server.slay("Kai", EntityType.WITHER);
        server.slay("Kai", EntityType.ENDER_DRAGON);
        server.slay("Kai", EntityType.ZOMBIE);
        // kills, deaths, best streak (reset by the death), boss kills
        Map<String, Object> kaiStats = Map.of("kills", 3, "deaths", 1, "highest_streak", 2, "boss_kills", 2);
        Map<String, Object> louStats = Map.of("kills", 1, "deaths", 3, "highest_streak", 1, "boss_kills", 0);
        // Comparing against a one-row list checks every column, so any extra or differing value
        // fails.
        assertTrue(eventually(() -> combatStats(kai).equals(List.of(kaiStats))
                && combatStats(lou).equals(List.of(louStats))), combatStats(kai) + " " + combatStats(lou));
    }

    @Test
    void leaderboardShowsTheTopKiller() {
        UUID max = join("Max");
        join("Ned");
        // Max kills Ned four times in a row, then dies once: 4 kills, 1 death, best streak 4.
        for (int i = 0; i < 4; i++) {
            server.kill("Ned", "Max");
        }
        server.kill("Max", "Ned");
        server.slay("Max", EntityType.WITHER);
        // Waits for the boss kill to be stored before opening the leaderboard, so it can show Boss
        // Kills: 1.
        assertTrue(eventually(() -> Integer.valueOf(1).equals(combatStats(max).get(0).get("boss_kills"))));

        cmd("Max", "/leaderboard");
        assertTrue(server.openTitle("Max").contains("Combat Leaderboard"), server.openTitle("Max"));
        // The first described slot holds the top entry. Kai from the other test has 3 kills, so
        // Max with 4 leads whichever test runs first.
        assertTrue(eventually(() -> server.describeOpenInventory("Max").get(0).contains("#1 Max")),
                server.describeOpenInventory("Max").toString());
        String top = server.describeOpenInventory("Max").get(0);
        assertTrue(top.contains("Kills: 4") && top.contains("Deaths: 1") && top.contains("Best Streak: 4")
                && top.contains("Boss Kills: 1"), top);
    }

    @Test
    void playerHitIsRecordedWithClicksPerSecondAndPing() {
        UUID ava = server.join("Ava").getUniqueId();
        UUID bo = server.join("Bo").getUniqueId();
        // A fixed ping of 87 lets ping_at_moment be compared exactly.
        server.ping("Ava", 87);
        // The 30 swings before the attack give the click rate something to measure; the check only
        // needs at least 5.
        for (int i = 0; i < 30; i++) {
            server.hit("Ava");
            server.sleep(50);
        }
        server.attack("Ava", "Bo");
        assertTrue(eventually(() -> !rows("SELECT id FROM sbc_combat_events WHERE player_uuid = ?",
                ava.toString()).isEmpty()), "combat event");
        Map<String, Object> hit = rows("SELECT event_type, target_uuid, cps_at_moment, ping_at_moment "
                + "FROM sbc_combat_events WHERE player_uuid = ?", ava.toString()).get(0);
        assertEquals("PVP_HIT", hit.get("event_type"));
        assertEquals(bo.toString(), hit.get("target_uuid"));
        assertEquals(87, hit.get("ping_at_moment"));
        assertTrue((Integer) hit.get("cps_at_moment") >= 5, hit.toString());
    }
}

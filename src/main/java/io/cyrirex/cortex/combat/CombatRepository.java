/*
 * Keeps per-player combat totals in sbc_combat_stats. Every write is a single upsert run through
 * CompletableFuture.runAsync, so the first write for a UUID creates its row. Later writes change
 * the row in place, and callers never wait. updateAsync serves the statements that bind only the
 * UUID; updateHighestStreak binds its own parameters. getTopKillers is the only read, and it
 * blocks the calling thread. Write failures are logged and otherwise ignored.
 */
package io.cyrirex.cortex.combat;

import io.cyrirex.cortex.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Per-player combat totals (sbc_combat_stats), keyed by SBC UUID.
 * Writes run off the calling thread; each one creates the row if needed.
 */
@Singleton
public class CombatRepository {

    private static final Logger LOGGER = Logger.getLogger(CombatRepository.class.getName());

    private final DatabaseManager databaseManager;

    @Inject
    public CombatRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void initializeProfile(UUID sbcUuid) {
        // The no-op update leaves an existing row untouched; a new row gets the table defaults.
        updateAsync("INSERT INTO sbc_combat_stats (uuid) VALUES (?) ON DUPLICATE KEY UPDATE kills = kills", sbcUuid);
    }

    public void addKill(UUID sbcUuid) {
        // A new player starts at 1 kill; an existing row adds 1 instead.
        updateAsync("INSERT INTO sbc_combat_stats (uuid, kills) VALUES (?, 1) "
                + "ON DUPLICATE KEY UPDATE kills = kills + 1", sbcUuid);
    }

    public void addDeath(UUID sbcUuid) {
        updateAsync("INSERT INTO sbc_combat_stats (uuid, deaths) VALUES (?, 1) "
                + "ON DUPLICATE KEY UPDATE deaths = deaths + 1", sbcUuid);
    }

    public void addBossKill(UUID sbcUuid) {
        updateAsync("INSERT INTO sbc_combat_stats (uuid, boss_kills) VALUES (?, 1) "
                + "ON DUPLICATE KEY UPDATE boss_kills = boss_kills + 1", sbcUuid);
    }

    /** Keeps the best of the stored and the given streak. */
    public void updateHighestStreak(UUID sbcUuid, int streak) {
        // Runs on the common fork-join pool, like updateAsync, so the caller returns immediately.
        CompletableFuture.runAsync(() -> {
            // The streak is bound twice because JDBC parameters are positional. With 7 stored, 5
            // keeps 7 and 9 stores 9.
            String sql = "INSERT INTO sbc_combat_stats (uuid, highest_streak) VALUES (?, ?) "
                    + "ON DUPLICATE KEY UPDATE highest_streak = GREATEST(highest_streak, ?)";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, sbcUuid.toString());
                stmt.setInt(2, streak);
                stmt.setInt(3, streak);
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to update highest streak for " + sbcUuid, e);
            }
        });
    }

    /**
     * Only for statements whose single placeholder is the UUID.
     */
    private void updateAsync(String sql, UUID sbcUuid) {
        CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, sbcUuid.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to update combat stats for " + sbcUuid, e);
            }
        });
    }

    /**
     * The {@code limit} players with the most kills (ties: best streak first).
     * Blocking: call it off the main thread.
     */
    public List<CombatStats> getTopKillers(int limit) {
        List<CombatStats> top = new ArrayList<>();
        // The name is looked up in sbc_players by either UUID column. MAX picks one name when
        // several profiles match, and gives null when none do.
        String sql = "SELECT c.uuid, c.kills, c.deaths, c.highest_streak, c.boss_kills, "
                + "(SELECT MAX(p.last_known_name) FROM sbc_players p WHERE p.sbc_uuid = c.uuid OR p.uuid = c.uuid) AS name "
                + "FROM sbc_combat_stats c ORDER BY c.kills DESC, c.highest_streak DESC LIMIT ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    top.add(new CombatStats(
                            UUID.fromString(rs.getString("uuid")),
                            rs.getString("name"),
                            rs.getInt("kills"),
                            rs.getInt("deaths"),
                            rs.getInt("highest_streak"),
                            rs.getInt("boss_kills")));
                }
            }
        } catch (SQLException e) {
            // On error, returns whatever rows were read before the failure, possibly an empty
            // list.
            LOGGER.log(Level.WARNING, "Failed to load top killers", e);
        }
        return top;
    }

    /** One player's combat totals. */
    public static class CombatStats {
        private final UUID uuid;
        private final String name;
        private final int kills;
        private final int deaths;
        private final int highestStreak;
        private final int bossKills;

        public CombatStats(UUID uuid, String name, int kills, int deaths, int highestStreak, int bossKills) {
            this.uuid = uuid;
            this.name = name;
            this.kills = kills;
            this.deaths = deaths;
            this.highestStreak = highestStreak;
            this.bossKills = bossKills;
        }

        /** SBC UUID. */
        public UUID getUuid() {
            return uuid;
        }

        /** Last known name, or null when no profile matches. */
        public String getName() {
            return name;
        }

        public int getKills() {
            return kills;
        }

        public int getDeaths() {
            return deaths;
        }

        public int getHighestStreak() {
            return highestStreak;
        }

        public int getBossKills() {
            return bossKills;
        }
    }
}

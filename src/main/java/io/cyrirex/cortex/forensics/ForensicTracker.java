/*
 * Writes and queries forensic data with JDBC, each operation wrapped in a CompletableFuture. Alt
 * detection self-joins sbc_players on last_ip_hash. Combat hits are inserted into
 * sbc_combat_events with event type PVP_HIT. On SQL failure the alt count resolves to 0 and the
 * insert completes normally, both after logging a warning.
 */
package io.cyrirex.cortex.forensics;

import io.cyrirex.cortex.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Forensic records: combat events (sbc_combat_events) and alt-account
 * detection over the players' last IP (sbc_players.last_ip_hash).
 * All database work runs off the calling thread.
 */
@Singleton
public class ForensicTracker {

    private static final Logger LOGGER = Logger.getLogger(ForensicTracker.class.getName());

    private final DatabaseManager databaseManager;

    @Inject
    public ForensicTracker(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Number of other accounts whose last IP matches this player's last IP.
     */
    public CompletableFuture<Integer> getAltAccountCount(UUID player) {
        return CompletableFuture.supplyAsync(() -> {
            // Example: if A, B and C share A's last_ip_hash, querying A counts B and C, giving 2.
            // The o.uuid <> p.uuid condition stops A counting itself.
            String sql = "SELECT COUNT(DISTINCT o.uuid) AS alts FROM sbc_players p "
                    + "JOIN sbc_players o ON o.last_ip_hash = p.last_ip_hash AND o.uuid <> p.uuid "
                    + "WHERE p.uuid = ?";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, player.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    // COUNT returns one row even without matches, so an unknown player or a unique
                    // IP gives 0.
                    return rs.next() ? rs.getInt("alts") : 0;
                }
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to count alt accounts for " + player, e);
                // A database error also yields 0, the same value as "no alts".
                return 0;
            }
        });
    }

    /**
     * Records one player-vs-player hit, seen from the attacker.
     */
    public CompletableFuture<Void> recordCombatEvent(UUID attacker, UUID target, String world,
                                                     double x, double y, double z, double damage,
                                                     String weapon, double distance, float pitch, float yaw,
                                                     int cps, int ping) {
        // Completes normally even when the insert fails, so callers cannot see a failure through
        // the future.
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT INTO sbc_combat_events (player_uuid, event_type, location_x, location_y, location_z, "
                    + "world, target_uuid, damage, weapon_item, distance, head_rotation_pitch, head_rotation_yaw, "
                    + "cps_at_moment, ping_at_moment) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, attacker.toString());
                // Every row written here has this event type, recorded under the attacker's UUID.
                stmt.setString(2, "PVP_HIT");
                stmt.setDouble(3, x);
                stmt.setDouble(4, y);
                stmt.setDouble(5, z);
                stmt.setString(6, world);
                stmt.setString(7, target.toString());
                stmt.setDouble(8, damage);
                stmt.setString(9, weapon);
                stmt.setDouble(10, distance);
                stmt.setFloat(11, pitch);
                stmt.setFloat(12, yaw);
                stmt.setInt(13, cps);
                stmt.setInt(14, ping);
                stmt.executeUpdate();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to record combat event for " + attacker, e);
            }
        });
    }
}

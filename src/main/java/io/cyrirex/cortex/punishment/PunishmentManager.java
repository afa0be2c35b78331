/*
 * Stores punishments, staff activity and player notes in SQL tables, and applies punishments to
 * players who are online. punish writes the punishment row and a staff activity row in one
 * transaction and commits. It then schedules the in-game effect on the main thread and posts the
 * activity to the backend client. punishSystem is a thin wrapper that passes no staff UUID. The
 * read methods query the same punishments table, filtering by target, type, active flag and
 * expiry. Every method returns a future, but failures are handled differently: some complete with
 * a default value, others complete exceptionally.
 */
package io.cyrirex.cortex.punishment;

import io.cyrirex.cortex.BackendApiClient;
import io.cyrirex.cortex.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages punishments (bans, mutes, warns, kicks)
 */
@Singleton
public class PunishmentManager {

    private final DatabaseManager databaseManager;
    private final BackendApiClient backendApiClient;

    // System UUID for automatic/system punishments
    private static final UUID SYSTEM_UUID = UUID.nameUUIDFromBytes("SYSTEM".getBytes());

    @Inject
    public PunishmentManager(DatabaseManager databaseManager, BackendApiClient backendApiClient) {
        this.databaseManager = databaseManager;
        this.backendApiClient = backendApiClient;
    }

    /**
     * Create a punishment
     * @param target Target player UUID
     * @param type Punishment type (BAN, MUTE, WARN, KICK)
     * @param duration Duration (1h, 1d, 7d, 30d, perm)
     * @param reason Reason for punishment
     * @param staff Staff member UUID (null for automatic/system punishments)
     * @return CompletableFuture<Boolean> - true if applied
     */
    public CompletableFuture<Boolean> punish(UUID target, String type, String duration, String reason, UUID staff) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // Begin transaction
                conn.setAutoCommit(false);
                // With auto-commit off, the punishment row and the staff activity row are
                // committed together, or rolled back together when any step before the commit
                // throws.
                try {
                    // 1. Insert punishment record
                    Timestamp expiresAt = "KICK".equalsIgnoreCase(type) ? null : calculateExpiration(duration);
                    String sql = "INSERT INTO sbc_punishments (target_uuid, type, duration, reason, staff_uuid, expires_at) VALUES (?, ?, ?, ?, ?, ?)";

                    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        stmt.setString(1, target.toString());
                        // The type is stored upper-cased so it matches the upper-case literals
                        // used by the count and mute queries. The activity action string still
                        // uses the caller's original case.
                        stmt.setString(2, type.toUpperCase());
                        stmt.setString(3, duration);
                        stmt.setString(4, reason);
                        stmt.setString(5, staff != null ? staff.toString() : null);
                        stmt.setTimestamp(6, expiresAt);
                        stmt.executeUpdate();
                    }

                    // 2. Log staff activity (Local)
                    logStaffActivity(conn, staff, "PUNISH_" + type, target, reason);

                    // Commit local transaction
                    conn.commit();

                    // 3. Execute punishment on server (ban/kick player)
                    executePunishment(target, type, duration, reason);

                    // 4. Sync to SBC
                    backendApiClient.postStaffActivity(staff, "PUNISH_" + type, target, reason);

                    // True means both rows were committed and the in-game effect was scheduled.
                    // The effect runs later on the main thread, so an online target may not have
                    // been kicked yet when this value arrives.
                    return true;
                } catch (Exception e) {
                    conn.rollback();
                    e.printStackTrace();
                    return false;
                } finally {
                    // Restores auto-commit before try-with-resources closes the connection,
                    // whichever path the block took.
                    conn.setAutoCommit(true);
                }
            } catch (Exception e) {
                // Reached when getting the connection, switching auto-commit, rolling back or
                // restoring auto-commit throws. The future still completes with false rather than
                // exceptionally.
                e.printStackTrace();
                return false;
            }
        });
    }

    /**
     * Create automatic punishment issued by the system
     */
    public CompletableFuture<Boolean> punishSystem(UUID target, String type, String duration, String reason) {
        // Adds a [SYSTEM] prefix to the reason and passes a null staff UUID. The punishment row's
        // staff_uuid is therefore null, while the activity row uses SYSTEM_UUID.
        return punish(target, type, duration, "[SYSTEM] " + reason, null);
    }

    /**
     * Execute the actual punishment on the server
     */
    private void executePunishment(UUID targetUuid, String type, String duration, String reason) {
        // Player lookup, kicking and messaging are scheduled as a main-thread task because punish
        // calls this from an async executor. The owning plugin is looked up by the name Cortex.
        Bukkit.getScheduler().runTask(
            Bukkit.getPluginManager().getPlugin("Cortex"),
            () -> {
                Player target = Bukkit.getPlayer(targetUuid);

                // An offline target gets no in-game effect; the committed row is the only record
                // of the punishment.
                if (target != null) {
                    // The type is upper-cased again here, so "ban" and "BAN" take the same branch.
                    // A type not listed below does nothing.
                    switch (type.toUpperCase()) {
                        case "KICK":
                            target.kick(Component.text("§c§lKICKED\n\n§7Reason: §f" + reason));
                            break;

                        case "BAN":
                            // Kick with ban message; this only kicks the player
                            target.kick(Component.text(
                                "§4§lBANNED\n\n" +
                                "§7Reason: §f" + reason + "\n" +
                                "§7Duration: §f" + duration
                            ));
                            break;

                        case "MUTE":
                            // Only notifies the player; chat is not blocked here
                            target.sendMessage("§c§lMUTED");
                            target.sendMessage("§7Reason: §f" + reason);
                            target.sendMessage("§7Duration: §f" + duration);
                            break;

                        case "WARN":
                            // Warnings don't need immediate action
                            break;
                    }
                }
            }
        );
    }

    /**
     * Calculate expiration timestamp from duration string; an invalid duration is refused
     */
    private Timestamp calculateExpiration(String duration) {
        // Null, or "perm" in any letter case, means no expiry. It is stored as a null expires_at,
        // which the active-punishment and mute queries treat as never expiring.
        if (duration == null || duration.equalsIgnoreCase("perm")) {
            return null; // Permanent
        }

        Instant now = Instant.now();
        Instant expiration;

        try {
            // The suffix test is case-sensitive. "12h" becomes now plus 12 hours, while "12H" or
            // "2w" fall through to the invalid-format branch.
            if (duration.endsWith("h")) {
                String numPart = duration.substring(0, duration.length() - 1);
                int hours = Integer.parseInt(numPart);

                // Zero and negative amounts are rejected. For example, "-3h" parses to -3 and is
                // refused here.
                if (hours <= 0) {
                    System.err.println("[CORTEX] Invalid duration: hours must be positive: " + duration);
                    throw new IllegalArgumentException("Invalid duration: " + duration);
                }

                expiration = now.plus(hours, ChronoUnit.HOURS);
            } else if (duration.endsWith("d")) {
                String numPart = duration.substring(0, duration.length() - 1);
                int days = Integer.parseInt(numPart);

                if (days <= 0) {
                    System.err.println("[CORTEX] Invalid duration: days must be positive: " + duration);
                    throw new IllegalArgumentException("Invalid duration: " + duration);
                }

                // For example, "7d" gives now plus exactly 7 times 24 hours, since Instant
                // arithmetic ignores time zones.
                expiration = now.plus(days, ChronoUnit.DAYS);
            } else {
                System.err.println("[CORTEX] Invalid duration format (must end with 'h' or 'd'): " + duration);
                throw new IllegalArgumentException("Invalid duration: " + duration);
            }
        } catch (NumberFormatException e) {
            System.err.println("[CORTEX] Invalid duration - not a valid number: " + duration);
            e.printStackTrace();
            throw new IllegalArgumentException("Invalid duration: " + duration);
        }

        return Timestamp.from(expiration);
    }

    /**
     * Get active punishments for a player
     */
    public CompletableFuture<List<Map<String, Object>>> getActivePunishments(UUID target) {
        // A punishment counts as active when its active flag is true and expires_at is null or
        // still in the future, so revoked and expired rows are left out. On an error the list read
        // so far is returned, possibly empty.
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, Object>> punishments = new ArrayList<>();

            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT * FROM sbc_punishments " +
                             "WHERE target_uuid = ? AND active = TRUE " +
                             "AND (expires_at IS NULL OR expires_at > CURRENT_TIMESTAMP)";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, target.toString());

                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        Map<String, Object> punishment = new HashMap<>();
                        punishment.put("id", rs.getLong("id"));
                        punishment.put("type", rs.getString("type"));
                        punishment.put("duration", rs.getString("duration"));
                        punishment.put("reason", rs.getString("reason"));
                        punishment.put("created_at", rs.getTimestamp("created_at"));
                        punishment.put("expires_at", rs.getTimestamp("expires_at"));

                        punishments.add(punishment);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return punishments;
        });
    }

    /**
     * Get ban count for player
     */
    public CompletableFuture<Integer> getBanCount(UUID target) {
        // Counts every BAN row for the target, including revoked and expired ones. A failure is
        // rethrown, so the future completes exceptionally instead of giving 0.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT COUNT(*) FROM sbc_punishments WHERE target_uuid = ? AND type = 'BAN'";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, target.toString());
                    ResultSet rs = stmt.executeQuery();

                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to count punishments", e);
            }
            return 0;
        });
    }

    /**
     * Get mute count for player
     */
    public CompletableFuture<Integer> getMuteCount(UUID target) {
        // Works like getBanCount for MUTE rows: revoked and expired mutes are still counted, and
        // errors complete the future exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT COUNT(*) FROM sbc_punishments WHERE target_uuid = ? AND type = 'MUTE'";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, target.toString());
                    ResultSet rs = stmt.executeQuery();

                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to count punishments", e);
            }
            return 0;
        });
    }

    /**
     * Get warning count for player
     */
    public CompletableFuture<Integer> getWarnCount(UUID target) {
        // Works like getBanCount for WARN rows, with the same counting and failure behaviour.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT COUNT(*) FROM sbc_punishments WHERE target_uuid = ? AND type = 'WARN'";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, target.toString());
                    ResultSet rs = stmt.executeQuery();

                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to count punishments", e);
            }
            return 0;
        });
    }

    /**
     * Get punishment history for a player
     */
    public CompletableFuture<List<Map<String, Object>>> getPunishmentHistory(UUID target, int limit) {
        // Returns rows newest first by created_at, at most limit of them. Unlike
        // getActivePunishments it includes revoked and expired rows and adds staff_uuid and active
        // to each map. On an error the rows read so far are returned.
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, Object>> history = new ArrayList<>();

            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT * FROM sbc_punishments WHERE target_uuid = ? ORDER BY created_at DESC LIMIT ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, target.toString());
                    stmt.setInt(2, limit);

                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        Map<String, Object> punishment = new HashMap<>();
                        punishment.put("id", rs.getLong("id"));
                        punishment.put("type", rs.getString("type"));
                        punishment.put("duration", rs.getString("duration"));
                        punishment.put("reason", rs.getString("reason"));
                        punishment.put("staff_uuid", rs.getString("staff_uuid"));
                        punishment.put("created_at", rs.getTimestamp("created_at"));
                        punishment.put("expires_at", rs.getTimestamp("expires_at"));
                        punishment.put("active", rs.getBoolean("active"));

                        history.add(punishment);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return history;
        });
    }

    /**
     * Check if player is currently muted
     */
    public CompletableFuture<Boolean> isMuted(UUID target) {
        // Counts only active MUTE rows that have not expired, so a revoked or lapsed mute reads as
        // false. Any error is printed and also reported as not muted.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT COUNT(*) FROM sbc_punishments " +
                             "WHERE target_uuid = ? AND type = 'MUTE' AND active = TRUE " +
                             "AND (expires_at IS NULL OR expires_at > CURRENT_TIMESTAMP)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, target.toString());
                    ResultSet rs = stmt.executeQuery();

                    if (rs.next()) {
                        return rs.getInt(1) > 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
    }

    /**
     * Log staff activity
     */
    private void logStaffActivity(Connection conn, UUID staffUuid, String actionType, UUID targetUuid, String details) throws SQLException {
        // Uses the caller's connection so the insert joins punish's open transaction. SQLException
        // is thrown back so that punish rolls back both rows. A null target is stored as null.
        String sql = "INSERT INTO sbc_staff_activity (staff_uuid, action_type, target_uuid, details) VALUES (?, ?, ?, ?)";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, staffUuid != null ? staffUuid.toString() : SYSTEM_UUID.toString());
            stmt.setString(2, actionType);
            stmt.setString(3, targetUuid != null ? targetUuid.toString() : null);
            stmt.setString(4, details);
            stmt.executeUpdate();
        }
    }

    /**
     * Add note to a player
     */
    public CompletableFuture<Void> addNote(UUID playerUuid, UUID staffUuid, String noteType, String noteText) {
        // Unlike the activity log, a null staff UUID is stored here as null rather than
        // SYSTEM_UUID. Failures are rethrown, so the future completes exceptionally.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "INSERT INTO sbc_player_notes (player_uuid, staff_uuid, note_type, note_text) VALUES (?, ?, ?, ?)";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, staffUuid != null ? staffUuid.toString() : null);
                    stmt.setString(3, noteType);
                    stmt.setString(4, noteText);
                    stmt.executeUpdate();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to add note", e);
            }
        });
    }

    /**
     * Revoke a punishment
     */
    public CompletableFuture<Boolean> revokePunishment(long punishmentId, UUID staff, String reason) {
        // Marks the row inactive and records who revoked it, when and why, which removes it from
        // getActivePunishments and isMuted. An id matching no row gives false. A null staff throws
        // inside the try, is caught, and also gives false.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "UPDATE sbc_punishments SET active = FALSE, revoked_by = ?, revoked_at = CURRENT_TIMESTAMP, revoke_reason = ? WHERE id = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, staff.toString());
                    stmt.setString(2, reason);
                    stmt.setLong(3, punishmentId);

                    // The update is keyed on the primary id, so at most one row changes, and any
                    // non-zero count means success.
                    return stmt.executeUpdate() > 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
    }
}

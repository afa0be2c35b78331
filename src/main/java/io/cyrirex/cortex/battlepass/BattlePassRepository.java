/*
 * Runs the battle pass SQL against connections from DatabaseManager, each method opening its own
 * connection inside a CompletableFuture. Progress rows are read and saved, and XP gains, purchases
 * and global milestones are recorded. getProgress reads a player's row for a season and inserts a
 * zeroed one when none exists. saveProgress only updates, so a row must already exist for the
 * change to land, which getProgress ensures. Failures are handled in different ways: getProgress
 * yields null, hasMilestone yields false, the two log methods only print, and saveProgress and
 * unlockMilestone fail the returned future.
 */
package io.cyrirex.cortex.battlepass;

import io.cyrirex.cortex.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Repository for battle pass database operations.
 */
@Singleton
public class BattlePassRepository {

    private final DatabaseManager databaseManager;

    @Inject
    public BattlePassRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Gets or creates progress for a player in a season; null if the database fails.
     */
    public CompletableFuture<BattlePassProgress> getProgress(UUID playerUuid, String seasonId) {
        // supplyAsync with no executor runs on the common ForkJoinPool, so this blocking JDBC work
        // happens off the calling thread. Callers must wait on the future before using the result.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT current_xp, current_tier, has_premium, premium_purchased_at, " +
                        "claimed_free_tiers, claimed_premium_tiers, claimed_discord_tiers " +
                        "FROM sbc_battlepass_progress WHERE player_uuid = ? AND season_id = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, seasonId);

                    ResultSet rs = stmt.executeQuery();

                    // player_uuid and season_id are treated as one key, so only the first matching
                    // row is read.
                    if (rs.next()) {
                        BattlePassProgress progress = new BattlePassProgress(playerUuid.toString(), seasonId);
                        progress.setCurrentXp(rs.getInt("current_xp"));
                        progress.setCurrentTier(rs.getInt("current_tier"));
                        progress.setHasPremium(rs.getBoolean("has_premium"));

                        Timestamp premiumTs = rs.getTimestamp("premium_purchased_at");
                        // A NULL purchase time leaves premiumPurchasedAt at 0, the same value
                        // saveProgress writes back as NULL.
                        if (premiumTs != null) {
                            progress.setPremiumPurchasedAt(premiumTs.getTime());
                        }

                        progress.setClaimedFreeTiersFromJson(rs.getString("claimed_free_tiers"));
                        progress.setClaimedPremiumTiersFromJson(rs.getString("claimed_premium_tiers"));
                        progress.setClaimedDiscordTiersFromJson(rs.getString("claimed_discord_tiers"));

                        return progress;
                    }
                }

                // Create new progress record
                String insertSql = "INSERT INTO sbc_battlepass_progress (player_uuid, season_id, current_xp, current_tier, has_premium) " +
                        "VALUES (?, ?, 0, 0, FALSE)";

                try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, seasonId);
                    stmt.executeUpdate();
                }

                // A new row and a fresh object start with the same values, so what is in memory
                // matches what was just written.
                return new BattlePassProgress(playerUuid.toString(), seasonId);
            } catch (SQLException e) {
                // Reports the failure on stderr rather than through the plugin logger, and the
                // future then completes with null rather than exceptionally.
                System.err.println("[BattlePass] Failed to get progress for " + playerUuid);
                e.printStackTrace();
                return null;
            }
        });
    }

    /**
     * Saves progress to the database.
     */
    public CompletableFuture<Void> saveProgress(BattlePassProgress progress) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // An UPDATE with no insert, so a player whose row was never created through
                // getProgress has nothing saved and no error is raised.
                String sql = "UPDATE sbc_battlepass_progress " +
                        "SET current_xp = ?, current_tier = ?, has_premium = ?, premium_purchased_at = ?, " +
                        "claimed_free_tiers = ?, claimed_premium_tiers = ?, claimed_discord_tiers = ?, last_xp_gain = CURRENT_TIMESTAMP " +
                        "WHERE player_uuid = ? AND season_id = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setInt(1, progress.getCurrentXp());
                    stmt.setInt(2, progress.getCurrentTier());
                    stmt.setBoolean(3, progress.hasPremium());

                    // 0 stands for never purchased and is stored as NULL, which getProgress turns
                    // back into 0.
                    if (progress.getPremiumPurchasedAt() > 0) {
                        stmt.setTimestamp(4, new Timestamp(progress.getPremiumPurchasedAt()));
                    } else {
                        stmt.setNull(4, Types.TIMESTAMP);
                    }

                    stmt.setString(5, progress.getClaimedFreeTiersJson());
                    stmt.setString(6, progress.getClaimedPremiumTiersJson());
                    stmt.setString(7, progress.getClaimedDiscordTiersJson());
                    stmt.setString(8, progress.getPlayerUuid());
                    stmt.setString(9, progress.getSeasonId());

                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                System.err.println("[BattlePass] Failed to save progress");
                e.printStackTrace();
                // Rethrowing makes the returned future complete exceptionally, so callers can
                // notice a failed save, unlike the log methods below.
                throw new RuntimeException("Failed to save progress", e);
            }
        });
    }

    /**
     * Logs an XP gain event.
     */
    public CompletableFuture<Void> logXpGain(UUID playerUuid, String seasonId, int xpAmount, String source, boolean discordBonusApplied) {
        // Errors are printed and swallowed, so the returned future always completes normally and a
        // lost log row goes unnoticed by callers.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "INSERT INTO sbc_battlepass_xp_log (player_uuid, season_id, xp_amount, xp_source, discord_bonus_applied) " +
                        "VALUES (?, ?, ?, ?, ?)";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, seasonId);
                    stmt.setInt(3, xpAmount);
                    stmt.setString(4, source);
                    stmt.setBoolean(5, discordBonusApplied);

                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                System.err.println("[BattlePass] Failed to log XP gain");
                e.printStackTrace();
            }
        });
    }

    /**
     * Logs a transaction.
     */
    public CompletableFuture<Void> logTransaction(String type, UUID sender, UUID recipient, String seasonId,
                                                   double amount, int tierCount, Long economyLedgerId) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "INSERT INTO sbc_battlepass_transactions " +
                        "(transaction_type, sender_uuid, recipient_uuid, season_id, amount_paid, tier_count, economy_ledger_id) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, type);

                    // sender is optional and stored as NULL when absent, while recipient below is
                    // required because toString is called on it directly.
                    if (sender != null) {
                        stmt.setString(2, sender.toString());
                    } else {
                        stmt.setNull(2, Types.CHAR);
                    }

                    stmt.setString(3, recipient.toString());
                    stmt.setString(4, seasonId);
                    stmt.setDouble(5, amount);

                    // Zero or a negative count is stored as NULL, so 0 cannot be told apart from a
                    // purchase with no tier count.
                    if (tierCount > 0) {
                        stmt.setInt(6, tierCount);
                    } else {
                        stmt.setNull(6, Types.INTEGER);
                    }

                    // The boxed Long lets null mean no economy ledger entry, which is stored as
                    // SQL NULL.
                    if (economyLedgerId != null) {
                        stmt.setLong(7, economyLedgerId);
                    } else {
                        stmt.setNull(7, Types.BIGINT);
                    }

                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                System.err.println("[BattlePass] Failed to log transaction");
                e.printStackTrace();
            }
        });
    }

    /**
     * Checks if a player has a specific global milestone.
     */
    public CompletableFuture<Boolean> hasMilestone(UUID playerUuid, String milestoneKey) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT 1 FROM sbc_global_milestones WHERE player_uuid = ? AND milestone_key = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, milestoneKey);

                    ResultSet rs = stmt.executeQuery();
                    // True when at least one row matches, since the query only checks that one
                    // exists.
                    return rs.next();
                }
            } catch (SQLException e) {
                // A database error reads as false, the same answer as a missing milestone.
                e.printStackTrace();
                return false;
            }
        });
    }

    /**
     * Unlocks a global milestone for a player.
     */
    public CompletableFuture<Void> unlockMilestone(UUID playerUuid, String milestoneKey) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "INSERT INTO sbc_global_milestones (player_uuid, milestone_key) VALUES (?, ?)";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, milestoneKey);
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                // Ignore duplicate key errors
                if (!e.getMessage().toLowerCase().contains("duplicate") &&
                    !e.getMessage().toLowerCase().contains("unique constraint") &&
                    !e.getMessage().toLowerCase().contains("integrity constraint")) {
                    System.err.println("[BattlePass] Failed to unlock milestone: " + e.getMessage());
                    throw new RuntimeException("Failed to unlock milestone", e);
                }
            }
        });
    }
}

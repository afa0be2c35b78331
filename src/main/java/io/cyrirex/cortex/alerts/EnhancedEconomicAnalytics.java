/*
 * Two database sweeps that call AlertService directly instead of returning results. One scans the
 * last hour of system-minted credits for large single amounts. The other estimates how much one
 * account's balance grew over the last hour. Both run on a background thread, print any database
 * error and then finish normally, so the future only signals completion.
 */
package io.cyrirex.cortex.alerts;

import io.cyrirex.cortex.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Enhanced Economic Analytics.
 * Detects System Mint anomalies and rapid Net Worth growth.
 */
@Singleton
public class EnhancedEconomicAnalytics {
    
    private final DatabaseManager databaseManager;
    private final AlertService alertService;

    @Inject
    public EnhancedEconomicAnalytics(DatabaseManager databaseManager, AlertService alertService) {
        this.databaseManager = databaseManager;
        this.alertService = alertService;
    }

    /**
     * Check for SYSTEM_MINT anomalies.
     * Alert on any single SYSTEM_MINT credit over 10,000 coins in the last hour.
     */
    public CompletableFuture<Void> checkSystemMintAnomalies() {
        // Scans all accounts, not one player, and each qualifying credit row sends its own
        // CRITICAL alert to the credited account. Nothing records rows already reported, so a
        // second run within the hour alerts on the same credits again.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                
                // Check SYSTEM_MINT operations in the last hour
                String sql = """
                    SELECT t.id, l.amount, l.account_uuid
                    FROM sbc_economy_transactions t
                    JOIN sbc_economy_ledger l ON t.id = l.transaction_id
                    WHERE t.initiator_uuid = 'SYSTEM_MINT'
                    AND t.timestamp > ?
                    AND l.entry_type = 'CREDIT'
                    """;
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    // The one-hour window is applied to the transaction's timestamp, not the
                    // ledger entry's.
                    stmt.setTimestamp(1, Timestamp.from(Instant.now().minus(1, ChronoUnit.HOURS)));
                    
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        double amount = rs.getDouble("amount");
                        String accountUuid = rs.getString("account_uuid");
                        
                        // Strictly greater, so a credit of exactly 10,000.00 raises nothing.
                        if (amount > 10000) {
                            try {
                                // Account values that are not valid UUID strings are skipped,
                                // since sendAlert needs a player UUID.
                                UUID uuid = UUID.fromString(accountUuid);
                                alertService.sendAlert(
                                    AlertLevel.CRITICAL,
                                    AlertType.ECONOMY,
                                    "System Mint Anomaly",
                                    String.format("SYSTEM_MINT issued $%.2f (Threshold: $10,000)", amount),
                                    uuid
                                );
                            } catch (IllegalArgumentException e) {
                                // Invalid UUID, skip
                            }
                        }
                    }
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Check for Net Worth spikes.
     * Alert if balance increases > 1000% in 1 hour.
     */
    public CompletableFuture<Void> checkNetWorthSpikes(UUID playerUuid) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                
                // Get current balance
                String currentSql = "SELECT balance FROM sbc_economy_accounts WHERE uuid = ?";
                // Stays 0 when the account has no row in sbc_economy_accounts.
                double currentBalance = 0;
                
                try (PreparedStatement stmt = conn.prepareStatement(currentSql)) {
                    stmt.setString(1, playerUuid.toString());
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        currentBalance = rs.getDouble("balance");
                    }
                }
                
                // Get balance from 1 hour ago (approximate using ledger)
                String historySql = """
                    SELECT SUM(CASE WHEN entry_type = 'CREDIT' THEN amount ELSE -amount END) as net_change
                    FROM sbc_economy_ledger
                    WHERE account_uuid = ?
                    AND timestamp > ?
                    """;
                
                // SUM over no matching rows is SQL NULL, which getDouble reads as 0, so an hour
                // with no entries gives no change.
                double hourlyChange = 0;
                try (PreparedStatement stmt = conn.prepareStatement(historySql)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setTimestamp(2, Timestamp.from(Instant.now().minus(1, ChronoUnit.HOURS)));
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        hourlyChange = rs.getDouble("net_change");
                    }
                }
                
                // The balance an hour ago is rebuilt by undoing the hour's net change. Example: a
                // balance of 6000 with a net gain of 5500 gives 500 before, an increase of 1100%,
                // which alerts. A balance of 5500 with a gain of 5000 gives exactly 1000%, which
                // does not.
                double previousBalance = currentBalance - hourlyChange;
                
                // Zero or negative starting balances are skipped, which avoids dividing by zero,
                // so an account that grew from 0 never alerts here.
                if (previousBalance > 0) {
                    double percentIncrease = (hourlyChange / previousBalance) * 100;
                    
                    if (percentIncrease > 1000) {
                        alertService.sendAlert(
                            AlertLevel.HIGH,
                            AlertType.ECONOMY,
                            "Net Worth Spike",
                            String.format("Balance increased %.0f%% in 1 hour ($%.2f → $%.2f)", 
                                percentIncrease, previousBalance, currentBalance),
                            playerUuid
                        );
                    }
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}

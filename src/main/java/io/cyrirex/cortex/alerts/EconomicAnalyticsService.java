/*
 * Runs two SQL checks over sbc_economy_ledger for one account and returns each result as a boolean
 * future. One asks whether money sent to another account keeps coming back in equal amounts. The
 * other asks whether the account has many ledger entries in the last five minutes. Both run on a
 * background thread, and any database error is printed and gives false. AlertService runs both
 * checks and turns true results into alerts.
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
 * Economic Analytics Service.
 * Detects suspicious financial patterns (money laundering, duplication).
 * Uses sbc_economy_ledger.
 */
@Singleton
public class EconomicAnalyticsService {
    
    private final DatabaseManager databaseManager;
    private AlertService alertService;

    @Inject
    public EconomicAnalyticsService(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }
    
    public void setAlertService(AlertService alertService) {
        this.alertService = alertService;
    }

    /**
     * Detect circular transfers (debits to another account matched by equal credits back from that account).
     * Uses SBC ledger system.
     */
    public CompletableFuture<Boolean> detectCircularTransfers(UUID playerUuid) {
        // The query pairs each DEBIT by the player with each CREDIT to the player of the same size
        // at or after it. The debit's transaction must credit some other account, and the credit's
        // transaction must debit that same account: money out to one account and back from it.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                
                // Check for circular transfers using ledger entries
                String sql = """
                    SELECT COUNT(*) as circular_count
                    FROM (
                        SELECT t1.id as debit_id, t2.id as credit_id
                        FROM sbc_economy_ledger t1
                        JOIN sbc_economy_ledger t2 ON ABS(t1.amount) = t2.amount
                        JOIN sbc_economy_ledger paid ON paid.transaction_id = t1.transaction_id AND paid.entry_type = 'CREDIT'
                        JOIN sbc_economy_ledger back ON back.transaction_id = t2.transaction_id AND back.entry_type = 'DEBIT'
                            AND back.account_uuid = paid.account_uuid
                        WHERE t1.account_uuid = ?
                        AND t1.entry_type = 'DEBIT'
                        AND t2.entry_type = 'CREDIT'
                        AND t2.account_uuid = ?
                        AND paid.account_uuid != ?
                        AND t2.timestamp >= t1.timestamp
                        AND t2.timestamp <= ?
                    ) as circular
                    """;
                
                // The player's UUID fills three parameters: the debit owner, the credit owner, and
                // the account the counterpart must differ from; the upper time bound is the
                // current instant.
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setString(2, playerUuid.toString());
                    stmt.setString(3, playerUuid.toString());
                    stmt.setTimestamp(4, Timestamp.from(Instant.now()));
                    
                    ResultSet rs = stmt.executeQuery();
                    // Pairs are counted, not distinct round trips. For example, debits at t=1 and
                    // t=3 with returns at t=2 and t=4 give pairs (1,2), (1,4) and (3,4), a count
                    // of 3, which is not above 3.
                    if (rs.next()) {
                        // If we find multiple circular transfers, it's suspicious
                        return rs.getInt("circular_count") > 3;
                    }
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Reached after an error; COUNT(*) without GROUP BY always yields one row, so a
            // successful query returns above.
            return false;
        });
    }

    /**
     * Check transaction velocity.
     * Suspicious if > 20 transactions in 5 minutes.
     */
    public CompletableFuture<Boolean> checkTransactionVelocity(UUID playerUuid) {
        // Ledger entries are counted, not transactions, and only those on this account.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                
                // Count all ledger entries for the account
                String sql = """
                    SELECT COUNT(*) as tx_count
                    FROM sbc_economy_ledger
                    WHERE account_uuid = ?
                    AND timestamp > ?
                    """;
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid.toString());
                    // With the cutoff at five minutes before now, 21 entries in that span gives
                    // true and 20 gives false.
                    stmt.setTimestamp(2, Timestamp.from(Instant.now().minus(5, ChronoUnit.MINUTES)));
                    
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        int transactionCount = rs.getInt("tx_count");
                        return transactionCount > 20; // Suspicious velocity
                    }
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return false;
        });
    }
}

/*
 * Scores a player's economic activity for signs of abuse by reading economy transactions, ledger
 * entries and inventory snapshots through DatabaseManager. Each check opens its own connection
 * inside CompletableFuture.supplyAsync, so callers get a future that completes exceptionally with
 * a CompletionException when SQL fails. calculateOverallRisk starts the circular-transfer,
 * velocity and inventory-delta checks together, joins them and turns the results into a RiskScore
 * holding a points total and readable factors. Circular detection builds an in-memory graph of
 * large credited transfers and searches it depth-first from the player. createRiskFlag records a
 * flag row in the background and reports nothing back to the caller.
 */
package io.cyrirex.cortex.forensics;

import io.cyrirex.cortex.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.plugin.Plugin;

/**
 * Account Integrity & Risk Assessment Service
 * 
 * Analyzes transaction patterns to detect fraudulent behavior:
 * - Circular transfers (A -> B -> C -> A)
 * - High velocity transactions
 * - Inventory value spikes
 */
@Singleton
public class RiskAssessmentService {
    
    private final DatabaseManager databaseManager;
    /**
     * Only its logger is used here.
     */
    private final Plugin plugin;
    
    // Thresholds
    private static final int CIRCULAR_TRANSFER_LOOKBACK_HOURS = 24;
    /**
     * Both the SQL filter and this value are compared with a strict greater-than, so a transfer of
     * exactly 1000 never enters the graph.
     */
    private static final double MIN_CIRCULAR_AMOUNT = 1000.0;
    /**
     * Velocity must be strictly above this, so 11 or more transactions in the last hour add points
     * and exactly 10 does not.
     */
    private static final int VELOCITY_THRESHOLD_PER_HOUR = 10;
    /**
     * Compared with the change between two snapshots, not the total: a jump from 20000 to 75000
     * (delta 55000) counts, while a holding that stays at 200000 does not.
     */
    private static final double INVENTORY_SPIKE_THRESHOLD = 50000.0; // $50k value
    
    @Inject
    public RiskAssessmentService(DatabaseManager databaseManager, Plugin plugin) {
        this.databaseManager = databaseManager;
        this.plugin = plugin;
    }
    
    /**
     * Check for circular transfer pattern.
     * Detects A -> B -> C -> A style transfers within time window.
     * 
     * @param playerUUID Player UUID to check
     * @param lookbackHours Hours to look back
     * @return CompletableFuture<Boolean> - true if circular transfer detected
     */
    public CompletableFuture<Boolean> checkCircularTransfer(UUID playerUUID, int lookbackHours) {
        // No executor is passed, so the work runs on the common ForkJoinPool and the method
        // returns at once.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // Get all transfers in time window (a cycle runs through transfers between other players too)
                String sql = "SELECT t.id, t.initiator_uuid, l.account_uuid, l.amount, t.timestamp " +
                             "FROM sbc_economy_transactions t " +
                             "JOIN sbc_economy_ledger l ON t.id = l.transaction_id " +
                             "WHERE t.timestamp > ? " +
                             "AND ABS(l.amount) > ? " +
                             "ORDER BY t.timestamp DESC";
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setTimestamp(1, Timestamp.from(Instant.now().minus(lookbackHours, ChronoUnit.HOURS)));
                    // ABS lets both the debit and the credit rows of a large transfer pass the
                    // filter; only the credit side is kept when the graph is built.
                    stmt.setDouble(2, MIN_CIRCULAR_AMOUNT);
                    
                    ResultSet rs = stmt.executeQuery();
                    
                    // Build transfer graph
                    Map<String, List<TransferEdge>> graph = new HashMap<>();
                    while (rs.next()) {
                        String from = rs.getString("initiator_uuid");
                        String to = rs.getString("account_uuid");
                        double amount = rs.getDouble("amount");
                        
                        // Each qualifying credit entry becomes a directed edge from the
                        // transaction's initiator to the credited account; the matching negative
                        // debit rows are skipped so one transfer does not yield two edges.
                        if (amount > 0) { // Credit = receiving from the initiator
                            graph.computeIfAbsent(from, k -> new ArrayList<>())
                                 .add(new TransferEdge(to, Math.abs(amount)));
                        }
                    }
                    
                    // Check for cycles involving the player
                    return detectCycle(playerUUID.toString(), graph);
                    
                } catch (SQLException e) {
                    // The wrapped exception is not an SQLException, so the outer catch does not
                    // log this failure a second time.
                    plugin.getLogger().warning("[RISK] Circular transfer check failed: " + e.getMessage());
                    throw new CompletionException(e);
                }
            } catch (SQLException e) {
                // Reached when no connection can be obtained, or when closing the connection
                // throws.
                plugin.getLogger().severe("[RISK] Database connection failed: " + e.getMessage());
                throw new CompletionException(e);
            }
        });
    }
    
    /**
     * Calculate transaction velocity (transactions per hour).
     * 
     * @param playerUUID Player UUID to check
     * @return CompletableFuture<Double> - transactions per hour
     */
    public CompletableFuture<Double> calculateTransactionVelocity(UUID playerUUID) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // The window is exactly one hour, so the count of transactions the player
                // initiated in it is the per-hour rate; an aggregate with no GROUP BY returns one
                // row, so the 0.0 return only guards an empty result.
                String sql = "SELECT COUNT(*) as tx_count " +
                             "FROM sbc_economy_transactions " +
                             "WHERE initiator_uuid = ? AND timestamp > ?";
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUUID.toString());
                    stmt.setTimestamp(2, Timestamp.from(Instant.now().minus(1, ChronoUnit.HOURS)));
                    
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        return (double) rs.getInt("tx_count");
                    }
                    return 0.0;
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[RISK] Velocity check failed: " + e.getMessage());
                throw new CompletionException(e);
            }
        });
    }
    
    /**
     * Calculate value delta between two most recent inventory snapshots.
     * 
     * @param playerUUID Player UUID to check
     * @return CompletableFuture<Double> - value difference
     */
    public CompletableFuture<Double> calculateInventoryDelta(UUID playerUUID) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // Newest first and limited to two: the first row is the current value, the second
                // the previous one.
                String sql = "SELECT estimated_value, timestamp " +
                             "FROM sbc_inventory_snapshots " +
                             "WHERE player_uuid = ? " +
                             "ORDER BY timestamp DESC LIMIT 2";
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUUID.toString());
                    
                    ResultSet rs = stmt.executeQuery();
                    
                    if (rs.next()) {
                        double currentValue = rs.getDouble("estimated_value");
                        
                        if (rs.next()) {
                            double previousValue = rs.getDouble("estimated_value");
                            // Positive when value grew and negative when it fell, e.g. 30000 then
                            // 90000 gives 60000; with zero or one snapshot the method falls
                            // through to 0.0.
                            return currentValue - previousValue;
                        }
                    }
                    return 0.0;
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[RISK] Inventory delta check failed: " + e.getMessage());
                throw new CompletionException(e);
            }
        });
    }
    
    /**
     * Calculate overall risk score for a player.
     * Combines multiple factors to produce a 0-100 score.
     * 
     * @param playerUUID Player UUID to assess
     * @return CompletableFuture<RiskScore> - Overall risk assessment
     */
    public CompletableFuture<RiskScore> calculateOverallRisk(UUID playerUUID) {
        return CompletableFuture.supplyAsync(() -> {
            // All three checks are started before any join, so their queries run at the same time;
            // join rethrows a failure from any of them as a CompletionException, which fails the
            // returned future instead of giving a partial score.
            CompletableFuture<Boolean> circularFuture = checkCircularTransfer(playerUUID, CIRCULAR_TRANSFER_LOOKBACK_HOURS);
            CompletableFuture<Double> velocityFuture = calculateTransactionVelocity(playerUUID);
            CompletableFuture<Double> deltaFuture = calculateInventoryDelta(playerUUID);
            
            // Wait for all calculations
            boolean isCircular = circularFuture.join();
            double velocity = velocityFuture.join();
            double inventoryDelta = deltaFuture.join();
            
            // Points add up to at most 100: circular 40, velocity 30, spike 30. For example a
            // detected cycle plus 12 transactions in the hour gives 70, which getSeverity reports
            // as CRITICAL.
            int score = 0;
            List<String> factors = new ArrayList<>();
            
            if (isCircular) {
                score += 40;
                factors.add("Circular Transfer Detected");
            }
            
            if (velocity > VELOCITY_THRESHOLD_PER_HOUR) {
                score += 30;
                factors.add(String.format("High Velocity: %.0f tx/hour", velocity));
            }
            
            if (inventoryDelta > INVENTORY_SPIKE_THRESHOLD) {
                score += 30;
                factors.add(String.format("Inventory Spike: +$%.0f", inventoryDelta));
            }
            
            return new RiskScore(score, factors, isCircular, velocity, inventoryDelta);
        });
    }
    
    /**
     * Create a risk flag for a player.
     * 
     * @param playerUUID Player UUID to flag
     * @param flagType Type of flag
     * @param severity Severity level
     * @param flagData Details about the flag
     */
    public void createRiskFlag(UUID playerUUID, String flagType, String severity, String flagData) {
        // The method returns before the insert runs, and an SQL failure is only logged here; the
        // warning log line is written only after executeUpdate succeeds.
        CompletableFuture.runAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "INSERT INTO sbc_risk_flags (player_uuid, flag_type, severity, flag_data) " +
                             "VALUES (?, ?, ?, ?)";
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUUID.toString());
                    stmt.setString(2, flagType);
                    stmt.setString(3, severity);
                    stmt.setString(4, flagData);
                    
                    stmt.executeUpdate();
                    
                    plugin.getLogger().warning(String.format(
                        "[RISK FLAG] %s - %s (%s): %s",
                        playerUUID, flagType, severity, flagData
                    ));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("[RISK FLAG] Failed to create flag: " + e.getMessage());
            }
        });
    }
    
    // Private helper methods
    
    /**
     * Detect cycles in transfer graph using DFS.
     */
    private boolean detectCycle(String startNode, Map<String, List<TransferEdge>> graph) {
        // visited is shared by every branch of the search, so each account is expanded at most
        // once per check.
        Set<String> visited = new HashSet<>();
        Set<String> recursionStack = new HashSet<>();
        
        // The start node is the player's UUID string, the same form the graph uses as keys, and
        // the search begins at depth 0.
        return dfs(startNode, graph, visited, recursionStack, startNode, 0);
    }
    
    private boolean dfs(String node, Map<String, List<TransferEdge>> graph, 
                        Set<String> visited, Set<String> recursionStack, 
                        String startNode, int depth) {
        // Max depth to prevent infinite recursion
        if (depth > 5) {
            // Nodes at depths 0 to 5 are expanded, so the longest cycle found is six transfers
            // back to the start; anything deeper stops here.
            return false;
        }
        
        visited.add(node);
        recursionStack.add(node);
        
        // An account with no outgoing credited transfer has no map entry and yields an empty edge
        // list.
        for (TransferEdge edge : graph.getOrDefault(node, Collections.emptyList())) {
            // Found cycle back to start
            if (edge.toUuid.equals(startNode) && depth > 0) {
                // The depth > 0 test ignores a self-credit on the start node itself, so the
                // shortest cycle found is A -> B -> A, whose edge back to A is seen while
                // expanding B at depth 1.
                return true;
            }
            
            // A node already visited, including the start node, is not descended into; a return to
            // the start is caught only by the check above.
            if (!visited.contains(edge.toUuid)) {
                if (dfs(edge.toUuid, graph, visited, recursionStack, startNode, depth + 1)) {
                    return true;
                }
            }
        }
        
        recursionStack.remove(node);
        return false;
    }
    
    // Data classes
    
    private static class TransferEdge {
        final String toUuid;
        final double amount;
        
        TransferEdge(String toUuid, double amount) {
            this.toUuid = toUuid;
            this.amount = amount;
        }
    }
    
    /**
     * Risk assessment result.
     */
    public static class RiskScore {
        /**
         * The points in calculateOverallRisk allow only the totals 0, 30, 40, 60, 70 and 100.
         */
        public final int score; // 0-100
        public final List<String> factors;
        public final boolean hasCircularTransfer;
        public final double transactionVelocity;
        public final double inventoryDelta;
        
        public RiskScore(int score, List<String> factors, boolean hasCircularTransfer, 
                        double transactionVelocity, double inventoryDelta) {
            this.score = score;
            this.factors = factors;
            this.hasCircularTransfer = hasCircularTransfer;
            this.transactionVelocity = transactionVelocity;
            this.inventoryDelta = inventoryDelta;
        }
        
        /**
         * Checked from the highest threshold down: circular alone (40) is MEDIUM, velocity plus
         * spike (60) is HIGH, and 70 or more is CRITICAL.
         */
        public String getSeverity() {
            if (score >= 70) return "CRITICAL";
            if (score >= 50) return "HIGH";
            if (score >= 30) return "MEDIUM";
            return "LOW";
        }
    }
}

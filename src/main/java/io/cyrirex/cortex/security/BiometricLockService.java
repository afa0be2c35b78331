/*
 * Ties a transaction to a location check. createLock stores a row with a random block position
 * near the player, a six-character key, the transaction type and its JSON, and an expiry five
 * minutes ahead, then returns those details. verifyLock finds an unverified, unexpired row by
 * player and key, checks the player's world and distance, and marks the row verified.
 * getVerifiedTransaction and isLockVerified then read that row by lock id. Every public method
 * does its database work inside a CompletableFuture, and a repeating scheduler task deletes rows
 * whose expiry has passed, verified or not, so lookups by lock id stop finding them after expiry.
 */
package io.cyrirex.cortex.security;

import io.cyrirex.cortex.database.DatabaseManager;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Location-based verification for transactions
 * 
 * Flow:
 * 1. A lock is created with random coordinates near the player and a verification key
 * 2. The player goes to those coordinates in the same world
 * 3. The player submits the key within 5 blocks of the coordinates
 * 4. The transaction data of the verified lock can then be retrieved
 */
@Singleton
public class BiometricLockService {

    private final DatabaseManager databaseManager;
    private final Plugin plugin;

    /**
     * 300000 milliseconds; the stored expires_at is later compared with the database's
     * CURRENT_TIMESTAMP by verifyLock and the cleanup task.
     */
    private static final long LOCK_EXPIRY_MS = 5 * 60 * 1000; // 5 minutes
    private static final int COORDINATE_RADIUS = 100; // Offset up to 100 blocks on X and Z
    /**
     * One SecureRandom instance, shared by coordinate offsets and key generation across all
     * futures.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * Creating an instance schedules the cleanup timer right away, before any lock exists.
     */
    @Inject
    public BiometricLockService(DatabaseManager databaseManager, Plugin plugin) {
        this.databaseManager = databaseManager;
        this.plugin = plugin;

        // Start cleanup task
        startCleanupTask();
    }

    /**
     * Create a new biometric lock for a transaction
     * 
     * @param playerId        Player UUID
     * @param transactionType Type of transaction
     * @param transactionData JSON data for the transaction
     * @return BiometricLock with coordinates and key
     */
    public CompletableFuture<BiometricLock> createLock(UUID playerId, String transactionType,
            com.google.gson.JsonObject transactionData) {
        // Runs on the common pool, so the IllegalStateException or the wrapped SQLException
        // completes the returned future exceptionally instead of reaching the caller directly.
        return CompletableFuture.supplyAsync(() -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                throw new IllegalStateException("Player must be online to create biometric lock");
            }

            // Generate random coordinates near player
            Location playerLoc = player.getLocation();
            // Example: a player at block X 40 with nextInt(200) returning 150 gives 40 + 150 - 100
            // = 90; the full range is X-100 to X+99, and Z works the same way.
            int x = playerLoc.getBlockX() + RANDOM.nextInt(COORDINATE_RADIUS * 2) - COORDINATE_RADIUS;
            // Y is not randomised: it is ten blocks below the player, raised to the world's
            // minimum height if that would go lower, so a player at Y 64 gets 54.
            int y = Math.max(playerLoc.getBlockY() - 10, playerLoc.getWorld().getMinHeight());
            int z = playerLoc.getBlockZ() + RANDOM.nextInt(COORDINATE_RADIUS * 2) - COORDINATE_RADIUS;
            String world = playerLoc.getWorld().getName();

            // Generate verification key
            String verificationKey = generateKey();

            // A fresh random UUID; this string is the handle later passed to
            // getVerifiedTransaction and isLockVerified.
            String lockId = UUID.randomUUID().toString();
            // Expiry is computed from the server clock here but checked against the database's
            // CURRENT_TIMESTAMP elsewhere.
            long expiresAt = System.currentTimeMillis() + LOCK_EXPIRY_MS;

            // Save to database
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "INSERT INTO sbc_biometric_locks " +
                        "(lock_id, player_uuid, verification_key, location_x, location_y, location_z, world_name, " +
                        "transaction_type, transaction_data, expires_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, lockId);
                    stmt.setString(2, playerId.toString());
                    stmt.setString(3, verificationKey);
                    stmt.setInt(4, x);
                    stmt.setInt(5, y);
                    stmt.setInt(6, z);
                    stmt.setString(7, world);
                    stmt.setString(8, transactionType);
                    // The JSON is stored as text and parsed again in getVerifiedTransaction.
                    stmt.setString(9, transactionData.toString());
                    stmt.setTimestamp(10, new Timestamp(expiresAt));
                    stmt.executeUpdate();
                }

                // The returned lock carries the key and coordinates the caller must show the
                // player; transactionType is not set on this object.
                BiometricLock lock = new BiometricLock();
                lock.lockId = lockId;
                lock.playerId = playerId;
                lock.verificationKey = verificationKey;
                lock.x = x;
                lock.y = y;
                lock.z = z;
                lock.world = world;
                lock.expiresAt = expiresAt;

                return lock;

            } catch (SQLException e) {
                throw new RuntimeException("Failed to create biometric lock", e);
            }
        });
    }

    /**
     * Verify a lock by submitting the key at the coordinates
     * 
     * @param playerId   Player attempting verification
     * @param submittedKey The verification key they saw
     * @return VerificationResult with status and the lock if verified
     */
    public CompletableFuture<VerificationResult> verifyLock(UUID playerId, String submittedKey) {
        return CompletableFuture.supplyAsync(() -> {
            Player player = Bukkit.getPlayer(playerId);
            // Only a null lookup is rejected here, whereas createLock also checks isOnline.
            if (player == null) {
                return new VerificationResult(false, "Player not online");
            }

            // The query matches player and key together, so a key only works for the player it was
            // issued to, and it skips rows already verified or past expiry.
            try (Connection conn = databaseManager.getConnection()) {
                // Get the pending lock
                String sql = "SELECT * FROM sbc_biometric_locks " +
                        "WHERE player_uuid = ? AND verification_key = ? AND verified = FALSE AND expires_at > CURRENT_TIMESTAMP";

                BiometricLock lock = null;
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerId.toString());
                    stmt.setString(2, submittedKey);

                    ResultSet rs = stmt.executeQuery();
                    // If several rows match, only the first one returned is used.
                    if (rs.next()) {
                        lock = mapLock(rs);
                    }
                }

                // A wrong key, another player's key, an already verified lock and an expired one
                // all get this same message.
                if (lock == null) {
                    return new VerificationResult(false, "Invalid or expired verification key");
                }

                // Check if player is at the correct location
                Location playerLoc = player.getLocation();

                // Must be in the exact world specified
                if (!playerLoc.getWorld().getName().equals(lock.world)) {
                    return new VerificationResult(false, "You must be in world: " + lock.world);
                }

                // Allow 5 block radius for accuracy
                double distance = Math.sqrt(
                        Math.pow(playerLoc.getBlockX() - lock.x, 2) +
                        Math.pow(playerLoc.getBlockY() - lock.y, 2) +
                        Math.pow(playerLoc.getBlockZ() - lock.z, 2));

                // Euclidean distance over block coordinates, Y included: offsets of 3, 0 and 4
                // give exactly 5 and pass, while 4, 0 and 4 give about 5.7 and fail.
                if (distance > 5) {
                    return new VerificationResult(false,
                            String.format("You must be within 5 blocks of coordinates. Distance: %.1f blocks", distance));
                }

                // Verified! Mark as complete
                String updateSql = "UPDATE sbc_biometric_locks SET verified = TRUE, verified_at = CURRENT_TIMESTAMP "
                        +
                        "WHERE lock_id = ? AND verified = FALSE";

                // The verified = FALSE guard makes the update conditional: if another call marked
                // this lock between the SELECT and here, zero rows change and this attempt fails
                // rather than succeeding twice.
                try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {
                    stmt.setString(1, lock.lockId);
                    if (stmt.executeUpdate() == 0) {
                        return new VerificationResult(false, "Invalid or expired verification key");
                    }
                }

                // The lock comes from mapLock and holds no transaction JSON; callers fetch that
                // with getVerifiedTransaction using lock.lockId.
                return new VerificationResult(true, "Verification successful!", lock);

            } catch (SQLException e) {
        // Database failures come back as an ordinary failed result, not as an exceptionally
        // completed future.
        return new VerificationResult(false, "Database error: " + e.getMessage());
            }
        });
    }

    /**
     * Get transaction data for a verified lock
     */
    public CompletableFuture<com.google.gson.JsonObject> getVerifiedTransaction(String lockId) {
        // Completes with null when no row has that id or the row is not verified yet; once cleanup
        // deletes an expired row, a verified lock also yields null.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT transaction_data FROM sbc_biometric_locks " +
                        "WHERE lock_id = ? AND verified = TRUE";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, lockId);
                    ResultSet rs = stmt.executeQuery();

                    if (rs.next()) {
                        String json = rs.getString("transaction_data");
                        return com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException("Failed to get transaction data", e);
            }
            return null;
        });
    }

    /**
     * Check if a lock is verified
     */
    public CompletableFuture<Boolean> isLockVerified(String lockId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT verified FROM sbc_biometric_locks WHERE lock_id = ?";

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, lockId);
                    ResultSet rs = stmt.executeQuery();
                    // An unknown lock id yields false rather than an error.
                    return rs.next() && rs.getBoolean("verified");
                }
            } catch (SQLException e) {
                throw new RuntimeException("Failed to check lock", e);
            }
        });
    }

    /**
     * Generate a random verification key
     */
    private String generateKey() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // No 0,1,O,I to avoid confusion
        StringBuilder key = new StringBuilder();
        // Six picks from the 32-character alphabet give 32^6 = 1,073,741,824 possible keys.
        for (int i = 0; i < 6; i++) {
            key.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return key.toString();
    }

    /**
     * Map database row to BiometricLock
     */
    private BiometricLock mapLock(ResultSet rs) throws SQLException {
        // Reads every column except transaction_data and the verification columns; expiresAt is
        // turned back into epoch milliseconds.
        BiometricLock lock = new BiometricLock();
        lock.lockId = rs.getString("lock_id");
        lock.playerId = UUID.fromString(rs.getString("player_uuid"));
        lock.verificationKey = rs.getString("verification_key");
        lock.x = rs.getInt("location_x");
        lock.y = rs.getInt("location_y");
        lock.z = rs.getInt("location_z");
        lock.world = rs.getString("world_name");
        lock.transactionType = rs.getString("transaction_type");
        lock.expiresAt = rs.getTimestamp("expires_at").getTime();
        return lock;
    }

    /**
     * Start cleanup task to remove expired locks
     */
    private void startCleanupTask() {
        // Runs off the main thread with a five-minute first delay and period; a failed run is only
        // logged and later runs still happen.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                () -> {
                    try (Connection conn = databaseManager.getConnection()) {
                        // Deletes by expiry alone, so verified locks are removed too once their
                        // time passes.
                        String sql = "DELETE FROM sbc_biometric_locks WHERE expires_at < CURRENT_TIMESTAMP";
                        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                            int deleted = stmt.executeUpdate();
                            if (deleted > 0) {
                                plugin.getLogger().info("[BiometricLock] Cleaned up " + deleted + " expired locks");
                            }
                        }
                    } catch (SQLException e) {
                        plugin.getLogger().warning("[BiometricLock] Cleanup failed: " + e.getMessage());
                    }
                },
                20L * 60 * 5, // Initial delay: 5 minutes
                20L * 60 * 5 // Repeat every 5 minutes
        );
    }

    // ===== INNER CLASSES =====

    public static class BiometricLock {
        public String lockId;
        public UUID playerId;
        public String verificationKey;
        /**
         * Target block coordinates, stored as location_x, location_y and location_z.
         */
        public int x, y, z;
        public String world;
        public String transactionType;
        /**
         * Epoch milliseconds.
         */
        public long expiresAt;
    }

    /**
     * Outcome of verifyLock; lock is null on every failure and set only on success.
     */
    public static class VerificationResult {
        public final boolean success;
        public final String message;
        public final BiometricLock lock;

        public VerificationResult(boolean success, String message) {
            this(success, message, null);
        }

        public VerificationResult(boolean success, String message, BiometricLock lock) {
            this.success = success;
            this.message = message;
            this.lock = lock;
        }
    }
}

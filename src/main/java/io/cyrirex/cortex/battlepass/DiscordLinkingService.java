/*
 * Links a Minecraft account to a Discord account with short one-time codes. generateLinkCode
 * stores a random code in an in-memory map. verifyCode, given the Discord identity, takes that
 * code, writes or updates the row in sbc_discord_links and then drops the code. The lookups and
 * unlink query the same table by Minecraft UUID or Discord ID, each on its own connection and
 * async thread, printing SQL errors and returning false or null. A daemon thread started by the
 * constructor prunes expired codes every minute, and verifyCode also rejects expired codes itself.
 */
package io.cyrirex.cortex.battlepass;

import io.cyrirex.cortex.database.DatabaseManager;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Discord Linking Service
 * Manages Minecraft <-> Discord account binding
 */
@Singleton
public class DiscordLinkingService {
    
    /**
     * Supplies a connection per call, which each method closes through try-with-resources.
     */
    private final DatabaseManager databaseManager;
    /**
     * Typed as Random but built as a SecureRandom in the constructor.
     */
    private final Random random;
    
    // Pending link codes (Code -> pending link)
    private final ConcurrentHashMap<String, PendingLink> pendingLinks;
    
    // Anti-exploit constants
    private static final long CODE_EXPIRY_MS = 30000; // 30 seconds
    private static final long RATE_LIMIT_MS = 60000; // 60 seconds per player
    /**
     * 32 characters, so a six-character code has 32^6 = 1,073,741,824 possible values.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // No 0,1,O,I
    
    @Inject
    public DiscordLinkingService(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
        this.random = new SecureRandom();
        this.pendingLinks = new ConcurrentHashMap<>();
        
        // The cleanup thread starts as soon as the service is built and runs until the JVM exits
        // or it is interrupted.
        startExpiryCleanup();
    }
    
    /**
     * Generate a unique link code for Minecraft player
     */
    public CompletableFuture<String> generateLinkCode(UUID minecraftUuid, String minecraftUsername) {
        // Each call adds a new code; codes issued earlier for the same player stay in the map
        // until they expire or are used.
        return CompletableFuture.supplyAsync(() -> {
            // Generate unique code
            String code;
            // Redraws while the code is already pending; with about a billion values a repeat is
            // rare.
            do {
                code = generateRandomCode();
            } while (pendingLinks.containsKey(code));
            
            // Store pending link with expiry
            pendingLinks.put(code, new PendingLink(minecraftUuid, minecraftUsername));
            
            System.out.println("[DISCORD-LINK] Generated code for " + minecraftUsername);
            
            return code;
        });
    }
    
    /**
     * Verify link code from Discord
     */
    public CompletableFuture<String> verifyCode(String code, long discordId, String discordTag, String discordAvatarHash) {
        // Returns the Minecraft username on success and null for an unknown or expired code, a
        // Discord ID that is already linked, or a database error.
        return CompletableFuture.supplyAsync(() -> {
            PendingLink pending = pendingLinks.get(code);
            
            if (pending == null) {
                System.out.println("[DISCORD-LINK] Invalid code: " + code);
                return null; // Invalid code
            }
            
            // An expired code is removed here even if the cleanup thread has not reached it yet.
            if (pending.isExpired()) {
                System.out.println("[DISCORD-LINK] Expired code: " + code);
                pendingLinks.remove(code);
                return null; // Expired
            }
            
            // Check if Discord ID is already linked to another MC account
            try (Connection conn = databaseManager.getConnection()) {
                String checkSql = "SELECT minecraft_uuid FROM sbc_discord_links WHERE discord_id = ?";
                try (PreparedStatement stmt = conn.prepareStatement(checkSql)) {
                    stmt.setLong(1, discordId);
                    ResultSet rs = stmt.executeQuery();
                    // Any existing row for this Discord ID rejects the link, even one for the same
                    // Minecraft account, and the code stays pending.
                    if (rs.next()) {
                        System.out.println("[DISCORD-LINK] Discord account already linked");
                        return null; // Already linked
                    }
                }
                
                // Create link
                String sql = "INSERT INTO sbc_discord_links (minecraft_uuid, discord_id, discord_tag, discord_avatar_hash, verification_code, linked_at, last_verified) " +
                    "VALUES (?, ?, ?, ?, NULL, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP) " +
                    "ON DUPLICATE KEY UPDATE discord_id = ?, discord_tag = ?, discord_avatar_hash = ?, verification_code = NULL, last_verified = CURRENT_TIMESTAMP";
                
                // Parameters 5 to 7 repeat 2 to 4 for the MySQL-style ON DUPLICATE KEY UPDATE
                // branch, which runs when the insert collides with an existing unique key and
                // overwrites that row's Discord fields instead of adding a second row.
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, pending.minecraftUuid.toString());
                    stmt.setLong(2, discordId);
                    stmt.setString(3, discordTag);
                    stmt.setString(4, discordAvatarHash);
                    stmt.setLong(5, discordId);
                    stmt.setString(6, discordTag);
                    stmt.setString(7, discordAvatarHash);
                    stmt.executeUpdate();
                }
                
                // Remove pending code
                pendingLinks.remove(code);
                
                // The code is removed only after the write succeeded, so a SQL failure leaves it
                // usable until it expires.
                System.out.println("[DISCORD-LINK] Successfully linked " + pending.minecraftUsername + " to " + discordTag);
                
                return pending.minecraftUsername;
                
            } catch (SQLException e) {
                System.err.println("[DISCORD-LINK] Database error during verification:");
                e.printStackTrace();
                return null;
            }
        });
    }
    
    /**
     * Check if player has Discord linked
     */
    public CompletableFuture<Boolean> isLinked(UUID minecraftUuid) {
        // True when any row exists for the UUID; a database error reads as not linked, which means
        // no Discord bonus in grantXP and a refused discord_bonus claim in claimReward.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT 1 FROM sbc_discord_links WHERE minecraft_uuid = ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, minecraftUuid.toString());
                    ResultSet rs = stmt.executeQuery();
                    return rs.next();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        });
    }
    
    /**
     * Get Discord info for a linked player
     */
    public CompletableFuture<DiscordInfo> getDiscordInfo(UUID minecraftUuid) {
        // Null when no row matches or on a SQL error; linked_at is turned into epoch milliseconds.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT discord_id, discord_tag, discord_avatar_hash, linked_at FROM sbc_discord_links WHERE minecraft_uuid = ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, minecraftUuid.toString());
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        return new DiscordInfo(
                            rs.getLong("discord_id"),
                            rs.getString("discord_tag"),
                            rs.getString("discord_avatar_hash"),
                            rs.getTimestamp("linked_at").getTime()
                        );
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        });
    }
    
    /**
     * Get Minecraft UUID from Discord ID
     */
    public CompletableFuture<UUID> getMinecraftUUID(long discordId) {
        // Reverse lookup by Discord ID; null when no row matches or on a SQL error.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT minecraft_uuid FROM sbc_discord_links WHERE discord_id = ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setLong(1, discordId);
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        return UUID.fromString(rs.getString("minecraft_uuid"));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        });
    }
    
    /**
     * Unlink Discord
     */
    public CompletableFuture<Boolean> unlink(UUID minecraftUuid) {
        // True only if a row was deleted, so a player with no link and a SQL error both give
        // false.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "DELETE FROM sbc_discord_links WHERE minecraft_uuid = ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, minecraftUuid.toString());
                    return stmt.executeUpdate() > 0;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        });
    }
    
    /**
     * Generate random code
     */
    private String generateRandomCode() {
        // Draws six characters independently and uniformly from CODE_CHARS.
        StringBuilder code = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return code.toString();
    }
    
    /**
     * Cleanup expired codes periodically
     */
    private void startExpiryCleanup() {
        // Sweeps once a minute, so an expired code can stay in the map for up to about a minute
        // past its expiry.
        Thread cleanupThread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(60000); // Check every minute
                    pendingLinks.entrySet().removeIf(entry -> entry.getValue().isExpired());
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        // As a daemon the thread does not keep the JVM alive at shutdown; an interrupt breaks the
        // loop and ends it.
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }
    
    /**
     * Pending link with expiry
     */
    private static class PendingLink {
        final UUID minecraftUuid;
        final String minecraftUsername;
        final long expiryTime;
        
        /**
         * The expiry is fixed at creation, CODE_EXPIRY_MS after the current time.
         */
        PendingLink(UUID minecraftUuid, String minecraftUsername) {
            this.minecraftUuid = minecraftUuid;
            this.minecraftUsername = minecraftUsername;
            this.expiryTime = System.currentTimeMillis() + CODE_EXPIRY_MS;
        }
        
        boolean isExpired() {
            // Strictly after the expiry time, so a code checked at exactly expiryTime still counts
            // as valid.
            return System.currentTimeMillis() > expiryTime;
        }
    }
    
    /**
     * Discord info for linked account
     */
    public static class DiscordInfo {
        public final long discordId;
        public final String discordTag;
        public final String avatarHash;
        public final long linkedAt;
        
        /**
         * linkedAt holds epoch milliseconds, as filled in by getDiscordInfo.
         */
        public DiscordInfo(long discordId, String discordTag, String avatarHash, long linkedAt) {
            this.discordId = discordId;
            this.discordTag = discordTag;
            this.avatarHash = avatarHash;
            this.linkedAt = linkedAt;
        }
    }
}

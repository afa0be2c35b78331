package io.cyrirex.cortex.forensics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Small in-memory chat cache.
 * Keeps last 50 messages per player with minimal memory overhead.
 * Automatically cleans up players that have been inactive for a while.
 *
 * <p>Usage:
 * <pre>{@code
 * cache.logMessage(uuid, "Hello!");
 * String json = cache.serializeForReport(uuid, 50);
 * }
 * </pre>
 */
@Singleton
public class ChatHistoryCache {

    // Configuration constants
    private static final int MAX_MESSAGES_PER_PLAYER = 50;
    /**
     * 1,800,000 ms, computed in int arithmetic (well within range) and widened to long.
     */
    private static final long OFFLINE_CLEANUP_MS     = 30 * 60 * 1000; // 30 minutes
    private static final Gson GSON                   = new Gson();

    // Player UUID -> Circular message buffer
    private final ConcurrentHashMap<UUID, CircularMessageBuffer> playerMessages =
        new ConcurrentHashMap<>();

    // Track last activity for cleanup
    private final ConcurrentHashMap<UUID, Long> lastSeenTimestamps =
        new ConcurrentHashMap<>();

    /**
     * Simple chat message record.
     */
    public static class ChatMessage {
        public final String message;
        public final long   timestamp;

        public ChatMessage(String message, long timestamp) {
            this.message   = message;
            this.timestamp = timestamp;
        }
    }

    /**
     * Circular buffer that keeps only the most recent N messages.
     * Thread-safe with minimal locking.
     */
    private static class CircularMessageBuffer {
        private final ChatMessage[] buffer;
        /**
         * head is the next slot to write; size counts filled slots and stops at capacity.
         */
        private       int head = 0;
        private       int size = 0;

        public CircularMessageBuffer(int capacity) {
            this.buffer = new ChatMessage[capacity];
        }

        /**
         * Once the buffer is full, each add overwrites the oldest slot: the 51st message replaces
         * the first.
         */
        public synchronized void add(ChatMessage message) {
            buffer[head] = message;
            head         = (head + 1) % buffer.length;
            if (size < buffer.length) size++;
        }

        public synchronized List<ChatMessage> getRecent(int limit) {
            int count = Math.min(limit, size);
            List<ChatMessage> result = new ArrayList<>(count);
            // Index of the oldest kept message. Example: capacity 50, head 3, size 50 gives start
            // 3; head 10, size 10 gives start 0.
            int start = (head - size + buffer.length) % buffer.length;

            for (int i = 0; i < count; i++) {
                // Skips the size - count oldest entries, so the newest count messages come back
                // oldest first. A negative limit makes the ArrayList capacity negative and throws.
                int index = (start + size - count + i) % buffer.length;
                result.add(buffer[index]);
            }
            return result;
        }
    }

    public ChatHistoryCache() {
        // Every instance starts its own cleanup thread.
        startCleanupTask();
    }

    /**
     * Log a chat message for a player.
     */
    public void logMessage(UUID playerId, String message) {
        long timestamp = System.currentTimeMillis();
        // computeIfAbsent creates at most one buffer per player even under concurrent calls.
        playerMessages
            .computeIfAbsent(playerId,
                k -> new CircularMessageBuffer(MAX_MESSAGES_PER_PLAYER))
            .add(new ChatMessage(message, timestamp));
        lastSeenTimestamps.put(playerId, timestamp);
    }

    /**
     * Get recent messages for a player.
     *
     * @param playerId player UUID
     * @param maxMessages maximum number of messages to retrieve
     * @return list of recent messages, empty list if none found
     */
    public List<ChatMessage> getRecentMessages(UUID playerId, int maxMessages) {
        CircularMessageBuffer buffer = playerMessages.get(playerId);
        return buffer == null
            ? Collections.emptyList()
            : buffer.getRecent(maxMessages);
    }

    /**
     * Serialize player's recent chat history for a report.
     * Returns a JSON array of recent messages.
     */
    public String serializeForReport(UUID playerId, int maxMessages) {
        List<ChatMessage> messages = getRecentMessages(playerId, maxMessages);

        // With no buffer or no messages, returns "[]" without touching Gson.
        if (messages.isEmpty()) return "[]";

        JsonArray jsonArray = new JsonArray();
        long      now       = System.currentTimeMillis();

        for (ChatMessage msg : messages) {
            JsonObject obj = new JsonObject();
            obj.addProperty("timestamp", msg.timestamp);
            obj.addProperty("message", msg.message);
            // Integer division rounds down: 119 seconds reads "1 minutes ago".
            obj.addProperty("relativeTime",
                getRelativeTime(now - msg.timestamp));
            jsonArray.add(obj);
        }

        return GSON.toJson(jsonArray);
    }

    /**
     * Clear messages for a player.
     */
    public void clearPlayer(UUID playerId) {
        playerMessages.remove(playerId);
        lastSeenTimestamps.remove(playerId);
    }

    /**
     * Get the number of cached players (for monitoring).
     */
    public int getCachedPlayerCount() { return playerMessages.size(); }

    /**
     * A negative delta (clock moved back) yields "-N seconds ago".
     */
    private String getRelativeTime(long deltaMs) {
        long seconds = deltaMs / 1000;
        if (seconds < 60)    return seconds + " seconds ago";
        if (seconds < 3600)  return (seconds / 60) + " minutes ago";
        if (seconds < 86400) return (seconds / 3600) + " hours ago";
        return (seconds / 86400) + " days ago";
    }

    /**
     * Background cleanup task to remove inactive players.
     */
    private void startCleanupTask() {
        Thread cleanupThread = new Thread(() -> {
            while (true) {
                try {
                    // Runs every 5 minutes, so an idle player can outlive the 30-minute limit by
                    // up to 5 minutes.
                    Thread.sleep(5 * 60 * 1000); // Run every 5 minutes
                    cleanupStaleEntries();
                } catch (InterruptedException e) {
                    // An interrupt ends cleanup permanently; nothing restarts the thread.
                    break;
                }
            }
        });
        cleanupThread.setDaemon(true);
        cleanupThread.setName("ChatHistoryCache-Cleanup");
        cleanupThread.start();
    }

    private void cleanupStaleEntries() {
        long now     = System.currentTimeMillis();
        int  cleaned = 0;

        // ConcurrentHashMap iterators tolerate concurrent logMessage calls, and iter.remove
        // removes from the map itself.
        Iterator<Map.Entry<UUID, Long>> iter = lastSeenTimestamps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, Long> entry = iter.next();
            // Strictly longer than 30 minutes since the last message.
            if (now - entry.getValue() > OFFLINE_CLEANUP_MS) {
                UUID playerId = entry.getKey();
                playerMessages.remove(playerId);
                iter.remove();
                cleaned++;
            }
        }

        if (cleaned > 0) {
            System.out.println(
                "[ChatCache] Cleaned up " + cleaned + " stale player caches");
        }
    }
}

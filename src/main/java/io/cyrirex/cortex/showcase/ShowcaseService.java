/*
 * Sits between callers and ShowcaseRepository. Showcase reads go through a per-player cache that
 * lasts two minutes, and the slot-changing and config-changing writes invalidate that cache before
 * delegating. A per-player generation counter, bumped on every invalidation, stops a fetch that
 * began before a write from caching its stale result. Slot limits come from the player's highest
 * premium permission, looked up first in a backend table loaded lazily and then in built-in
 * defaults. The remaining calls pass straight to the repository.
 */
package io.cyrirex.cortex.showcase;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Business logic service for showcase operations.
 * Caches showcase data in memory for a short time.
 */
@Singleton
public class ShowcaseService {

    private final ShowcaseRepository repository;
    private final Plugin plugin;

    // In-memory cache for showcase data (avoids hammering backend every view)
    private final Map<UUID, CachedShowcase> cache = new ConcurrentHashMap<>();
    // Bumped at each invalidation, so that a fetch begun before it is not cached
    private final Map<UUID, Integer> generations = new ConcurrentHashMap<>();
    /**
     * An entry is served while its age is at most 120000 ms.
     */
    private static final long CACHE_TTL_MS = 120_000; // 2 minute cache

    // Rank limits, loaded lazily from the backend
    private volatile Map<String, int[]> rankLimits = null;
    /**
     * Each array is {cosmetic slots, item slots}; for example, Premium3 allows 8 cosmetic and 6
     * item slots.
     */
    private static final Map<String, int[]> DEFAULT_LIMITS = Map.of(
        "default",   new int[]{3, 2},
        "Premium1",  new int[]{5, 4},
        "Premium2",  new int[]{6, 5},
        "Premium3",  new int[]{8, 6},
        "Premium4",  new int[]{10, 8},
        "Premium5",  new int[]{12, 10}
    );

    @Inject
    public ShowcaseService(ShowcaseRepository repository, Plugin plugin) {
        this.repository = repository;
        this.plugin = plugin;
    }

    // ---- Showcase CRUD ----

    public CompletableFuture<ShowcaseData> getShowcase(UUID playerUuid) {
        // A hit returns a completed future without contacting the backend. Expired entries are not
        // removed here, only refetched and overwritten.
        CachedShowcase cached = cache.get(playerUuid);
        if (cached != null && !cached.isExpired()) {
            return CompletableFuture.completedFuture(cached.data);
        }

        // The generation is captured before the fetch. If a fetch starts at 0 and an update bumps
        // it to 1, the check below finds 1 != 0. The fetched data is then returned to this caller
        // but not cached.
        int generation = generations.getOrDefault(playerUuid, 0);
        return repository.getShowcase(playerUuid).thenApply(data -> {
            // compute keeps the existing entry when the generation has moved on, so a newer value
            // is not replaced by an older one.
            cache.compute(playerUuid, (uuid, old) -> generations.getOrDefault(uuid, 0) == generation ? new CachedShowcase(data) : old);
            return data;
        });
    }

    public void invalidateCache(UUID playerUuid) {
        // The generation is bumped before removal. A fetch finishing between the two steps then
        // already sees the new generation and cannot store stale data after the remove.
        generations.merge(playerUuid, 1, Integer::sum);
        cache.remove(playerUuid);
    }

    // ---- Slot Limits (configurable by rank) ----

    public int[] getSlotLimits(Player player) {
        String rank = getRank(player);
        // The first call starts a fetch and answers with defaults. Until that fetch stores a map,
        // each call starts another fetch, and a failed fetch leaves rankLimits null so the next
        // call tries again.
        if (rankLimits == null) {
            // Lazy-load from backend
            repository.getRankLimits().thenAccept(limits -> this.rankLimits = limits);
            // Return defaults while loading
            return getDefaultLimits(rank);
        }
        // A rank absent from the backend table, including any rank when the table is empty, falls
        // back to the built-in defaults.
        int[] limits = rankLimits.get(rank);
        return limits != null ? limits : getDefaultLimits(rank);
    }

    // Convenience shortcuts
    public int getCosmeticSlotCount(Player player) { return getSlotLimits(player)[0]; }
    public int getItemSlotCount(Player player) { return getSlotLimits(player)[1]; }

    private int[] getDefaultLimits(String rank) {
        int[] limits = DEFAULT_LIMITS.get(rank);
        // An unknown rank gets the "default" row, {3, 2}.
        return limits != null ? limits : DEFAULT_LIMITS.get("default");
    }

    /** Get highest rank string for a player via permissions */
    private String getRank(Player player) {
        // Checks run from 5 down, so the highest granted rank wins: a player with premium2 and
        // premium4 gets "Premium4".
        for (int i = 5; i >= 1; i--) {
            if (player.hasPermission("cortex.showcase.premium" + i)) return "Premium" + i;
        }
        return "default";
    }

    // ---- Actions (delegate to repository, invalidate cache) ----

    public CompletableFuture<Boolean> updateConfig(UUID playerUuid, String title, String bio, String borderStyle, boolean isPublic) {
        // Invalidation happens before the request and whatever its outcome, so the next read
        // always refetches.
        invalidateCache(playerUuid);
        return repository.updateConfig(playerUuid, title, bio, borderStyle, isPublic);
    }

    public CompletableFuture<Boolean> saveSlots(UUID playerUuid, List<ShowcaseSlot> slots) {
        invalidateCache(playerUuid);
        return repository.saveSlots(playerUuid, slots);
    }

    public CompletableFuture<Boolean> removeSlot(UUID playerUuid, int slotIndex) {
        invalidateCache(playerUuid);
        return repository.removeSlot(playerUuid, slotIndex);
    }

    public CompletableFuture<List<ShowcaseRepository.CosmeticEntry>> getCosmetics(UUID playerUuid) {
        return repository.getCosmetics(playerUuid);
    }

    public CompletableFuture<List<ShowcaseRepository.CosmeticEntry>> getCatalog() {
        return repository.getCatalog();
    }

    public CompletableFuture<Integer> syncCosmetics(UUID playerUuid) {
        return repository.syncCosmetics(playerUuid);
    }

    public CompletableFuture<Boolean> recordView(UUID targetUuid) {
        // The cache is not invalidated here, so a cached view count may lag for up to the TTL.
        return repository.incrementViews(targetUuid);
    }

    public CompletableFuture<JsonObject> browseProfiles(int page, int limit, String search) {
        return repository.browseProfiles(page, limit, search);
    }

    // ---- Cache Entry ----

    private static class CachedShowcase {
        final ShowcaseData data;
        final long createdAt;

        CachedShowcase(ShowcaseData data) {
            this.data = data;
            this.createdAt = System.currentTimeMillis();
        }

        boolean isExpired() {
            // The comparison is strictly greater, so an entry exactly 120000 ms old still counts
            // as fresh.
            return System.currentTimeMillis() - createdAt > CACHE_TTL_MS;
        }
    }
}

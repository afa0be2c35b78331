/*
 * Holds one player's showcase as plain mutable fields behind getters and setters; only the UUID is
 * fixed at construction. The slot list and stats map are created once and handed out live, so
 * callers change them in place rather than through setters.
 */
package io.cyrirex.cortex.showcase;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One player's showcase profile as returned by the backend:
 * config (title, bio, border, privacy, views), slots, stats and the player block.
 * Instances are cached and shared by ShowcaseService, so the slot list and
 * stats map are safe to change from any thread.
 */
public class ShowcaseData {

    private final UUID playerUuid;

    // Config
    private String title;
    private String bio;
    /**
     * These are the defaults until the backend fills them in: border "DEFAULT", private, no views;
     * title, bio and the player block start as null or zero.
     */
    private String borderStyle = "DEFAULT";
    private boolean isPublic = false;
    private int views = 0;

    // Slots and stats (category -> key -> value)
    private final List<ShowcaseSlot> slots = new CopyOnWriteArrayList<>();
    /**
     * Only the outer map is concurrent; inner maps are whatever callers put in, and
     * ConcurrentHashMap throws NullPointerException on a null key or value.
     */
    private final Map<String, Map<String, Double>> stats = new ConcurrentHashMap<>();

    // Player block
    private String playerName;
    private String rank;
    private int globalLevel;
    private long globalXp;
    private long totalPlaytime;
    private double coins;

    public ShowcaseData(UUID playerUuid) {
        this.playerUuid = playerUuid;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(String borderStyle) {
        this.borderStyle = borderStyle;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    /**
     * Returns the live list; each change copies the backing array, and an iterator keeps the
     * snapshot it started with, so reading while another thread adds is allowed.
     */
    public List<ShowcaseSlot> getSlots() {
        return slots;
    }

    /**
     * Live map: after getStats().computeIfAbsent("combat", k -> new
     * ConcurrentHashMap<>()).put("kills", 3.0), every holder of this instance reads 3.0 under
     * "combat" and "kills".
     */
    public Map<String, Map<String, Double>> getStats() {
        return stats;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public int getGlobalLevel() {
        return globalLevel;
    }

    public void setGlobalLevel(int globalLevel) {
        this.globalLevel = globalLevel;
    }

    public long getGlobalXp() {
        return globalXp;
    }

    public void setGlobalXp(long globalXp) {
        this.globalXp = globalXp;
    }

    public long getTotalPlaytime() {
        return totalPlaytime;
    }

    public void setTotalPlaytime(long totalPlaytime) {
        this.totalPlaytime = totalPlaytime;
    }

    public double getCoins() {
        return coins;
    }

    public void setCoins(double coins) {
        this.coins = coins;
    }
}

/*
 * Holds one player's XP, tier, premium state and claimed reward tiers for a single season, and is
 * the object the repository reads from and writes to a database row. addXp raises the tier by
 * walking the season's cumulative per-tier XP requirements, and getXpToNextTier uses the same
 * running sum. Claims are kept as three lists of tier numbers, one per track, and move to and from
 * the database as JSON arrays through Gson.
 */
package io.cyrirex.cortex.battlepass;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a player's progress in a specific battle pass season.
 */
public class BattlePassProgress {

    private static final Gson GSON = new Gson();

    // Keeps tier numbers as Integer when read back from JSON
    private static final Type TIER_LIST_TYPE = new TypeToken<ArrayList<Integer>>() {}.getType();

    private final String playerUuid;
    private final String seasonId;
    /**
     * A running total across the whole season, not XP within the current tier.
     */
    private int currentXp;
    private int currentTier;
    private boolean hasPremium;
    private long premiumPurchasedAt;
    /**
     * Lists rather than sets, so claimReward checks contains before adding to keep each tier at
     * most once.
     */
    private List<Integer> claimedFreeTiers;
    private List<Integer> claimedPremiumTiers;
    private List<Integer> claimedDiscordTiers;

    public BattlePassProgress(String playerUuid, String seasonId) {
        this.playerUuid = playerUuid;
        this.seasonId = seasonId;
        this.currentXp = 0;
        this.currentTier = 0;
        this.hasPremium = false;
        this.premiumPurchasedAt = 0L;
        this.claimedFreeTiers = new ArrayList<>();
        this.claimedPremiumTiers = new ArrayList<>();
        this.claimedDiscordTiers = new ArrayList<>();
    }

    /**
     * Adds XP to the current progress and recalculates tier.
     */
    public void addXp(int xp, SeasonData season) {
        this.currentXp += xp;
        int newTier = calculateTierFromXp(season);
        // The tier only ever rises here, so adding negative XP lowers currentXp but leaves
        // currentTier where it was.
        if (newTier > this.currentTier) {
            this.currentTier = newTier;
        }
    }

    /**
     * Calculates tier based on total XP.
     */
    private int calculateTierFromXp(SeasonData season) {
        int totalXp = 0;
        // Adds up each tier's requirement and stops at the first tier whose running total is more
        // than currentXp. If tiers 1 and 2 need 1000 and 1050, then 1500 XP passes 1000, fails
        // 2050 and gives tier 1.
        for (int tier = 1; tier <= season.getMaxTier(); tier++) {
            totalXp += season.getXpRequiredForTier(tier);
            if (currentXp < totalXp) {
                return tier - 1;
            }
        }
        // Reached only when currentXp covers every tier's requirement, so the result is capped at
        // the max tier.
        return season.getMaxTier();
    }

    /**
     * Gets XP required to reach next tier.
     */
    public int getXpToNextTier(SeasonData season) {
        if (currentTier >= season.getMaxTier()) return 0;

        int xpForNextTier = 0;
        // Sums the requirements through tier currentTier + 1, the same running total that
        // calculateTierFromXp uses. With the figures above, tier 1 and 1500 XP give 2050 - 1500 =
        // 550.
        for (int tier = 1; tier <= currentTier + 1; tier++) {
            xpForNextTier += season.getXpRequiredForTier(tier);
        }

        return xpForNextTier - currentXp;
    }

    /**
     * Checks if a reward has been claimed.
     */
    public boolean isRewardClaimed(String track, int tier) {
        // The track name is matched without regard to case, and both discord and discord_bonus
        // refer to the same list. An unknown track counts as not claimed.
        switch (track.toLowerCase()) {
            case "free":
                return claimedFreeTiers.contains(tier);
            case "premium":
                return claimedPremiumTiers.contains(tier);
            case "discord_bonus":
            case "discord":
                return claimedDiscordTiers.contains(tier);
            default:
                return false;
        }
    }

    /**
     * Marks a reward as claimed.
     */
    public void claimReward(String track, int tier) {
        // An unknown track name is silently ignored, so nothing is recorded for it.
        switch (track.toLowerCase()) {
            case "free":
                if (!claimedFreeTiers.contains(tier)) {
                    claimedFreeTiers.add(tier);
                }
                break;
            case "premium":
                if (!claimedPremiumTiers.contains(tier)) {
                    claimedPremiumTiers.add(tier);
                }
                break;
            case "discord_bonus":
            case "discord":
                if (!claimedDiscordTiers.contains(tier)) {
                    claimedDiscordTiers.add(tier);
                }
                break;
        }
    }

    /**
     * Gets claimed tiers as JSON.
     */
    public String getClaimedFreeTiersJson() {
        return GSON.toJson(claimedFreeTiers);
    }

    public String getClaimedPremiumTiersJson() {
        return GSON.toJson(claimedPremiumTiers);
    }

    public String getClaimedDiscordTiersJson() {
        return GSON.toJson(claimedDiscordTiers);
    }

    /**
     * Sets claimed tiers from JSON.
     */
    public void setClaimedFreeTiersFromJson(String json) {
        // Null or empty input keeps the list the object already has, so a row with no stored
        // claims keeps the empty list set by the constructor.
        if (json != null && !json.isEmpty()) {
            // Replaces the whole list instead of merging, so the stored JSON alone decides what is
            // claimed.
            this.claimedFreeTiers = GSON.fromJson(json, TIER_LIST_TYPE);
        }
    }

    public void setClaimedPremiumTiersFromJson(String json) {
        if (json != null && !json.isEmpty()) {
            this.claimedPremiumTiers = GSON.fromJson(json, TIER_LIST_TYPE);
        }
    }

    public void setClaimedDiscordTiersFromJson(String json) {
        if (json != null && !json.isEmpty()) {
            this.claimedDiscordTiers = GSON.fromJson(json, TIER_LIST_TYPE);
        }
    }

    // Getters and setters

    public String getPlayerUuid() {
        return playerUuid;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public int getCurrentXp() {
        return currentXp;
    }

    public void setCurrentXp(int currentXp) {
        this.currentXp = currentXp;
    }

    public int getCurrentTier() {
        return currentTier;
    }

    public void setCurrentTier(int currentTier) {
        this.currentTier = currentTier;
    }

    public boolean hasPremium() {
        return hasPremium;
    }

    public void setHasPremium(boolean hasPremium) {
        this.hasPremium = hasPremium;
    }

    public long getPremiumPurchasedAt() {
        return premiumPurchasedAt;
    }

    public void setPremiumPurchasedAt(long premiumPurchasedAt) {
        this.premiumPurchasedAt = premiumPurchasedAt;
    }

    /**
     * These return the live lists, so changes made by a caller show up in the JSON that is saved
     * next.
     */
    public List<Integer> getClaimedFreeTiers() {
        return claimedFreeTiers;
    }

    public List<Integer> getClaimedPremiumTiers() {
        return claimedPremiumTiers;
    }

    public List<Integer> getClaimedDiscordTiers() {
        return claimedDiscordTiers;
    }
}

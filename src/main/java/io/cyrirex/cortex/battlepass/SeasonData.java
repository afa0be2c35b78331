/*
 * Holds one battle pass season's settings and answers questions derived from them: the XP a tier
 * needs on an exponential curve, the XP a named source awards, the reward for a track and tier,
 * and whether today falls inside the season's dates. Every field is set once in the constructor
 * and never reassigned. The two maps are stored and returned exactly as passed in, so whoever
 * supplies them controls their contents.
 */
package io.cyrirex.cortex.battlepass;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

/**
 * Season configuration data.
 */
public class SeasonData {
    private final String seasonId;
    private final String displayName;
    private final String description;
    private final LocalDate startDate;
    private final LocalDate endDate;
    private final int maxTier;
    private final BigDecimal premiumCost;
    private final BigDecimal tierSkipCost;
    /**
     * XP needed for tier 1; each later tier multiplies this by xpScalingFactor once more.
     */
    private final int baseXpPerTier;
    private final double xpScalingFactor;
    private final double discordBonusMultiplier;
    /**
     * Source name to XP awarded for it; a source missing from the map is worth 0.
     */
    private final Map<String, Integer> xpSources;
    /**
     * Outer key is the track name, inner key is the tier number.
     */
    private final Map<String, Map<Integer, RewardConfig>> rewards;
    
    public SeasonData(String seasonId, String displayName, String description,
                     LocalDate startDate, LocalDate endDate, int maxTier,
                     BigDecimal premiumCost, BigDecimal tierSkipCost,
                     int baseXpPerTier, double xpScalingFactor,
                     double discordBonusMultiplier,
                     Map<String, Integer> xpSources,
                     Map<String, Map<Integer, RewardConfig>> rewards) {
        this.seasonId = seasonId;
        this.displayName = displayName;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.maxTier = maxTier;
        this.premiumCost = premiumCost;
        this.tierSkipCost = tierSkipCost;
        this.baseXpPerTier = baseXpPerTier;
        this.xpScalingFactor = xpScalingFactor;
        this.discordBonusMultiplier = discordBonusMultiplier;
        this.xpSources = xpSources;
        this.rewards = rewards;
    }
    
    /**
     * Calculates XP needed for a specific tier.
     * Uses exponential scaling: base_xp * (scaling_factor ^ (tier - 1))
     */
    public int getXpRequiredForTier(int tier) {
        // Tier 0 and negative tiers need no XP.
        if (tier <= 0) return 0;
        // Tier 1 returns the base, because the exponent is 0. With base 1000, factor 1.1 and tier
        // 3, this is 1000 × 1.1² ≈ 1210.0000000000002, which the cast truncates to 1210. A factor
        // of 1.0 makes every tier cost the same. Results above the int range clamp to
        // Integer.MAX_VALUE under Java's double-to-int cast.
        return (int) (baseXpPerTier * Math.pow(xpScalingFactor, tier - 1));
    }
    
    /**
     * Gets XP value for a specific source.
     */
    public int getXpForSource(String source) {
        return xpSources.getOrDefault(source, 0);
    }
    
    /**
     * Gets reward configuration for a track and tier.
     */
    public RewardConfig getReward(String track, int tier) {
        // Returns null when the track is absent or the track has no reward at that tier, so
        // callers must handle null.
        Map<Integer, RewardConfig> trackRewards = rewards.get(track);
        return trackRewards == null ? null : trackRewards.get(tier);
    }
    
    /**
     * Checks if season is currently active.
     */
    public boolean isActive() {
        LocalDate now = LocalDate.now();
        // Both ends are inclusive and the date comes from the system default time zone. A season
        // whose start equals its end is active for that whole day.
        return !now.isBefore(startDate) && !now.isAfter(endDate);
    }
    
    // Getters
    public String getSeasonId() { return seasonId; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public LocalDate getStartDate() { return startDate; }
    public LocalDate getEndDate() { return endDate; }
    public int getMaxTier() { return maxTier; }
    public BigDecimal getPremiumCost() { return premiumCost; }
    public BigDecimal getTierSkipCost() { return tierSkipCost; }
    public int getBaseXpPerTier() { return baseXpPerTier; }
    public double getXpScalingFactor() { return xpScalingFactor; }
    public double getDiscordBonusMultiplier() { return discordBonusMultiplier; }
    public Map<String, Integer> getXpSources() { return xpSources; }
    public Map<String, Map<Integer, RewardConfig>> getRewards() { return rewards; }
}

/*
 * Reads the battle pass YAML file from the plugin data folder, copying the bundled default there
 * first if it is missing, and turns each entry under seasons into a SeasonData keyed by season id.
 * Construction calls reload, which clears and refills the season map through loadSeason.
 * loadSeason in turn uses parseDate for the start and end dates and loadRewardsForTrack for the
 * free, premium and discord_bonus tracks. Season data is built once per reload, while the discord,
 * gui and anti-cheat getters read the held FileConfiguration on every call, so both reflect the
 * last reload. A malformed season or reward is logged and skipped rather than aborting the whole
 * load.
 */
package io.cyrirex.cortex.battlepass;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Configuration handler for battle pass seasons and rewards.
 * Loads from cortex-pass-seasons.yml and provides multi-season support.
 */
@Singleton
public class BattlePassConfig {

    private final Plugin plugin;
    /**
     * Replaced on every reload; the simple getters read straight from it, so a value changed on
     * disk is only seen after reload runs.
     */
    private FileConfiguration config;
    /**
     * Not checked against the keys of seasons, so it can name a season that failed to load or does
     * not exist.
     */
    private String currentSeasonId;
    private Map<String, SeasonData> seasons;

    @Inject
    public BattlePassConfig(Plugin plugin) {
        this.plugin = plugin;
        // Must exist before reload runs, because reload clears and refills this map rather than
        // creating a new one.
        this.seasons = new HashMap<>();
        reload();
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Reloads the configuration from disk.
     */
    public void reload() {
        try {
            File configFile = new File(plugin.getDataFolder(), "cortex-pass-seasons.yml");
            if (!configFile.exists()) {
                // The false flag keeps an existing file from being overwritten, so this only seeds
                // a first install with the copy bundled in the plugin jar.
                plugin.saveResource("cortex-pass-seasons.yml", false);
            }

            config = YamlConfiguration.loadConfiguration(configFile);

            // Load current season
            this.currentSeasonId = config.getString("current_season", "season_1_winter_2025");

            // Load all seasons
            seasons.clear();
            ConfigurationSection seasonsSection = config.getConfigurationSection("seasons");
            if (seasonsSection != null) {
                for (String seasonId : seasonsSection.getKeys(false)) {
                    SeasonData season = loadSeason(seasonId);
                    // loadSeason returns null for a season whose values throw while being read, so
                    // that season is left out and the rest still load.
                    if (season != null) {
                        seasons.put(seasonId, season);
                    }
                }
            }

            plugin.getLogger().info("[Battle Pass] Loaded " + seasons.size() + " seasons");
            plugin.getLogger().info("[Battle Pass] Current season: " + currentSeasonId);
        } catch (Exception e) {
            plugin.getLogger().severe("[Battle Pass] Failed to load configuration:");
            e.printStackTrace();
        }
    }

    /**
     * Loads season data from configuration.
     */
    private SeasonData loadSeason(String seasonId) {
        try {
            // The trailing dot lets each key below be appended directly, so the id winter gives
            // paths such as seasons.winter.max_tier.
            String path = "seasons." + seasonId + ".";

            String displayName = config.getString(path + "display_name", "§6Battle Pass");
            String description = config.getString(path + "description", "");

            // A missing or unparseable date becomes the day the config is loaded, not a fixed
            // value.
            LocalDate startDate = parseDate(config.getString(path + "start_date"));
            LocalDate endDate = parseDate(config.getString(path + "end_date"));

            int maxTier = config.getInt(path + "max_tier", 50);
            // BigDecimal.valueOf goes through the double's decimal string form, so a YAML value of
            // 49.99 becomes exactly 49.99 rather than the longer binary expansion of that double.
            BigDecimal premiumCost = BigDecimal.valueOf(config.getDouble(path + "premium_cost", 1000.0));
            BigDecimal tierSkipCost = BigDecimal.valueOf(config.getDouble(path + "tier_skip_cost", 50.0));

            int baseXpPerTier = config.getInt(path + "base_xp_per_tier", 1000);
            double xpScalingFactor = config.getDouble(path + "xp_scaling_factor", 1.05);

            double discordBonusMultiplier = config.getDouble(path + "discord_bonus_multiplier", 1.25);

            // Load XP sources
            Map<String, Integer> xpSources = new HashMap<>();
            ConfigurationSection xpSection = config.getConfigurationSection(path + "xp_sources");
            if (xpSection != null) {
                for (String source : xpSection.getKeys(false)) {
                    // A value that is not a number reads as the default 0, so the source is kept
                    // with no XP instead of being dropped.
                    xpSources.put(source, xpSection.getInt(source, 0));
                }
            }

            // Load rewards
            Map<String, Map<Integer, RewardConfig>> rewards = new HashMap<>();

            // All three track keys are always present in the map, each possibly empty, so callers
            // can look up any of these tracks without a null check on the track map.
            rewards.put("free", loadRewardsForTrack(seasonId, "free"));
            rewards.put("premium", loadRewardsForTrack(seasonId, "premium"));
            rewards.put("discord_bonus", loadRewardsForTrack(seasonId, "discord_bonus"));

            return new SeasonData(
                    seasonId, displayName, description, startDate, endDate, maxTier,
                    premiumCost, tierSkipCost, baseXpPerTier, xpScalingFactor,
                    discordBonusMultiplier, xpSources, rewards
            );
        } catch (Exception e) {
            plugin.getLogger().warning("[Battle Pass] Failed to load season: " + seasonId);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads rewards for a specific track.
     */
    private Map<Integer, RewardConfig> loadRewardsForTrack(String seasonId, String track) {
        Map<Integer, RewardConfig> trackRewards = new HashMap<>();

        String path = "seasons." + seasonId + ".rewards." + track + ".";
        ConfigurationSection trackSection = config.getConfigurationSection(path);

        // A season with no rewards for this track gets an empty map rather than null.
        if (trackSection == null) return trackRewards;

        for (String tierKey : trackSection.getKeys(false)) {
            try {
                // Accepts both tier_5 and a bare 5 as tier 5. A key such as bonus throws
                // NumberFormatException, and the catch below logs it and skips only that entry.
                int tier = Integer.parseInt(tierKey.replace("tier_", ""));
                String rewardPath = path + tierKey + ".";

                String typeStr = config.getString(rewardPath + "type", "COINS");
                // valueOf throws for a name that is not a RewardType constant, which drops this
                // reward through the catch below. The upper-casing lets lower-case names in the
                // YAML match.
                RewardConfig.RewardType type = RewardConfig.RewardType.valueOf(typeStr.toUpperCase());

                String displayName = config.getString(rewardPath + "display_name", "§7Reward");
                String displayMatStr = config.getString(rewardPath + "display_material");
                // Material.valueOf has the same behaviour: an unknown material name skips the
                // whole reward, while an absent key falls back to PAPER.
                Material displayMaterial = displayMatStr != null ? Material.valueOf(displayMatStr.toUpperCase()) : Material.PAPER;
                List<String> lore = config.getStringList(rewardPath + "lore");

                double amount = config.getDouble(rewardPath + "amount", 0.0);
                String matStr = config.getString(rewardPath + "material");
                Material material = matStr != null ? Material.valueOf(matStr.toUpperCase()) : null;
                // Reads the same amount key as the line above with a different default. A YAML
                // amount of 5 gives both amount 5.0 and itemAmount 5, while an absent key gives
                // 0.0 and 1.
                int itemAmount = config.getInt(rewardPath + "amount", 1);
                String command = config.getString(rewardPath + "command");
                String permission = config.getString(rewardPath + "permission");

                // Load global milestone if exists
                GlobalMilestoneConfig milestone = null;
                if (config.contains(rewardPath + "global_milestone")) {
                    String milestonePath = rewardPath + "global_milestone.";
                    String modeLockType = config.getString(milestonePath + "mode_lock_type");
                    String targetMetric = config.getString(milestonePath + "target_metric");
                    // unlocks_tier reads as 0 when it is absent.
                    int unlocksTier = config.getInt(milestonePath + "unlocks_tier");

                    // A milestone section without both a lock type and a target metric is ignored
                    // and the reward is kept with no milestone.
                    if (modeLockType != null && targetMetric != null) {
                        milestone = new GlobalMilestoneConfig(modeLockType, targetMetric, unlocksTier);
                    }
                }

                // Keyed by the parsed number, so tier_5 and 5 under the same track both map to
                // tier 5 and the one read later replaces the other.
                trackRewards.put(tier, new RewardConfig(
                        type, tier, displayName, displayMaterial, lore,
                        amount, material, itemAmount, command, permission, milestone
                ));
            } catch (Exception e) {
                // Only a warning line is logged, without the stack trace, and the loop moves on to
                // the next tier key.
                plugin.getLogger().warning("[Battle Pass] Failed to load reward: " + track + " tier " + tierKey);
            }
        }

        return trackRewards;
    }

    /**
     * Parses a date string.
     */
    private LocalDate parseDate(String dateStr) {
        // Missing and empty strings are treated like an invalid date and resolve to today's date
        // at load time.
        if (dateStr == null || dateStr.isEmpty()) return LocalDate.now();
        try {
            // Expects the ISO year-month-day form. Any other layout lands in the catch and also
            // yields today.
            return LocalDate.parse(dateStr, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (Exception e) {
            plugin.getLogger().warning("[Battle Pass] Invalid date format: " + dateStr);
            return LocalDate.now();
        }
    }

    /**
     * Gets the current active season.
     */
    public SeasonData getCurrentSeason() {
        // Returns null when the current season id has no loaded season, for example when that
        // season failed to load.
        return seasons.get(currentSeasonId);
    }

    /**
     * Gets a specific season by ID.
     */
    public SeasonData getSeason(String seasonId) {
        return seasons.get(seasonId);
    }

    /**
     * Gets the current season ID.
     */
    public String getCurrentSeasonId() {
        return currentSeasonId;
    }

    /**
     * Gets all loaded seasons.
     */
    public Map<String, SeasonData> getAllSeasons() {
        // A copy, so callers adding or removing entries do not change this class's map, although
        // the SeasonData objects themselves are shared.
        return new HashMap<>(seasons);
    }

    /**
     * Gets the Discord API key.
     */
    public String getDiscordApiKey() {
        return config.getString("discord.api_key", "CHANGE_ME");
    }

    /**
     * Checks if Discord bot is enabled.
     */
    public boolean isDiscordBotEnabled() {
        return config.getBoolean("discord.bot_enabled", true);
    }

    /**
     * Checks if voice channel XP is enabled.
     */
    public boolean isVoiceChannelXpEnabled() {
        return config.getBoolean("discord.voice_channel_xp_enabled", true);
    }

    /**
     * Gets XP grant interval in minutes.
     */
    public int getXpGrantIntervalMinutes() {
        return config.getInt("discord.xp_grant_interval_minutes", 1);
    }

    /**
     * Gets max voice XP per day.
     */
    public int getMaxVoiceXpPerDay() {
        return config.getInt("discord.max_voice_xp_per_day", 1000);
    }

    /**
     * Gets GUI tiers per page.
     */
    public int getTiersPerPage() {
        return config.getInt("gui.tiers_per_page", 6);
    }

    /**
     * Checks if auto-claim is enabled.
     */
    public boolean isAutoClaimEnabled() {
        return config.getBoolean("gui.auto_claim_enabled", true);
    }

    /**
     * Checks if locked rewards should be shown.
     */
    public boolean shouldShowLockedRewards() {
        return config.getBoolean("gui.show_locked_rewards", true);
    }

    /**
     * Gets max XP per minute (anti-cheat).
     */
    public int getMaxXpPerMinute() {
        // This and the next two getters have no logic of their own; they return the configured
        // limit or a built-in default of 500 per minute, 5000 per hour and 1000 ms between repeats
        // of a source.
        return config.getInt("xp_anti_cheat.max_xp_per_minute", 500);
    }

    /**
     * Gets max XP per hour (anti-cheat).
     */
    public int getMaxXpPerHour() {
        return config.getInt("xp_anti_cheat.max_xp_per_hour", 5000);
    }

    /**
     * Gets duplicate source cooldown in milliseconds (anti-cheat).
     */
    public long getDuplicateSourceCooldownMs() {
        return config.getLong("xp_anti_cheat.duplicate_source_cooldown_ms", 1000L);
    }
}

/*
 * Runs Battle Pass actions for the current season: granting XP, selling the Premium Pass, gifting
 * tier skips, claiming rewards and checking Global Milestone locks. Each public action reads the
 * season from BattlePassConfig and runs on a common-pool async thread. On that thread it waits
 * with join on the repository, Discord and economy futures, so its steps happen in order. Progress
 * is loaded, changed in memory and saved back, then the action is logged and online players get
 * chat messages. giftTiers reuses grantXP, and claimReward reuses isTierLocked and executeReward,
 * handing the latter to the server's main thread. The only state kept between calls is grantXP's
 * per-player, per-source timestamp map.
 */
package io.cyrirex.cortex.battlepass;

import io.cyrirex.cortex.economy.EconomyService;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Battle Pass Service
 * Central API for all Battle Pass operations
 */
@Singleton
public class BattlePassService {
    
    private final BattlePassConfig config;
    private final BattlePassRepository repository;
    private final DiscordLinkingService discordLinkingService;
    private final EconomyService economyService;
    private final Plugin plugin;
    
    // Anti-exploit: Rate limiting
    private final ConcurrentHashMap<String, Long> xpRateLimit;
    
    /**
     * Built by the injector; the Plugin is used only to schedule reward delivery on the main
     * thread in claimReward.
     */
    @Inject
    public BattlePassService(BattlePassConfig config, BattlePassRepository repository,
                            DiscordLinkingService discordLinkingService, EconomyService economyService,
                            Plugin plugin) {
        this.config = config;
        this.repository = repository;
        this.discordLinkingService = discordLinkingService;
        this.economyService = economyService;
        this.plugin = plugin;
        // Keys are "uuid:source" and values the millisecond time of the last accepted grant for
        // that pair; the map is concurrent because grantXP runs on several async threads at once.
        this.xpRateLimit = new ConcurrentHashMap<>();
    }
    
    /**
     * Grant XP to a player from a source
     */
    public CompletableFuture<Void> grantXP(UUID playerUuid, String source, int customAmount) {
        // Completes doing nothing when there is no season, the season is inactive, the source is
        // on cooldown or the amount works out to zero or less, so callers can't tell these cases
        // from a grant.
        return CompletableFuture.runAsync(() -> {
            SeasonData season = config.getCurrentSeason();
            if (season == null || !season.isActive()) return;
            
            // Anti-exploit: Cooldown check (a paid gift is not held back by it)
            String rateKey = playerUuid + ":" + source;
            Long lastGrant = xpRateLimit.get(rateKey);
            long now = System.currentTimeMillis();
            
            // Example: with a 5000 ms cooldown, a grant at 1000 followed by one from the same
            // source at 4000 is dropped because 3000 < 5000, while one at 6500 passes.
            if (!source.equals("GIFTED") && lastGrant != null && (now - lastGrant) < config.getDuplicateSourceCooldownMs()) {
                return; // On cooldown
            }
            // put returns the value the map held; if that is not the timestamp read above, another
            // thread stored a grant for this key in between and this call yields. GIFTED skips
            // both checks but still records its time.
            if (!Objects.equals(xpRateLimit.put(rateKey, now), lastGrant) && !source.equals("GIFTED")) {
                return; // A concurrent grant from this source came first
            }
            
            // Determine XP amount
            int baseXP = customAmount > 0 ? customAmount : season.getXpForSource(source);
            // A positive customAmount overrides the season's per-source XP; zero or less uses the
            // season value, and a source worth no XP stops here.
            if (baseXP <= 0) return;
            
            // Check Discord bonus
            boolean hasDiscord = discordLinkingService.isLinked(playerUuid).join();
            double multiplier = hasDiscord ? season.getDiscordBonusMultiplier() : 1.0;
            // The cast truncates: 99 base XP at a 1.25 multiplier gives 123.75 and so 123, while
            // unlinked players keep a factor of 1.0.
            int finalXP = (int) (baseXP * multiplier);
            
            // Get progress
            BattlePassProgress progress = repository.getProgress(playerUuid, season.getSeasonId()).join();
            // The tier is read before and after addXp so the tier-up message is sent only when
            // this grant crossed a threshold; crossing several tiers still sends one message
            // naming the new tier.
            int oldTier = progress.getCurrentTier();
            
            // Add XP
            progress.addXp(finalXP, season);
            
            int newTier = progress.getCurrentTier();
            
            // Save progress
            repository.saveProgress(progress).join();
            
            // Log transaction
            repository.logXpGain(playerUuid, season.getSeasonId(), finalXP, source, hasDiscord).join();
            
            // Notify on tier up
            if (newTier > oldTier) {
                // Offline players get no message, but the grant was already saved and logged
                // above.
                Player player = Bukkit.getPlayer(playerUuid);
                if (player != null) {
                    player.sendMessage("§6§l[Battle Pass] §aYou reached Tier " + newTier + "!");
                    player.sendMessage("§7Use §e/pass §7to claim your rewards!");
                }
            }
            
            System.out.println("[BattlePass] Granted " + finalXP + " XP to " + playerUuid + " from " + source + 
                (hasDiscord ? " (Discord bonus)" : ""));
        });
    }
    
    /**
     * Grant XP (convenience method)
     */
    public CompletableFuture<Void> grantXP(UUID playerUuid, String source) {
        // An amount of zero makes grantXP use the season's XP for this source.
        return grantXP(playerUuid, source, 0);
    }
    
    /**
     * Purchase Premium Pass
     */
    public CompletableFuture<Boolean> purchasePremiumPass(UUID buyer) {
        // Returns false when no season exists, Premium is already owned or the coins can't be
        // taken; unlike grantXP it does not require the season to be active.
        return CompletableFuture.supplyAsync(() -> {
            SeasonData season = config.getCurrentSeason();
            if (season == null) return false;
            
            BattlePassProgress progress = repository.getProgress(buyer, season.getSeasonId()).join();
            
            if (progress.hasPremium()) {
                Player player = Bukkit.getPlayer(buyer);
                if (player != null) {
                    player.sendMessage("§c§l[Battle Pass] §cYou already own the Premium Pass!");
                }
                return false;
            }
            
            BigDecimal cost = season.getPremiumCost();
            
            // Take coins
            boolean success = economyService.getBalance(buyer).compareTo(cost) >= 0 && economyService.adminTakeAsync(buyer, cost).join();
            // The balance must cover the cost first; && short-circuits, so adminTakeAsync is only
            // called when it does, and then its own result decides success.
            if (!success) {
                Player player = Bukkit.getPlayer(buyer);
                if (player != null) {
                    player.sendMessage("§c§l[Battle Pass] §cInsufficient Cortex Coins! Cost: §6$" + cost);
                }
                return false;
            }
            
            // Grant premium
            progress.setHasPremium(true);
            progress.setPremiumPurchasedAt(System.currentTimeMillis());
            
            // The transaction log records the cost as a double, with no sender and a tier count of
            // 0.
            repository.saveProgress(progress).join();
            repository.logTransaction("PREMIUM_PURCHASE", null, buyer, season.getSeasonId(), 
                cost.doubleValue(), 0, null).join();
            
            Player player = Bukkit.getPlayer(buyer);
            if (player != null) {
                player.sendMessage("§6§l[Battle Pass] §a§lPremium Pass Activated!");
                player.sendMessage("§7You now have access to all Premium rewards!");
            }
            
            System.out.println("[BattlePass] " + buyer + " purchased Premium Pass for " + cost);
            
            return true;
        });
    }
    
    /**
     * Gift tier skips to another player
     */
    public CompletableFuture<Boolean> giftTiers(UUID sender, UUID recipient, String recipientName, int tierCount) {
        // tierCount is checked before anything is loaded, so a zero or negative count returns
        // false and costs nothing.
        return CompletableFuture.supplyAsync(() -> {
            SeasonData season = config.getCurrentSeason();
            if (season == null || !season.isActive() || tierCount <= 0) return false;
            
            BigDecimal tierCost = season.getTierSkipCost();
            // Example: a tier skip cost of 50 and a tierCount of 3 give a total of 150.
            BigDecimal totalCost = tierCost.multiply(BigDecimal.valueOf(tierCount));
            
            // Calculate XP needed for tier skip, from the recipient's current tier; a failed load charges no one
            BattlePassProgress recipientProgress = repository.getProgress(recipient, season.getSeasonId()).join();
            if (recipientProgress == null) {
                Player senderPlayer = Bukkit.getPlayer(sender);
                if (senderPlayer != null) {
                    senderPlayer.sendMessage("§c§l[Battle Pass] §cFailed to load progress!");
                }
                return false;
            }
            int fromTier = recipientProgress.getCurrentTier();
            // The sum is passed to grantXP as GIFTED, so it skips the cooldown but is still raised
            // by the Discord multiplier if the recipient is linked; a sum of zero makes grantXP
            // use the season's XP for GIFTED instead.
            int xpToGrant = 0;
            // Example: a recipient at tier 4 gifted 2 tiers gets getXpRequiredForTier(5) plus
            // getXpRequiredForTier(6).
            for (int i = fromTier + 1; i <= fromTier + tierCount; i++) {
                xpToGrant += season.getXpRequiredForTier(i);
            }
            
            // Take coins
            boolean success = economyService.getBalance(sender).compareTo(totalCost) >= 0 && economyService.adminTakeAsync(sender, totalCost).join();
            if (!success) {
                Player senderPlayer = Bukkit.getPlayer(sender);
                if (senderPlayer != null) {
                    senderPlayer.sendMessage("§c§l[Battle Pass] §cInsufficient Cortex Coins! Cost: §6$" + totalCost);
                }
                return false;
            }
            
            // Grant XP to recipient
            grantXP(recipient, "GIFTED", xpToGrant).join();
            
            // Log gift
            repository.logTransaction("TIER_GIFT", sender, recipient, season.getSeasonId(), 
                totalCost.doubleValue(), tierCount, null).join();
            
            Player senderPlayer = Bukkit.getPlayer(sender);
            if (senderPlayer != null) {
                senderPlayer.sendMessage("§6§l[Battle Pass] §aGifted " + tierCount + " tiers to §e" + recipientName + "§a!");
            }
            
            Player recipientPlayer = Bukkit.getPlayer(recipient);
            if (recipientPlayer != null) {
                // An offline sender is named "someone" to the recipient.
                String senderName = senderPlayer != null ? senderPlayer.getName() : "someone";
                recipientPlayer.sendMessage("§6§l[Battle Pass] §aYou received §e" + tierCount + " tiers §afrom " + senderName + "!");
                recipientPlayer.sendMessage("§7Use §e/pass §7to claim your rewards!");
            }
            
            System.out.println("[BattlePass] " + sender + " gifted " + tierCount + " tiers to " + recipient);
            
            return true;
        });
    }
    
    /**
     * Claim reward
     */
    public CompletableFuture<Boolean> claimReward(UUID playerUuid, String track, int tier) {
        // Checks run in a fixed order, each returning false with a chat message: tier reached,
        // milestone lock, already claimed, Premium for the premium track, then a linked Discord
        // account for discord_bonus.
        return CompletableFuture.supplyAsync(() -> {
            SeasonData season = config.getCurrentSeason();
            if (season == null) return false;
            
            BattlePassProgress progress = repository.getProgress(playerUuid, season.getSeasonId()).join();
            
            // Check tier unlocked
            if (progress.getCurrentTier() < tier) {
                Player player = Bukkit.getPlayer(playerUuid);
                if (player != null) {
                    player.sendMessage("§c§l[Battle Pass] §cTier " + tier + " not unlocked yet!");
                }
                return false;
            }
            
            // Check global milestone lock
            boolean locked = isTierLocked(playerUuid, tier).join();
            if (locked) {
                Player player = Bukkit.getPlayer(playerUuid);
                if (player != null) {
                    player.sendMessage("§c§l[Battle Pass] §cThis tier is locked by a Global Milestone!");
                    player.sendMessage("§7Check the Battle Pass GUI for requirements.");
                }
                return false;
            }
            
            // Check already claimed
            if (progress.isRewardClaimed(track, tier)) {
                Player player = Bukkit.getPlayer(playerUuid);
                if (player != null) {
                    player.sendMessage("§c§l[Battle Pass] §cReward already claimed!");
                }
                return false;
            }
            
            // Check premium requirement
            if (track.equals("premium") && !progress.hasPremium()) {
                Player player = Bukkit.getPlayer(playerUuid);
                if (player != null) {
                    player.sendMessage("§c§l[Battle Pass] §cPremium Pass required!");
                }
                return false;
            }
            
            // Check Discord requirement
            if (track.equals("discord_bonus")) {
                boolean hasDiscord = discordLinkingService.isLinked(playerUuid).join();
                if (!hasDiscord) {
                    Player player = Bukkit.getPlayer(playerUuid);
                    if (player != null) {
                        player.sendMessage("§c§l[Battle Pass] §cDiscord account must be linked!");
                        player.sendMessage("§7Use §e/discord link");
                    }
                    return false;
                }
            }
            
            // Get reward config
            RewardConfig reward = season.getReward(track, tier);
            // A track and tier with no reward configured fail without telling the player. Next,
            // executeReward is handed to the Bukkit scheduler as its executor, so inventory
            // changes and command dispatch run on the server thread while this async thread waits
            // on join.
            if (reward == null) return false;
            
            // Execute reward, on the main thread; it stays unclaimed if the player has left
            if (!CompletableFuture.supplyAsync(() -> executeReward(playerUuid, reward),
                    task -> Bukkit.getScheduler().runTask(plugin, task)).join()) return false;
            
            // Mark claimed
            progress.claimReward(track, tier);
            // The claim is recorded and saved only after executeReward returned true.
            repository.saveProgress(progress).join();
            
            System.out.println("[BattlePass] " + playerUuid + " claimed " + track + " tier " + tier);
            
            return true;
        });
    }
    
    /**
     * Execute reward based on type; false if the player is offline
     */
    private boolean executeReward(UUID playerUuid, RewardConfig reward) {
        // The player is looked up again on the main thread because they may have left since the
        // claim began.
        Player player = Bukkit.getPlayer(playerUuid);
        if (player == null) return false;
        
        switch (reward.getType()) {
            case COINS:
                // BigDecimal.valueOf uses the double's decimal string form, so 12.5 becomes
                // exactly 12.5.
                BigDecimal amount = BigDecimal.valueOf(reward.getAmount());
                // The credit is started without waiting for it, so the message below does not
                // depend on it finishing.
                economyService.adminAddAsync(playerUuid, amount);
                player.sendMessage("§6§l[Battle Pass] §aReceived §6$" + amount + " Cortex Coins!");
                break;
                
            case ITEM:
                player.getInventory().addItem(new ItemStack(reward.getMaterial(), reward.getItemAmount()));
                player.sendMessage("§6§l[Battle Pass] §aReceived §e" + reward.getItemAmount() + "x " + 
                    reward.getMaterial().name() + "§a!");
                break;
                
            case COMMAND:
                // Every %player% in the configured command becomes the player's name, and the
                // command runs as the console.
                String command = reward.getCommand().replace("%player%", player.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                player.sendMessage("§6§l[Battle Pass] §aReward granted: §e" + reward.getDisplayName());
                break;
                
            case PERMISSION:
                // PERMISSION only shows a notice, yet the method still returns true, so
                // claimReward records the claim.
                player.sendMessage("§cDeprecated reward type - contact admin");
                break;
        }
        return true;
    }
    
    /**
     * Check if tier is locked by a Global Milestone
     */
    public CompletableFuture<Boolean> isTierLocked(UUID playerUuid, int tier) {
        // The repository lookups run one after another and the scan stops at the first missing
        // milestone.
        return CompletableFuture.supplyAsync(() -> {
            SeasonData season = config.getCurrentSeason();
            if (season == null) return false;
            
            // Check all tiers below the requested tier for milestone locks
            for (int t = 1; t < tier; t++) {
                for (String track : season.getRewards().keySet()) {
                    RewardConfig reward = season.getReward(track, t);
                    if (reward != null && reward.getMilestone() != null) {
                        GlobalMilestoneConfig milestone = reward.getMilestone();
                        
                        // If this is a lock for your tier, check if milestone met
                        if (milestone.getUnlocksTier() <= tier) {
                            boolean hasMilestone = repository.hasMilestone(playerUuid, 
                                milestone.getMilestoneKey()).join();
                            
                            if (!hasMilestone) {
                                return true; // Locked!
                            }
                        }
                    }
                }
            }
            
            return false; // Not locked
        });
    }
    
    /**
     * Unlock a Global Milestone
     */
    public CompletableFuture<Void> unlockMilestone(UUID playerUuid, String milestoneKey) {
        return CompletableFuture.runAsync(() -> {
            // The repository write is awaited before the log line and the message.
            repository.unlockMilestone(playerUuid, milestoneKey).join();
            
            System.out.println("[BattlePass] Unlocked milestone " + milestoneKey + " for " + playerUuid);
            
            Player player = Bukkit.getPlayer(playerUuid);
            if (player != null) {
                player.sendMessage("§6§l[Battle Pass] §a§lGlobal Milestone Unlocked!");
                player.sendMessage("§7You have unlocked a new progression path!");
            }
        });
    }
    
    /**
     * Check if player has a milestone
     */
    public CompletableFuture<Boolean> hasMilestone(UUID playerUuid, String milestoneKey) {
        // Returns the repository future directly, with no season lookup and no extra async step.
        return repository.hasMilestone(playerUuid, milestoneKey);
    }
    
    /**
     * Get player progress
     */
    public CompletableFuture<BattlePassProgress> getProgress(UUID playerUuid) {
        // Unlike the other methods this reads the season on the calling thread; with no season the
        // returned future is already completed with null.
        SeasonData season = config.getCurrentSeason();
        if (season == null) return CompletableFuture.completedFuture(null);
        
        return repository.getProgress(playerUuid, season.getSeasonId());
    }
}

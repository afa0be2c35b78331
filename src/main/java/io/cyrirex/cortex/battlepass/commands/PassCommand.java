/*
 * Handles the /pass command for players. With no arguments it opens the battle pass GUI;
 * subcommands show progress, offer the premium pass, offer a tier gift to another online player,
 * or confirm the last offer. Buying and gifting take two steps: the offer handler prints the
 * details and stores a deferred action in pendingConfirm, and /pass confirm removes and runs that
 * action. So purchasePremiumPass and giftTiers are only called on confirm. Season settings come
 * from BattlePassConfig and player progress from BattlePassService as futures.
 */
package io.cyrirex.cortex.battlepass.commands;

import io.cyrirex.cortex.battlepass.BattlePassConfig;
import io.cyrirex.cortex.battlepass.BattlePassService;
import io.cyrirex.cortex.battlepass.SeasonData;
import io.cyrirex.cortex.battlepass.gui.BattlePassGui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for Battle Pass operations.
 */
@Singleton
public class PassCommand implements CommandExecutor, TabCompleter {
    
    private final BattlePassService battlePassService;
    private final BattlePassConfig config;
    /**
     * Holds at most one pending action per player UUID, and a new buy or gift offer overwrites an
     * unconfirmed earlier one. Entries stay until confirmed or replaced. handleBuy writes here
     * from a future callback, which may run off the command thread, hence the concurrent map.
     */
    private final Map<UUID, Runnable> pendingConfirm = new ConcurrentHashMap<>();
    
    @Inject
    public PassCommand(BattlePassService battlePassService, BattlePassConfig config) {
        this.battlePassService = battlePassService;
        this.config = config;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c§l[Battle Pass] §cThis command is for players only!");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length == 0) {
            // Open battle pass GUI
            new BattlePassGui(config.getPlugin(), battlePassService, config).open(player);
            return true;
        }
        
        String subCommand = args[0].toLowerCase();
        
        // info/progress and buy/premium are aliases for each other.
        switch (subCommand) {
            case "info":
            case "progress":
                handleInfo(player);
                break;
                
            case "buy":
            case "premium":
                handleBuy(player);
                break;
                
            case "gift":
                // Needs both a player name and a tier count; any further arguments are ignored.
                if (args.length < 3) {
                    player.sendMessage("§c§l[Battle Pass] §cUsage: /pass gift <player> <tiers>");
                    return true;
                }
                handleGift(player, args[1], args[2]);
                break;
                
            case "confirm":
                // Removing before running makes each offer confirmable once. A second confirm
                // finds nothing and says so.
                Runnable pending = pendingConfirm.remove(player.getUniqueId());
                if (pending != null) pending.run(); else player.sendMessage("§c§l[Battle Pass] §cNothing to confirm!");
                break;
                
            default:
                sendHelp(player);
                break;
        }
        
        return true;
    }
    
    private void handleInfo(Player player) {
        SeasonData season = config.getCurrentSeason();
        // Only a null season stops here; the season's dates are not checked.
        if (season == null) {
            player.sendMessage("§c§l[Battle Pass] §cNo active season!");
            return;
        }
        
        battlePassService.getProgress(player.getUniqueId())
            .thenAccept(progress -> {
                // A null progress is treated as a load failure.
                if (progress == null) {
                    player.sendMessage("§c§l[Battle Pass] §cFailed to load progress!");
                    return;
                }
                
                int currentTier = progress.getCurrentTier();
                int currentXp = progress.getCurrentXp();
                // Computed even at max tier but shown only below it.
                int xpToNext = progress.getXpToNextTier(season);
                boolean hasPremium = progress.hasPremium();
                
                player.sendMessage("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 Battle Pass \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
                player.sendMessage("§7Season: §e" + season.getDisplayName());
                player.sendMessage("§7");
                player.sendMessage("§7Current Tier: §6" + currentTier + " §8/ §7" + season.getMaxTier());
                player.sendMessage("§7Total XP: §e" + currentXp);
                
                if (currentTier < season.getMaxTier()) {
                    player.sendMessage("§7XP to Next Tier: §e" + xpToNext);
                } else {
                    player.sendMessage("§a§lSEASON COMPLETE!");
                }
                
                player.sendMessage("§7");
                player.sendMessage("§7Status: " + (hasPremium ? "§a§lPREMIUM PASS" : "§7Free Pass"));
                
                if (!hasPremium) {
                    player.sendMessage("§7");
                    player.sendMessage("§6§lUpgrade to Premium!");
                    player.sendMessage("§7Use §e/pass buy §7to unlock all rewards");
                }
                
                player.sendMessage("\u00a76\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            });
    }
    
    private void handleBuy(Player player) {
        SeasonData season = config.getCurrentSeason();
        if (season == null) {
            player.sendMessage("§c§l[Battle Pass] §cNo active season!");
            return;
        }
        
        battlePassService.getProgress(player.getUniqueId())
            .thenAccept(progress -> {
                // Null progress counts as not owning premium, so the offer is still shown.
                if (progress != null && progress.hasPremium()) {
                    player.sendMessage("§c§l[Battle Pass] §cYou already own the Premium Pass!");
                    return;
                }
                
                // Show purchase information
                player.sendMessage("§6§l[Battle Pass] §6Premium Pass");
                player.sendMessage("§7");
                // The BigDecimal prints through toString, so a cost of 9.99 shows as "$9.99".
                player.sendMessage("§ePrice: §6$" + season.getPremiumCost());
                player.sendMessage("§7");
                player.sendMessage("§a§lBenefits:");
                player.sendMessage("  §a+ §7Unlock all Premium tier rewards");
                player.sendMessage("  §a+ §7Exclusive cosmetics & perks");
                player.sendMessage("  §a+ §7Support the server!");
                player.sendMessage("§7");
                player.sendMessage("§7Run §e/pass confirm §7to purchase");
                // The lambda keeps this Player and calls purchasePremiumPass only when confirm
                // runs. The returned result is not read here.
                pendingConfirm.put(player.getUniqueId(), () -> battlePassService.purchasePremiumPass(player.getUniqueId()));
            });
    }
    
    private void handleGift(Player player, String targetName, String tiersStr) {
        int tierCount = 0;
        try {
            tierCount = Integer.parseInt(tiersStr);
        } catch (NumberFormatException e) {
            player.sendMessage("§c§l[Battle Pass] §cInvalid tier count!");
            return;
        }
        
        // Accepts 1 to 50 inclusive, so "0" and "51" are rejected here, while "abc" was already
        // rejected by the parse above.
        if (tierCount <= 0 || tierCount > 50) {
            player.sendMessage("§c§l[Battle Pass] §cTier count must be between 1 and 50!");
            return;
        }
        
        // Only an online player can be chosen as the recipient.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            player.sendMessage("§c§l[Battle Pass] §cPlayer not found!");
            return;
        }
        
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage("§c§l[Battle Pass] §cYou cannot gift tiers to yourself!");
            return;
        }
        
        SeasonData season = config.getCurrentSeason();
        // Unlike info and buy, gifting also requires today to fall within the season dates.
        if (season == null || !season.isActive()) {
            player.sendMessage("§c§l[Battle Pass] §cNo active season!");
            return;
        }
        
        // Used for display only and never passed to giftTiers. For example, a skip cost of 2.50
        // and 4 tiers gives 10.0, printed as "$10.0".
        double totalCost = season.getTierSkipCost().doubleValue() * tierCount;
        
        player.sendMessage("§6§l[Battle Pass] §6Gift Tiers");
        player.sendMessage("§7Recipient: §e" + target.getName());
        player.sendMessage("§7Tiers: §e" + tierCount);
        player.sendMessage("§7Total Cost: §6$" + totalCost);
        player.sendMessage("§7");
        player.sendMessage("§7Run §e/pass confirm §7to send gift");
        // tierCount is assigned twice, so it is not effectively final and cannot be captured by
        // the lambda; this copy can be.
        int tiers = tierCount;
        // The target Player object is captured now, and its UUID and name are read when confirm
        // runs.
        pendingConfirm.put(player.getUniqueId(), () -> battlePassService.giftTiers(player.getUniqueId(), target.getUniqueId(), target.getName(), tiers));
    }
    
    private void sendHelp(Player player) {
        player.sendMessage("§6§l[Battle Pass] §6Commands");
        player.sendMessage("§7/pass §8- §7Open Battle Pass GUI");
        player.sendMessage("§7/pass info §8- §7View your progress");
        player.sendMessage("§7/pass buy §8- §7Purchase Premium Pass");
        player.sendMessage("§7/pass gift <player> <tiers> §8- §7Gift tiers");
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Suggests the first argument without filtering by what has been typed; confirm is
            // included.
            return Arrays.asList("buy", "confirm", "gift", "info", "premium", "progress");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("gift")) {
            List<String> players = new ArrayList<>();
            // Lists every online player, the sender included, even though gifting to yourself is
            // refused.
            for (Player p : Bukkit.getOnlinePlayers()) {
                players.add(p.getName());
            }
            return players;
        } else if (args.length == 3 && args[0].equalsIgnoreCase("gift")) {
            // All suggested counts fall within the accepted range of 1 to 50.
            return Arrays.asList("1", "5", "10");
        }
        return new ArrayList<>();
    }
}

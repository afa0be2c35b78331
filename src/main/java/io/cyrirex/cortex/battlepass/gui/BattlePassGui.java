/*
 * Builds a 54-slot battle pass menu that shows seven tiers per page, with rows for the free,
 * premium and discord_bonus reward tracks, a tier indicator row, a progress book and page arrows.
 * setupInventory creates the inventory first and fills it only after the player's progress has
 * loaded, passing the render step to runSync. Clickable items carry an "action" tag that
 * handleClick reads. Page arrows open a new instance with the page number one lower or higher, and
 * claim items call claimReward and refresh the menu on success. Each instance renders exactly one
 * page, so changing pages always builds a new menu.
 */
package io.cyrirex.cortex.battlepass.gui;

import io.cyrirex.cortex.battlepass.BattlePassConfig;
import io.cyrirex.cortex.battlepass.BattlePassProgress;
import io.cyrirex.cortex.battlepass.BattlePassService;
import io.cyrirex.cortex.battlepass.GlobalMilestoneConfig;
import io.cyrirex.cortex.battlepass.RewardConfig;
import io.cyrirex.cortex.battlepass.SeasonData;
import io.cyrirex.cortex.gui.BaseGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class BattlePassGui extends BaseGUI {

    private final BattlePassService battlePassService;
    private final BattlePassConfig config;
    /**
     * 1-based page number, fixed for this instance; page changes construct a new BattlePassGui
     * instead of changing this value.
     */
    private final int page;

    @Inject
    public BattlePassGui(Plugin plugin, BattlePassService battlePassService, BattlePassConfig config) {
        super(plugin);
        this.battlePassService = battlePassService;
        this.config = config;
        this.page = 1;
    }

    /**
     * Used only by handleClick to open a neighbouring page with the same service and config.
     */
    private BattlePassGui(Plugin plugin, BattlePassService battlePassService, BattlePassConfig config, int page) {
        super(plugin);
        this.battlePassService = battlePassService;
        this.config = config;
        this.page = page;
    }

    @Override
    protected void setupInventory(Player player) {
        SeasonData season = config.getCurrentSeason();
        // With no current season the player gets a 9-slot inventory holding only the title, and no
        // progress is loaded or rendered.
        if (season == null) {
            this.inventory = Bukkit.createInventory(this, 9, "§cNo Active Season");
        } else {
            this.inventory = Bukkit.createInventory(this, 54, "§6Battle Pass - Page " + page);
            // join blocks inside the runAsync task until progress arrives. If progress is null,
            // renderGui is never scheduled and the 54-slot inventory stays empty.
            runAsync(() -> {
                BattlePassProgress progress = battlePassService.getProgress(player.getUniqueId()).join();
                if (progress != null) {
                    runSync(() -> renderGui(player, season, progress));
                }
            });
        }
    }

    private void renderGui(Player player, SeasonData season, BattlePassProgress progress) {
        int tiersPerPage = 7; // 7 tiers per page, shown in columns 1-7
        // Example: page 3 gives startTier 15 and a nominal endTier of 21. With getMaxTier() of 18,
        // endTier becomes 18, and the loop below stops after tier 18.
        int startTier = ((page - 1) * tiersPerPage) + 1;
        int endTier = Math.min(startTier + tiersPerPage - 1, season.getMaxTier());

        // Fill background
        ItemStack grayPane = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Every slot gets the filler pane first, so slots that receive no reward or button still
        // show the gray pane.
        for (int i = 0; i < 54; i++) {
            inventory.setItem(i, grayPane);
        }

        for (int i = 0; i < tiersPerPage; i++) {
            int tier = startTier + i;
            if (tier > season.getMaxTier())
                break;

            // Each tier takes one column from 1 to 7 and each track one row, so a slot is row*9 +
            // col. Columns 0 and 8 stay filler, and the tracks land in slots 10-16, 19-25, 28-34
            // and 37-43.
            int col = 1 + i; // Columns 1 to 7

            // Check if tier is locked by global milestone
            boolean isLocked = battlePassService.isTierLocked(player.getUniqueId(), tier).join();

            // Free Track (Row 1: slot 9 + col)
            renderReward(player, season, progress, "free", tier, 9 + col, isLocked);

            // Track Indicator (Row 2: slot 18 + col)
            ItemStack indicator;
            // A tier the player has already reached shows lime even if isTierLocked reports it
            // locked, because that check runs first.
            if (progress.getCurrentTier() >= tier) {
                indicator = createItem(Material.LIME_STAINED_GLASS_PANE, "§aTier " + tier);
            } else if (isLocked) {
                indicator = createItem(Material.BARRIER, "§cTier " + tier + " (LOCKED)");
            } else {
                indicator = createItem(Material.RED_STAINED_GLASS_PANE, "§cTier " + tier);
            }
            inventory.setItem(18 + col, indicator);

            // Premium Track (Row 3: slot 27 + col)
            renderReward(player, season, progress, "premium", tier, 27 + col, isLocked);

            // Discord Bonus Track (Row 4: slot 36 + col)
            renderReward(player, season, progress, "discord_bonus", tier, 36 + col, isLocked);
        }

        // Navigation
        if (page > 1) {
            inventory.setItem(45, createButton(Material.ARROW, "§ePrevious Page", "prev_page"));
        }
        // The next arrow appears only when tiers remain past this page. With getMaxTier() of 14,
        // page 2 ends at 14 and shows no next arrow.
        if (endTier < season.getMaxTier()) {
            inventory.setItem(53, createButton(Material.ARROW, "§eNext Page", "next_page"));
        }

        // Tier info
        inventory.setItem(4, createItem(Material.BOOK, "§6Your Progress",
                "§7Tier: §e" + progress.getCurrentTier(),
                "§7XP: §e" + progress.getCurrentXp(),
                "§7Next Tier: §e" + progress.getXpToNextTier(season) + " XP"));
    }

    private void renderReward(Player player, SeasonData season, BattlePassProgress progress, String track, int tier,
            int slot, boolean isTierLocked) {
        // A track with no reward at this tier keeps the gray filler pane in its slot.
        RewardConfig reward = season.getReward(track, tier);
        if (reward == null)
            return; // Empty for this track at this tier

        boolean claimed = progress.isRewardClaimed(track, tier);
        boolean unlocked = progress.getCurrentTier() >= tier;
        // Only the premium track depends on hasPremium(); the free and discord_bonus tracks always
        // have access.
        boolean hasAccess = true;

        if (track.equals("premium") && !progress.hasPremium()) {
            hasAccess = false;
        }

        ItemStack item;

        // If tier is locked by global milestone, show locked display
        if (isTierLocked) {
            item = createItem(Material.BARRIER, "§c§lLOCKED",
                    "§7Complete the Global Milestone",
                    "§7to unlock this tier!");

            // Show milestone requirement
            if (reward.getMilestone() != null) {
                GlobalMilestoneConfig milestone = reward.getMilestone();
                List<String> lore = new ArrayList<>();
                lore.add("§c§lLOCKED");
                lore.add("§7Required: §e" + milestone.getModeLockType());
                lore.add("§7Metric: §e" + milestone.getTargetMetric());
                lore.add("§7Unlocks Tier: §e" + milestone.getUnlocksTier());
                // When the reward has a milestone, this lore replaces the two lines passed to
                // createItem above.
                ItemMeta meta = item.getItemMeta();
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
        } else if (claimed) {
            item = createItem(Material.MINECART, "§aClaimed: " + reward.getDisplayName());
        } else if (unlocked && hasAccess) {
            item = createItem(reward.getDisplayMaterial(), "§eClick to Claim: " + reward.getDisplayName());
            ItemMeta meta = item.getItemMeta();
            List<String> lore = new ArrayList<>(reward.getLore());
            lore.add("");
            lore.add("§eClick to claim!");
            meta.setLore(lore);
            item.setItemMeta(meta);
            // Encodes the claim for handleClick, for example "claim:premium:5". Only items built
            // in this branch are claimable.
            addNBTData(item, "action", "claim:" + track + ":" + tier);
        } else {
            // Reached when the tier is not yet reached, or when it is reached but the premium pass
            // is missing. Only the premium case adds the extra lore.
            item = createItem(Material.GRAY_DYE, "§7Locked: " + reward.getDisplayName());
            if (!hasAccess && track.equals("premium")) {
                ItemMeta meta = item.getItemMeta();
                meta.setLore(Arrays.asList("§cRequires Premium Pass"));
                item.setItemMeta(meta);
            }
        }

        inventory.setItem(slot, item);
    }

    @Override
    public void handleClick(Player player, int slot, ItemStack clicked) {
        // Items without an action tag, such as filler panes, the progress book and reward displays
        // without a claim, ignore clicks.
        String action = getNBTTag(clicked, "action");
        if (action == null)
            return;

        if (action.equals("prev_page")) {
            new BattlePassGui(plugin, battlePassService, config, page - 1).open(player);
        } else if (action.equals("next_page")) {
            new BattlePassGui(plugin, battlePassService, config, page + 1).open(player);
        } else if (action.startsWith("claim:")) {
            // "claim:premium:5" splits into track "premium" and tier 5, matching the format
            // written in renderReward.
            String[] parts = action.split(":");
            String track = parts[1];
            int tier = Integer.parseInt(parts[2]);

            // A false result leaves the menu unchanged and sends no message; success rebuilds it
            // through refresh on runSync.
            battlePassService.claimReward(player.getUniqueId(), track, tier).thenAccept(success -> {
                if (success) {
                    runSync(() -> refresh(player));
                }
            });
        }
    }
}

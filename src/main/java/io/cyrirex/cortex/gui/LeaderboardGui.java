/*
 * Shows the top 45 players by kills in a 54-slot inventory open to everyone. setupInventory shows
 * a loading clock and a close button at once. It then fetches the blocking leaderboard with
 * runAsync and hands the list to fill with runSync, which places heads in rank order from slot 0.
 * Clicking the close button, tagged "back", goes to the parent GUI.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.combat.CombatRepository;
import io.cyrirex.cortex.player.PlayerRepository;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * Combat leaderboard: the top players by kills, open to every player.
 */
@Singleton
public class LeaderboardGui extends BaseGUI {

    /**
     * 45 entries fill slots 0 to 44, the first five rows, leaving the bottom row free for the
     * close button in slot 49.
     */
    private static final int LIMIT = 45;

    private final CombatRepository combatRepository;
    private final PlayerRepository playerRepository;

    @Inject
    public LeaderboardGui(Plugin plugin, CombatRepository combatRepository, PlayerRepository playerRepository) {
        super(plugin);
        this.combatRepository = combatRepository;
        this.playerRepository = playerRepository;
    }

    @Override
    protected void setupInventory(Player player) {
        Inventory inv = Bukkit.createInventory(this, 54, ChatColor.DARK_RED + "Combat Leaderboard");
        // Stored before the async load so the inventory is in place before the results arrive.
        this.inventory = inv;

        inv.setItem(22, createItem(Material.CLOCK, ChatColor.GRAY + "Loading..."));
        inv.setItem(49, createButton(Material.BARRIER, ChatColor.RED + "Close", "back"));

        runAsync(() -> {
            List<CombatRepository.CombatStats> top = combatRepository.getTopKillers(LIMIT);
            runSync(() -> fill(inv, top));
        });
    }

    private void fill(Inventory inv, List<CombatRepository.CombatStats> top) {
        // Clears the loading clock; if there are 23 or more entries, rank #23 fills slot 22
        // anyway.
        inv.setItem(22, null);

        if (top.isEmpty()) {
            inv.setItem(22, createItem(Material.PAPER, ChatColor.YELLOW + "No combat stats yet",
                    ChatColor.GRAY + "Kill someone to get on the board!"));
            return;
        }

        int rank = 1;
        for (CombatRepository.CombatStats stats : top) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(stats.getUuid());
            // Prefers the server's current name for the UUID, then the stored last known name,
            // then "Unknown".
            String name = offline.getName() != null ? offline.getName() : stats.getName();
            if (name == null) {
                name = "Unknown";
            }

            ItemStack head = createItem(Material.PLAYER_HEAD,
                    rankColor(rank) + "#" + rank + " " + ChatColor.WHITE + name,
                    ChatColor.GRAY + "Kills: " + ChatColor.GREEN + stats.getKills(),
                    ChatColor.GRAY + "Deaths: " + ChatColor.RED + stats.getDeaths(),
                    ChatColor.GRAY + "Best Streak: " + ChatColor.GOLD + stats.getHighestStreak(),
                    ChatColor.GRAY + "Boss Kills: " + ChatColor.LIGHT_PURPLE + stats.getBossKills());
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                meta.setOwningPlayer(offline);
                head.setItemMeta(meta);
            }
            // Rank maps to slot directly: #1 goes in slot 0 and #45 in slot 44.
            inv.setItem(rank - 1, head);
            rank++;
        }
    }

    /**
     * The top three ranks get distinct colors; every rank from 4 on is gray.
     */
    private ChatColor rankColor(int rank) {
        return switch (rank) {
            case 1 -> ChatColor.GOLD;
            case 2 -> ChatColor.WHITE;
            case 3 -> ChatColor.RED;
            default -> ChatColor.GRAY;
        };
    }

    @Override
    public void handleClick(Player player, int slot, ItemStack clicked) {
        // Only the close button carries the "back" action, so clicks on heads do nothing.
        if ("back".equals(getNBTTag(clicked, "action"))) {
            openParentGUI(player);
        }
    }
}

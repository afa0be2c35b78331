/*
 * Builds a read-only 27-slot screen showing the player's coin balance and rank, the top ten
 * balances and the last five transactions. Three independent futures from EconomyService each fill
 * one slot (10, 13 or 16). Each future turns its own failure into a barrier item, so one failed
 * query does not block the others. Once all three finish, a task on the server thread fills the
 * gaps with glass and opens the screen. onInventoryClick recognises the screen by its title and
 * cancels every click in it.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.economy.EconomyService;
import io.cyrirex.cortex.economy.TransactionRecord;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * GUI showing a player's coin balance and rank, the top balances and recent transactions.
 */
public class EconomyGui implements Listener {

    private final EconomyService economyService;
    private final Logger logger;

    /**
     * Balances always show four decimals and grouped thousands, so 1234.5 becomes "1,234.5000".
     */
    private static final DecimalFormat BALANCE_FORMAT = new DecimalFormat("#,##0.0000");

    public EconomyGui(EconomyService economyService, Logger logger) {
        this.economyService = economyService;
        this.logger = logger;
    }

    /**
     * Opens the economy overview inventory for a player.
     * @param player The player to open the GUI for.
     */
    public void openInventory(Player player) {
        // The screen has no holder, so this exact title is the only thing onInventoryClick matches
        // on. Changing one string means changing the other.
        Inventory gui = Bukkit.createInventory(null, 27, "Cortex Coin Control");

        // Load data asynchronously and fill each slot as its result arrives
        CompletableFuture<Void> playerInfoFuture = economyService.getBalanceAsync(player.getUniqueId())
            .thenAcceptBoth(economyService.getTopBalances(Integer.MAX_VALUE), (balance, allBalances) -> {
                // This callback runs only when both the balance and the full balance map arrive.
                // If either query fails, the exceptionally below puts a barrier in slot 10
                // instead.
                ItemStack playerHead = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta skullMeta = (SkullMeta) playerHead.getItemMeta();
                if (skullMeta != null) {
                    skullMeta.setOwningPlayer(player);
                    skullMeta.setDisplayName("§a" + player.getName());
                    List<String> lore = new ArrayList<>();
                    lore.add("§7Balance: §e" + BALANCE_FORMAT.format(balance));
                    // Calculate rank
                    List<BigDecimal> sortedBalances = allBalances.values().stream()
                            .sorted(Comparator.reverseOrder())
                            .collect(Collectors.toList());
                    // Rank is the first position, in descending order, whose value equals the
                    // balance, so ties share the best rank. With balances 50, 30, 30, 10, a player
                    // holding 30 is "#2 of 4".
                    int rank = -1;
                    for (int i = 0; i < sortedBalances.size(); i++) {
                        if (sortedBalances.get(i).compareTo(balance) == 0) {
                            rank = i + 1;
                            break;
                        }
                    }
                    // A rank of -1 means no balance in the map compared equal to the player's
                    // balance.
                    if (rank != -1) {
                        lore.add("§7Rank: §b#" + rank + " of " + sortedBalances.size());
                    } else {
                        lore.add("§7Rank: §bN/A (Not in top list)");
                    }
                    skullMeta.setLore(lore);
                }
                // setItemMeta is called even when the meta was null, so the head is placed either
                // way.
                playerHead.setItemMeta(skullMeta);
                gui.setItem(10, playerHead); // Player info
            }).exceptionally(e -> {
                // Returning null completes this future normally, so allOf below still opens the
                // screen with the barrier in place.
                logger.severe("Error loading player balance for GUI: " + e.getMessage());
                gui.setItem(10, createGuiItem(Material.BARRIER, "§cError loading balance", Collections.singletonList("§7Please try again later.")));
                return null;
            });

        // Only ten entries are requested here, separately from the unlimited map used for the
        // rank.
        CompletableFuture<Void> topBalancesFuture = economyService.getTopBalances(10)
            .thenAccept(topBalances -> {
                ItemStack goldIngot = new ItemStack(Material.GOLD_INGOT);
                ItemMeta ingotMeta = goldIngot.getItemMeta();
                if (ingotMeta != null) {
                    ingotMeta.setDisplayName("§6Top 10 Players");
                    List<String> lore = new ArrayList<>();
                    int rank = 1;
                    // Rank numbers follow the map's iteration order, starting at 1. Correct
                    // numbering relies on the returned map already being ordered.
                    for (Map.Entry<String, BigDecimal> entry : topBalances.entrySet()) {
                        lore.add("§e" + rank + ". §f" + entry.getKey() + ": §a" + BALANCE_FORMAT.format(entry.getValue()));
                        rank++;
                    }
                    // An empty map leaves the lore blank, so this line is the only text shown.
                    if (topBalances.isEmpty()) {
                        lore.add("§7No top players yet.");
                    }
                    ingotMeta.setLore(lore);
                }
                goldIngot.setItemMeta(ingotMeta);
                gui.setItem(13, goldIngot); // Top balances
            }).exceptionally(e -> {
                logger.severe("Error loading top balances for GUI: " + e.getMessage());
                gui.setItem(13, createGuiItem(Material.BARRIER, "§cError loading top balances", Collections.singletonList("§7Please try again later.")));
                return null;
            });

        // At most five transactions are requested for this player.
        CompletableFuture<Void> transactionHistoryFuture = economyService.getTransactionHistory(player.getUniqueId(), 5)
            .thenAccept(history -> {
                ItemStack book = new ItemStack(Material.BOOK);
                ItemMeta bookMeta = book.getItemMeta();
                if (bookMeta != null) {
                    bookMeta.setDisplayName("§bTransaction History");
                    List<String> lore = new ArrayList<>();
                    if (history.isEmpty()) {
                        lore.add("§7No recent transactions.");
                    } else {
                        for (TransactionRecord entry : history) {
                            // Only the time of day is shown, in the server's default zone, so
                            // entries from different days are not told apart. Each record takes
                            // two lore lines.
                            lore.add("§7" + DateTimeFormatter.ofPattern("HH:mm").format(entry.getTimestamp().atZone(ZoneId.systemDefault()))
                                     + " §f" + entry.getType() + ": §e" + BALANCE_FORMAT.format(entry.getAmount()));
                            lore.add("§7  " + entry.getDescription());
                        }
                    }
                    bookMeta.setLore(lore);
                }
                book.setItemMeta(bookMeta);
                gui.setItem(16, book); // Transaction history
            }).exceptionally(e -> {
                logger.severe("Error loading transaction history for GUI: " + e.getMessage());
                gui.setItem(16, createGuiItem(Material.BARRIER, "§cError loading history", Collections.singletonList("§7Please try again later.")));
                return null;
            });

        // Open the inventory for the player once all async data is loaded
        CompletableFuture.allOf(playerInfoFuture, topBalancesFuture, transactionHistoryFuture).thenRun(() -> {
            // Ensure inventory opening happens on the main server thread
            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("Cortex"), () -> {
                // Fill empty slots with glass panes
                for (int i = 0; i < gui.getSize(); i++) {
                    // Any slot still empty gets a pane, including one whose future never set an
                    // item.
                    if (gui.getItem(i) == null) {
                        gui.setItem(i, createGuiItem(Material.GRAY_STAINED_GLASS_PANE, " "));
                    }
                }
                // Opening happens inside runTask, on the server thread, after all three slots have
                // settled.
                player.openInventory(gui);
            });
        }).exceptionally(e -> {
            // This runs only if allOf itself fails. Each slot's own failure is already absorbed by
            // its exceptionally above.
            player.sendMessage("§cAn error occurred while preparing the GUI. Please try again.");
            logger.severe("Failed to open GUI due to async error: " + e.getMessage());
            return null;
        });
    }

    /**
     * Helper method to create a GUI item stack.
     */
    private ItemStack createGuiItem(Material material, String name, List<String> lore) {
        // The item meta can be null, which is why the name and lore are set only behind the null
        // check.
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Overloaded helper method for GUI items without lore.
     */
    private ItemStack createGuiItem(Material material, String name) {
        // An empty lore list is passed so the item shows just its name.
        return createGuiItem(material, name, Collections.emptyList());
    }

    /**
     * Handles clicks within the economy GUI.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks in other inventories pass through untouched.
        if (!event.getView().getTitle().equals("Cortex Coin Control")) {
            return;
        }
        // Every click in this screen is cancelled, so nothing can be taken or moved.
        event.setCancelled(true); // Prevent item movement
    }
}

/*
 * Shows a paged shop of cosmetics and runs purchases for each viewer. Opening resets the viewer to
 * the first page and starts three parallel fetches: the catalog, the owned cosmetics and the
 * showcase data. Once all three finish, the results are stored and the inventory is built and
 * opened on the server thread. A click either changes page, returns to the parent GUI, or buys an
 * item tagged by renderShopItem. After a purchase the service cache is cleared and the same
 * load-and-open path runs again, so ownership and balance reflect the purchase. Per-viewer state
 * lives in three UUID-keyed maps, while the catalog is one list field that is replaced on every
 * load.
 */
package io.cyrirex.cortex.showcase;

import io.cyrirex.cortex.gui.BaseGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Cosmetics Shop GUI.
 * Paginated catalog browser + purchase flow.
 */
public class CosmeticShopGui extends BaseGUI {

    private final ShowcaseService showcaseService;
    private final ShowcaseRepository showcaseRepository;

    /**
     * Replaced wholesale with the fetched list on each load; setupInventory and the Next-page
     * check read its size, so an empty catalog gives a shop with no items and no Next button.
     */
    private List<ShowcaseRepository.CosmeticEntry> catalog = new ArrayList<>();
    // The GUI is shared: per viewer, the cosmetics owned, the showcase (for the balance) and the page
    private final Map<UUID, List<ShowcaseRepository.CosmeticEntry>> owned = new ConcurrentHashMap<>();
    /**
     * These maps are written from the future's completion thread in loadAndOpen and read on the
     * server thread, which is why concurrent maps are used.
     */
    private final Map<UUID, ShowcaseData> showcaseData = new ConcurrentHashMap<>();
    /**
     * Zero-based page index per viewer; open sets it to 0, Previous clamps at 0, and Next adds 1
     * with no upper clamp of its own.
     */
    private final Map<UUID, Integer> pages = new ConcurrentHashMap<>();
    /**
     * Matches the 28 entries of contentSlots in setupInventory, four rows of seven; if one changes
     * without the other, catalog entries get skipped or repeated between pages.
     */
    private static final int ITEMS_PER_PAGE = 28;

    @Inject
    public CosmeticShopGui(Plugin plugin,
                           ShowcaseService showcaseService,
                           ShowcaseRepository showcaseRepository) {
        super(plugin);
        this.showcaseService    = showcaseService;
        this.showcaseRepository = showcaseRepository;
    }

    @Override
    public void open(Player player) {
        // Every open starts at page 0 and drops the previous inventory; the actual build happens
        // later in loadAndOpen, once the data has arrived.
        pages.put(player.getUniqueId(), 0);
        inventory = null;
        loadAndOpen(player);
    }

    private void loadAndOpen(Player player) {
        // The three requests start together; allOf below waits for all of them, so each join in
        // the callback returns at once without blocking.
        var catalogFuture = showcaseService.getCatalog();
        var ownedFuture   = showcaseService.getCosmetics(player.getUniqueId());
        var showcaseFuture = showcaseService.getShowcase(player.getUniqueId());

        CompletableFuture.allOf(catalogFuture, ownedFuture, showcaseFuture)
                .thenAccept(v -> {
                    catalog      = catalogFuture.join();
                    owned.put(player.getUniqueId(), ownedFuture.join());
                    showcaseData.put(player.getUniqueId(), showcaseFuture.join());
                    // The callback may run off the server thread, so building and opening the
                    // inventory are scheduled back onto it with runTask.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        setupInventory(player);
                        player.openInventory(inventory);
                    });
                })
                .exceptionally(ex -> {
                    // Reached when any of the three fetches fails or the callback itself throws;
                    // the player gets a chat message and no inventory is opened.
                    ex.printStackTrace();
                    Bukkit.getScheduler().runTask(plugin, () ->
                            player.sendMessage("§c[Shop] Failed to load cosmetics: " + ex.getMessage()));
                    return null;
                });
    }

    @Override
    protected void setupInventory(Player player) {
        // Missing state falls back: page 0, an empty owned list (every entry then shows as
        // buyable), and a null showcase, which only hides the balance item.
        int page = pages.getOrDefault(player.getUniqueId(), 0);
        List<ShowcaseRepository.CosmeticEntry> owned = this.owned.getOrDefault(player.getUniqueId(), List.of());
        ShowcaseData showcaseData = this.showcaseData.get(player.getUniqueId());
        // A fresh 54-slot inventory is created on each call; the title shows the page one-based,
        // so page index 1 reads "Page 2".
        inventory = Bukkit.createInventory(this, 54, "§a§l🏪 Cosmetics Shop §7(Page " + (page + 1) + ")");

        // Border
        for (int i = 0; i < 9; i++) inventory.setItem(i, createItem(Material.LIME_STAINED_GLASS_PANE, " "));
        for (int i = 45; i < 54; i++) inventory.setItem(i, createItem(Material.LIME_STAINED_GLASS_PANE, " "));
        // The top row (0-8) and bottom row (45-53) are filled above, and this loop fills columns 0
        // and 8 of rows 1-4 (slots 9, 17 through 36, 44). The items placed later at 4, 45, 49, 50
        // and 53 overwrite these panes, so the border must be drawn first.
        for (int row = 1; row < 5; row++) {
            inventory.setItem(row * 9, createItem(Material.LIME_STAINED_GLASS_PANE, " "));
            inventory.setItem(row * 9 + 8, createItem(Material.LIME_STAINED_GLASS_PANE, " "));
        }

        // Cosmetic items
        int[] contentSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
                              28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        // Worked example: with 60 catalog entries, page 2 starts at index 56, and the loop stops
        // after 4 items because 56+4 reaches the catalog size, leaving the other 24 slots empty.
        int startIndex = page * ITEMS_PER_PAGE;

        for (int i = 0; i < contentSlots.length && (startIndex + i) < catalog.size(); i++) {
            var entry = catalog.get(startIndex + i);
            inventory.setItem(contentSlots[i], renderShopItem(entry, owned));
        }

        // Navigation
        if (page > 0) inventory.setItem(45, createButton(Material.ARROW, "§e← Previous Page", "prev_page"));
        // Next appears only when entries remain past this page. With 60 entries, page 1 gives 56 <
        // 60, so it shows; page 2 gives 84, so it does not. This keeps the unclamped increment in
        // handleClick in range.
        if ((page + 1) * ITEMS_PER_PAGE < catalog.size()) {
            inventory.setItem(53, createButton(Material.ARROW, "§e→ Next Page", "next_page"));
        }

        addBackButton(49);

        // Coin balance display
        if (showcaseData != null) {
            // Whole amounts print without decimals and others with two, so 150.0 shows as 150 and
            // 12.5 as 12.50; the same rule formats price and balance after a purchase.
            double coins = showcaseData.getCoins();
            String coinStr = coins == Math.floor(coins) ? String.format("%.0f", coins) : String.format("%.2f", coins);
            inventory.setItem(50, createItem(Material.GOLD_INGOT,
                    "§6§lYour Balance",
                    "§e" + coinStr + " Cortex Coins",
                    "",
                    "§7Purchase cosmetics using",
                    "§7your Cortex Coins!"));
        }

        // Title item
        inventory.setItem(4, createItem(Material.EMERALD, "§a§lCosmetics Shop",
                "§7Browse and purchase cosmetics",
                "§7using your Cortex Coins!",
                "",
                "§e" + catalog.size() + " cosmetics available"));
    }

    @Override
    public void handleClick(Player player, int slot, ItemStack clicked) {
        // Clicks on empty slots carry no item and are ignored; otherwise the "action" tag set by
        // createButton selects the navigation branch.
        if (clicked == null) return;
        String action = getNBTTag(clicked, "action");

        if ("prev_page".equals(action)) {
            // Previous clamps at page 0; both page branches update the map first and then call
            // refresh.
            pages.put(player.getUniqueId(), Math.max(0, pages.getOrDefault(player.getUniqueId(), 0) - 1));
            refresh(player);
        } else if ("next_page".equals(action)) {
            pages.merge(player.getUniqueId(), 1, Integer::sum);
            refresh(player);
        } else if ("back".equals(action)) {
            openParentGUI(player);
        } else {
            // Purchase attempt
            String cosmeticId = getNBTTag(clicked, "shop_item");
            // Only unowned entries get a shop_item tag in renderShopItem, so border panes, the
            // balance and title items, and owned cosmetics all arrive here with a null id and do
            // nothing.
            if (cosmeticId != null) {
                player.sendMessage("§e[Shop] §7Processing purchase...");
                // The shop is closed while the purchase runs, so no further clicks reach the old
                // view; the result is handled back on the server thread.
                player.closeInventory();
                showcaseRepository.purchaseCosmetic(player.getUniqueId(), cosmeticId)
                        .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                            if (result.success) {
                                String itemName = result.displayName != null ? result.displayName : cosmeticId;
                                player.sendMessage("");
                                player.sendMessage("§a§l✦ PURCHASE COMPLETE §a§l✦");
                                player.sendMessage("§f  Item: §e" + itemName);
                                // Price and balance lines appear only for a positive price, so a
                                // free unlock prints just the item name and the vault notice.
                                if (result.price > 0) {
                                    String priceStr = result.price == Math.floor(result.price)
                                            ? String.format("%.0f", result.price) : String.format("%.2f", result.price);
                                    String balStr = result.newBalance == Math.floor(result.newBalance)
                                            ? String.format("%.0f", result.newBalance) : String.format("%.2f", result.newBalance);
                                    player.sendMessage("§c  -" + priceStr + " Cortex Coins");
                                    player.sendMessage("§7  New Balance: §6" + balStr + " Cortex Coins");
                                }
                                player.sendMessage("§a  Your new cosmetic is now in your Showcase Vault!");
                                player.sendMessage("");
                                player.playSound(player.getLocation(),
                                        Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);
                                // Clears the service's per-player cache before reloading;
                                // loadAndOpen then fetches everything again and reopens on the
                                // page the player was on, since it does not reset pages.
                                showcaseService.invalidateCache(player.getUniqueId());
                                loadAndOpen(player);
                            } else {
                                // On a refused purchase the repository's message is shown and the
                                // shop stays closed.
                                player.sendMessage("§c[Shop] §f" + result.message);
                            }
                        }))
                        .exceptionally(ex -> {
                            // Runs when the repository future completes exceptionally; only a
                            // generic chat message is sent and the shop is not reopened.
                            Bukkit.getScheduler().runTask(plugin, () ->
                                    player.sendMessage("§c[Shop] Transaction failed. Please try the web shop."));
                            return null;
                        });
            }
        }
    }

    private ItemStack renderShopItem(ShowcaseRepository.CosmeticEntry entry, List<ShowcaseRepository.CosmeticEntry> owned) {
        // Ownership is decided by matching cosmeticId against the viewer's owned list, one scan
        // per entry; owned items get lime dye, a green name, and no price or purchase tag.
        boolean isOwned = owned.stream().anyMatch(o -> o.cosmeticId.equals(entry.cosmeticId));
        Material mat = isOwned ? Material.LIME_DYE : Material.GRAY_DYE;

        List<String> lore = new ArrayList<>();
        lore.add("§7Type: §f" + (entry.cosmeticType != null ? entry.cosmeticType : "Cosmetic"));
        // Tiers 1 to 5 map to a colour and a name; any other value, such as 0 or 6, shows as gray
        // "Unknown".
        lore.add("§7Rarity: " + getRarityColor(entry.rarityTier) + getRarityName(entry.rarityTier));
        if (entry.description != null) {
            lore.add("");
            lore.add("§7" + entry.description);
        }
        lore.add("");
        if (isOwned) {
            lore.add("§a✦ OWNED");
        } else {
            lore.add("§7Price: §e" + entry.unlockCost + " Cortex Coins");
            lore.add("§e§lClick to purchase");
        }

        // Falls back to the raw cosmeticId when no display name is set.
        String name = (isOwned ? "§a" : "§f") + "§l" + (entry.displayName != null ? entry.displayName : entry.cosmeticId);
        ItemStack item = createItem(mat, name);
        ItemMeta meta = item.getItemMeta();
        meta.setLore(lore);
        // handleClick reads this tag to start a purchase, so leaving it off owned items makes them
        // unclickable for buying.
        if (!isOwned) addNBTTag(meta, "shop_item", entry.cosmeticId);
        item.setItemMeta(meta);
        return item;
    }

    private String getRarityColor(int tier) {
        return switch (tier) {
            case 1 -> "§f";
            case 2 -> "§a";
            case 3 -> "§9";
            case 4 -> "§5";
            case 5 -> "§6";
            default -> "§7";
        };
    }

    private String getRarityName(int tier) {
        return switch (tier) {
            case 1 -> "Common";
            case 2 -> "Uncommon";
            case 3 -> "Rare";
            case 4 -> "Epic";
            case 5 -> "Legendary";
            default -> "Unknown";
        };
    }
}

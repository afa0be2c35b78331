/*
 * Shows a player's owned cosmetics in a paged 54-slot chest view and reacts to clicks in it. One
 * instance serves many viewers and keeps each viewer's mode, page, cosmetic list and return editor
 * in maps keyed by UUID. Opening sets the mode, resets the page to 0 and calls loadAndOpen, which
 * syncs and fetches cosmetics asynchronously and then builds and opens the inventory on the main
 * thread through setupInventory. A click pages through the list, goes back, or hands the chosen
 * cosmetic to the waiting ShowcaseGui. In browsing mode it instead adds the cosmetic to the lowest
 * free cosmetic slot of the player's showcase and saves it.
 */
package io.cyrirex.cortex.showcase;

import io.cyrirex.cortex.gui.BaseGUI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class CollectionGui extends BaseGUI {

    private final ShowcaseService showcaseService;
    // The GUI is shared: per viewer, the cosmetics shown, the page, the slot picked for and the editor to return to
    private final Map<UUID, List<ShowcaseRepository.CosmeticEntry>> cosmetics = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> pages = new ConcurrentHashMap<>();
    /**
     * Equal to the 28 content slots in setupInventory; changing one without the other breaks
     * paging.
     */
    private static final int ITEMS_PER_PAGE = 28;
    /**
     * -1 means browsing; 0 or more is the zero-based showcase slot being filled.
     */
    private final Map<UUID, Integer> targetSlots = new ConcurrentHashMap<>();
    private final Map<UUID, ShowcaseGui> returnGuis = new ConcurrentHashMap<>();

    @Inject
    public CollectionGui(Plugin plugin, ShowcaseService showcaseService) {
        super(plugin);
        this.showcaseService = showcaseService;
    }

    /**
     * Open collection for browsing (no slot assignment)
     */
    public void openCollection(Player player) {
        // Browsing mode: a target of -1 and no return editor, so a later cosmetic click takes the
        // add-to-showcase path.
        targetSlots.put(player.getUniqueId(), -1);
        returnGuis.remove(player.getUniqueId());
        pages.put(player.getUniqueId(), 0);
        // The shared inventory field is cleared before loading; setupInventory creates a new one
        // for this viewer.
        this.inventory = null;
        loadAndOpen(player);
    }

    /**
     * Open collection for selecting a cosmetic to assign to a slot
     */
    public void openForSlotSelection(Player player, int slotIndex, ShowcaseGui returnGui) {
        // Remembers which slot and which editor to report back to when a cosmetic is clicked.
        targetSlots.put(player.getUniqueId(), slotIndex);
        returnGuis.put(player.getUniqueId(), returnGui);
        pages.put(player.getUniqueId(), 0);
        this.inventory = null;
        loadAndOpen(player);
    }

    /**
     * The sync must finish before the list is read; thenCompose chains the two futures so the
     * fetch waits for it.
     */
    private void loadAndOpen(Player player) {
        // Sync cosmetics first, then load
        showcaseService.syncCosmetics(player.getUniqueId())
            .thenCompose(synced -> showcaseService.getCosmetics(player.getUniqueId())
                .thenAccept(list -> {
                    cosmetics.put(player.getUniqueId(), list);
                    // Creating and opening the inventory is moved to the main thread with runTask,
                    // because these callbacks may run on another thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        setupInventory(player);
                        player.openInventory(inventory);
                    });
                }))
            .exceptionally(ex -> {
                // A failure in the sync, the fetch or the callback ends here; the player gets a
                // message on the main thread and no inventory opens.
                plugin.getLogger().warning("[SHOWCASE] Failed to load cosmetics: " + ex.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage("§c[Showcase] Failed to load your cosmetics."));
                return null;
            });
    }

    @Override
    protected void setupInventory(Player player) {
        int targetSlotIndex = targetSlots.getOrDefault(player.getUniqueId(), -1);
        int page = pages.getOrDefault(player.getUniqueId(), 0);
        List<ShowcaseRepository.CosmeticEntry> cosmetics = this.cosmetics.getOrDefault(player.getUniqueId(), List.of());
        // The title counts slots from 1, so target slot index 2 shows Slot #3.
        String title = targetSlotIndex >= 0
            ? "§6§lSelect a Cosmetic for Slot #" + (targetSlotIndex + 1)
            : "§6§l📦 My Collection §7(Page " + (page + 1) + ")";
        // Six rows of nine slots, with this GUI as the inventory holder.
        inventory = Bukkit.createInventory(this, 54, title);

        // Top border
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));
        }
        // Bottom border
        for (int i = 45; i < 54; i++) {
            inventory.setItem(i, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));
        }

        // Grid slots 10-16, 19-25, 28-34, 37-43
        int[] contentSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

        // Side borders
        inventory.setItem(9, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));
        inventory.setItem(18, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));
        inventory.setItem(27, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));
        inventory.setItem(36, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));
        inventory.setItem(17, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));
        inventory.setItem(26, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));
        inventory.setItem(35, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));
        inventory.setItem(44, createItem(Material.ORANGE_STAINED_GLASS_PANE, " "));

        // Render items for current page
        int startIndex = page * ITEMS_PER_PAGE;
        for (int i = 0; i < contentSlots.length && (startIndex + i) < cosmetics.size(); i++) {
            ShowcaseRepository.CosmeticEntry entry = cosmetics.get(startIndex + i);
            inventory.setItem(contentSlots[i], renderCosmetic(entry, targetSlotIndex));
        }

        // Navigation
        if (page > 0) {
            // The arrows at 45 and 53 overwrite bottom border panes placed earlier, as the info
            // sign does at slot 4, so the borders must be drawn first.
            inventory.setItem(45, createButton(Material.ARROW, "§e← Previous Page", "prev_page"));
        }
        // The next arrow appears only when a later page has items: for 60 entries page 1 checks 56
        // < 60 and shows it, while page 2 checks 84 < 60 and does not.
        if ((page + 1) * ITEMS_PER_PAGE < cosmetics.size()) {
            inventory.setItem(53, createButton(Material.ARROW, "§e→ Next Page", "next_page"));
        }
        // parentGUI comes from BaseGUI; the back button at slot 49 is added only when it is set.
        if (parentGUI != null) {
            addBackButton(49);
        }

        // Info item
        inventory.setItem(4, createItem(Material.OAK_SIGN, "§e§lCollection Info",
                "§7You own §d" + cosmetics.size() + " §7cosmetics.",
                "",
                targetSlotIndex >= 0
                    ? "§a§lClick §7a cosmetic to place it"
                    : "§a§lRight-click §7to add to showcase"));
    }

    @Override
    public void handleClick(Player player, int slot, ItemStack clicked) {
        if (clicked == null || clicked.getType() == Material.AIR) return;

        String action = getNBTTag(clicked, "action");
        if ("prev_page".equals(action)) {
            // Going back is clamped at page 0.
            pages.put(player.getUniqueId(), Math.max(0, pages.getOrDefault(player.getUniqueId(), 0) - 1));
            refresh(player);
        } else if ("next_page".equals(action)) {
            // Forward paging has no upper bound here; the next arrow only exists when
            // setupInventory found more items.
            pages.merge(player.getUniqueId(), 1, Integer::sum);
            refresh(player);
        } else if ("back".equals(action)) {
            openParentGUI(player);
        } else {
            // Cosmetic clicked
            String cosmeticId = getNBTTag(clicked, "cosmetic_id");
            int targetSlotIndex = targetSlots.getOrDefault(player.getUniqueId(), -1);
            ShowcaseGui returnGui = returnGuis.get(player.getUniqueId());
            // Items without a cosmetic_id tag do nothing.
            if (cosmeticId != null) {
                // Slot mode needs both a target index and a return editor; without the editor, the
                // click takes the browsing path.
                if (targetSlotIndex >= 0 && returnGui != null) {
                    // Selecting for a specific slot
                    returnGui.onCosmeticSelected(player, targetSlotIndex, cosmeticId);
                } else {
                    // Browsing mode: add to first free cosmetic slot
                    player.sendMessage("§e[Showcase] Adding cosmetic to your profile...");
                    showcaseService.getShowcase(player.getUniqueId()).thenAccept(data -> {
                        // Only the first element of the slot limits array bounds the search for a
                        // free cosmetic slot.
                        int maxSlots = showcaseService.getSlotLimits(player)[0];
                        Set<Integer> usedSlots = new HashSet<>();
                        boolean placed = false;
                        for (ShowcaseSlot s : data.getSlots()) {
                            if (s.getSlotType() == ShowcaseSlot.SlotType.COSMETIC) {
                                usedSlots.add(s.getSlotIndex());
                                // placed becomes true if any existing cosmetic slot already holds
                                // this id.
                                placed |= cosmeticId.equals(s.getCosmeticId());
                            }
                        }
                        int freeSlot = -1;
                        // The lowest unused index wins: used {0, 2} with a limit of 4 gives slot
                        // 1, and used {0, 1, 2, 3} gives -1.
                        for (int i = 0; i < maxSlots; i++) {
                            if (!usedSlots.contains(i)) { freeSlot = i; break; }
                        }
                        // The duplicate check comes first, so a cosmetic already shown reports
                        // that even when no slot is free.
                        if (placed) {
                            Bukkit.getScheduler().runTask(plugin, () ->
                                player.sendMessage("§e[Showcase] This cosmetic is already in your showcase."));
                        } else if (freeSlot == -1) {
                            Bukkit.getScheduler().runTask(plugin, () ->
                                player.sendMessage("§c[Showcase] No free cosmetic slots! Remove one first."));
                        } else {
                            ShowcaseSlot newSlot =
                                new ShowcaseSlot(freeSlot, ShowcaseSlot.SlotType.COSMETIC);
                            newSlot.setCosmeticId(cosmeticId);
                            // The new slot is appended to the fetched list, and the whole list is
                            // then saved.
                            data.getSlots().add(newSlot);
                            showcaseService.saveSlots(player.getUniqueId(), data.getSlots()).thenAccept(success -> {
                                // The cache is invalidated whether or not the save succeeded.
                                showcaseService.invalidateCache(player.getUniqueId());
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    if (success) {
                                        player.sendMessage("§a[Showcase] ✦ Cosmetic added to your profile!");
                                    } else {
                                        player.sendMessage("§c[Showcase] Failed to add cosmetic.");
                                    }
                                });
                            });
                        }
                    });
                }
            }
        }
    }

    private ItemStack renderCosmetic(ShowcaseRepository.CosmeticEntry entry, int targetSlotIndex) {
        // Null fields fall back: no type gives an armor stand and the label Cosmetic, and no
        // display name shows the raw cosmetic id.
        Material mat = getMaterialForType(entry.cosmeticType);
        String rarityColor = getRarityColor(entry.rarityTier);
        String rarityName = getRarityName(entry.rarityTier);

        List<String> lore = new ArrayList<>();
        lore.add("§7Type: §f" + (entry.cosmeticType != null ? entry.cosmeticType : "Cosmetic"));
        lore.add("§7Rarity: " + rarityColor + rarityName);
        if (entry.description != null) {
            lore.add("");
            lore.add("§7" + entry.description);
        }
        if (entry.source != null) {
            lore.add("");
            lore.add("§7Obtained via: §e" + entry.source);
        }
        if (entry.inShowcase) {
            lore.add("");
            lore.add("§a✦ Currently in your showcase");
        }
        lore.add("");
        if (targetSlotIndex >= 0) {
            lore.add("§e§lClick to select");
        } else {
            lore.add("§e§lRight-click to add to showcase");
        }

        ItemStack item = createItem(mat, rarityColor + "§l" + 
                (entry.displayName != null ? entry.displayName : entry.cosmeticId));
        ItemMeta meta = item.getItemMeta();
        meta.setLore(lore);
        // handleClick reads this tag to know which cosmetic was clicked.
        addNBTTag(meta, "cosmetic_id", entry.cosmeticId);
        item.setItemMeta(meta);
        return item;
    }

    Material getMaterialForType(String type) {
        if (type == null) return Material.ARMOR_STAND;
        // Matching ignores case, so hat and HAT both map to a leather helmet; unknown types get
        // the armor stand.
        return switch (type.toUpperCase()) {
            case "HAT" -> Material.LEATHER_HELMET;
            case "CAPE", "BACK" -> Material.ELYTRA;
            case "WINGS" -> Material.FEATHER;
            case "AURA", "PARTICLE" -> Material.BLAZE_POWDER;
            case "PET" -> Material.LEAD;
            case "TRAIL" -> Material.END_ROD;
            default -> Material.ARMOR_STAND;
        };
    }

    String getRarityColor(int tier) {
        // Tiers 1 to 5 have their own colour; any other value, including 0 or a negative, gets the
        // default.
        return switch (tier) {
            case 1 -> "§f";
            case 2 -> "§a";
            case 3 -> "§9";
            case 4 -> "§5";
            case 5 -> "§6";
            default -> "§7";
        };
    }

    String getRarityName(int tier) {
        // Uses the same 1 to 5 range as getRarityColor, so the colour and the name agree.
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

/*
 * The GUI is shared by all players, so per-player state lives in two collections keyed by the
 * viewer's UUID: the showcase data on show, and whether that view is the player's own editor.
 * openEditor and openViewer load data from ShowcaseService. Back on the main thread they store it,
 * build the 54-slot inventory in setupInventory and open it. Clicks act only in editor mode:
 * cosmetic slots hand off to CollectionGui, item slots deposit or withdraw through VaultService,
 * and the privacy button updates the config. Slot changes go through saveAndReopen, while privacy
 * goes through updateConfig; both then reopen the editor, which loads the data again.
 */
package io.cyrirex.cortex.showcase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.cyrirex.cortex.gui.BaseGUI;

import java.util.ArrayList;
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
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * Showcase profile GUI.
 * - Editor (/showcase): the player's own cosmetic and item slots, privacy toggle.
 * - Viewer (/showcase <player>): another player's profile, read-only.
 *
 * Layout: 6 rows, border in the profile's border style,
 * cosmetic slots in rows 1-2, item slots in rows 3-4.
 */
public class ShowcaseGui extends BaseGUI {

    private final ShowcaseService showcaseService;
    private final VaultService vaultService;
    private final CollectionGui collectionGui;

    // The GUI is shared: per player, the showcase shown and whether it is their own editor
    private final Map<UUID, ShowcaseData> shown = new ConcurrentHashMap<>();
    /**
     * A UUID in this set means its current view is its own editor. handleClick ignores every
     * action otherwise, so viewing someone else's showcase cannot change it.
     */
    private final Set<UUID> editing = ConcurrentHashMap.newKeySet();

    /**
     * Columns 1 to 7 of rows 1 and 2 in the 9-wide grid, using slot = row*9 + column, so 10 = 1*9
     * + 1. Item slots use the same columns in rows 3 and 4. Data index i maps to entry i of the
     * array.
     */
    private static final int[] COSMETIC_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
    private static final int[] ITEM_SLOTS = {28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
    private static final int HEAD_SLOT = 4;
    private static final int PRIVACY_SLOT = 48;
    private static final int STATS_SLOT = 49;
    private static final int INFO_SLOT = 50;

    @Inject
    public ShowcaseGui(Plugin plugin, ShowcaseService showcaseService, VaultService vaultService, CollectionGui collectionGui) {
        super(plugin);
        this.showcaseService = showcaseService;
        this.vaultService = vaultService;
        this.collectionGui = collectionGui;
    }

    @Override
    public void open(Player player) {
        // Opening through the base API always shows the caller's own editor.
        openEditor(player);
    }

    /**
     * Open the player's own showcase editor.
     */
    public void openEditor(Player player) {
        UUID uuid = player.getUniqueId();
        // The loaded data may arrive on another thread, so storing state, building and opening are
        // pushed back to the main thread. The two state collections are filled before
        // setupInventory, which reads them.
        showcaseService.getShowcase(uuid).thenAccept(data -> runSync(() -> {
            shown.put(uuid, data);
            editing.add(uuid);
            setupInventory(player);
            player.openInventory(inventory);
        })).exceptionally(ex -> {
            plugin.getLogger().warning("[SHOWCASE] Failed to load showcase: " + ex.getMessage());
            runSync(() -> player.sendMessage("§c[Showcase] Failed to load your showcase."));
            return null;
        });
    }

    /**
     * Open another player's showcase, read-only.
     */
    public void openViewer(Player viewer, UUID target) {
        UUID viewerUuid = viewer.getUniqueId();
        // A player viewing their own UUID skips the privacy check and does not add a view.
        boolean own = viewerUuid.equals(target);
        showcaseService.getShowcase(target).thenAccept(data -> runSync(() -> {
            // Privacy is checked after loading. A private showcase only gets a message; the state
            // collections and any open inventory stay unchanged.
            if (!data.isPublic() && !own) {
                viewer.sendMessage("§c[Showcase] This showcase is private.");
                return;
            }
            shown.put(viewerUuid, data);
            // Clearing the editor flag is what makes this view read-only, even when players view
            // their own showcase.
            editing.remove(viewerUuid);
            setupInventory(viewer);
            viewer.openInventory(inventory);
            if (!own) {
                showcaseService.recordView(target);
            }
        })).exceptionally(ex -> {
            plugin.getLogger().warning("[SHOWCASE] Failed to load showcase: " + ex.getMessage());
            runSync(() -> viewer.sendMessage("§c[Showcase] Failed to load that showcase."));
            return null;
        });
    }

    /**
     * Called by CollectionGui when a cosmetic was picked for a slot.
     */
    public void onCosmeticSelected(Player player, int slotIndex, String cosmeticId) {
        // Loads the showcase again instead of using the stored data, replaces any cosmetic at that
        // index so only one remains, and saves. The index is zero-based, so index 0 is announced
        // as slot #1.
        UUID uuid = player.getUniqueId();
        showcaseService.getShowcase(uuid).thenAccept(data -> {
            data.getSlots().removeIf(s -> s.getSlotType() == ShowcaseSlot.SlotType.COSMETIC && s.getSlotIndex() == slotIndex);
            ShowcaseSlot slot = new ShowcaseSlot(slotIndex, ShowcaseSlot.SlotType.COSMETIC);
            slot.setCosmeticId(cosmeticId);
            data.getSlots().add(slot);
            saveAndReopen(player, data, "§a[Showcase] ✦ Cosmetic placed in slot #" + (slotIndex + 1) + "!");
        }).exceptionally(ex -> {
            plugin.getLogger().warning("[SHOWCASE] Failed to place cosmetic: " + ex.getMessage());
            runSync(() -> player.sendMessage("§c[Showcase] Failed to place the cosmetic."));
            return null;
        });
    }

    @Override
    protected void setupInventory(Player player) {
        // Needs openEditor or openViewer to have stored data for this player first.
        ShowcaseData data = shown.get(player.getUniqueId());
        boolean editor = editing.contains(player.getUniqueId());
        String name = editor ? player.getName() : (data.getPlayerName() != null ? data.getPlayerName() : "Unknown");

        // Passing this as the holder leads clicks back to this GUI. The inventory field is
        // replaced on every build.
        inventory = Bukkit.createInventory(this, 54,
                editor ? "§d§l⭐ My Showcase" : "§5§l✦ " + name + "'s Showcase");

        // Border in the profile's style
        Material border = getBorderMaterial(data.getBorderStyle());
        // Fills the top row (0 to 8), the bottom row (45 to 53), and columns 0 and 8 of rows 1 to
        // 4, such as 9 and 17, leaving a 7 by 4 interior.
        for (int i = 0; i < 9; i++) inventory.setItem(i, createItem(border, " "));
        for (int i = 45; i < 54; i++) inventory.setItem(i, createItem(border, " "));
        for (int row = 1; row < 5; row++) {
            inventory.setItem(row * 9, createItem(border, " "));
            inventory.setItem(row * 9 + 8, createItem(border, " "));
        }

        inventory.setItem(HEAD_SLOT, renderHead(data, name));

        // Cosmetic slots
        int cosmeticCount = editor ? Math.min(showcaseService.getCosmeticSlotCount(player), COSMETIC_SLOTS.length) : COSMETIC_SLOTS.length;
        for (int i = 0; i < cosmeticCount; i++) {
            ShowcaseSlot slot = findSlot(data, ShowcaseSlot.SlotType.COSMETIC, i);
            if (slot != null) {
                // Viewers get plain items with no action tag, so clicking them does nothing.
                inventory.setItem(COSMETIC_SLOTS[i], renderCosmetic(slot, editor ? "cosmetic_" + i : null));
            } else if (editor) {
                inventory.setItem(COSMETIC_SLOTS[i], createButton(Material.GRAY_DYE,
                        "§7Cosmetic Slot #" + (i + 1) + " §8(empty)", "cosmetic_" + i,
                        "§7Pick one of your cosmetics",
                        "§7to show in this slot.",
                        "",
                        "§e▶ Click to choose"));
            }
        }

        // Item slots
        int itemCount = editor ? Math.min(showcaseService.getItemSlotCount(player), ITEM_SLOTS.length) : ITEM_SLOTS.length;
        for (int i = 0; i < itemCount; i++) {
            ShowcaseSlot slot = findSlot(data, ShowcaseSlot.SlotType.ITEM, i);
            // An item entry without a vault id is drawn as empty, while a cosmetic entry is drawn
            // whenever it exists.
            if (slot != null && slot.getVaultItemId() != null) {
                inventory.setItem(ITEM_SLOTS[i], renderVaultItem(slot, editor ? "item_" + i : null));
            } else if (editor) {
                inventory.setItem(ITEM_SLOTS[i], createButton(Material.GRAY_DYE,
                        "§7Item Slot #" + (i + 1) + " §8(empty)", "item_" + i,
                        "§7Hold an item in your hand",
                        "§7and click to put it on display.",
                        "",
                        "§e▶ Click to deposit held item"));
            }
        }

        // The privacy and info buttons appear only in the editor; stats appear in both modes.
        if (editor) {
            inventory.setItem(PRIVACY_SLOT, data.isPublic()
                    ? createButton(Material.LIME_DYE, "§a§lVisibility: Public", "privacy",
                        "§7Everyone can view your showcase.",
                        "",
                        "§e▶ Click to make it private")
                    : createButton(Material.RED_DYE, "§c§lVisibility: Private", "privacy",
                        "§7Only you can view your showcase.",
                        "",
                        "§e▶ Click to make it public"));
            inventory.setItem(INFO_SLOT, createItem(Material.OAK_SIGN, "§e§lEdit Your Profile",
                    "§7Title: §d" + (data.getTitle() != null ? data.getTitle() : "§8none"),
                    "§7Border: §f" + data.getBorderStyle(),
                    "",
                    "§e/showcase title <text>",
                    "§e/showcase bio <text>",
                    "§e/showcase border <style>",
                    "§7Styles: DEFAULT, GOLD, DIAMOND,",
                    "§7EMERALD, NETHER, OCEAN"));
        }
        inventory.setItem(STATS_SLOT, renderStats(data));
    }

    @Override
    public void handleClick(Player player, int slot, ItemStack clicked) {
        // Only tagged items act, so border panes and the head are ignored. The next checks also
        // drop clicks from a viewer and from a player with no stored data.
        if (clicked == null) return;
        String action = getNBTTag(clicked, "action");
        if (action == null) return;

        UUID uuid = player.getUniqueId();
        ShowcaseData data = shown.get(uuid);
        if (data == null || !editing.contains(uuid)) return;

        if (action.startsWith("cosmetic_")) {
            // The number after the prefix is the zero-based index written by setupInventory, so
            // item_3 is the fourth item slot.
            int index = Integer.parseInt(action.substring("cosmetic_".length()));
            collectionGui.setParentGUI(this);
            collectionGui.openForSlotSelection(player, index, this);
        } else if (action.startsWith("item_")) {
            int index = Integer.parseInt(action.substring("item_".length()));
            ShowcaseSlot itemSlot = findSlot(data, ShowcaseSlot.SlotType.ITEM, index);
            // A filled slot means take it back: the withdraw must succeed before the entry is
            // removed and saved. An empty slot instead deposits the item in the main hand.
            if (itemSlot != null && itemSlot.getVaultItemId() != null) {
                // Give the item back and free the slot
                vaultService.withdrawItem(player, itemSlot.getVaultItemId()).thenAccept(success -> {
                    if (!success) return;
                    data.getSlots().remove(itemSlot);
                    saveAndReopen(player, data, null);
                });
            } else {
                ItemStack held = player.getInventory().getItemInMainHand();
                // An empty hand is refused before any vault call is made.
                if (held == null || held.getType() == Material.AIR) {
                    player.sendMessage("§c[Showcase] Hold the item you want to display in your main hand.");
                    return;
                }
                vaultService.depositHeldItem(player).thenAccept(vaultItemId -> {
                    // A non-positive id means no vault item was produced, so the slots stay
                    // unchanged.
                    if (vaultItemId <= 0) return;
                    data.getSlots().removeIf(s -> s.getSlotType() == ShowcaseSlot.SlotType.ITEM && s.getSlotIndex() == index);
                    ShowcaseSlot newSlot = new ShowcaseSlot(index, ShowcaseSlot.SlotType.ITEM);
                    newSlot.setVaultItemId(vaultItemId);
                    data.getSlots().add(newSlot);
                    saveAndReopen(player, data, "§a[Showcase] ✦ Item placed in slot #" + (index + 1) + "!");
                });
            }
        } else if ("privacy".equals(action)) {
            // The new value is flipped from the stored data. The editor reopens after the update
            // whether it worked or not, so the button shows the loaded state.
            boolean makePublic = !data.isPublic();
            showcaseService.updateConfig(uuid, data.getTitle(), data.getBio(), data.getBorderStyle(), makePublic)
                    .thenAccept(success -> runSync(() -> {
                        player.sendMessage(success
                                ? "§a[Showcase] ✦ Your showcase is now " + (makePublic ? "§apublic" : "§cprivate") + "§a."
                                : "§c[Showcase] Failed to change visibility.");
                        openEditor(player);
                    }));
        }
    }

    /**
     * Saves the whole slot list, reports failure or the optional success message, and then reopens
     * the editor, which loads the data again rather than reusing this copy.
     */
    private void saveAndReopen(Player player, ShowcaseData data, String successMessage) {
        showcaseService.saveSlots(player.getUniqueId(), data.getSlots()).thenAccept(success -> runSync(() -> {
            if (!success) {
                player.sendMessage("§c[Showcase] Failed to save your showcase.");
            } else if (successMessage != null) {
                player.sendMessage(successMessage);
            }
            openEditor(player);
        })).exceptionally(ex -> {
            plugin.getLogger().warning("[SHOWCASE] Failed to save slots: " + ex.getMessage());
            runSync(() -> player.sendMessage("§c[Showcase] Failed to save your showcase."));
            return null;
        });
    }

    /**
     * Linear search that returns the first entry matching both type and index, or null.
     */
    private ShowcaseSlot findSlot(ShowcaseData data, ShowcaseSlot.SlotType type, int index) {
        for (ShowcaseSlot s : data.getSlots()) {
            if (s.getSlotType() == type && s.getSlotIndex() == index) return s;
        }
        return null;
    }

    // ---- Rendering ----

    private ItemStack renderHead(ShowcaseData data, String name) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setDisplayName("§e§l" + name);

        List<String> lore = new ArrayList<>();
        if (data.getTitle() != null) lore.add("§d" + data.getTitle());
        if (data.getBio() != null) {
            for (String line : wrap(data.getBio(), 36)) lore.add("§7§o" + line);
        }
        // The blank separator is added only when a title or bio line came before it.
        if (!lore.isEmpty()) lore.add("");
        lore.add("§7Rank: §f" + (data.getRank() != null ? data.getRank() : "Member"));
        lore.add("§7Level: §a" + data.getGlobalLevel() + " §8(" + data.getGlobalXp() + " XP)");
        lore.add("§7Playtime: §f" + formatPlaytime(data.getTotalPlaytime()));
        lore.add("§7Coins: §6" + formatNumber(data.getCoins()));
        lore.add("§7Views: §b" + data.getViews());
        meta.setLore(lore);

        // Applies the owner's skin to the head. Any error is ignored and the plain head is kept.
        try {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(data.getPlayerUuid()));
        } catch (Exception ignored) {}
        head.setItemMeta(meta);
        return head;
    }

    private ItemStack renderCosmetic(ShowcaseSlot slot, String action) {
        String rarityColor = collectionGui.getRarityColor(slot.getRarityTier());
        // The name falls back from cosmetic name to label to cosmetic id.
        String displayName = slot.getCosmeticName() != null ? slot.getCosmeticName()
                : (slot.getLabel() != null ? slot.getLabel() : slot.getCosmeticId());

        List<String> lore = new ArrayList<>();
        lore.add("§7Type: §f" + (slot.getCosmeticType() != null ? slot.getCosmeticType() : "Cosmetic"));
        lore.add("§7Rarity: " + rarityColor + collectionGui.getRarityName(slot.getRarityTier()));
        if (action != null) {
            lore.add("");
            lore.add("§e▶ Click to change");
        }

        String itemName = rarityColor + "§l" + displayName;
        String[] loreLines = lore.toArray(new String[0]);
        Material mat = collectionGui.getMaterialForType(slot.getCosmeticType());
        // Editor cosmetics become tagged buttons; viewer cosmetics are plain items without the
        // click hint.
        return action != null ? createButton(mat, itemName, action, loreLines) : createItem(mat, itemName, loreLines);
    }

    private ItemStack renderVaultItem(ShowcaseSlot slot, String action) {
        Material mat = Material.PAPER;
        int amount = 1;
        String name = null;
        List<String> lore = new ArrayList<>();

        if (slot.getItemDisplayJson() != null) {
            // itemDisplayJson must hold a JSON object. Missing or null keys keep the defaults:
            // paper, amount 1, no name and no lore.
            JsonObject display = JsonParser.parseString(slot.getItemDisplayJson()).getAsJsonObject();
            if (has(display, "material")) {
                try {
                    // An unknown material name keeps paper instead of failing.
                    mat = Material.valueOf(display.get("material").getAsString());
                } catch (IllegalArgumentException ignored) {}
            }
            // The amount is at least 1, so 0 or -3 becomes 1.
            if (has(display, "amount")) amount = Math.max(1, display.get("amount").getAsInt());
            if (has(display, "name")) name = display.get("name").getAsString();
            if (has(display, "lore")) {
                for (JsonElement line : display.getAsJsonArray("lore")) lore.add(line.getAsString());
            }
            if (has(display, "enchanted") && display.get("enchanted").getAsBoolean()) lore.add("§b✦ Enchanted");
        }
        if (action != null) {
            lore.add("");
            lore.add("§e▶ Click to take it back");
        }

        ItemStack item = new ItemStack(mat, amount);
        ItemMeta meta = item.getItemMeta();
        // Name and lore from the JSON are set as given, without the & translation that createItem
        // applies.
        if (name != null) meta.setDisplayName(name);
        meta.setLore(lore);
        // The item is built by hand rather than with createButton so it keeps the stored amount
        // and raw text, while still carrying the action tag.
        if (action != null) addNBTTag(meta, "action", action);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack renderStats(ShowcaseData data) {
        List<String> lore = new ArrayList<>();
        // Each category becomes a heading followed by its indented stats, in the map's own
        // iteration order.
        for (Map.Entry<String, Map<String, Double>> category : data.getStats().entrySet()) {
            lore.add("§e" + category.getKey());
            for (Map.Entry<String, Double> stat : category.getValue().entrySet()) {
                lore.add("§7  " + stat.getKey() + ": §f" + formatNumber(stat.getValue()));
            }
        }
        if (lore.isEmpty()) lore.add("§7No stats yet.");
        return createItem(Material.BOOK, "§b§lStats", lore.toArray(new String[0]));
    }

    private boolean has(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull();
    }

    /**
     * Greedy wrap that starts a new line when the next word plus its joining space would pass the
     * width. With width 36, a 30-character line and a 6-character word break, since 30 + 6 + 1 =
     * 37. A word longer than the width stays whole on its own line.
     */
    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    private String formatNumber(double value) {
        // Whole values print without decimals and others with two, both in the default locale;
        // 1500.0 gives 1500 and 2.5 gives 2.50.
        return value == Math.floor(value) ? String.format("%.0f", value) : String.format("%.2f", value);
    }

    private String formatPlaytime(long seconds) {
        // Whole hours, then the leftover minutes, with seconds dropped; 3725 seconds gives 1h 2m.
        return (seconds / 3600) + "h " + (seconds % 3600 / 60) + "m";
    }

    private Material getBorderMaterial(String style) {
        // Matching ignores case. Null, DEFAULT and any unlisted style all give the same purple
        // pane.
        if (style == null) return Material.PURPLE_STAINED_GLASS_PANE;
        return switch (style.toUpperCase()) {
            case "GOLD" -> Material.YELLOW_STAINED_GLASS_PANE;
            case "DIAMOND" -> Material.CYAN_STAINED_GLASS_PANE;
            case "EMERALD" -> Material.LIME_STAINED_GLASS_PANE;
            case "NETHER" -> Material.RED_STAINED_GLASS_PANE;
            case "OCEAN" -> Material.BLUE_STAINED_GLASS_PANE;
            default -> Material.PURPLE_STAINED_GLASS_PANE;
        };
    }
}

/*
 * Builds the main cosmetics menu: a purple-bordered 54-slot inventory with a player head and five
 * buttons, each tagged with an action string. The head is placed with placeholder lore, then
 * filled in asynchronously once both the player's showcase data and cosmetics list arrive. A click
 * reads the action tag and either hands the player to the shop, collection or browser GUI after
 * registering this hub as its parent, opens the showcase editor, or prints a guide in chat.
 */
package io.cyrirex.cortex.showcase;

import io.cyrirex.cortex.gui.BaseGUI;

import java.util.List;

import javax.inject.Inject;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * Cosmetics Hub GUI — the central hub for all cosmetics functionality.
 * 
 * Opened by /cosmetics. Provides navigation to:
 * - 🏪 Cosmetics Shop (purchase with Cortex Coins)
 * - 📦 My Collection (view owned cosmetics)
 * - 🌍 Player Showcase Browser (browse other players' profiles)
 * - ⭐ My Showcase Profile editor
 * - ℹ How Cosmetics Work (guide in chat)
 * 
 * Uses a 54-slot layout with a purple border.
 */
public class CosmeticsHubGui extends BaseGUI {

    private final ShowcaseService showcaseService;
    private final CollectionGui collectionGui;
    private final CosmeticShopGui cosmeticShopGui;
    private final PlayerBrowserGui playerBrowserGui;
    private final ShowcaseGui showcaseGui;

    // Slot constants
    private static final int SHOP_SLOT = 20;
    /**
     * All six slots sit inside the border, so isBorderSlot never claims them; for example, 20 is
     * row 2, column 2, and 13 is row 1, column 4.
     */
    private static final int COLLECTION_SLOT = 22;
    private static final int HEAD_SLOT = 13;
    private static final int BROWSER_SLOT = 29;
    private static final int INFO_SLOT = 33;
    private static final int PROFILE_SLOT = 31;

    @Inject
    public CosmeticsHubGui(Plugin plugin,
                           ShowcaseService showcaseService,
                           CollectionGui collectionGui,
                           CosmeticShopGui cosmeticShopGui,
                           PlayerBrowserGui playerBrowserGui,
                           ShowcaseGui showcaseGui) {
        super(plugin);
        this.showcaseService = showcaseService;
        this.collectionGui = collectionGui;
        this.cosmeticShopGui = cosmeticShopGui;
        this.playerBrowserGui = playerBrowserGui;
        this.showcaseGui = showcaseGui;
    }

    @Override
    public void open(Player player) {
        // Drops the inventory built for any earlier viewer before delegating to BaseGUI.open;
        // setupInventory always creates a new one with this player's name and head.
        inventory = null;
        super.open(player);
    }

    @Override
    protected void setupInventory(Player player) {
        inventory = Bukkit.createInventory(this, 54, "§5§l✦ Cosmetics Hub");

        // Border
        for (int i = 0; i < 54; i++) {
            // isBorderSlot picks rows 0 and 5 and columns 0 and 8, so the loop fills the 26 outer
            // slots and leaves the four-by-seven interior free for the buttons.
            if (isBorderSlot(i)) {
                inventory.setItem(i, createItem(Material.PURPLE_STAINED_GLASS_PANE, " "));
            }
        }

        // ── Player Info Head (top center) ──────────────────────────────────
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // The lore starts with Loading placeholders, which the asynchronous lookup at the end of
        // this method replaces.
        SkullMeta skullMeta = (SkullMeta) head.getItemMeta();
        skullMeta.setDisplayName("§d§lWelcome, §f" + player.getName() + "§d§l!");
        skullMeta.setLore(List.of(
                "§7Your personal cosmetics hub.",
                "",
                "§7Cosmetics owned: §dLoading...",
                "§7Showcase views: §bLoading..."
        ));
        // Any exception while setting the skin owner is swallowed, so the head is still placed,
        // only without the player's skin.
        try {
            skullMeta.setOwningPlayer(player);
        } catch (Exception ignored) {}
        head.setItemMeta(skullMeta);
        inventory.setItem(HEAD_SLOT, head);

        // ── 🏪 Cosmetics Shop ──────────────────────────────────────────────
        inventory.setItem(SHOP_SLOT, createButton(Material.EMERALD_BLOCK,
                "§a§l🏪 Cosmetics Shop", "shop",
                "§7Browse and purchase cosmetics",
                "§7with your Cortex Coins!",
                "",
                "§e▶ Click to open"));

        // ── 📦 My Collection ───────────────────────────────────────────────
        inventory.setItem(COLLECTION_SLOT, createButton(Material.CHEST,
                "§6§l📦 My Collection", "collection",
                "§7View all your unlocked cosmetics.",
                "§7Right-click items to add them",
                "§7to your Showcase Profile!",
                "",
                "§e▶ Click to open"));

        // ── 🌍 Player Showcase Browser ─────────────────────────────────────
        inventory.setItem(BROWSER_SLOT, createButton(Material.COMPASS,
                "§b§l🌍 Player Showcase Browser", "browser",
                "§7Explore other players' public",
                "§7showcase profiles!",
                "",
                "§e▶ Click to browse"));

        // ── ⭐ My Showcase Profile ─────────────────────────────────────────
        inventory.setItem(PROFILE_SLOT, createButton(Material.NETHER_STAR,
                "§e§l⭐ My Showcase Profile", "profile",
                "§7Quick access to edit your",
                "§7public showcase profile.",
                "",
                "§e▶ Click to open"));

        // ── ℹ️ Info ────────────────────────────────────────────────────────
        inventory.setItem(INFO_SLOT, createButton(Material.BOOK,
                "§f§lℹ How Cosmetics Work", "info",
                "§7Learn about cosmetics, how to",
                "§7obtain them, and how to show",
                "§7them off to other players!",
                "",
                "§e▶ Click to learn more"));

        // Load cosmetics count and showcase views for the head
        Inventory hub = inventory;
        // The lookup works on the inventory built here, held in hub, rather than reading the field
        // later, because the field is replaced each time setupInventory runs. thenCombine waits
        // for both the showcase and the cosmetics list, and the head edit is scheduled onto the
        // server thread.
        showcaseService.getShowcase(player.getUniqueId()).thenCombine(
                showcaseService.getCosmetics(player.getUniqueId()),
                (data, cosmetics) -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Reads the head back from hub and rewrites its lore with the real counts;
                        // if the slot has been emptied meanwhile, nothing is changed.
                        ItemStack updatedHead = hub.getItem(HEAD_SLOT);
                        if (updatedHead != null) {
                            SkullMeta meta = (SkullMeta) updatedHead.getItemMeta();
                            meta.setLore(List.of(
                                    "§7Your personal cosmetics hub.",
                                    "",
                                    "§7Cosmetics owned: §d" + cosmetics.size(),
                                    "§7Showcase views: §b" + data.getViews()
                            ));
                            updatedHead.setItemMeta(meta);
                        }
                    });
                    return null;
                }
        ).exceptionally(ex -> {
            // If either lookup fails, the combine function never runs, so the head keeps its
            // Loading lore and only a warning is logged.
            plugin.getLogger().warning("[COSMETICS HUB] Failed to load player data: " + ex.getMessage());
            return null;
        });
    }

    @Override
    public void handleClick(Player player, int slot, ItemStack clicked) {
        if (clicked == null) return;
        String action = getNBTTag(clicked, "action");
        // Border panes and the head carry no action tag and stop here; an unrecognised action
        // falls through the switch with no effect.
        if (action == null) return;

        switch (action) {
            case "shop" -> {
                // Registering this hub as parent is what lets the shop's back button, via
                // openParentGUI, return here; the shop's own open also resets it to page 0.
                cosmeticShopGui.setParentGUI(this);
                cosmeticShopGui.open(player);
            }
            case "collection" -> {
                collectionGui.setParentGUI(this);
                collectionGui.openCollection(player);
            }
            case "browser" -> {
                playerBrowserGui.setParentGUI(this);
                playerBrowserGui.open(player);
            }
            case "profile" -> {
                // Unlike the other three targets, the editor is opened without setting a parent.
                showcaseGui.openEditor(player);
            }
            case "info" -> {
                // Show brief info via chat
                showInfoPage(player);
            }
        }
    }

    private void showInfoPage(Player player) {
        // Closes the hub before writing the guide to chat; nothing here reopens it afterwards.
        player.closeInventory();
        player.sendMessage("\u00a75\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        player.sendMessage("§d§l  ✦ COSMETICS GUIDE ✦");
        player.sendMessage("\u00a75\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        player.sendMessage("");
        player.sendMessage("§e  What are Cosmetics?");
        player.sendMessage("§7  Cosmetics are special items that let");
        player.sendMessage("§7  you customize your look across all servers!");
        player.sendMessage("");
        player.sendMessage("§e  How to Get Cosmetics:");
        player.sendMessage("§7  🏪 §fCosmetics Shop §7- Buy with Cortex Coins");
        player.sendMessage("§7  🎁 §fBattle Pass §7- Earn through the pass tiers");
        player.sendMessage("§7  📦 §fCrates §7- Open crates with keys");
        player.sendMessage("§7  🎉 §fEvents §7- Limited-time event rewards");
        player.sendMessage("");
        player.sendMessage("§e  How to Show Off:");
        player.sendMessage("§7  Use §d/showcase §7to edit your public profile.");
        player.sendMessage("§7  Add cosmetics to your showcase slots so");
        player.sendMessage("§7  other players can see them when they click");
        player.sendMessage("§7  your name in chat!");
        player.sendMessage("");
        player.sendMessage("\u00a75\u00a7l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
    }

    private boolean isBorderSlot(int slot) {
        // Worked example: slot 17 gives row 1, column 8, so it is border; slot 20 gives row 2,
        // column 2, so it is not.
        int row = slot / 9;
        int col = slot % 9;
        return row == 0 || row == 5 || col == 0 || col == 8;
    }
}

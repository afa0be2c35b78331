/*
 * Shows public player showcases as pages in a 54-slot chest inventory, with up to 28 player heads
 * on each page. Opening starts the viewer at page 1 and asks ShowcaseService for that page. The
 * asynchronous JSON reply is parsed into per-viewer entries and a page count, and then the
 * inventory is built and opened on the main thread. The maps are keyed by viewer UUID, so one
 * instance can track many viewers. Each load rebuilds the inventory field. Arrow clicks change the
 * stored page and reload it, and clicking a head opens that player's showcase in ShowcaseGui.
 */
package io.cyrirex.cortex.showcase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.cyrirex.cortex.gui.BaseGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * Browse public player showcases with pagination.
 * Layout: 6 rows, showcase heads in center 4 rows.
 */
public class PlayerBrowserGui extends BaseGUI {

    private final ShowcaseService showcaseService;
    private final ShowcaseGui showcaseGui;
    // The GUI is shared: per viewer, the page shown, the page count and the entries of that page
    private final Map<UUID, Integer> pages = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> pageCounts = new ConcurrentHashMap<>();
    private final Map<UUID, List<BrowserEntry>> viewerEntries = new ConcurrentHashMap<>();

    @Inject
    public PlayerBrowserGui(Plugin plugin, ShowcaseService showcaseService, ShowcaseGui showcaseGui) {
        super(plugin);
        this.showcaseService = showcaseService;
        this.showcaseGui = showcaseGui;
    }

    @Override
    public void open(Player player) {
        // Every fresh open starts again at page 1, even if the viewer had paged further before.
        // The inventory field is cleared until the new reply has been built.
        pages.put(player.getUniqueId(), 1);
        inventory = null;
        loadAndOpen(player);
    }

    private void loadAndOpen(Player player) {
        // The page size of 28 matches the 28 content slots filled in setupInventory, so one reply
        // fills exactly one page.
        showcaseService.browseProfiles(pages.get(player.getUniqueId()), 28, null).thenAccept(json -> {
            parseResponse(player.getUniqueId(), json);
            // The future may complete off the server thread, and Bukkit inventory work belongs on
            // the main thread, so building and opening are scheduled there after parsing.
            Bukkit.getScheduler().runTask(plugin, () -> {
                setupInventory(player);
                player.openInventory(inventory);
            });
        }).exceptionally(ex -> {
            // This catches failures from the fetch and also from parsing inside thenAccept.
            // Returning null completes the chain normally once the viewer has been told.
            plugin.getLogger().warning("[SHOWCASE] Failed to load player showcases: " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage("§c[Showcase] Failed to load player showcases."));
            return null;
        });
    }

    @Override
    protected void setupInventory(Player player) {
        // These defaults apply before any reply has been parsed for this viewer: page 1 of 1 with
        // no entries.
        int page = pages.getOrDefault(player.getUniqueId(), 1);
        int totalPages = pageCounts.getOrDefault(player.getUniqueId(), 1);
        List<BrowserEntry> entries = viewerEntries.getOrDefault(player.getUniqueId(), List.of());
        inventory = Bukkit.createInventory(this, 54,
                "§b§l🌍 Player Showcases §7(Page " + page + "/" + totalPages + ")");

        // Border: top row + bottom row + sides
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, createItem(Material.CYAN_STAINED_GLASS_PANE, " "));
        }
        for (int i = 45; i < 54; i++) {
            inventory.setItem(i, createItem(Material.CYAN_STAINED_GLASS_PANE, " "));
        }
        // Rows 1 to 4 get panes only in columns 0 and 8 (for row 2, slots 18 and 26), which leaves
        // the seven inner columns free for content.
        for (int row = 1; row < 5; row++) {
            inventory.setItem(row * 9, createItem(Material.CYAN_STAINED_GLASS_PANE, " "));
            inventory.setItem(row * 9 + 8, createItem(Material.CYAN_STAINED_GLASS_PANE, " "));
        }

        // Content slots (28 slots in the 4x7 grid)
        int[] contentSlots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };

        // The loop stops at whichever runs out first. With 10 entries, only slots 10 to 16 and 19
        // to 21 get heads, and the remaining content slots stay empty.
        for (int i = 0; i < contentSlots.length && i < entries.size(); i++) {
            BrowserEntry entry = entries.get(i);
            inventory.setItem(contentSlots[i], renderPlayerEntry(entry));
        }

        // Pagination
        if (page > 1) {
            // Slot 45 and slot 53 overwrite bottom-border panes. On page 1 of 1 neither arrow
            // appears.
            inventory.setItem(45, createButton(Material.ARROW, "§e← Previous Page", "prev_page"));
        }
        if (page < totalPages) {
            inventory.setItem(53, createButton(Material.ARROW, "§e→ Next Page", "next_page"));
        }

        // Slot 49 is the centre of the bottom row and replaces a border pane there.
        addBackButton(49);

        // Info
        inventory.setItem(4, createItem(Material.COMPASS, "§b§lPlayer Showcases",
                "§7Browse public player profiles!",
                "§7Click a player to view their",
                "§7showcase profile."));
    }

    @Override
    public void handleClick(Player player, int slot, ItemStack clicked) {
        if (clicked == null)
            return;
        String action = getNBTTag(clicked, "action");

        if ("prev_page".equals(action)) {
            // The page is clamped so it never drops below 1. Next has no clamp here because its
            // button is only placed while page < totalPages.
            pages.put(player.getUniqueId(), Math.max(1, pages.getOrDefault(player.getUniqueId(), 1) - 1));
            loadAndOpen(player);
        } else if ("next_page".equals(action)) {
            pages.merge(player.getUniqueId(), 1, Integer::sum);
            loadAndOpen(player);
        } else if ("back".equals(action)) {
            openParentGUI(player);
        } else {
            // Any other click counts only if the item carries a player_uuid tag. A value that is
            // not a valid UUID throws IllegalArgumentException and the click is ignored.
            String targetUuid = getNBTTag(clicked, "player_uuid");
            if (targetUuid != null) {
                try {
                    showcaseGui.openViewer(player, UUID.fromString(targetUuid));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    private ItemStack renderPlayerEntry(BrowserEntry entry) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setDisplayName("§e§l" + (entry.playerName != null ? entry.playerName : "Unknown"));

        List<String> lore = new ArrayList<>();
        if (entry.rank != null)
            lore.add("§7Rank: §f" + entry.rank);
        if (entry.title != null)
            lore.add("§7Title: §d" + entry.title);
        lore.add("§7Views: §b" + entry.views);
        lore.add("");
        lore.add("§e▶ Click to view showcase");
        meta.setLore(lore);

        // When the profile had no player_uuid, entry.uuid is "", so UUID.fromString throws and the
        // head keeps the default skin.
        try {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(entry.uuid)));
        } catch (Exception ignored) {
        }

        // handleClick reads these tags back to open the clicked player's showcase.
        addNBTTag(meta, "player_uuid", entry.uuid);
        addNBTTag(meta, "action", "browser_view_player");
        head.setItemMeta(meta);
        return head;
    }

    private void parseResponse(UUID viewer, JsonObject json) {
        List<BrowserEntry> entries = new ArrayList<>();
        // A fresh list replaces the viewer's entries before the null check, so a null reply shows
        // an empty page rather than the previous one.
        viewerEntries.put(viewer, entries);
        if (json == null)
            return;

        if (json.has("profiles") && json.get("profiles").isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray("profiles")) {
                JsonObject p = el.getAsJsonObject();
                BrowserEntry entry = new BrowserEntry();
                // A missing player_uuid becomes "", which later fails UUID parsing, so that head
                // cannot be opened.
                entry.uuid = p.has("player_uuid") ? p.get("player_uuid").getAsString() : "";
                entry.playerName = p.has("last_known_name") && !p.get("last_known_name").isJsonNull()
                        ? p.get("last_known_name").getAsString()
                        : "Unknown";
                entry.rank = p.has("rank") && !p.get("rank").isJsonNull() ? p.get("rank").getAsString() : null;
                entry.title = p.has("title") && !p.get("title").isJsonNull() ? p.get("title").getAsString() : null;
                // A views value that is not numeric makes getAsInt throw, which sends the whole
                // load to the exceptionally handler.
                entry.views = p.has("views") ? p.get("views").getAsInt() : 0;
                entries.add(entry);
            }
        }
        if (json.has("pagination") && json.get("pagination").isJsonObject()) {
            JsonObject pagination = json.getAsJsonObject("pagination");
            // The page count is only updated when a pagination object is present. A totalPages of
            // 0 becomes 1, so the title reads "Page 1/1".
            pageCounts.put(viewer, pagination.has("totalPages") ? Math.max(1, pagination.get("totalPages").getAsInt()) : 1);
        }
    }

    /**
     * Holds one parsed profile. rank and title stay null when absent, which omits their lore
     * lines.
     */
    private static class BrowserEntry {
        String uuid;
        String playerName;
        String rank;
        String title;
        int views;
    }
}

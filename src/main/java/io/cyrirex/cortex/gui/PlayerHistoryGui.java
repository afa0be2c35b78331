/*
 * Shows a staff member one player's history across three tabs (notes, reports, punishments) and
 * lets them add a note through chat. openHistory stores a HistoryContext per staff member and
 * opens the screen. setupInventory then draws the tabs and starts loadContentAsync, which reads
 * data off the server thread and fills slots 18 to 44 back on it. Tab clicks change the context's
 * tab and refresh the screen. The add-note button marks the staff member in awaitingNoteInput, so
 * onChat captures their next chat line, saves it, and reopens the notes tab.
 */
package io.cyrirex.cortex.gui;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.cyrirex.cortex.player.PlayerRepository;
import io.cyrirex.cortex.punishment.PunishmentManager;
import io.cyrirex.cortex.reports.ReportService;
import io.cyrirex.cortex.util.ColorUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

@Singleton
public class PlayerHistoryGui extends BaseGUI implements Listener {

    private final PlayerRepository playerRepository;
    private final ReportService reportService;
    private final PunishmentManager punishmentManager;

    /**
     * Note times show month, day, hours and minutes in the server's default zone, without the
     * year.
     */
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("MM/dd HH:mm").withZone(ZoneId.systemDefault());

    // Context for the active GUI session for each staff member
    private final Map<UUID, HistoryContext> contextMap = new HashMap<>();
    
    // Chat input handling
    private final Map<UUID, UUID> awaitingNoteInput = new ConcurrentHashMap<>();

    @Inject
    public PlayerHistoryGui(Plugin plugin, PlayerRepository playerRepository, ReportService reportService, PunishmentManager punishmentManager) {
        super(plugin);
        this.playerRepository = playerRepository;
        this.reportService = reportService;
        this.punishmentManager = punishmentManager;
        
        // Register self as Listener for chat events
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * A new context replaces any earlier one for this staff member, so the chosen tab is the one
     * drawn.
     */
    public void openHistory(Player staff, UUID targetUuid, String targetName, HistoryTab tab) {
        contextMap.put(staff.getUniqueId(), new HistoryContext(targetUuid, targetName, tab));
        open(staff);
    }

    @Override
    protected void setupInventory(Player staff) {
        HistoryContext context = contextMap.get(staff.getUniqueId());
        // Without a context nothing is built, so openHistory must run before open.
        if (context == null) return;

        // Create inventory
        this.inventory = Bukkit.createInventory(this, 54, ChatColor.DARK_GRAY + "History: " + context.targetName);
        
        // Setup static elements immediately
        updateTabs(context.tab);
        
        // Load content asynchronously
        loadContentAsync(staff, context);
        
        // The back button is added after the async load has only been started, so it appears
        // before the content arrives.
        addBackButton();
    }

    /**
     * Slots 0 to 2 hold the tabs. The active tab gets a different material and bold green text,
     * and row 1 (slots 9 to 17) is a pane separator.
     */
    private void updateTabs(HistoryTab currentTab) {
        // Row 1 (Top) - Tabs
        inventory.setItem(0, createButton(
            currentTab == HistoryTab.NOTES ? Material.WRITABLE_BOOK : Material.BOOK, 
            (currentTab == HistoryTab.NOTES ? "&a&l" : "&7") + "Staff Notes", 
            "tab_notes", 
            "&7View and add staff notes"));
            
        inventory.setItem(1, createButton(
            currentTab == HistoryTab.REPORTS ? Material.FILLED_MAP : Material.PAPER, 
            (currentTab == HistoryTab.REPORTS ? "&a&l" : "&7") + "Reports", 
            "tab_reports", 
            "&7View reports involving this player"));
            
        inventory.setItem(2, createButton(
            currentTab == HistoryTab.PUNISHMENTS ? Material.NETHERITE_AXE : Material.IRON_AXE, 
            (currentTab == HistoryTab.PUNISHMENTS ? "&a&l" : "&7") + "Punishments", 
            "tab_punishments", 
            "&7View punishment history"));

        // Separator
        for (int i = 9; i < 18; i++) {
            inventory.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
    }
    
    private void loadContentAsync(Player staff, HistoryContext context) {
        Inventory inventory = this.inventory; // this viewer's screen; the next viewer's open replaces the field
        // The repository read runs off the server thread. Items are only built here and are placed
        // later on the server thread.
        runAsync(() -> {
            List<ItemStack> items = new ArrayList<>();
            
            switch (context.tab) {
                case NOTES:
                    // Each note becomes one paper item, showing its author's last known name and
                    // its time.
                    List<PlayerRepository.NoteData> notes = playerRepository.getNotes(context.targetUuid);
                    for (PlayerRepository.NoteData note : notes) {
                        items.add(createItem(Material.PAPER, 
                            "&eNote #" + note.id,
                            "&7By: &f" + Bukkit.getOfflinePlayer(note.staffUuid).getName(),
                            "&7Time: &f" + dateFormat.format(Instant.ofEpochMilli(note.timestamp)),
                            "",
                            "&f" + note.note));
                    }
                    break;
                case REPORTS:
                    items.add(createItem(Material.BARRIER, "&cReports not yet linked"));
                    break;
                case PUNISHMENTS:
                    items.add(createItem(Material.BARRIER, "&cPunishments not yet linked"));
                    break;
            }
            
            // Placing items goes back to the server thread, into the inventory captured above.
            runSync(() -> {
                // Clear previous content area
                for (int i = 18; i < 45; i++) {
                    // The content area is emptied first so items from the previous tab do not
                    // linger.
                    inventory.setItem(i, null);
                }
                // Add note button only on the notes tab
                if (context.tab == HistoryTab.NOTES) {
                    // Slot 49 holds the add-note button on the notes tab and is emptied on the
                    // other tabs.
                    inventory.setItem(49, createButton(
                        Material.EMERALD, 
                        "&a&lAdd New Note", 
                        "add_note", 
                        "&7Click to type a note in chat"));
                } else {
                    inventory.setItem(49, null);
                }
                
                // The content area is slots 18 to 44, room for 27 items. With 30 notes, only the
                // first 27 are shown.
                int slot = 18;
                for (ItemStack item : items) {
                    if (slot >= 45) break; // Limit to the content area
                    inventory.setItem(slot++, item);
                }
            });
        });
    }

    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        // Untagged items and clicks without a context are ignored.
        String action = getNBTTag(clicked, "action");
        if (action == null) return;
        
        HistoryContext context = contextMap.get(staff.getUniqueId());
        if (context == null) return;

        switch (action) {
            case "tab_notes":
                // The context is mutable, so setting the tab and calling refresh rebuilds the
                // screen and reloads the content for the new tab.
                context.tab = HistoryTab.NOTES;
                refresh(staff);
                break;
            case "tab_reports":
                context.tab = HistoryTab.REPORTS;
                refresh(staff);
                break;
            case "tab_punishments":
                context.tab = HistoryTab.PUNISHMENTS;
                refresh(staff);
                break;
            case "add_note":
                staff.closeInventory();
                staff.sendMessage(ColorUtil.info("Type your note in chat (or type 'cancel'):"));
                // The staff member's next chat message is taken as a note on this target.
                awaitingNoteInput.put(staff.getUniqueId(), context.targetUuid);
                break;
        }
    }
    
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Chat from anyone not awaiting a note passes through unchanged.
        if (!awaitingNoteInput.containsKey(player.getUniqueId())) return;
        
        // Intercept chat
        event.setCancelled(true);
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        // The entry is removed before the cancel check, so exactly one message is consumed either
        // way. The map is concurrent because this chat event is handled off the server thread.
        UUID targetUuid = awaitingNoteInput.remove(player.getUniqueId());
        
        // "cancel" in any letter case ends the prompt without saving anything.
        if (message.equalsIgnoreCase("cancel")) {
            player.sendMessage(ColorUtil.info("Note creation cancelled."));
            return;
        }
        
        // The note is saved off the server thread, then the confirmation and reopening happen back
        // on it.
        runAsync(() -> {
            playerRepository.addNote(targetUuid, player.getUniqueId(), message);
            runSync(() -> {
                player.sendMessage(ColorUtil.success("Note added successfully!"));
                // Reopen GUI
                String targetName = Bukkit.getOfflinePlayer(targetUuid).getName();
                // The target's name can come back null, so "Unknown" stands in for it in the
                // title.
                openHistory(player, targetUuid, targetName != null ? targetName : "Unknown", HistoryTab.NOTES);
            });
        });
    }

    /**
     * Per-staff screen state. The tab field is changed in place by handleClick, so the context
     * outlives each refresh.
     */
    private static class HistoryContext {
        UUID targetUuid;
        String targetName;
        HistoryTab tab;

        HistoryContext(UUID targetUuid, String targetName, HistoryTab tab) {
            this.targetUuid = targetUuid;
            this.targetName = targetName;
            this.tab = tab;
        }
    }

    /**
     * Selects which content loadContentAsync builds and which tab is highlighted.
     */
    public enum HistoryTab {
        NOTES, REPORTS, PUNISHMENTS
    }
}

/*
 * Routes inventory clicks for the staff tools to the right handler. Clicks in inventories whose
 * holder is a BaseGUI are cancelled at once and checked against the view the player actually has
 * open. Empty slots are dropped, slot 45 is offered as a back button, and a permission check keyed
 * on the item's "action" tag runs before the GUI's own handleClick is called. Other inventories
 * are matched by their colored title: the online-players view and the paged player manager open a
 * player-data view from a clicked head, and the player manager also pages through lore markers.
 * Player-data actions take the target's UUID and name from the lore of the item in slot 53.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.listeners.ChatInputListener;
import io.cyrirex.cortex.player.PlayerRepository;
import io.cyrirex.cortex.punishment.PunishmentManager;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * One shared listener; every field is an injected GUI or service used only to dispatch clicks, so
 * it keeps no per-player state of its own.
 */
@Singleton
public class StaffGuiListener implements Listener {

    private final StaffHubGui staffHubGui;
    private final PlayerDataGui playerDataGui;
    private final OnlinePlayersGui onlinePlayersGui;
    private final AllPlayersGui allPlayersGui;
    private final PlayerRepository playerRepository;
    /**
     * Used by the note action to capture the staff member's next chat line as the note text.
     */
    private final ChatInputListener chatInputListener;
    private final PunishmentManager punishmentManager;
    private final ActiveReportsGui activeReportsGui;
    /**
     * Opens the punishment selection for a target whose UUID and name come from the slot-53 marker
     * item.
     */
    private final PunishGuiManager punishGuiManager;

    @Inject
    public StaffGuiListener(StaffHubGui staffHubGui,
            PlayerDataGui playerDataGui,
            OnlinePlayersGui onlinePlayersGui,
            AllPlayersGui allPlayersGui,
            PlayerRepository playerRepository,
            ChatInputListener chatInputListener,
            PunishmentManager punishmentManager,
            ActiveReportsGui activeReportsGui,
            PunishGuiManager punishGuiManager) {
        this.staffHubGui = staffHubGui;
        this.playerDataGui = playerDataGui;
        this.onlinePlayersGui = onlinePlayersGui;
        this.allPlayersGui = allPlayersGui;
        this.playerRepository = playerRepository;
        this.chatInputListener = chatInputListener;
        this.punishmentManager = punishmentManager;
        this.activeReportsGui = activeReportsGui;
        this.punishGuiManager = punishGuiManager;
    }

    /**
     * HIGH runs after LOWEST, LOW and NORMAL handlers, so the cancel decisions made here override
     * theirs.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players can be routed; any other clicking entity is ignored and the event is left
        // untouched.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        ItemStack clicked = event.getCurrentItem();
        // getSlot indexes the clicked inventory, while getInventory below is the top inventory of
        // the view, so a click in the player's own inventory under a BaseGUI is still cancelled
        // and routed, with the slot then indexing that lower inventory.
        int slot = event.getSlot();

        // Check if holder is a BaseGUI
        if (event.getInventory().getHolder() instanceof BaseGUI) {
            // Cancel event immediately (security)
            event.setCancelled(true);

            // The simple class name is used only in debug output.
            BaseGUI gui = (BaseGUI) event.getInventory().getHolder();
            String guiName = gui.getClass().getSimpleName();

            // Make sure the clicked view is the one the player actually has open (security)
            if (!player.getOpenInventory().equals(event.getView())) {
                // The event is already cancelled, so returning here still keeps items from moving.
                getLogger()
                        .warning("[SECURITY] Player " + player.getName()
                                + " clicked GUI they don't have open - packet exploit attempt?");
                return;
            }

            System.out.println("[GUI-DEBUG] " + player.getName() + " clicked slot " + slot + " in " + guiName);

            if (clicked != null && clicked.getType() != Material.AIR) {
                System.out.println("[GUI-DEBUG]   Item: " + clicked.getType());
            }

            // Ignore empty slots
            if (clicked == null || clicked.getType() == Material.AIR) {
                // An empty slot carries no tag and has nothing to route, and the click stays
                // cancelled.
                return;
            }

            // Handle back button
            if (slot == 45) {
                // Slot 45 acts as back only when the item's tag is exactly "back"; any other item
                // there falls through to the permission check and the GUI handler.
                String action = gui.getNBTTag(clicked, "action");
                if ("back".equals(action)) {
                    System.out.println("[GUI-DEBUG] Back button clicked, returning to parent GUI");
                    gui.openParentGUI(player);
                    return;
                }
            }

            // Validate permissions before processing
            String action = gui.getNBTTag(clicked, "action");
            // Items without an action tag skip the check and still reach handleClick. For example,
            // "punish_ban" clicked by a player without cortex.staff.ban stops here with a chat
            // message and a logged warning.
            if (action != null && !hasPermissionForAction(player, action)) {
                player.sendMessage(ChatColor.RED + "You don't have permission to do that!");
                getLogger()
                        .warning("[SECURITY] " + player.getName() + " attempted action without permission: " + action);
                return;
            }

            // Delegate to GUI-specific handler
            gui.handleClick(player, slot, clicked, event.getClick());
            return;
        }

        // ===== LEGACY CUSTOM GUIS =====
        String title = event.getView().getTitle();

        // Reached only when the top inventory's holder is not a BaseGUI; these views are
        // recognized by their title text alone.
        System.out.println("[GUI-DEBUG-LEGACY] Click on non-BaseGUI:");
        System.out.println("  Player: " + player.getName());
        System.out.println("  Title: " + title);
        System.out.println("  Slot: " + slot);

        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        // Check OnlinePlayers GUI
        if (title.equals(ChatColor.BLUE + "Online Players")) {
            // The exact blue-prefixed title must match, and the click is cancelled only then, so
            // unrelated inventories keep their normal click behavior.
            event.setCancelled(true);
            System.out.println("[GUI-DEBUG] OnlinePlayers click at slot " + slot);

            // Only player heads lead anywhere; the owner profile in the skull supplies the
            // target's UUID and name.
            if (clicked.getType() == Material.PLAYER_HEAD) {
                SkullMeta meta = (SkullMeta) clicked.getItemMeta();
                if (meta != null && meta.getOwningPlayer() != null) {
                    OfflinePlayer target = meta.getOwningPlayer();
                    // The current view is closed before the player-data view is opened for the
                    // target.
                    player.closeInventory();
                    playerDataGui.openPlayerData(player, target.getUniqueId(), target.getName());
                }
            }
            return;
        }

        // Check AllPlayers GUI
        if (title.startsWith(ChatColor.BLUE + "Player Manager")) {
            // startsWith, so a title with extra text after "Player Manager" still matches.
            event.setCancelled(true);
            System.out.println("[CORTEX GUI DEBUG] AllPlayers click at slot " + slot);
            handleAllPlayersClick(player, slot, event.getInventory(), clicked);
            return;
        }
    }

    /**
     * A head opens the player-data view whatever its slot. Any other item counts as a control only
     * at slots 45, 49 and 53, and all other clicks do nothing.
     */
    private void handleAllPlayersClick(Player player, int slot, Inventory inv, ItemStack clicked) {
        if (clicked.getType() == Material.PLAYER_HEAD) {
            SkullMeta meta = (SkullMeta) clicked.getItemMeta();
            if (meta != null && meta.getOwningPlayer() != null) {
                OfflinePlayer target = meta.getOwningPlayer();
                player.closeInventory();
                playerDataGui.openPlayerData(player, target.getUniqueId(), target.getName());
                System.out.println("[CORTEX GUI DEBUG] Opening PlayerData for " + target.getName());
            }
        } else {
            // Handle control slots
            switch (slot) {
                // The target page is read from the button, not computed here: the lore must be
                // "__PAGE__" followed by the page number. For example, lore ["__PAGE__", "2"]
                // opens page 2, and a button whose lore lacks the marker does nothing.
                case 45: // Previous page
                    if (clicked.hasItemMeta() && clicked.getItemMeta().hasLore()) {
                        List<String> lore = clicked.getItemMeta().getLore();
                        if (lore.size() >= 2 && lore.get(0).equals("__PAGE__")) {
                            try {
                                int page = Integer.parseInt(lore.get(1));
                                allPlayersGui.openPlayerManager(player, page);
                                System.out.println("[CORTEX GUI DEBUG] Navigate to page " + page);
                            } catch (NumberFormatException e) {
                                // A non-numeric second lore line is logged and reported to the
                                // player, and the current page stays open.
                                System.err.println("[CORTEX GUI] Invalid page number in lore: " + lore.get(1));
                                player.sendMessage(ChatColor.RED + "Error: Invalid page number");
                            }
                        }
                    }
                    break;
                case 49: // Close
                    player.closeInventory();
                    System.out.println("[CORTEX GUI DEBUG] Close button clicked");
                    break;
                // Same lore format as the previous-page button; the page number stored in the
                // button decides the direction.
                case 53: // Next page
                    if (clicked.hasItemMeta() && clicked.getItemMeta().hasLore()) {
                        List<String> lore = clicked.getItemMeta().getLore();
                        if (lore.size() >= 2 && lore.get(0).equals("__PAGE__")) {
                            try {
                                int page = Integer.parseInt(lore.get(1));
                                allPlayersGui.openPlayerManager(player, page);
                                System.out.println("[CORTEX GUI DEBUG] Navigate to page " + page);
                            } catch (NumberFormatException e) {
                                System.err.println("[CORTEX GUI] Invalid page number in lore: " + lore.get(1));
                                player.sendMessage(ChatColor.RED + "Error: Invalid page number");
                            }
                        }
                    }
                    break;
            }
        }
    }

    private void handlePlayerDataClick(Player staff, int slot, Inventory inv) {
        System.out.println("[CORTEX GUI DEBUG] PlayerData action slot: " + slot);

        switch (slot) {
            // Only this branch checks that the lore has at least two lines before reading them.
            case 38: // Punish
                // Retrieve target info from item at slot 53 (marker)
                ItemStack marker = inv.getItem(53);
                if (marker != null && marker.hasItemMeta() && marker.getItemMeta().hasLore()) {
                    List<String> lore = marker.getItemMeta().getLore();
                    if (lore.size() >= 2) {
                        String targetUuidStr = lore.get(0);
                        String targetName = lore.get(1);

                        try {
                            // UUID.fromString throws IllegalArgumentException for malformed text,
                            // which the catch turns into a chat error.
                            UUID targetUuid = UUID.fromString(targetUuidStr);

                            staff.closeInventory();
                            // Open the full punishment selection GUI
                            punishGuiManager.openPunishmentGui(staff, targetUuid, targetName);

                            System.out.println("[CORTEX GUI DEBUG] Opening punish GUI for " + targetName);
                        } catch (IllegalArgumentException e) {
                            staff.sendMessage(ChatColor.RED + "Error: Invalid player UUID");
                        }
                    }
                }
                break;

            case 40: // Check Alts
                ItemStack markerAlts = inv.getItem(53);
                if (markerAlts != null && markerAlts.hasItemMeta() && markerAlts.getItemMeta().hasLore()) {
                    String targetUuidStr = markerAlts.getItemMeta().getLore().get(0);
                    String targetName = markerAlts.getItemMeta().getLore().get(1);
                    try {
                        UUID targetUuid = UUID.fromString(targetUuidStr);
                        staff.closeInventory();
                        staff.sendMessage(ChatColor.GRAY + "Searching for alts of " + ChatColor.YELLOW + targetName
                                + ChatColor.GRAY + "...");

                        // The IP and alt lookups run off the main thread; the plugin handle needed
                        // for scheduling is looked up by the name "Cortex".
                        Bukkit.getScheduler().runTaskAsynchronously(
                                Bukkit.getPluginManager().getPlugin("Cortex"),
                                () -> {
                                    // Alts are the accounts that share the target's last known IP;
                                    // with no stored IP the search ends after one message.
                                    String ip = playerRepository.getLastIp(targetUuid);
                                    if (ip == null) {
                                        staff.sendMessage(ChatColor.RED + "Could not find IP for " + targetName);
                                        return;
                                    }
                                    List<String> alts = playerRepository.getAlts(ip);
                                    // List.remove drops the first entry equal to the target's
                                    // name, so the target is not listed as its own alt.
                                    alts.remove(targetName); // Remove self

                                    // The result is reported from a main-thread task. For example,
                                    // if getAlts returns [Target, A, B], removal leaves two
                                    // entries and the message reads "Found 2 potential alts",
                                    // followed by "A, B".
                                    Bukkit.getScheduler().runTask(
                                            Bukkit.getPluginManager().getPlugin("Cortex"),
                                            () -> {
                                                if (alts.isEmpty()) {
                                                    staff.sendMessage(
                                                            ChatColor.GREEN + "No alts found for " + targetName + ".");
                                                } else {
                                                    staff.sendMessage(ChatColor.RED + "Found " + alts.size()
                                                            + " potential alts for " + targetName + ":");
                                                    staff.sendMessage(ChatColor.GRAY + String.join(", ", alts));
                                                }
                                            });
                                });
                    } catch (Exception e) {
                        staff.sendMessage(ChatColor.RED + "Error checking alts.");
                        e.printStackTrace();
                    }
                }
                break;

            case 42: // View Reports
                ItemStack markerRep = inv.getItem(53);
                if (markerRep != null && markerRep.hasItemMeta() && markerRep.getItemMeta().hasLore()) {
                    String targetUuidStr = markerRep.getItemMeta().getLore().get(0);
                    String targetName = markerRep.getItemMeta().getLore().get(1);
                    try {
                        UUID targetUuid = UUID.fromString(targetUuidStr);
                        staff.closeInventory();
                        // The view is closed first, then the reports view is opened for this one
                        // target.
                        activeReportsGui.openPlayerReportsGui(staff, targetUuid, targetName);
                    } catch (Exception e) {
                        staff.sendMessage(ChatColor.RED + "Error viewing reports.");
                    }
                }
                break;

            case 47: // Inventory
                ItemStack markerInv = inv.getItem(53);
                if (markerInv != null && markerInv.hasItemMeta() && markerInv.getItemMeta().hasLore()) {
                    String targetUuidStr = markerInv.getItemMeta().getLore().get(0);
                    try {
                        UUID targetUuid = UUID.fromString(targetUuidStr);
                        // Bukkit.getPlayer returns null for an offline UUID, so both viewing the
                        // inventory and teleporting require the target to be online.
                        Player target = Bukkit.getPlayer(targetUuid);
                        if (target != null) {
                            // Opens the target's own player inventory rather than a copy, so
                            // changes made in it affect the target directly.
                            staff.openInventory(target.getInventory());
                        } else {
                            staff.sendMessage(ChatColor.RED + "Player is offline.");
                        }
                    } catch (Exception e) {
                        staff.sendMessage(ChatColor.RED + "Error opening inventory.");
                    }
                }
                break;

            case 49: // Teleport
                ItemStack markerTp = inv.getItem(53);
                if (markerTp != null && markerTp.hasItemMeta() && markerTp.getItemMeta().hasLore()) {
                    String targetUuidStr = markerTp.getItemMeta().getLore().get(0);
                    try {
                        UUID targetUuid = UUID.fromString(targetUuidStr);
                        Player target = Bukkit.getPlayer(targetUuid);
                        if (target != null) {
                            // Teleports to the target's current location, sends the confirmation
                            // and then closes the view.
                            staff.teleport(target.getLocation());
                            staff.sendMessage(ChatColor.GREEN + "Teleported to " + target.getName());
                            staff.closeInventory();
                        } else {
                            staff.sendMessage(ChatColor.RED + "Player is offline.");
                        }
                    } catch (Exception e) {
                        staff.sendMessage(ChatColor.RED + "Error teleporting.");
                    }
                }
                break;

            case 51: // Add Note
                ItemStack markerNote = inv.getItem(53);
                if (markerNote != null && markerNote.hasItemMeta() && markerNote.getItemMeta().hasLore()) {
                    String targetUuidStr = markerNote.getItemMeta().getLore().get(0);
                    String targetName = markerNote.getItemMeta().getLore().get(1);
                    try {
                        UUID targetUuid = UUID.fromString(targetUuidStr);
                        staff.closeInventory();
                        staff.sendMessage(ChatColor.YELLOW + "Enter note for " + targetName + ":");
                        staff.sendMessage(ChatColor.GRAY + "(Type in chat, or 'cancel' to abort)");

                        // The callback receives the staff member's next chat message. "cancel" in
                        // any letter case aborts; any other text is stored as a STAFF_NOTE
                        // authored by the staff member.
                        chatInputListener.requestInput(staff, (message) -> {
                            if (message.equalsIgnoreCase("cancel")) {
                                staff.sendMessage(ChatColor.RED + "Note cancelled.");
                            } else {
                                // The success message runs only after the future from addNote
                                // completes normally; a failed future sends nothing.
                                punishmentManager.addNote(targetUuid, staff.getUniqueId(), "STAFF_NOTE", message)
                                        .thenRun(() -> staff.sendMessage(ChatColor.GREEN + "Note added successfully."));
                            }
                        });
                    } catch (Exception e) {
                        staff.sendMessage(ChatColor.RED + "Error initiating note.");
                    }
                }
                break;
        }
    }

    /**
     * Checks if a player has permission to perform a GUI action.
     */
    private boolean hasPermissionForAction(Player player, String action) {
        // A missing action counts as allowed.
        if (action == null)
            return true;

        // Known action names map to specific permission nodes; for example, "punish_temp_mute"
        // needs cortex.staff.mute. Navigation needs no permission.
        return switch (action) {
            case "punish_ban", "punish_temp_ban" -> player.hasPermission("cortex.staff.ban");
            case "punish_mute", "punish_temp_mute" -> player.hasPermission("cortex.staff.mute");
            case "punish_kick" -> player.hasPermission("cortex.staff.kick");
            case "punish_warn" -> player.hasPermission("cortex.staff.warn");
            case "view_player", "view_reports", "view_alts" -> player.hasPermission("cortex.staff.view");
            case "report_tp", "report_teleport" -> player.hasPermission("cortex.staff.teleport");
            case "back", "prev_page", "next_page" -> true; // Navigation always allowed
            // Unmatched actions are allowed if they start with one of the prefixes below, so
            // "shop_buy" or "settings_toggle" pass. Anything else, such as "punish_jail", needs
            // cortex.staff.
            default -> {
                // Non-staff GUI actions are always allowed
                if (action.startsWith("claim:"))
                    yield true;
                if (action.startsWith("cosmetic_"))
                    yield true;
                if (action.startsWith("item_"))
                    yield true;
                if (action.startsWith("shop"))
                    yield true;
                if (action.startsWith("collection"))
                    yield true;
                if (action.startsWith("browser"))
                    yield true;
                if (action.startsWith("profile"))
                    yield true;
                if (action.startsWith("info"))
                    yield true;
                if (action.startsWith("save"))
                    yield true;
                if (action.startsWith("settings"))
                    yield true;
                if (action.startsWith("privacy"))
                    yield true;
                // The exact "view_player" is matched above, so this line only admits longer
                // actions that begin with it.
                if (action.startsWith("view_player"))
                    yield true;

                // Unknown staff action - require permission
                yield player.hasPermission("cortex.staff");
            }
        };
    }

    /**
     * java.util.logging returns the same logger for the same name on every call, so no field is
     * needed.
     */
    private Logger getLogger() {
        return Logger.getLogger("Cortex");
    }
}

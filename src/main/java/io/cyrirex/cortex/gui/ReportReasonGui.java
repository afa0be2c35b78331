/*
 * Shows a 27-slot reason picker when one player reports another and forwards the chosen reason to
 * the report service. openGui places reason buttons in slots 10–16 and 22, plus a barrier marker
 * in slot 26 whose lore holds the target's UUID and name. The inventory has no holder, so that
 * marker is the only item carrying the target's identity. handleReasonClick receives that UUID,
 * the name and the reason from its caller and submits a report only if the target is online.
 */
package io.cyrirex.cortex.gui;

import io.cyrirex.cortex.CortexCore;
import io.cyrirex.cortex.reports.ReportService;

import java.util.Arrays;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@Singleton
public class ReportReasonGui {
    private final ReportService reportService;
    private final CortexCore plugin;

    @Inject
    public ReportReasonGui(ReportService reportService, CortexCore plugin) {
        this.reportService = reportService;
        this.plugin = plugin;
    }

    public void openGui(Player reporter, Player target) {
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.DARK_RED + "Report Player: " + ChatColor.YELLOW + target.getName());

        // A 27-slot inventory has three rows. Slots 10–16 are the seven inner slots of the middle
        // row, and slot 22 is 2 × 9 + 4, the bottom-centre slot.
        inv.setItem(10, createReasonButton(Material.DIAMOND_SWORD, ChatColor.RED + "Hacking/Cheating", "Kill aura, fly, xray, etc."));
        inv.setItem(11, createReasonButton(Material.BOOK, ChatColor.GOLD + "Inappropriate Language", "Swearing, toxicity"));
        inv.setItem(12, createReasonButton(Material.DISPENSER, ChatColor.YELLOW + "Spam", "Chat spam, command spam"));
        inv.setItem(13, createReasonButton(Material.TNT, ChatColor.DARK_RED + "Griefing", "Breaking builds, lava/TNT"));
        inv.setItem(14, createReasonButton(Material.IRON_BARS, ChatColor.GRAY + "Harassment", "Targeting, bullying"));
        inv.setItem(15, createReasonButton(Material.OAK_SIGN, ChatColor.AQUA + "Advertising", "Server/social media ads"));
        inv.setItem(16, createReasonButton(Material.COMMAND_BLOCK, ChatColor.LIGHT_PURPLE + "Bug Exploitation", "Duping, exploits"));
        inv.setItem(22, createReasonButton(Material.WRITABLE_BOOK, ChatColor.WHITE + "Other (Custom Reason)", "Type your own reason"));

        // Marker item carrying the target's UUID and name in its lore
        ItemStack marker = new ItemStack(Material.BARRIER);
        ItemMeta markerMeta = marker.getItemMeta();
        markerMeta.setDisplayName("__REPORT_MARKER__");
        // The lore order is fixed: index 0 is the UUID string and index 1 is the name, and code
        // reading the marker has to follow that order.
        markerMeta.setLore(Arrays.asList(target.getUniqueId().toString(), target.getName()));
        marker.setItemMeta(markerMeta);
        // Slot 26 is the last slot, the bottom-right corner.
        inv.setItem(26, marker);

        reporter.openInventory(inv);
    }

    /**
     * Every reason button gets the same three-line lore, with a blank middle line, and no action
     * tag, so only the display name tells the buttons apart.
     */
    private ItemStack createReasonButton(Material material, String name, String description) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(
            ChatColor.GRAY + description,
            "",
            ChatColor.YELLOW + "Click to report"
        ));
        item.setItemMeta(meta);
        return item;
    }

    public void handleReasonClick(Player reporter, String targetUuidStr, String targetName, String reason) {
        try {
            // A malformed UUID string throws IllegalArgumentException here, which the catch below
            // turns into a generic error message.
            UUID targetUuid = UUID.fromString(targetUuidStr);
            // Bukkit.getPlayer only returns online players, so an offline target is rejected even
            // though its UUID parses.
            Player target = Bukkit.getPlayer(targetUuid);
            
            if (target == null) {
                reporter.sendMessage(ChatColor.RED + "✘ Error: Target player not found or offline.");
                return;
            }

            // No success message is sent here; any feedback to the reporter after submitting comes
            // from the service.
            reportService.submitReport(reporter, target, reason);
        } catch (Exception e) {
            reporter.sendMessage(ChatColor.RED + "✘ Error creating report.");
            e.printStackTrace();
        }
    }
}

/*
 * Builds a 54-slot staff inventory for managing one report and dispatches clicks on it. openGui
 * records the report id under the staff member's UUID, fetches the report off the main thread,
 * then schedules displayReport on the main thread. displayReport caches the report map under the
 * same UUID and lays out player heads, a details book and buttons, each tagged with an "action"
 * NBT value. handleClick reads that tag and routes to status updates, teleporting or a second
 * evidence inventory. updateReportStatus and openEvidenceGui read the per-staff maps, so openGui
 * or handleAction must have run first for that staff member.
 */
package io.cyrirex.cortex.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.cyrirex.cortex.reports.ReportService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

@Singleton
public class ReportManageGui extends BaseGUI {
    private final ReportService reportService;
    /**
     * Formats the report creation time for the "Time:" line as month/day/year with a 24-hour
     * clock.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    private final Gson gson = new Gson();
    /**
     * Holds the report id each staff member last opened or acted on, keyed by their UUID;
     * updateReportStatus looks the id up here instead of taking it as a parameter.
     */
    private final Map<UUID, Long> currentReportIds = new ConcurrentHashMap<>();
    /**
     * Caches the whole report map per staff UUID when it is displayed, so the evidence view can be
     * built without fetching the report again.
     */
    private final Map<UUID, Map<String, Object>> currentReports = new ConcurrentHashMap<>();

    @Inject
    public ReportManageGui(Plugin plugin, ReportService reportService) {
        super(plugin);
        this.reportService = reportService;
    }

    /**
     * Nothing is laid out here because the contents depend on the report, which displayReport
     * fills in once the fetch completes.
     */
    @Override
    protected void setupInventory(Player staff) {
        // Empty default
    }

    public void openGui(Player staff, long reportId) {
        // The id is stored before the fetch starts, so a status click resolves to this report even
        // while the lookup is still pending.
        currentReportIds.put(staff.getUniqueId(), reportId);

        runAsync(() -> {
            reportService.getReportById(reportId).thenAccept(report -> {
                // When the service yields null, the staff member gets a not-found message and no
                // inventory is opened.
                if (report == null) {
                    staff.sendMessage(ChatColor.RED + "Report #" + reportId + " not found.");
                    return;
                }
                // Bukkit inventory calls belong on the main server thread, so building and opening
                // the view is scheduled back there.
                runSync(() -> displayReport(staff, reportId, report));
            });
        });
    }

    /**
     * Expects the keys reporter_uuid and target_uuid as UUID, description and status as String,
     * and created_at as a Long; a missing created_at fails when it is unboxed.
     */
    private void displayReport(Player staff, long reportId, Map<String, Object> report) {
        currentReports.put(staff.getUniqueId(), report);
        // Passing this as the holder ties the inventory to this GUI object, and the inventory
        // field is replaced on every display.
        inventory = Bukkit.createInventory(this, 54, ChatColor.DARK_PURPLE + "Manage Report #" + reportId);

        UUID reporterUuid = (UUID) report.get("reporter_uuid");
        UUID targetUuid = (UUID) report.get("target_uuid");
        String reason = (String) report.get("description");
        String status = (String) report.get("status");
        // created_at is epoch milliseconds, which is the unit the Timestamp constructor takes.
        Timestamp timestamp = new Timestamp((Long) report.get("created_at"));

        // Reporter info
        ItemStack reporterHead = createPlayerHead(reporterUuid, "Reporter");
        // In a 9-wide grid, slot 10 is row 1, column 1 and slot 16 is row 1, column 7, so the two
        // heads sit at opposite ends of the second row.
        inventory.setItem(10, reporterHead);

        // Target info
        ItemStack targetHead = createPlayerHead(targetUuid, "Target");
        inventory.setItem(16, targetHead);

        // Report details
        List<String> infoLore = new ArrayList<>();
        infoLore.add(ChatColor.GRAY + "ID: " + ChatColor.WHITE + reportId);
        infoLore.add(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + reason);
        infoLore.add(ChatColor.GRAY + "Status: " + ChatColor.WHITE + status);
        infoLore.add(ChatColor.GRAY + "Time: " + ChatColor.WHITE + dateFormat.format(timestamp));

        // Slot 22 is 2 × 9 + 4, the centre of the third row.
        inventory.setItem(22, createItem(Material.BOOK, ChatColor.GOLD + "Report Details",
                infoLore.toArray(new String[0])));

        // Action buttons
        ItemStack investigating = createButton(Material.YELLOW_WOOL, ChatColor.YELLOW + "Set INVESTIGATING",
                "action_investigating", ChatColor.GRAY + "Mark as being investigated");
        // The action buttons take slots 28, 30, 32 and 34 on the fourth row, and their tag strings
        // match the cases in handleClick.
        inventory.setItem(28, investigating);

        ItemStack resolved = createButton(Material.GREEN_WOOL, ChatColor.GREEN + "Set RESOLVED",
                "action_resolved", ChatColor.GRAY + "Mark as resolved");
        inventory.setItem(30, resolved);

        ItemStack dismissed = createButton(Material.RED_WOOL, ChatColor.RED + "Set DISMISSED",
                "action_dismissed", ChatColor.GRAY + "Dismiss as spam/false");
        inventory.setItem(32, dismissed);

        // Teleport button - store target UUID in NBT
        ItemStack teleport = createButton(Material.ENDER_PEARL, ChatColor.LIGHT_PURPLE + "Teleport to Target",
                "action_teleport", ChatColor.GRAY + "Teleport to reported player");
        ItemMeta meta = teleport.getItemMeta();
        if (meta != null) {
            // The target UUID travels on the button itself, so the teleport case reads it from the
            // clicked item and never touches the per-staff maps.
            addNBTTag(meta, "target_uuid", targetUuid.toString());
            teleport.setItemMeta(meta);
        }
        inventory.setItem(34, teleport);

        // Evidence button, its look depends on whether evidence exists
        String forensicEvidence = (String) report.get("forensic_evidence");
        // Evidence counts as present unless it is null, empty or the literal "[]"; openEvidenceGui
        // repeats the same test.
        boolean hasEvidence = forensicEvidence != null && !forensicEvidence.equals("[]") && !forensicEvidence.isEmpty();

        ItemStack evidenceButton;
        if (hasEvidence) {
            evidenceButton = createButton(Material.WRITABLE_BOOK,
                    ChatColor.GOLD + "§l📜 Forensic Evidence",
                    "action_view_evidence",
                    ChatColor.GRAY + "Last 20 chat messages",
                    ChatColor.GRAY + "from reported player",
                    "",
                    ChatColor.YELLOW + "Click to view evidence");
        } else {
            // Both variants carry action_view_evidence, so clicking the plain book still reaches
            // openEvidenceGui, which then reports that there is no evidence.
            evidenceButton = createButton(Material.BOOK,
                    ChatColor.GOLD + "§l📜 Forensic Evidence",
                    "action_view_evidence",
                    ChatColor.GRAY + "No chat evidence available");
        }
        inventory.setItem(24, evidenceButton);

        addBackButton();
        staff.openInventory(inventory);
    }

    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        // Dispatch goes by the item's NBT tag rather than the slot, so untagged items such as the
        // heads and the details book yield null and are ignored.
        String action = getNBTTag(clicked, "action");
        System.out.println("[GUI-DEBUG] ReportManageGui - Slot: " + slot + ", Action: " + action);

        if (action == null)
            return;

        // Action strings that match no case fall through the switch with no effect.
        switch (action) {
            case "action_investigating":
                updateReportStatus(staff, "INVESTIGATING");
                break;

            case "action_resolved":
                updateReportStatus(staff, "RESOLVED");
                break;

            case "action_dismissed":
                updateReportStatus(staff, "DISMISSED");
                break;

            case "action_teleport":
                String uuidStr = getNBTTag(clicked, "target_uuid");
                if (uuidStr != null) {
                    OfflinePlayer target = Bukkit.getOfflinePlayer(UUID.fromString(uuidStr));
                    // The teleport only happens while the target is online, which is when
                    // getPlayer returns a live player.
                    if (target.isOnline()) {
                        staff.teleport(target.getPlayer().getLocation());
                        staff.sendMessage(ChatColor.GREEN + "Teleported to " + target.getName());
                    } else {
                        staff.sendMessage(ChatColor.RED + "Player is offline!");
                    }
                }
                break;

            case "action_view_evidence":
                openEvidenceGui(staff);
                break;
        }
    }

    private void updateReportStatus(Player staff, String status) {
        // Requires an id recorded by openGui or handleAction for this staff member; with none, the
        // map returns null and unboxing it throws.
        long reportId = currentReportIds.get(staff.getUniqueId());
        // The confirmation and the inventory close run in the completion callback, after the
        // service reports success or failure.
        reportService.updateStatus(reportId, status, staff.getUniqueId()).thenAccept(success -> {
            if (success) {
                staff.sendMessage(ChatColor.GREEN + "✔ Report #" + reportId + " set to " + status);
                staff.closeInventory();
            } else {
                staff.sendMessage(ChatColor.RED + "✘ Failed to update report status");
            }
        });
    }

    private void openEvidenceGui(Player staff) {
        // Relies on displayReport having cached the report for this staff member.
        Map<String, Object> currentReport = currentReports.get(staff.getUniqueId());
        String forensicEvidence = (String) currentReport.get("forensic_evidence");
        String reportedName = (String) currentReport.get("reported_name");

        if (forensicEvidence == null || forensicEvidence.equals("[]") || forensicEvidence.isEmpty()) {
            staff.sendMessage(ChatColor.RED + "No forensic evidence available for this report.");
            return;
        }

        Inventory evidenceInv = Bukkit.createInventory(this, 54, ChatColor.RED + "§l🔍 Evidence: " + reportedName);

        try {
            // Expects a JSON array of objects with string fields message and relativeTime; bad
            // JSON or a missing field throws into the catch below, which reports a parse error and
            // opens nothing.
            JsonArray messages = gson.fromJson(forensicEvidence, JsonArray.class);
            int slot = 0;

            for (JsonElement elem : messages) {
                // Papers fill slots 0 to 53 in message order. The summary at 49 and the back arrow
                // at 45 are placed after the loop, so with 50 messages the papers in slots 45 and
                // 49 are replaced.
                if (slot >= 54)
                    break;

                JsonObject msg = elem.getAsJsonObject();
                String message = msg.get("message").getAsString();
                String relativeTime = msg.get("relativeTime").getAsString();

                ItemStack paper = new ItemStack(Material.PAPER);
                ItemMeta meta = paper.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.YELLOW + relativeTime);

                    // Wrap the message into lines
                    List<String> lore = new ArrayList<>();
                    // Wraps on spaces. Each line starts with the two-character white colour code,
                    // and a word moves to a new line when the line's current length plus the
                    // word's length exceeds 50. For example, a line of 46 characters plus a
                    // 5-letter word gives 51, so that word starts the next line.
                    String[] words = message.split(" ");
                    StringBuilder currentLine = new StringBuilder(ChatColor.WHITE.toString());

                    for (String word : words) {
                        if (currentLine.length() + word.length() > 50) {
                            lore.add(currentLine.toString());
                            currentLine = new StringBuilder(ChatColor.WHITE + word + " ");
                        } else {
                            currentLine.append(word).append(" ");
                        }
                    }

                    // Flushes the last partial line that the loop left unadded.
                    if (currentLine.length() > 0) {
                        lore.add(currentLine.toString());
                    }

                    meta.setLore(lore);
                    paper.setItemMeta(meta);
                }

                evidenceInv.setItem(slot, paper);
                slot++;
            }

            // Add info item if no messages
            if (messages.size() == 0) {
                evidenceInv.setItem(22, createItem(Material.BARRIER,
                        ChatColor.RED + "No Messages",
                        ChatColor.GRAY + "No chat messages were captured"));
            } else {
                // Add evidence summary at the bottom
                evidenceInv.setItem(49, createItem(Material.KNOWLEDGE_BOOK,
                        ChatColor.AQUA + "§lForensic Evidence",
                        ChatColor.GRAY + "Total Messages: " + ChatColor.WHITE + messages.size(),
                        ChatColor.GRAY + "Auto-captured at report time",
                        "",
                        ChatColor.DARK_GRAY + "§oStaff-only access"));
            }

            // Back button
            ItemStack back = createItem(Material.ARROW, ChatColor.RED + "← Back to Report",
                    ChatColor.GRAY + "Return to report management");
            // Slot 45 is the bottom-left corner, and 49 is the bottom-centre slot used by the
            // summary.
            evidenceInv.setItem(45, back);

            staff.openInventory(evidenceInv);

        } catch (Exception e) {
            staff.sendMessage(ChatColor.RED + "Error parsing forensic evidence");
            e.printStackTrace();
        }
    }

    private ItemStack createPlayerHead(UUID uuid, String role) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();

        // Any exception while resolving the owner falls back to a head that shows only the role
        // and "Unknown".
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            meta.setOwningPlayer(player);
            meta.setDisplayName(ChatColor.GOLD + role);
            meta.setLore(List.of(ChatColor.GRAY + "Name: " + ChatColor.WHITE +
                    (player.getName() != null ? player.getName() : "Unknown")));
        } catch (Exception e) {
            meta.setDisplayName(ChatColor.GOLD + role);
            meta.setLore(List.of(ChatColor.GRAY + "Name: " + ChatColor.WHITE + "Unknown"));
        }

        head.setItemMeta(meta);
        return head;
    }

    // Sets the status of the given report on behalf of the staff member
    public void handleAction(Player staff, long reportId, String action) {
        // Recording the id lets updateReportStatus resolve it without the GUI having been opened;
        // the action string is passed through unchanged as the new status.
        currentReportIds.put(staff.getUniqueId(), reportId);
        updateReportStatus(staff, action);
    }
}

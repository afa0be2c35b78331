/*
 * Drives a staff member through choosing a punishment type (mute, kick or ban), then a duration
 * for mutes and bans, then a reason. It submits the result to the punishment manager and posts a
 * Discord embed when that succeeds. Per-staff state lives in three maps: contextMap holds the
 * punishment being built, currentTitles holds the screen last opened so handleClick can route
 * clicks, and awaitingInput holds staff who chose a typed reason. openPunishmentGui must run
 * first, because clicks from staff without a context are ignored. Kicks skip the duration screen,
 * and a typed reason arrives through onChat.
 */
package io.cyrirex.cortex.gui;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.cyrirex.cortex.discord.DiscordWebhookManager;
import io.cyrirex.cortex.punishment.PunishmentManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

@Singleton
public class PunishGuiManager extends BaseGUI implements Listener {

    private final PunishmentManager punishmentManager;
    private final DiscordWebhookManager discordWebhookManager;
    private final FileConfiguration config;
    /**
     * Keyed by staff UUID; executePunishment removes the entry, so any later click or message for
     * that staff finds no context until openPunishmentGui runs again.
     */
    private final Map<UUID, PunishmentContext> contextMap = new ConcurrentHashMap<>();
    /**
     * Holds staff who picked the custom reason; onChat removes the entry on their next chat
     * message, so only that one message is taken as the reason.
     */
    private final Map<UUID, PunishmentContext> awaitingInput = new ConcurrentHashMap<>();
    /**
     * Title of the screen last opened for each staff, written by every open method and read by
     * handleClick to decide which handler gets the click; entries are overwritten, never removed.
     */
    private final Map<UUID, String> currentTitles = new HashMap<>();

    @Inject
    public PunishGuiManager(Plugin plugin, PunishmentManager punishmentManager, DiscordWebhookManager discordWebhookManager) {
        super(plugin);
        this.punishmentManager = punishmentManager;
        this.discordWebhookManager = discordWebhookManager;
        
        // Load punishment.yml
        this.config = YamlConfiguration.loadConfiguration(new File("plugins/Cortex/punishment.yml"));
    }

    /**
     * Left empty because the three screens are built by openPunishmentGui, openDurationGui and
     * openReasonGui.
     */
    @Override
    protected void setupInventory(Player staff) {
        // Not used directly, openPunishmentGui is called instead
    }

    @Override
    public void handleClick(Player staff, int slot, ItemStack clicked) {
        // Items without an action tag give null and are ignored.
        String action = getNBTTag(clicked, "action");
        
        System.out.println("[GUI-DEBUG] PunishGuiManager - Slot: " + slot + ", Action: " + action);
        
        if (action != null) {
            // No context means openPunishmentGui was never called for this staff or the punishment
            // was already executed.
            PunishmentContext context = contextMap.get(staff.getUniqueId());
            if (context == null) {
                return;
            }
            
            // Get the CURRENT inventory title to determine which GUI we're in
            String title = inventory.getHolder() instanceof PunishGuiManager ? 
                ((PunishGuiManager) inventory.getHolder()).getCurrentTitle(staff) : "";
            
            // The type screen is matched by prefix because the target's name follows "Punish:",
            // while the other two titles are matched exactly.
            if (title.startsWith(ChatColor.DARK_RED + "Punish:")) {
                handleTypeSelection(staff, action, context);
            } else if (title.equals(ChatColor.DARK_PURPLE + "Select Duration")) {
                // The duration handler takes the item itself and reads the action tag again.
                handleDurationSelection(staff, clicked, context);
            } else if (title.equals(ChatColor.DARK_GREEN + "Select Reason")) {
                handleReasonSelection(staff, action, context);
            }
        }
    }
    
    private String getCurrentTitle(Player staff) {
        return currentTitles.getOrDefault(staff.getUniqueId(), "");
    }

    /**
     * Starts a fresh context, replacing any earlier one for this staff, and shows a 9-slot screen
     * with type buttons in slots 2, 4 and 6.
     */
    public void openPunishmentGui(Player staff, UUID targetUuid, String targetName) {
        PunishmentContext context = new PunishmentContext(targetUuid, targetName);
        contextMap.put(staff.getUniqueId(), context);

        currentTitles.put(staff.getUniqueId(), ChatColor.DARK_RED + "Punish: " + targetName);
        // The manager itself is the holder, which lets handleClick look up this staff member's
        // current title.
        inventory = Bukkit.createInventory(this, 9, currentTitles.get(staff.getUniqueId()));
        
        // Punishment Types - Centered layout
        inventory.setItem(2, createButton(Material.IRON_BARS, ChatColor.YELLOW + "Mute Player", "punish_mute",
            ChatColor.GRAY + "Prevent player from chatting"));
        inventory.setItem(4, createButton(Material.IRON_DOOR, ChatColor.GOLD + "Kick Player", "punish_kick",
            ChatColor.GRAY + "Remove player from server"));
        inventory.setItem(6, createButton(Material.BARRIER, ChatColor.RED + "Ban Player", "punish_ban",
            ChatColor.GRAY + "Permanently remove player"));
        
        // Add back button if we have a parent GUI
        if (parentGUI != null) {
            // The back button goes in slot 8 only when a parent screen is set, and it is tagged
            // with the action "back".
            ItemStack backButton = new ItemStack(Material.ARROW);
            ItemMeta meta = backButton.getItemMeta();
            meta.setDisplayName(ChatColor.YELLOW + "← Back");
            meta.setLore(Arrays.asList(ChatColor.GRAY + "Return to player profile"));
            addNBTTag(meta, "action", "back");
            backButton.setItemMeta(meta);
            inventory.setItem(8, backButton);
        }

        staff.openInventory(inventory);
    }

    /**
     * Mute and ban lead to the duration screen, and kick goes straight to reasons; any other
     * action, such as "back", changes nothing here.
     */
    private void handleTypeSelection(Player staff, String action, PunishmentContext context) {
        switch (action) {
            case "punish_mute" -> {
                context.type = "MUTE";
                openDurationGui(staff);
            }
            case "punish_kick" -> {
                context.type = "KICK";
                // With no duration, isComplete relies on its KICK exception and null is passed to
                // the punishment manager.
                context.duration = null; // Kicks don't have duration
                openReasonGui(staff);
            }
            case "punish_ban" -> {
                context.type = "BAN";
                openDurationGui(staff);
            }
        }
    }

    /**
     * Builds a 27-slot screen from the "durations" section; the back button is placed at slot 18
     * after the loop.
     */
    private void openDurationGui(Player staff) {
        PunishmentContext context = contextMap.get(staff.getUniqueId());
        if (context == null) {
            return;
        }

        currentTitles.put(staff.getUniqueId(), ChatColor.DARK_PURPLE + "Select Duration");
        inventory = Bukkit.createInventory(this, 27, currentTitles.get(staff.getUniqueId()));

        // Load durations from punishment.yml
        ConfigurationSection durationSection = config.getConfigurationSection("durations");
        // When the section is missing, the method returns before opening the new inventory.
        if (durationSection == null) {
            staff.sendMessage(ChatColor.RED + "Error: punishment.yml durations not configured!");
            return;
        }

        // Dynamiczne przyciski z punishment.yml
        int slot = 0;
        // Each key becomes a clock button in the next free slot, in config order, and keys the
        // staff lacks permission for are skipped. For example, key "7d" with no settings shows
        // "7d", needs "cortex.punish.duration.7d" and is tagged "duration_7d".
        for (String key : durationSection.getKeys(false)) {
            String display = durationSection.getString(key + ".display", key);
            String permission = durationSection.getString(key + ".permission", "cortex.punish.duration." + key);
            
            // Check permission
            if (!staff.hasPermission(permission)) {
                continue;
            }

            ItemStack item = createButton(Material.CLOCK, ChatColor.AQUA + display, "duration_" + key,
                    ChatColor.GRAY + "Duration: " + key,
                    ChatColor.GRAY + "Permission: " + permission);
            
            inventory.setItem(slot++, item);
        }
        
        // If no durations available, add default ones for helpers
        if (slot == 0 && staff.hasPermission("cortex.staff.helper")) {
            inventory.setItem(0, createButton(Material.CLOCK, ChatColor.AQUA + "1 Hour", "duration_1h"));
            inventory.setItem(1, createButton(Material.CLOCK, ChatColor.AQUA + "1 Day", "duration_1d"));
        }

        addBackButton(18);
        staff.openInventory(inventory);
    }

    /**
     * Builds the 27-slot reason screen from the "reasons" section.
     */
    private void openReasonGui(Player staff) {
        PunishmentContext context = contextMap.get(staff.getUniqueId());
        if (context == null) {
            return;
        }

        currentTitles.put(staff.getUniqueId(), ChatColor.DARK_GREEN + "Select Reason");
        inventory = Bukkit.createInventory(this, 27, currentTitles.get(staff.getUniqueId()));

        // Load reasons from punishment.yml
        ConfigurationSection reasonSection = config.getConfigurationSection("reasons");
        // Unlike the duration screen, a missing section still opens the screen, with two built-in
        // reasons.
        if (reasonSection == null) {
            staff.sendMessage(ChatColor.RED + "Error: punishment.yml reasons not configured! Using defaults.");
            // Default reasons
            inventory.setItem(0, createButton(Material.PAPER, ChatColor.RED + "Hacking", "reason_Hacking"));
            inventory.setItem(1, createButton(Material.PAPER, ChatColor.RED + "Chat Violation", "reason_Chat Violation"));
            addBackButton(18);
            staff.openInventory(inventory);
            return;
        }

        // Dynamiczne przyciski z punishment.yml
        int slot = 0;
        for (String key : reasonSection.getKeys(false)) {
            String display = reasonSection.getString(key + ".display", key);
            
            // Any display text containing "Custom" becomes the free-text option. Other entries
            // carry the display text, not the key, in their action, so a display of "Spam" becomes
            // "reason_Spam" and the reason becomes "Spam".
            if (display.contains("Custom")) {
                // Custom reason option
                inventory.setItem(slot++, createButton(Material.WRITABLE_BOOK, 
                    ChatColor.LIGHT_PURPLE + display, 
                    "reason_custom",
                    ChatColor.GRAY + "Click to type reason"));
            } else {
                inventory.setItem(slot++, createButton(Material.PAPER, ChatColor.RED + display, "reason_" + display));
            }
        }

        addBackButton(18);
        staff.openInventory(inventory);
    }

    /**
     * Only actions starting with "duration_" count, so the back button and other tags are ignored.
     */
    private void handleDurationSelection(Player staff, ItemStack clicked, PunishmentContext context) {
        String action = getNBTTag(clicked, "action");
        if (action != null && action.startsWith("duration_")) {
            // The prefix is 9 characters, so "duration_1d" becomes "1d".
            context.duration = action.substring(9); // Remove "duration_" prefix
            openReasonGui(staff);
        }
    }

    private void handleReasonSelection(Player staff, String action, PunishmentContext context) {
        // Closes the screen and parks the context in awaitingInput; the context also stays in
        // contextMap.
        if ("reason_custom".equals(action)) {
            staff.closeInventory();
            staff.sendMessage(ChatColor.YELLOW + "Type the custom reason in chat:");
            awaitingInput.put(staff.getUniqueId(), context);
        } else if (action.startsWith("reason_")) {
            context.reason = action.substring(7); // Remove "reason_" prefix
            executePunishment(staff);
        }
    }

    /**
     * The context is removed before submitting, so a second call reports an invalid context
     * instead of punishing twice.
     */
    private void executePunishment(Player staff) {
        PunishmentContext context = contextMap.remove(staff.getUniqueId());
        // Missing type or reason, or a missing duration on a mute or ban, stops the submission.
        if (context == null || !context.isComplete()) {
            staff.sendMessage(ChatColor.RED + "Invalid punishment context!");
            return;
        }

        staff.closeInventory();
        staff.sendMessage(ChatColor.YELLOW + "Executing punishment...");

        // Execute punishment via PunishmentManager
        punishmentManager.punish(context.targetUuid, context.type, context.duration, context.reason, staff.getUniqueId())
                .thenAccept(success -> {
                    if (success) {
                        staff.sendMessage(ChatColor.GREEN + "✔ Punishment issued successfully!");
                        staff.sendMessage(ChatColor.GRAY + "Target: " + context.targetName);
                        staff.sendMessage(ChatColor.GRAY + "Type: " + context.type);
                        staff.sendMessage(ChatColor.GRAY + "Duration: " + context.duration);
                        staff.sendMessage(ChatColor.GRAY + "Reason: " + context.reason);
                        
                        // Send Discord notification
                        int color = context.type.contains("BAN") ? 0xFF5555 : 0x55FF55;
                        // The embed colour is red for bans and green otherwise; the duration is
                        // not included in the embed.
                        discordWebhookManager.sendEmbed("Punishment Issued", 
                            "**Target:** " + context.targetName + "\n" +
                            "**Staff:** " + staff.getName() + "\n" +
                            "**Type:** " + context.type + "\n" +
                            "**Reason:** " + context.reason,
                            color, "Cortex Moderation System");
                    } else {
                        staff.sendMessage(ChatColor.RED + "✘ Failed to execute punishment!");
                    }
                });
    }
    
    /**
     * Cancelling stops the typed reason from reaching public chat. The context is put back into
     * contextMap because executePunishment takes it from there. Execution is scheduled onto the
     * main server thread, since this event arrives off that thread.
     */
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        PunishmentContext context = awaitingInput.remove(player.getUniqueId());
        
        if (context != null) {
            event.setCancelled(true);
            context.reason = PlainTextComponentSerializer.plainText().serialize(event.message());
            // Re-add context for execution
            contextMap.put(player.getUniqueId(), context);
            Bukkit.getScheduler().runTask(plugin, () -> executePunishment(player));
        }
    }

    /**
     * Context holder for punishment execution
     */
    private static class PunishmentContext {
        UUID targetUuid;
        String targetName;
        String type;
        String duration;
        String reason;

        PunishmentContext(UUID targetUuid, String targetName) {
            this.targetUuid = targetUuid;
            this.targetName = targetName;
        }

        /**
         * For example, KICK with a reason and no duration is complete, but BAN with a reason and
         * no duration is not.
         */
        boolean isComplete() {
            // KICK doesn't need duration
            return type != null && reason != null && 
                   (type.equals("KICK") || duration != null);
        }
    }
}

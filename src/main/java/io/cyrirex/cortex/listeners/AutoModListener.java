/*
 * Moderates chat at HIGHEST priority in three stages: stripping color codes for players without
 * cortex.chat.color, cancelling messages that contain a configured blocked word, and cancelling
 * bursts that reach a per-second limit. Settings come from plugins/Cortex/punishment.yml, loaded
 * once in the constructor, so edits to the file take effect only on a new instance. When a filter
 * trips, executeAutoModAction turns the configured action string into a warning or a
 * PunishmentManager.punishSystem call, and a note is recorded. cleanupTimestamps trims the
 * per-player timestamp map and has to be scheduled by its caller.
 */
package io.cyrirex.cortex.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.cyrirex.cortex.punishment.PunishmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * AutoModListener - Automatic chat moderation system
 * Enforces chat rules defined in punishment.yml without requiring staff
 * intervention
 */
@Singleton
public class AutoModListener implements Listener {

    private final PunishmentManager punishmentManager;
    private final FileConfiguration config;

    // Anti-spam tracking
    private final Map<UUID, List<Long>> messageTimestamps = new ConcurrentHashMap<>();

    @Inject
    public AutoModListener(PunishmentManager punishmentManager) {
        this.punishmentManager = punishmentManager;
        // The relative path resolves against the server's working directory. If the file is
        // missing or unreadable, the configuration is empty, so the in-code defaults below apply
        // and the blocked-word list is empty.
        File configFile = new File("plugins/Cortex/punishment.yml");
        this.config = YamlConfiguration.loadConfiguration(configFile);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncChatEvent event) {
        // Running at HIGHEST priority, this sees cancellations made by earlier listeners and skips
        // those messages entirely.
        if (event.isCancelled())
            return;

        Player player = event.getPlayer();
        UUID playerUuid = player.getUniqueId();
        // Serializing to plain text drops component styling. Only literal & and § characters typed
        // by the player remain to be checked.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());

        // --- Chat Color Check ---
        if (!player.hasPermission("cortex.chat.color")) {
            if (message.contains("&") || message.contains("§")) {
                // Removes an & or § followed by one color or format code character, ignoring case.
                // For example, "&aHi §Lyo" becomes "Hi yo", while a lone "&" not followed by a
                // valid code stays.
                String sanitized = message.replaceAll("(?i)[&§][0-9a-fk-or]", "");
                if (!sanitized.equals(message)) {
                    event.message(Component.text(sanitized));
                    // The swear and spam checks that follow work on the sanitized text.
                    message = sanitized;
                }
            }
        }

        // --- Anti-Swear Filter ---
        if (config.getBoolean("automod.anti-swear.enabled", true)) {
            List<String> blockedWords = config.getStringList("automod.anti-swear.blocked-words");
            String lowerMessage = message.toLowerCase();

            for (String word : blockedWords) {
                // This is a substring test, so a blocked word also matches inside a longer word.
                // The first match wins.
                if (lowerMessage.contains(word.toLowerCase())) {
                    event.setCancelled(true);
                    String action = config.getString("automod.anti-swear.action", "warn Inappropriate Language");
                    executeAutoModAction(player, action, "Swear Filter: " + word);
                    punishmentManager.addNote(playerUuid, null, "AUTOMOD",
                            "Anti-Swear triggered: '" + word + "' in message: '" + message + "'");
                    player.sendMessage("§c§lAuto-Mod: §7Your message contained inappropriate language.");
                    // A blocked message returns before the spam stage, so it is never added to the
                    // rate-limit timestamps.
                    return;
                }
            }
        }

        // --- Anti-Spam ---
        if (config.getBoolean("automod.anti-spam.enabled", true)) {
            double maxMessagesPerSecond = config.getDouble("automod.anti-spam.max-messages-per-second", 3);
            List<Long> timestamps = messageTimestamps.computeIfAbsent(playerUuid, k -> new ArrayList<>());
            long now = System.currentTimeMillis();
            long oneSecondAgo = now - 1000;

            // Remove timestamps older than 1 second
            timestamps.removeIf(timestamp -> timestamp < oneSecondAgo);

            // Only accepted messages from the last second are counted. With the default limit of
            // 3, three accepted messages inside one second cause the fourth to be cancelled.
            if (timestamps.size() >= maxMessagesPerSecond) {
                event.setCancelled(true);
                String action = config.getString("automod.anti-spam.action", "mute 1h Auto-Spam");
                executeAutoModAction(player, action, "Spam Detection: " + timestamps.size() + " messages/sec");
                punishmentManager.addNote(playerUuid, null, "AUTOMOD",
                        "Anti-Spam triggered: " + timestamps.size() + " messages in 1 second");
                player.sendMessage("§c§lAuto-Mod: §7Slow down! You're sending messages too quickly.");
                // Clearing the list lets the player start from zero after the punishment instead
                // of re-triggering on every following message.
                timestamps.clear();
                return;
            }

            timestamps.add(now);
        }
    }

    /**
     * Execute an automated moderation action.
     * Formats: "warn [reason]", "mute [duration] [reason]", "kick [reason]",
     * "ban [duration] [reason]"
     */
    private void executeAutoModAction(Player player, String actionString, String reason) {
        // Splits into at most three parts: the action type, then the duration or first reason
        // word, then the rest.
        String[] parts = actionString.split(" ", 3);
        String type = parts[0].toUpperCase();

        if (type.equals("WARN")) {
            // substring(5) drops a four-letter keyword and its space. For example, "warn
            // Inappropriate Language" shows "Inappropriate Language".
            player.sendMessage("§e§lWARNING: §7" + (parts.length > 1 ? actionString.substring(5) : "Rule violation"));
        } else if (type.equals("MUTE") || type.equals("KICK") || type.equals("BAN")) {
            boolean kick = type.equals("KICK");
            // KICK carries no duration. MUTE and BAN take the second token, or "1h" when there is
            // none; "mute 1h Auto-Spam" gives "1h". Types other than WARN, MUTE, KICK and BAN do
            // nothing here.
            String duration = kick ? null : parts.length > 1 ? parts[1] : "1h";
            // Only KICK keeps the configured reason text. "kick Spamming" yields "[AUTO-MOD]
            // Spamming - " followed by the detection reason, while MUTE and BAN pass "[AUTO-MOD] "
            // plus the detection reason alone.
            String fullReason = "[AUTO-MOD] " + (kick && parts.length > 1 ? actionString.substring(5) + " - " : "") + reason;

            punishmentManager.punishSystem(player.getUniqueId(), type, duration, fullReason);
        }
    }

    /**
     * Cleanup task to remove old timestamps (call periodically to prevent memory
     * leaks)
     */
    public void cleanupTimestamps() {
        // 300000 ms is five minutes. Players whose lists become empty are removed from the map
        // altogether.
        long fiveMinutesAgo = System.currentTimeMillis() - 300000;
        messageTimestamps.entrySet().removeIf(entry -> {
            entry.getValue().removeIf(timestamp -> timestamp < fiveMinutesAgo);
            return entry.getValue().isEmpty();
        });
    }
}

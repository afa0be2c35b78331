/*
 * Decides at login and in chat whether a player's active punishments block them, using two
 * sources: the punishment manager's local records and the moderation bridge. At pre-login, local
 * bans are checked first, and the bridge's own login check runs only if the player is still
 * allowed. Join applies a pending bridge mute and quit clears it, so bridge mute state is held
 * only while the player is online. In chat, a bridge mute is checked first, then the local muted
 * flag, and the reason and duration shown come from the first local MUTE record.
 */
package io.cyrirex.cortex.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.cyrirex.cortex.moderation.ModerationBridge;
import io.cyrirex.cortex.punishment.PunishmentManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles player login checks for active punishments.
 * Manages:
 * - Deny join if user is currently banned.
 * - Prevent chat if user is currently muted.
 */
@Singleton
public class PunishmentListener implements Listener {

    /**
     * Local punishment store; each active punishment comes back as a map read here under the keys
     * "type", "reason" and "duration", with string values.
     */
    private final PunishmentManager punishmentManager;
    private final ModerationBridge moderationBridge;

    @Inject
    public PunishmentListener(PunishmentManager punishmentManager, ModerationBridge moderationBridge) {
        this.punishmentManager = punishmentManager;
        this.moderationBridge = moderationBridge;
    }

    /**
     * Blocks the player from joining if they have an active ban.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        UUID playerUuid = event.getUniqueId();

        // Waits for the local ban check; the pre-login event already runs asynchronously
        punishmentManager.getActivePunishments(playerUuid).thenAccept(punishments -> {
            // Only the first BAN record builds the kick screen; records of other types are
            // skipped.
            for (Map<String, Object> punishment : punishments) {
                String type = (String) punishment.get("type");
                if ("BAN".equals(type)) {
                    String reason = (String) punishment.get("reason");
                    String duration = (String) punishment.get("duration");

                    StringBuilder message = new StringBuilder();
                    message.append(ChatColor.DARK_RED).append(ChatColor.BOLD).append("YOU ARE BANNED\n\n");
                    message.append(ChatColor.GRAY).append("Reason: ").append(ChatColor.WHITE).append(reason).append("\n");

                    // A null duration or "perm" in any letter case prints the permanent line; a
                    // value such as "7d" prints a Duration line instead.
                    if (duration != null && !duration.equalsIgnoreCase("perm")) {
                            message.append(ChatColor.GRAY).append("Duration: ").append(ChatColor.WHITE).append(duration).append("\n");
                    } else {
                            message.append(ChatColor.RED).append("This ban is permanent\n");
                    }

                    message.append("\n").append(ChatColor.GRAY).append("Appeal at: ").append(ChatColor.AQUA).append("example.com/appeal");

                    // Setting the result here is what the check below reads, so a local ban stops
                    // the bridge lookup.
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Component.text(message.toString()));
                    break; // Only kick once
                }
            }
        }).join();

        // Also returns if a lower-priority handler has already denied the login, so an earlier
        // denial is never replaced by the bridge's screen.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        // A null screen means the bridge reports no ban; otherwise its component becomes the kick
        // message as is.
        Component banScreen = moderationBridge.checkLogin(playerUuid);
        if (banScreen != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banScreen);
        }
    }

    /**
     * Applies any pending mute to the joining player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // LOWEST priority runs this before other join handlers, so the mute is in place for them.
        moderationBridge.applyPendingMute(event.getPlayer().getUniqueId());
    }

    /** Clears the player's mute state in the moderation bridge when they leave. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // MONITOR priority runs last, after every other quit handler has seen the mute.
        moderationBridge.clearMute(event.getPlayer().getUniqueId());
    }

    /**
     * Blocks chat from the player if they are currently muted. A mute held by the
     * moderation bridge is checked first; otherwise the local punishment store is consulted.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID playerUuid = player.getUniqueId();

        // Mute held by the moderation bridge
        ModerationBridge.Mute apiMute = moderationBridge.getMute(playerUuid);
        // A bridge mute ends the check here, so the local store is not queried at all.
        if (apiMute != null) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "YOU ARE MUTED");
            player.sendMessage(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + apiMute.reason());
            player.sendMessage(ModerationBridge.expiryLine(apiMute.expiresAt(), "mute"));
            return;
        }

        boolean locallyMuted;
        try {
            // Blocks the async chat thread until the store answers; a failed future surfaces from
            // join() as a RuntimeException.
            locallyMuted = punishmentManager.isMuted(playerUuid).join();
        } catch (RuntimeException e) {
            return; // fail-open on errors
        }
        if (!locallyMuted) {
            return;
        }
        // Cancelling before the details lookup keeps the message blocked even if that lookup fails
        // below.
        event.setCancelled(true);
        player.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "YOU ARE MUTED");

        List<Map<String, Object>> punishments;
        try {
            punishments = punishmentManager.getActivePunishments(playerUuid).join();
        } catch (RuntimeException e) {
            // The header is already sent, so on failure the player sees only "YOU ARE MUTED"
            // without details.
            return;
        }
        // If no MUTE record is found, only the header is shown.
        for (Map<String, Object> punishment : punishments) {
            if ("MUTE".equals(punishment.get("type"))) {
                String reason = (String) punishment.get("reason");
                String duration = (String) punishment.get("duration");
                player.sendMessage(ChatColor.GRAY + "Reason: " + ChatColor.WHITE + reason);
                if (duration != null && !duration.equalsIgnoreCase("perm")) {
                    player.sendMessage(ChatColor.GRAY + "Duration: " + ChatColor.WHITE + duration);
                } else {
                    player.sendMessage(ChatColor.RED + "This mute is permanent");
                }
                break;
            }
        }
    }
}

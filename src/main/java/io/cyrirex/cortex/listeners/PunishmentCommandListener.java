/*
 * Cancels /ban, /kick, /mute and /tempban when the sender has cortex.staff and tells them to use
 * the punishment GUI. Players without that permission have the command passed through untouched.
 */
package io.cyrirex.cortex.listeners;

import javax.inject.Singleton;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

@Singleton
public class PunishmentCommandListener implements Listener {

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage().toLowerCase();
        // The first space-separated token is taken after lowercasing, slash included, so "/BAN
        // Steve" matches "/ban" and any arguments are ignored.
        String label = message.split(" ")[0];

        if (label.equals("/ban") || label.equals("/kick") ||
                label.equals("/mute") || label.equals("/tempban")) {

            if (event.getPlayer().hasPermission("cortex.staff")) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(ChatColor.RED + "⚠ Strict GUI Mandate Active");
                event.getPlayer()
                        .sendMessage(ChatColor.YELLOW + "Please use the Punishment GUI via /staff or the Player Inspector tool.");
            }
        }
    }
}

/*
 * Captures a player's next chat message as input for a pending callback. requestInput stores one
 * callback per player, and a newer request replaces an older one. onChat removes that callback,
 * cancels the chat so it is not broadcast, and runs the callback on the main thread with the
 * message text. Quitting drops any pending callback and passes the disconnect on to
 * StaffModeManager.
 */
package io.cyrirex.cortex.listeners;

import io.cyrirex.cortex.CortexCore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

@Singleton
public class ChatInputListener implements Listener {
    private final Map<UUID, Consumer<String>> awaitingInput = new ConcurrentHashMap<>();
    private final CortexCore plugin;
    private final io.cyrirex.cortex.staff.StaffModeManager staffModeManager;

    @Inject
    public ChatInputListener(CortexCore plugin, io.cyrirex.cortex.staff.StaffModeManager staffModeManager) {
        this.plugin = plugin;
        this.staffModeManager = staffModeManager;
    }

    public void requestInput(Player player, Consumer<String> callback) {
        awaitingInput.put(player.getUniqueId(), callback);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // remove makes each callback single-use, and the concurrent map allows it to be taken from
        // the async chat thread. Players with nothing pending chat normally.
        Consumer<String> callback = awaitingInput.remove(player.getUniqueId());
        if (callback != null) {
            event.setCancelled(true);

            // Chat arrives off the main thread; run the callback on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                callback.accept(event.getMessage());
            });
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        awaitingInput.remove(event.getPlayer().getUniqueId());
        staffModeManager.handleDisconnect(event.getPlayer());
    }
}

/*
 * Counts left clicks per player and turns them into a clicks-per-second figure. The interact
 * handler increments a running count. A repeating task started by startTasks copies each count
 * into cps, zeroes it and keeps the highest value seen. The quit handler removes the player's
 * entries. Until startTasks runs, getCps and getPeakCps return 0. The maps are touched from
 * synchronous events and from a task on the main-thread scheduler.
 */
package io.cyrirex.cortex.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

@Singleton
public class PlayerMetricsManager implements Listener {
    private final Map<UUID, Long> lastClickTime = new HashMap<>();
    private final Map<UUID, Integer> clicks = new HashMap<>();
    private final Map<UUID, Integer> cps = new HashMap<>();
    private final Map<UUID, Integer> peakCps = new HashMap<>();

    private final Plugin plugin;

    @Inject
    public PlayerMetricsManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void startTasks() {
        // Reset CPS every second
        Bukkit.getScheduler().runTaskTimer(plugin, this::resetCps, 20, 20);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only left clicks, in the air or on a block, are counted. Right clicks and physical
        // actions are ignored.
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            UUID uuid = event.getPlayer().getUniqueId();
            clicks.put(uuid, clicks.getOrDefault(uuid, 0) + 1);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        clicks.remove(uuid);
        cps.remove(uuid);
        lastClickTime.remove(uuid);
        peakCps.remove(uuid);
    }

    private void resetCps() {
        // Only players who have clicked since joining have a clicks entry, so everyone else keeps
        // cps 0. Calling put on existing keys replaces values without changing the key set being
        // iterated.
        for (UUID uuid : clicks.keySet()) {
            int currentClicks = clicks.get(uuid);
            cps.put(uuid, currentClicks);
            clicks.put(uuid, 0);

            if (currentClicks > peakCps.getOrDefault(uuid, 0)) {
                peakCps.put(uuid, currentClicks);
            }
        }
    }

    public int getCps(UUID uuid) {
        return cps.getOrDefault(uuid, 0);
    }

    public int getPeakCps(UUID uuid) {
        return peakCps.getOrDefault(uuid, 0);
    }

    /**
     * Returns -1 when the running server's API has no getPing, which shows up as a
     * NoSuchMethodError at call time.
     */
    public int getPing(Player player) {
        try {
            return player.getPing();
        } catch (NoSuchMethodError e) {
            return -1; // Not supported on this server version
        }
    }
}

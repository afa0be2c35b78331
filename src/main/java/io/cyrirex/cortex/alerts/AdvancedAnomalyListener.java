/*
 * Watches players for four patterns and reports each through AlertService.sendAlert: many entities
 * around a player, frequent teleport commands, quitting soon after a recorded critical action, and
 * sudden ping changes. Two repeating tasks started in the constructor drive the entity and ping
 * checks. Event handlers drive the teleport and quit checks. Three UUID-keyed maps hold per-player
 * teleport times, the last critical-action time and the last ping, and the quit handler clears all
 * three for the leaving player.
 */
package io.cyrirex.cortex.alerts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Advanced Anomaly Listener.
 * Detects complex anomalies: entity spam, teleport abuse, ghosting, ping spikes.
 */
@Singleton
public class AdvancedAnomalyListener implements Listener {
    
    private final Plugin plugin;
    private final AlertService alertService;
    
    // Teleport tracking
    private final Map<UUID, List<Long>> teleportHistory = new ConcurrentHashMap<>();
    
    // Ghosting detection
    private final Map<UUID, Long> lastCriticalAction = new ConcurrentHashMap<>();
    
    // Ping tracking
    private final Map<UUID, Integer> lastPing = new ConcurrentHashMap<>();

    /**
     * Both tasks are scheduled here, so they start when the singleton is built, and each first
     * runs one full period later; periods are in server ticks at 20 per second.
     */
    @Inject
    public AdvancedAnomalyListener(Plugin plugin, AlertService alertService) {
        this.plugin = plugin;
        this.alertService = alertService;
        
        // Schedule periodic checks
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, 
            this::checkEntityDensity, 600L, 600L); // Every 30 seconds
            
        // Ping sampling runs its whole body on the main thread, unlike the density check, which
        // only loops players off-thread.
        plugin.getServer().getScheduler().runTaskTimer(plugin,
            this::monitorPing, 100L, 100L); // Every 5 seconds
    }

    /**
     * Runs on an async timer, so it only walks the player list here and hands each world and chunk
     * lookup to the main thread, where Bukkit world access belongs.
     */
    private void checkEntityDensity() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Chunk center = player.getLocation().getChunk();
                World world = player.getWorld();
                int entityCount = 0;
                
                // Check 3x3 chunk radius
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        // Nine chunks are summed: the player's own chunk and its eight neighbours,
                        // counting every entity in them.
                        Chunk chunk = world.getChunkAt(center.getX() + x, center.getZ() + z);
                        entityCount += chunk.getEntities().length;
                    }
                }
                
                // The limit is strict: 150 entities raises nothing, while 151 raises a CRITICAL
                // LAG alert, and the alert repeats on every run while the area stays that full.
                if (entityCount > 150) {
                    alertService.sendAlert(
                        AlertLevel.CRITICAL,
                        AlertType.LAG,
                        "Entity Density Critical",
                        String.format("%d entities in 3x3 chunk radius (Limit: 150)", entityCount),
                        player.getUniqueId()
                    );
                }
            });
        }
    }

    @EventHandler
    public void onTeleportCommand(PlayerCommandPreprocessEvent event) {
        // The check is a prefix match on the lower-cased message, so arguments after the command
        // don't matter; only "/tp " needs the trailing space.
        String cmd = event.getMessage().toLowerCase();
        if (cmd.startsWith("/tpa") || cmd.startsWith("/home") || 
            cmd.startsWith("/rtp") || cmd.startsWith("/tp ") || cmd.startsWith("/warp")) {
            
            UUID uuid = event.getPlayer().getUniqueId();
            long now = System.currentTimeMillis();
            
            // The time is taken when the command is typed, not when any teleport happens.
            teleportHistory.computeIfAbsent(uuid, k -> new ArrayList<>()).add(now);
            
            // Clean up old entries (older than 1 hour)
            teleportHistory.get(uuid).removeIf(time -> now - time > 3600000);
            
            // After pruning, the list covers only the last hour, so the 16th command within an
            // hour sends a MEDIUM alert, as does each further one while the count stays above 15.
            if (teleportHistory.get(uuid).size() > 15) {
                alertService.sendAlert(
                    AlertLevel.MEDIUM,
                    AlertType.ABUSE,
                    "Excessive Teleportation",
                    String.format("%d teleports in last hour (Limit: 15)", teleportHistory.get(uuid).size()),
                    uuid
                );
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Entries in lastCriticalAction come only from trackCriticalAction, so a player never
        // passed there has none and raises no alert.
        UUID uuid = event.getPlayer().getUniqueId();
        Long lastAction = lastCriticalAction.get(uuid);
        
        if (lastAction != null) {
            long timeSinceAction = System.currentTimeMillis() - lastAction;
            // Example: an action at 1000 ms and a quit at 3500 ms gives 2500 ms, which is under
            // 3000, so the alert reports 2.5s.
            if (timeSinceAction < 3000) {
                alertService.sendAlert(
                    AlertLevel.HIGH,
                    AlertType.ABUSE,
                    "Ghosting Behavior Detected",
                    String.format("Disconnected %.1fs after critical action", timeSinceAction / 1000.0),
                    uuid
                );
            }
        }
        
        // Cleanup
        teleportHistory.remove(uuid);
        // Dropping all three entries means a player who rejoins starts with no teleport count and
        // no ping baseline.
        lastCriticalAction.remove(uuid);
        lastPing.remove(uuid);
    }

    /**
     * A player's first sample only sets a baseline, and each later sample is compared with the one
     * taken a period earlier.
     */
    private void monitorPing() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            int currentPing = player.getPing();
            Integer previous = lastPing.get(player.getUniqueId());
            
            if (previous != null) {
                // The absolute difference counts drops as well as rises: 80 ms to 700 ms gives 620
                // and alerts, and so would 700 ms back to 80 ms.
                int delta = Math.abs(currentPing - previous);
                if (delta > 500) {
                    alertService.sendAlert(
                        AlertLevel.MEDIUM,
                        AlertType.CHEAT,
                        "Ping Spike Detected",
                        String.format("Ping jumped from %dms to %dms (Δ%dms)", previous, currentPing, delta),
                        player.getUniqueId()
                    );
                }
            }
            
            // Stored on every pass, even after an alert, so a single spike alerts once unless the
            // next sample jumps again.
            lastPing.put(player.getUniqueId(), currentPing);
        }
    }

    /**
     * Track critical actions for ghosting detection.
     */
    public void trackCriticalAction(UUID playerUuid) {
        // Overwrites any earlier time, so only the most recent action counts for the quit check.
        lastCriticalAction.put(playerUuid, System.currentTimeMillis());
    }
}

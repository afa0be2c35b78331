/*
 * Counts hopper item moves per source block and redstone-related physics updates per block. When a
 * block exceeds 100 or 200 events within one counting window, it raises a MEDIUM LAG alert tied to
 * a nearby player. A repeating task clears both maps every 200 ticks (10 seconds at 20 ticks per
 * second), so the counts cover fixed windows, not a sliding interval. The plain HashMaps are
 * shared by the event handlers and that task, all run by the Bukkit scheduler and event system on
 * the server thread.
 */
package io.cyrirex.cortex.listeners;

import io.cyrirex.cortex.alerts.AlertLevel;
import io.cyrirex.cortex.alerts.AlertService;
import io.cyrirex.cortex.alerts.AlertType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.plugin.Plugin;

@Singleton
public class LagDetectionListener implements Listener {
    private final AlertService alertService;

    // Track block update frequencies, counted afresh every 10 seconds
    private final Map<Block, Integer> hopperCounts = new HashMap<>();
    private final Map<Block, Integer> redstoneCounts = new HashMap<>();

    @Inject
    public LagDetectionListener(Plugin plugin, AlertService alertService) {
        this.alertService = alertService;

        // The first clear runs after a 200-tick delay and then every 200 ticks.
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            hopperCounts.clear();
            redstoneCounts.clear();
        }, 200L, 200L); // Every 10 seconds
    }

    @EventHandler
    public void onHopperMove(InventoryMoveItemEvent event) {
        // Source inventories without a world location return null here and are not counted.
        if (event.getSource().getLocation() != null) {
            Block block = event.getSource().getLocation().getBlock();
            int count = hopperCounts.getOrDefault(block, 0) + 1;
            hopperCounts.put(block, count);

            // Alert if hopper used excessively (>100 times in 10 seconds)
            if (count > 100) {
                UUID playerUuid = findNearbyPlayer(block);
                // With no player within range, the count is still reset, but no alert is sent.
                if (playerUuid != null) {
                    alertService.sendAlert(AlertLevel.MEDIUM, AlertType.LAG,
                            "Hopper Spam Detected",
                            "Excessive hopper activity at " + formatLocation(block),
                            playerUuid);
                }
                // Removing the entry resets that block, so a second alert needs another 101 moves
                // or waits for the window to clear.
                hopperCounts.remove(block);
            }
        }
    }

    @EventHandler
    public void onRedstone(BlockPhysicsEvent event) {
        Block block = event.getBlock();
        // This matches any material whose name contains REDSTONE, such as REDSTONE_WIRE or
        // REDSTONE_TORCH. Names without that word, such as REPEATER or COMPARATOR, are not
        // counted.
        if (block.getType().name().contains("REDSTONE")) {
            int count = redstoneCounts.getOrDefault(block, 0) + 1;
            redstoneCounts.put(block, count);

            if (count > 200) {
                UUID playerUuid = findNearbyPlayer(block);
                if (playerUuid != null) {
                    alertService.sendAlert(AlertLevel.MEDIUM, AlertType.LAG,
                            "Redstone Lag Detected",
                            "Excessive redstone activity at " + formatLocation(block),
                            playerUuid);
                }
                redstoneCounts.remove(block);
            }
        }
    }

    /**
     * Returns the first player the stream yields within 50 blocks, with no sorting by distance, or
     * null when none is in range.
     */
    private UUID findNearbyPlayer(Block block) {
        // Get any player within 50 blocks
        return block.getWorld().getNearbyPlayers(block.getLocation(), 50.0).stream()
                .findFirst()
                .map(OfflinePlayer::getUniqueId)
                .orElse(null);
    }

    private String formatLocation(Block block) {
        return String.format("(%d, %d, %d)",
                block.getX(), block.getY(), block.getZ());
    }
}

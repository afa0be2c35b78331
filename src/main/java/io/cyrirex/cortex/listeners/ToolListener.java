/*
 * Turns held items into tools for players in staff mode. Right-clicking a player runs either
 * "staff inspect" or a freeze toggle, and right-clicking air or a block can launch,
 * random-teleport or run "staff". An item counts as a tool if its material matches or its display
 * name contains a keyword, so a renamed item of any material also works. The frozen set is shared
 * state: toggleFreeze is the only place that changes it, and the move handler checks it for every
 * player, not only those in staff mode.
 */
package io.cyrirex.cortex.listeners;

import io.cyrirex.cortex.staff.StaffModeManager;
import io.cyrirex.cortex.util.ColorUtil;
import io.cyrirex.cortex.util.FXUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Listener for Staff Tool interactions.
 */
@Singleton
public class ToolListener implements Listener {

    private final StaffModeManager staffModeManager;
    // Thread-safe set of frozen player UUIDs
    private final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Used only to pick a random teleport target.
     */
    private final Random random = new Random();

    @Inject
    public ToolListener(StaffModeManager staffModeManager) {
        this.staffModeManager = staffModeManager;
    }

    @EventHandler
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return; // Avoid double firing for off-hand
        }

        if (!(event.getRightClicked() instanceof Player)) {
            return;
        }
        Player target = (Player) event.getRightClicked();
        Player staff = event.getPlayer();

        if (!staffModeManager.isStaffMode(staff.getUniqueId())) {
            return;
        }

        ItemStack item = staff.getInventory().getItemInMainHand();

        // Check priority: Inspect > Freeze
        if (item.getType() == Material.NETHER_STAR || (item.hasItemMeta() && item.getItemMeta().hasDisplayName() && item.getItemMeta().getDisplayName().contains("Player Inspector"))) {
            event.setCancelled(true);
            staff.closeInventory();
            staff.performCommand("staff inspect " + target.getName());
            FXUtil.playSuccess(staff);
            return;
        }

        // Freeze logic (right-click on player)
        if (item.getType() == Material.PACKED_ICE || (item.hasItemMeta() && item.getItemMeta().hasDisplayName() && item.getItemMeta().getDisplayName().contains("Freeze"))) {
            event.setCancelled(true);
            toggleFreeze(staff, target);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player staff = event.getPlayer();
        if (!staffModeManager.isStaffMode(staff.getUniqueId())) {
            return;
        }

        ItemStack item = staff.getInventory().getItemInMainHand();

        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        // The three tool checks are separate ifs, so an item matching several, such as a blaze rod
        // named "Random", runs each matching action in turn.
        if (item.getType() == Material.BLAZE_ROD || (item.hasItemMeta() && item.getItemMeta().hasDisplayName() && item.getItemMeta().getDisplayName().contains("Launcher"))) {
            event.setCancelled(true);
            launchPlayer(staff);
        }

        if (item.getType() == Material.ENDER_EYE || (item.hasItemMeta() && item.getItemMeta().hasDisplayName() && item.getItemMeta().getDisplayName().contains("Random"))) {
            event.setCancelled(true);
            randomTeleport(staff);
        }

        // A nether star here, clicked at air or a block, opens the staff command rather than
        // inspecting anyone.
        if (item.getType() == Material.NETHER_STAR || (item.hasItemMeta() && item.getItemMeta().hasDisplayName() && item.getItemMeta().getDisplayName().contains("Player Data"))) {
            event.setCancelled(true);
            staff.performCommand("staff");
        }
    }
    
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (frozenPlayers.contains(event.getPlayer().getUniqueId())) {
            Location from = event.getFrom();
            Location to = event.getTo();
            // Only position is compared, so moves that just turn the head pass through unchanged.
            if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
                // setDirection changes the from location in place and returns it, copying the new
                // look angles so a frozen player can still look around but not move.
                event.setTo(from.setDirection(to.getDirection()));
            }
        }
    }

    private void toggleFreeze(Player staff, Player target) {
        UUID targetUuid = target.getUniqueId();
        if (frozenPlayers.contains(targetUuid)) {
            frozenPlayers.remove(targetUuid);
            staff.sendMessage(ColorUtil.success("Unfrozen " + target.getName()));
            target.sendMessage(ChatColor.GREEN + "You have been unfrozen.");
            // Play sound
            target.playSound(target.getLocation(), Sound.BLOCK_GLASS_BREAK, 1f, 1f);
        } else {
            frozenPlayers.add(targetUuid);
            staff.sendMessage(ColorUtil.warning("Frozen " + target.getName()));
            target.sendMessage(ChatColor.RED + "You have been frozen by a staff member!");
            
            // Play warning sound
            target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 0.5f);
        }
    }

    private void launchPlayer(Player staff) {
        Vector direction = staff.getLocation().getDirection();
        // getDirection is a unit vector, so multiplying by 2.5 gives a launch speed of 2.5 along
        // the view line; multiply changes the vector in place.
        staff.setVelocity(direction.multiply(2.5)); // Launch forward
        staff.playSound(staff.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1f, 1f);
        staff.sendMessage(ChatColor.GREEN + "🚀 Launched!");
    }

    private void randomTeleport(Player staff) {
        List<Player> candidates = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Excludes anyone holding the staff-mode permission and the caller, so staff never
            // teleport to other staff or to themselves.
            if (!p.hasPermission("cortex.staff.mode") && !p.getUniqueId().equals(staff.getUniqueId())) {
                candidates.add(p);
            }
        }

        if (candidates.isEmpty()) {
            staff.sendMessage(ChatColor.RED + "No suitable players found to teleport to.");
            return;
        }

        // nextInt(size) returns 0 to size-1; with 3 candidates, one of the indexes 0, 1 or 2 is
        // chosen with equal chance.
        Player target = candidates.get(random.nextInt(candidates.size()));
        staff.teleport(target.getLocation());
        staff.sendMessage(ChatColor.GREEN + "[Cortex] Teleported to " + ChatColor.YELLOW + target.getName());
        staff.playSound(staff.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
    }
}

/*
 * Switches players in and out of staff mode. Enabling saves the player's full inventory and status
 * into staffModeData, then replaces the inventory with a tool hotbar, turns on creative flight,
 * adds the player to activeStaff, vanishes them and starts a repeating action-bar task. Disabling
 * undoes these steps in reverse. Vanish can also be toggled on its own, and it only refreshes the
 * hotbar toggle item while the player is in staff mode. All state lives in UUID-keyed concurrent
 * collections. handleDisconnect and disableAllStaffModes tear this state down when a player leaves
 * or the server shuts down.
 */
package io.cyrirex.cortex.staff;

import io.cyrirex.cortex.util.ColorUtil;
import io.cyrirex.cortex.util.FXUtil;
import io.cyrirex.cortex.util.TextUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.ChatMessageType;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * A single shared instance, so every caller sees the same staff, vanish and task collections.
 */
@Singleton
public class StaffModeManager {

    /**
     * An entry exists from savePlayerState until restorePlayerState removes it.
     */
    private final Map<UUID, StaffModeData> staffModeData = new ConcurrentHashMap<>();
    /**
     * Membership here is exactly what isStaffMode reports. The action-bar task also stops itself
     * once its player leaves this set.
     */
    private final Set<UUID> activeStaff = ConcurrentHashMap.newKeySet();
    /**
     * Can hold players who are not in staff mode, because enableVanish and toggleVanish are
     * public.
     */
    private final Set<UUID> vanishedStaff = ConcurrentHashMap.newKeySet();
    private final Map<UUID, BukkitTask> actionBarTasks = new ConcurrentHashMap<>();

    private final Plugin plugin;

    @Inject
    public StaffModeManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void enableStaffMode(Player player) {
        // Without this guard, a second call would overwrite the saved state with the staff
        // inventory, and the player's real items would be lost.
        if (isStaffMode(player.getUniqueId())) {
            player.sendMessage(ColorUtil.error("You are already in staff mode!"));
            return;
        }

        // The save has to happen before the clear. Otherwise the items meant to be restored later
        // would already be gone.
        savePlayerState(player);

        player.getInventory().clear();

        equipStaffToolbar(player);

        player.setGameMode(GameMode.CREATIVE);
        player.setAllowFlight(true);
        player.setFlying(true);

        // The player is added before enableVanish runs, so that enableVanish sees staff mode and
        // refreshes slot 8. equipStaffToolbar already placed the "Visible" item there while the
        // player was not yet vanished.
        activeStaff.add(player.getUniqueId());

        enableVanish(player);

        // The task checks isStaffMode on every run and cancels itself if the check fails, so the
        // player must already be in activeStaff at this point.
        startActionBarLoop(player);

        FXUtil.playModeSwitch(player);

        Component titleComponent = Component.text(TextUtil.toFullwidth("STAFF MODE"))
                .color(NamedTextColor.DARK_GREEN)
                .decorate(TextDecoration.BOLD);
        String subtitleText = "⚡ " + TextUtil.toSmallCaps("you are now invisible") + " ⚡";
        Component subtitleComponent = Component.text(subtitleText)
                .color(NamedTextColor.GREEN)
                .decorate(TextDecoration.BOLD);

        // The title fades in over 0.5 s, stays for 2 s and fades out over 0.5 s.
        player.showTitle(Title.title(
                titleComponent,
                subtitleComponent,
                Title.Times.times(
                        Duration.ofMillis(500),
                        Duration.ofMillis(2000),
                        Duration.ofMillis(500)
                )
        ));

        // Sends the banner once right away. The repeating task keeps sending it while staff mode
        // lasts.
        String actionBarText = TextUtil.gradientBorder("CORTEX", ChatColor.DARK_GREEN, ChatColor.GREEN);
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                new net.md_5.bungee.api.chat.TextComponent(actionBarText)
        );

        player.sendMessage("");
        player.sendMessage(TextUtil.boxedTitle("STAFF MODE", ChatColor.DARK_GREEN, ChatColor.GREEN));
        player.sendMessage(ColorUtil.success("  ✔ Inventory saved"));
        player.sendMessage(ColorUtil.success("  ✔ Vanish enabled"));
        player.sendMessage(ColorUtil.success("  ✔ Staff toolbar equipped"));
        player.sendMessage(ColorUtil.warning("  ⚠ Your actions are being logged"));
        player.sendMessage("");
    }

    public void disableStaffMode(Player player) {
        if (!isStaffMode(player.getUniqueId())) {
            player.sendMessage(ColorUtil.error("You are not in staff mode!"));
            return;
        }

        // The task is stopped first, so it cannot send anything during the restore.
        stopActionBarLoop(player);

        // Removes the staff toolbar. restorePlayerState then writes the saved items back.
        player.getInventory().clear();

        // Always resets to the server's main scoreboard, because the saved state does not record
        // the player's earlier scoreboard.
        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());

        // restorePlayerState still finds the player in activeStaff here. The player is removed
        // only afterwards.
        restorePlayerState(player);

        activeStaff.remove(player.getUniqueId());

        // This runs after the player has left activeStaff, so disableVanish does not put the
        // vanish dye into slot 8 of the restored inventory.
        disableVanish(player);

        FXUtil.playSuccess(player);

        player.sendMessage("");
        player.sendMessage(TextUtil.boxedTitle("STAFF MODE", ChatColor.GRAY, ChatColor.WHITE));
        player.sendMessage(ColorUtil.success("  ✔ Inventory restored"));
        player.sendMessage(ColorUtil.success("  ✔ Vanish disabled"));
        player.sendMessage(ColorUtil.success("  ✔ Staff mode disabled"));
        player.sendMessage("");
    }

    private void savePlayerState(Player player) {
        StaffModeData data = new StaffModeData();
        PlayerInventory inv = player.getInventory();

        // Arrays.copyOf copies only the array. The ItemStack elements are shared with the
        // inventory, unlike the offhand item and location, which are cloned.
        data.inventory = Arrays.copyOf(inv.getContents(), inv.getContents().length);
        data.armor = Arrays.copyOf(inv.getArmorContents(), inv.getArmorContents().length);
        data.offhand = inv.getItemInOffHand().clone();

        data.gameMode = player.getGameMode();
        data.location = player.getLocation().clone();
        data.allowFlight = player.getAllowFlight();
        data.flying = player.isFlying();

        data.health = player.getHealth();
        data.foodLevel = player.getFoodLevel();
        data.saturation = player.getSaturation();

        // Any earlier entry for this UUID is replaced.
        staffModeData.put(player.getUniqueId(), data);
    }

    private void restorePlayerState(Player player) {
        // Uses remove rather than get, so a saved state can be restored at most once.
        StaffModeData data = staffModeData.remove(player.getUniqueId());
        // With no saved data, nothing is restored: game mode, flight, location and vitals all stay
        // as they are.
        if (data == null) {
            player.sendMessage(ColorUtil.error("No saved data found! Contact an admin."));
            return;
        }

        PlayerInventory inv = player.getInventory();
        inv.setContents(data.inventory);
        inv.setArmorContents(data.armor);
        inv.setItemInOffHand(data.offhand);

        player.setGameMode(data.gameMode);
        player.setAllowFlight(data.allowFlight);
        player.setFlying(data.flying);
        // Teleports back to where the player stood when staff mode was enabled.
        player.teleport(data.location);

        player.setHealth(data.health);
        player.setFoodLevel(data.foodLevel);
        player.setSaturation(data.saturation);
    }

    /**
     * Fills hotbar slots 0, 1, 2, 4, 6 and 8, and leaves 3, 5 and 7 empty.
     */
    private void equipStaffToolbar(Player player) {
        PlayerInventory inv = player.getInventory();

        // No custom id is passed here, so this tool is always a vanilla compass.
        inv.setItem(0, createStaffItem(
                Material.COMPASS,
                null,
                ColorUtil.gradient("⚡ Teleport Tool"),
                ColorUtil.loreLine("Left Click", "Teleport where you look"),
                ColorUtil.loreLine("Right Click", "Teleport through walls"),
                "",
                ChatColor.DARK_GRAY + "Premium Navigation"
        ));

        inv.setItem(1, createStaffItem(
                Material.BLAZE_ROD,
                "cortex:launcher_tool",
                ColorUtil.gradient("🚀 Launcher Tool"),
                ColorUtil.loreLine("Right Click", "Launch yourself forward"),
                "",
                ChatColor.DARK_GRAY + "Mobility"
        ));

        inv.setItem(2, createStaffItem(
                Material.ENDER_EYE,
                "cortex:rtp_tool",
                ColorUtil.gradient("🎲 Random Teleport"),
                ColorUtil.loreLine("Right Click", "TP to random player"),
                "",
                ChatColor.DARK_GRAY + "Quick Navigation"
        ));

        inv.setItem(4, createStaffItem(
                Material.NETHER_STAR,
                "cortex:player_inspector",
                ColorUtil.gradient("⭐ Player Inspector"),
                ColorUtil.loreLine("Right Click Player", "View full intelligence data"),
                ColorUtil.loreLine("Features", "Instant profile access"),
                "",
                ChatColor.DARK_GRAY + "Forensic Tool"
        ));

        inv.setItem(6, createStaffItem(
                Material.PACKED_ICE,
                "cortex:freeze_gun",
                ColorUtil.gradient("❄ Freeze Gun"),
                ColorUtil.loreLine("Click Player", "Toggle freeze state"),
                ColorUtil.loreLine("Status", "Locks movement & rotation"),
                "",
                ChatColor.DARK_GRAY + "Moderation Tool"
        ));

        updateVanishItem(player);
    }

    /**
     * Overwrites slot 8 with the item that matches the current vanish state. Because it is public,
     * it can also be called outside staff mode.
     */
    public void updateVanishItem(Player player) {
        boolean isVanished = isVanished(player.getUniqueId());

        // Uses the ItemsAdder leaf icons when available, otherwise a lime or gray dye
        ItemStack vanishItem = createStaffItem(
                isVanished ? Material.LIME_DYE : Material.GRAY_DYE,
                isVanished ? "namespace:green_leaf" : "namespace:gray_leaf",
                isVanished ? ColorUtil.success("✓ Vanished") : ColorUtil.error("✗ Visible"),
                ColorUtil.loreLine("Status", isVanished ? "Hidden" : "Visible"),
                ColorUtil.loreLine("Action", "Click to toggle"),
                "",
                ChatColor.DARK_GRAY + "Invisibility Toggle"
        );

        // Slot 8 is the last hotbar slot.
        player.getInventory().setItem(8, vanishItem);
    }

    /**
     * Looks up a custom item through reflection on the ItemsAdder API when an id is given and that
     * plugin is loaded. If the lookup returns null or throws, the plain material is used instead.
     * Either way, the given name and lore replace the item's own.
     */
    private ItemStack createStaffItem(Material material, String itemsAdderId, String name, String... lore) {
        ItemStack item = null;

        // Checking that the plugin is loaded first avoids reflection when the class cannot be
        // there.
        if (itemsAdderId != null && Bukkit.getPluginManager().getPlugin("ItemsAdder") != null) {
            try {
                Class<?> clazz = Class.forName("dev.lone.itemsadder.api.CustomStack");
                Object customStack = clazz.getMethod("getInstance", String.class).invoke(null, itemsAdderId);
                // getInstance can return null for an unknown id. In that case item stays null and
                // the vanilla fallback below is used.
                if (customStack != null) {
                    item = (ItemStack) clazz.getMethod("getItemStack").invoke(customStack);
                }
            } catch (Exception e) {
                // fall back to the vanilla material below
            }
        }

        if (item == null) {
            item = new ItemStack(material);
        }

        // Meta can be null, for example for AIR. In that case the item is returned without a name
        // or lore.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Empty-string arguments become blank lore lines that act as spacers.
            meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Hides the player only from players online at the time of the call who lack the cortex.staff
     * permission. Holders of that permission keep seeing them.
     */
    public void enableVanish(Player player) {
        vanishedStaff.add(player.getUniqueId());

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.hasPermission("cortex.staff")) {
                online.hidePlayer(plugin, player);
            }
        }

        if (isStaffMode(player.getUniqueId())) {
            updateVanishItem(player);
        }

        player.sendMessage(ColorUtil.success("Vanish enabled - You are now invisible"));
    }

    public void disableVanish(Player player) {
        vanishedStaff.remove(player.getUniqueId());

        for (Player online : Bukkit.getOnlinePlayers()) {
            // Shows the player to every online player, not only to those hidden by enableVanish.
            online.showPlayer(plugin, player);
        }

        if (isStaffMode(player.getUniqueId())) {
            updateVanishItem(player);
        }

        player.sendMessage(ColorUtil.warning("Vanish disabled - You are now visible"));
    }

    public void toggleVanish(Player player) {
        if (isVanished(player.getUniqueId())) {
            disableVanish(player);
        } else {
            enableVanish(player);
        }
    }

    /**
     * With a 0 delay and a 20-tick period, the task runs on the next tick and then once per second
     * at 20 ticks per second.
     */
    private void startActionBarLoop(Player player) {
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // When the task cancels itself, its entry stays in actionBarTasks until
                // stopActionBarLoop removes it.
                if (!player.isOnline() || !isStaffMode(player.getUniqueId())) {
                    cancel();
                    return;
                }

                String message = TextUtil.gradientBorder("CORTEX", ChatColor.DARK_GREEN, ChatColor.GREEN);
                player.spigot().sendMessage(
                        ChatMessageType.ACTION_BAR,
                        new net.md_5.bungee.api.chat.TextComponent(message)
                );
            }
        }.runTaskTimer(plugin, 0L, 20L);

        // One task per player: the guard in enableStaffMode keeps a second task from being
        // started.
        actionBarTasks.put(player.getUniqueId(), task);
    }

    private void stopActionBarLoop(Player player) {
        // task is null if no loop was started. Otherwise it is removed and cancelled.
        BukkitTask task = actionBarTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }

    public boolean isStaffMode(UUID uuid) {
        return activeStaff.contains(uuid);
    }

    public boolean isVanished(UUID uuid) {
        return vanishedStaff.contains(uuid);
    }

    public Set<UUID> getActiveStaff() {
        // Returns a snapshot copy, so callers cannot change the live set.
        return new HashSet<>(activeStaff);
    }

    /**
     * restorePlayerState runs while the player is still in activeStaff. Unlike disableStaffMode,
     * this path does not clear the inventory or reset the scoreboard.
     */
    public void handleDisconnect(Player player) {
        if (isStaffMode(player.getUniqueId())) restorePlayerState(player);
        stopActionBarLoop(player);
        activeStaff.remove(player.getUniqueId());
        // By now the player is out of activeStaff, so disableVanish does not touch the restored
        // slot 8.
        if (isVanished(player.getUniqueId())) disableVanish(player);
    }

    public void disableAllStaffModes() {
        // Loops over a copy, because disableStaffMode removes entries from activeStaff during the
        // loop.
        for (UUID uuid : new HashSet<>(activeStaff)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                disableStaffMode(player);
                player.sendMessage(ColorUtil.warning("Staff mode disabled due to server reload/restart."));
            }
        }
        // Entries for staff who are offline are simply dropped here, along with their saved state,
        // without anything being restored.
        activeStaff.clear();
        vanishedStaff.clear();
        staffModeData.clear();
    }

    /**
     * A mutable holder written by savePlayerState and read by restorePlayerState.
     */
    private static class StaffModeData {
        ItemStack[] inventory;
        ItemStack[] armor;
        ItemStack offhand;
        GameMode gameMode;
        /**
         * A clone of the location at enable time, so later movement of the player does not change
         * it.
         */
        Location location;
        boolean allowFlight;
        boolean flying;
        double health;
        int foodLevel;
        float saturation;
    }
}

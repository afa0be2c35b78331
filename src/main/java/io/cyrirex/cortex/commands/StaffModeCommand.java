/*
 * Handles /staff. With no arguments it opens the staff hub; "inspect" opens PlayerDataGui for a
 * target. The target is resolved in this order: online player by exact name, then a UUID string,
 * then an asynchronous lookup by name through EconomyService. In the last case the GUI opens later
 * on the main thread, and a "not found" message is sent if nothing matches.
 */
package io.cyrirex.cortex.commands;

import io.cyrirex.cortex.economy.EconomyService;
import io.cyrirex.cortex.gui.PlayerDataGui;
import io.cyrirex.cortex.gui.StaffHubGui;
import io.cyrirex.cortex.staff.StaffModeManager;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /staff opens the Staff Control Panel; /staff inspect <player|uuid> opens a player's data.
 */
@Singleton
public class StaffModeCommand implements CommandExecutor {
    private final StaffModeManager staffModeManager;
    private final StaffHubGui staffHubGui;
    private final PlayerDataGui playerDataGui;
    private final EconomyService economyService;

    @Inject
    public StaffModeCommand(StaffModeManager staffModeManager, StaffHubGui staffHubGui, PlayerDataGui playerDataGui,
            EconomyService economyService) {
        this.staffModeManager = staffModeManager;
        this.staffHubGui = staffHubGui;
        this.playerDataGui = playerDataGui;
        this.economyService = economyService;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        // Bare /staff opens the hub; only "inspect" is accepted as a subcommand, in any letter
        // case.
        if (args.length == 0) {
            staffHubGui.openHub(staff);
            return true;
        }

        if (!args[0].equalsIgnoreCase("inspect")) {
            staff.sendMessage(ChatColor.RED + "Usage: /staff [inspect <player>]");
            return true;
        }

        if (args.length < 2) {
            staff.sendMessage(ChatColor.RED + "Usage: /staff inspect <player>");
            return true;
        }

        UUID targetUuid;
        String targetName;
        // An online match wins, so its current name and UUID are used.
        Player online = Bukkit.getPlayerExact(args[1]);
        if (online != null) {
            targetUuid = online.getUniqueId();
            targetName = online.getName();
        } else {
            try {
                targetUuid = UUID.fromString(args[1]);
            } catch (IllegalArgumentException e) {
                // An offline player is found by name in the plugin's own records, as /coins does
                economyService.resolvePlayerAsync(args[1]).thenAccept(info -> Bukkit.getScheduler().runTask(
                        Bukkit.getPluginManager().getPlugin("Cortex"), () -> {
                            // This callback runs on the server thread via runTask because
                            // inventories must be opened there; a null result means no record
                            // matched the name.
                            if (info == null) staff.sendMessage(ChatColor.RED + "Player not found: " + args[1]);
                            else inspect(staff, info.uuid, info.name);
                        }));
                // Returns before the lookup finishes; the GUI or the error message arrives later.
                return true;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetUuid);
            // Falls back to the typed argument when the server has no name for this UUID, e.g. a
            // player who never joined.
            targetName = target.getName() != null ? target.getName() : args[1];
        }

        inspect(staff, targetUuid, targetName);
        return true;
    }

    private void inspect(Player staff, UUID targetUuid, String targetName) {
        // Opened straight from the command, so no parent GUI is set before showing the data.
        playerDataGui.setParentGUI(null);
        playerDataGui.openPlayerData(staff, targetUuid, targetName);
    }
}

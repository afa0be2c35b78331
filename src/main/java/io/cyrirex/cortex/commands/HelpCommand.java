/*
 * Prints a help menu whose sections depend on the sender's permissions. The economy, staff and
 * admin sections each need their own permission node, and the checks are independent, so a sender
 * with none of them sees only the header.
 */
package io.cyrirex.cortex.commands;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class HelpCommand implements CommandExecutor {
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        sender.sendMessage(ChatColor.GOLD + "=== Cortex Help ===");

        if (sender.hasPermission("cortex.economy.use")) {
            sender.sendMessage(ChatColor.YELLOW + "Economy:");
            sender.sendMessage(ChatColor.WHITE + "  /coins bal [player]");
            sender.sendMessage(ChatColor.WHITE + "  /coins pay <player> <amount>");
            sender.sendMessage(ChatColor.WHITE + "  /coins baltop");
        }

        if (sender.hasPermission("cortex.staff.mode")) {
            sender.sendMessage(ChatColor.RED + "Staff:");
            sender.sendMessage(ChatColor.WHITE + "  /staff - Toggle Staff Mode");
            sender.sendMessage(ChatColor.WHITE + "  /staff inspect <player> - Inspect player data");
        }

        if (sender.hasPermission("cortex.admin")) {
            sender.sendMessage(ChatColor.RED + "Admin:");
            sender.sendMessage(ChatColor.WHITE + "  /coins add/set/take - Manage economy");
        }

        // Always true, so Bukkit never appends the usage text to the menu.
        return true;
    }
}

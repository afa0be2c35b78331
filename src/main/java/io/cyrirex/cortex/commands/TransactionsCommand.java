/*
 * Lets a player with the transactions permission open another player's transaction history GUI by
 * name. The name is resolved to an OfflinePlayer on an asynchronous task. A second task, scheduled
 * back on the main server thread, then opens the GUI with the resolved UUID and the name as typed.
 */
package io.cyrirex.cortex.commands;

import io.cyrirex.cortex.gui.TransactionHistoryGui;

import javax.inject.Inject;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class TransactionsCommand implements CommandExecutor {
    private final TransactionHistoryGui transactionHistoryGui;

    @Inject
    public TransactionsCommand(TransactionHistoryGui transactionHistoryGui) {
        this.transactionHistoryGui = transactionHistoryGui;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        if (!staff.hasPermission("cortex.admin.transactions")) {
            staff.sendMessage(ChatColor.RED + "You do not have permission to view transactions.");
            return true;
        }

        // Only args[0] is read; any further arguments are ignored.
        if (args.length < 1) {
            staff.sendMessage(ChatColor.RED + "Usage: /transactions <player>");
            return true;
        }

        String targetName = args[0];

        // Resolve the target off the main thread, then open the GUI on the main thread
        Bukkit.getScheduler().runTaskAsynchronously(Bukkit.getPluginManager().getPlugin("Cortex"), () -> {
            // Both scheduled tasks look up the plugin by the name Cortex, so that name must match
            // the registered plugin.
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("Cortex"), () -> {
                transactionHistoryGui.openTransactionHistory(staff, target.getUniqueId(), targetName);
            });
        });

        return true;
    }
}

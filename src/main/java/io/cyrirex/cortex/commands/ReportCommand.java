/*
 * Handles /report: checks that a player sent it, that a name was given, that the target is online
 * and that it is not the reporter. It then passes both players to ReportReasonGui, which handles
 * the rest of the report. Every branch returns true, so Bukkit never prints the command's default
 * usage text.
 */
package io.cyrirex.cortex.commands;

import io.cyrirex.cortex.gui.ReportReasonGui;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /report <player>: opens the report reason GUI for an online player.
 */
@Singleton
public class ReportCommand implements CommandExecutor {
    private final ReportReasonGui reportReasonGui;

    @Inject
    public ReportCommand(ReportReasonGui reportReasonGui) {
        this.reportReasonGui = reportReasonGui;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The console and command blocks are refused because the GUI needs a player to open for.
        if (!(sender instanceof Player reporter)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        if (args.length < 1) {
            reporter.sendMessage(ChatColor.RED + "Usage: /report <player>");
            return true;
        }

        // Exact name match among online players only; offline players cannot be reported.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            reporter.sendMessage(ChatColor.RED + "Player not found or offline: " + args[0]);
            return true;
        }

        // Compared by UUID, so a self-report is caught however the name is cased.
        if (target.getUniqueId().equals(reporter.getUniqueId())) {
            reporter.sendMessage(ChatColor.RED + "You cannot report yourself.");
            return true;
        }

        reportReasonGui.openGui(reporter, target);
        return true;
    }
}

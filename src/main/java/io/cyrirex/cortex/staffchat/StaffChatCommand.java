/*
 * Handles /staffchat by checking that the sender is a player and that the bridge has both an API
 * URL and a key. It then joins the arguments with single spaces and hands the text to
 * StaffChatBridge.send.
 */
package io.cyrirex.cortex.staffchat;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /staffchat <message>} — sends a message to the whole staff room.
 */
public final class StaffChatCommand implements CommandExecutor {

    private final StaffChatBridge bridge;

    public StaffChatCommand(StaffChatBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Always returns true, so Bukkit never prints the registered usage text; each rejection sends
     * its own message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Staff chat is sent as a player — use it in game.");
            return true;
        }
        if (!bridge.isConfigured()) {
            player.sendMessage(ChatColor.RED + "Staff chat is not connected to Cortex on this server.");
            return true;
        }
        if (args.length == 0) {
            // Uses the label as typed, so an alias appears in the usage hint.
            player.sendMessage(ChatColor.GRAY + "Usage: /" + label + " <message>");
            return true;
        }
        bridge.send(player, String.join(" ", args));
        return true;
    }
}

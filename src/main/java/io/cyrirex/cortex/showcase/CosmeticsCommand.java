/*
 * Handles /cosmetics by opening the cosmetics hub for a player sender and refusing any other
 * sender with a chat message.
 */
package io.cyrirex.cortex.showcase;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /cosmetics — opens the Cosmetics Hub GUI.
 */
@Singleton
public class CosmeticsCommand implements CommandExecutor {

    private final CosmeticsHubGui cosmeticsHubGui;

    @Inject
    public CosmeticsCommand(CosmeticsHubGui cosmeticsHubGui) {
        this.cosmeticsHubGui = cosmeticsHubGui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            cosmeticsHubGui.open(player);
        } else {
            sender.sendMessage("§c[Cosmetics] Only players can use this command.");
        }
        // Always returns true, so Bukkit never prints the command's usage text, even for
        // non-player senders.
        return true;
    }
}

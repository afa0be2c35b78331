/*
 * Opens the leaderboard GUI for the player who runs the command by handing the player to the
 * injected LeaderboardGui; any other sender, such as the console, gets an error message.
 */
package io.cyrirex.cortex.commands;

import io.cyrirex.cortex.gui.LeaderboardGui;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

@Singleton
public class LeaderboardCommand implements CommandExecutor {
    private final LeaderboardGui leaderboardGui;

    @Inject
    public LeaderboardCommand(LeaderboardGui leaderboardGui) {
        this.leaderboardGui = leaderboardGui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The cast below needs a Player, so all other senders stop here.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can view the leaderboard GUI.");
            return true;
        }

        leaderboardGui.open((Player) sender);
        return true;
    }
}

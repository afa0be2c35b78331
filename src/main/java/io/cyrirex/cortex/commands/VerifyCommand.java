/*
 * Handles /verify for players. After checking that a six-character key was given, it passes the
 * player's UUID and the key to the biometric lock service, then reports the result when the
 * returned future completes. The command returns at once; the success or failure messages, the
 * level-up sound and the distance hint arrive later from the callbacks.
 */
package io.cyrirex.cortex.commands;

import io.cyrirex.cortex.security.BiometricLockService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Player-facing command to verify transaction locks.
 * 
 * Usage: /verify <key>
 * 
 * The player enters the 6-character key received from Discord.
 */
@Singleton
public class VerifyCommand implements CommandExecutor, TabCompleter {
    
    private final BiometricLockService biometricLockService;
    
    @Inject
    public VerifyCommand(BiometricLockService biometricLockService) {
        this.biometricLockService = biometricLockService;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        
        if (args.length == 0) {
            player.sendMessage(ChatColor.RED + "Usage: /verify <key>");
            player.sendMessage(ChatColor.GRAY + "Enter the 6-character code from Discord");
            return true;
        }
        
        // Uppercasing before the length check makes the key case-insensitive, so "ab12cd" is sent
        // as "AB12CD"; arguments after the key are ignored.
        String key = args[0].toUpperCase();
        
        if (key.length() != 6) {
            player.sendMessage(ChatColor.RED + "Invalid key format. Must be 6 characters.");
            return true;
        }
        
        player.sendMessage(ChatColor.YELLOW + "⏳ Verifying...");
        
        // Verify using biometric lock service (async)
        biometricLockService.verifyLock(player.getUniqueId(), key)
            .thenAccept(result -> {
                if (result.success) {
                    player.sendMessage(ChatColor.GREEN + "✔ " + ChatColor.BOLD + "Verification Successful!");
                    player.sendMessage(ChatColor.GRAY + "Your transaction will complete shortly...");
                    player.sendMessage(ChatColor.AQUA + "You may return to Discord.");
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                } else {
                    player.sendMessage(ChatColor.RED + "✘ Verification Failed");
                    player.sendMessage(ChatColor.GRAY + result.message);
                    // The hint is chosen by searching the service's message text for "Distance:",
                    // so it depends on that exact wording.
                    if (result.message.contains("Distance:")) {
                        player.sendMessage(ChatColor.YELLOW + "💡 Hint: Check your compass for the target location");
                    }
                }
            })
            .exceptionally(throwable -> {
                // Reached when the future fails or the accept callback throws; the player sees the
                // throwable's message.
                player.sendMessage(ChatColor.RED + "Error during verification: " + throwable.getMessage());
                return null;
            });
        
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list, unlike null, stops Bukkit from suggesting online player names for the key
        // argument.
        return new ArrayList<>();
    }
}

/*
 * Handles the /discord command for two kinds of caller. The console completes a link with a verify
 * code on behalf of the Discord bot, and players start a link, remove it, or view its status. Each
 * player action queries DiscordLinkingService, which returns futures, and the replies are sent
 * from their callbacks. Those replies can therefore arrive after onCommand has already returned
 * true. Link and unlink first ask isLinked and only make their second service call from inside
 * that callback.
 */
package io.cyrirex.cortex.battlepass.commands;

import io.cyrirex.cortex.battlepass.DiscordLinkingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for Discord-related commands.
 */
@Singleton
public class DiscordCommand implements CommandExecutor, TabCompleter {
    
    /**
     * The only source of link state for every subcommand here.
     */
    private final DiscordLinkingService discordLinkingService;
    
    @Inject
    public DiscordCommand(DiscordLinkingService discordLinkingService) {
        this.discordLinkingService = discordLinkingService;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console path needs exactly four arguments, and args[2] must parse as a long,
        // otherwise parseLong throws NumberFormatException. A player who types verify does not
        // take this path and gets the help text from the switch default.
        if (!(sender instanceof Player) && args.length == 4 && args[0].equalsIgnoreCase("verify")) {
            // The Discord bot's side of a link, sent through the console: verify <code> <discord id> <discord tag>
            discordLinkingService.verifyCode(args[1], Long.parseLong(args[2]), args[3], null).thenAccept(name ->
                    sender.sendMessage(name != null ? "§9§l[Discord] §aLinked " + args[3] + " to " + name
                            : "§c§l[Discord] §cInvalid or expired code, or Discord account already linked"));
            return true;
        }
        // Any other console input, including verify with the wrong argument count, is rejected
        // here.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c§l[Discord] §cThis command is for players only!");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }
        
        // Lowercasing makes subcommands case-insensitive. Unknown subcommands fall through to
        // help.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "link":
                handleLink(player);
                break;
                
            case "unlink":
                handleUnlink(player);
                break;
                
            case "status":
                handleStatus(player);
                break;
                
            default:
                sendHelp(player);
                break;
        }
        
        return true;
    }
    
    private void handleLink(Player player) {
        // A new link code is requested only after this check completes, so an already-linked
        // player never receives one.
        discordLinkingService.isLinked(player.getUniqueId())
            .thenAccept(isLinked -> {
                if (isLinked) {
                    player.sendMessage("§c§l[Discord] §cYour account is already linked!");
                    player.sendMessage("§7Use §e/discord unlink §7to remove the link first.");
                    return;
                }
                
                // The player sends the returned code to the bot as "!link <code>". The ten-minute
                // expiry is only stated in the message text here.
                discordLinkingService.generateLinkCode(player.getUniqueId(), player.getName())
                    .thenAccept(code -> {
                        player.sendMessage("§9§l[Discord] §9Link Your Account");
                        player.sendMessage("§7");
                        player.sendMessage("§71. §aDM the Discord bot with: §e!link " + code);
                        player.sendMessage("§72. §aConfirm in Discord");
                        player.sendMessage("§7");
                        player.sendMessage("§c§lCode expires in 10 minutes!");
                        player.sendMessage("§7");
                        player.sendMessage("§e§lBenefits:");
                        player.sendMessage("  §a+ §725% XP bonus in Battle Pass");
                        player.sendMessage("  §a+ §7Discord exclusive rewards");
                        player.sendMessage("  §a+ §7Sync your profile to web portal");
                    });
            });
    }
    
    private void handleUnlink(Player player) {
        // A player who is not linked gets an error without unlink being called. A false result
        // from unlink is reported as a failure.
        discordLinkingService.isLinked(player.getUniqueId())
            .thenAccept(isLinked -> {
                if (!isLinked) {
                    player.sendMessage("§c§l[Discord] §cYour account is not linked!");
                    return;
                }
                
                discordLinkingService.unlink(player.getUniqueId())
                    .thenAccept(success -> {
                        if (success) {
                            player.sendMessage("§9§l[Discord] §aUnlinked successfully!");
                            player.sendMessage("§7You will no longer receive Discord bonuses.");
                        } else {
                            player.sendMessage("§c§l[Discord] §cFailed to unlink account.");
                        }
                    });
            });
    }
    
    private void handleStatus(Player player) {
        // Null info means not linked. Otherwise the discordTag and linkedAt fields are read
        // directly from it.
        discordLinkingService.getDiscordInfo(player.getUniqueId())
            .thenAccept(info -> {
                if (info == null) {
                    player.sendMessage("§9§l[Discord] §7Status: §cNot Linked");
                    player.sendMessage("§7Use §e/discord link §7to link your account!");
                } else {
                    player.sendMessage("§9§l[Discord] §7Status: §a✓ Linked");
                    player.sendMessage("§7Discord Tag: §e" + info.discordTag);
                    player.sendMessage("§7Linked Since: §e" + formatDate(info.linkedAt));
                    player.sendMessage("§7");
                    player.sendMessage("§a§lActive Benefits:");
                    player.sendMessage("  §a+ §725% Battle Pass XP bonus");
                }
            });
    }
    
    private void sendHelp(Player player) {
        player.sendMessage("§9§l[Discord] §9Commands");
        player.sendMessage("§7/discord link §8- §7Link your Discord account");
        player.sendMessage("§7/discord unlink §8- §7Unlink your Discord account");
        player.sendMessage("§7/discord status §8- §7Check link status");
    }
    
    private String formatDate(long timestamp) {
        // Treats the timestamp as epoch milliseconds and prints an abbreviated month, a two-digit
        // day and a four-digit year, using the JVM default zone and locale. A new
        // SimpleDateFormat, which is not thread-safe, is built per call, so no instance is shared
        // between callbacks.
        return new SimpleDateFormat("MMM dd, yyyy").format(new Date(timestamp));
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests only the first argument, and returns the whole list without filtering by what
        // has been typed. The console-only verify is not offered.
        if (args.length == 1) {
            return Arrays.asList("link", "unlink", "status");
        }
        return new ArrayList<>();
    }
}

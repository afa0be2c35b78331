/*
 * Handles the /coins command by routing the first argument to one handler and passing that handler
 * the remaining arguments. Handlers check permission, argument count and amount before any lookup.
 * They then turn the target name into a UUID through resolvePlayer, call an asynchronous
 * EconomyService method, and report the outcome to the sender inside its completion callback.
 * Admin add, set and take also write an audit log line naming the acting player or "CONSOLE".
 * Permission checks apply only to player senders, so the console can run every subcommand except
 * give.
 */
package io.cyrirex.cortex.commands;

import io.cyrirex.cortex.economy.EconomyService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Multi-function command for Cortex Coins:
 * - /coins bal [player] - Check your balance
 * - /coins baltop - View leaderboard
 * - /coins give/pay <player> <amount> - Transfer coins
 * - /coins add <player> <amount> - Admin: Add coins
 * - /coins set <player> <amount> - Admin: Set balance
 * - /coins take <player> <amount> - Admin: Remove coins
 * 
 * All DB queries run async.
 */
public class CoinCommand implements CommandExecutor {

    private static final Logger LOGGER = Logger.getLogger(CoinCommand.class.getName());
    private final EconomyService economyService;
    /**
     * Two decimals with thousands grouping; 1234.5 formats as "1,234.50".
     */
    private static final DecimalFormat MONEY_FORMAT = new DecimalFormat("#,##0.00");

    public CoinCommand(EconomyService economyService) {
        this.economyService = economyService;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands are matched case-insensitively. copyOfRange drops the subcommand, so ["pay",
        // name, "10"] reaches handleGive as [name, "10"].
        switch (args[0].toLowerCase()) {
            case "bal":
            case "balance":
                return handleBalance(sender, Arrays.copyOfRange(args, 1, args.length));
            case "baltop":
                return handleBalanceTop(sender);
            case "give":
            case "pay":
                return handleGive(sender, Arrays.copyOfRange(args, 1, args.length));
            case "add":
                return handleAdminAdd(sender, Arrays.copyOfRange(args, 1, args.length));
            case "set":
                return handleAdminSet(sender, Arrays.copyOfRange(args, 1, args.length));
            case "take":
                return handleAdminTake(sender, Arrays.copyOfRange(args, 1, args.length));
            default:
                sendHelp(sender);
                return true;
        }
    }

    /**
     * Resolves a player name to UUID using:
     * 1. Online players (fastest, in-RAM)
     * 2. Database fallback (for offline players)
     */
    private void resolvePlayer(CommandSender sender, String playerName, BiConsumer<UUID, String> onResolved) {
        // Try online first (instant, in-RAM)
        Player onlinePlayer = Bukkit.getPlayerExact(playerName);
        if (onlinePlayer != null) {
            onResolved.accept(onlinePlayer.getUniqueId(), onlinePlayer.getName());
            return;
        }

        // Fallback: DB lookup (async)
        sender.sendMessage(ChatColor.GRAY + "Resolving player from database...");

        // exceptionally is chained after thenAccept, so it catches failures of the lookup and also
        // any exception thrown inside onResolved.
        economyService.resolvePlayerAsync(playerName).thenAccept(playerInfo -> {
            if (playerInfo == null) {
                sender.sendMessage(ChatColor.RED + "Player '" + playerName + "' not found. They must have joined the server at least once.");
                return;
            }

             onResolved.accept(playerInfo.uuid, playerInfo.name);
        }).exceptionally(ex -> {
             sender.sendMessage(ChatColor.RED + "Error resolving player: " + ex.getMessage());
             LOGGER.severe("Failed to resolve player '" + playerName + "': " + ex.getMessage());
             return null;
        });
    }

    /**
     * The name recorded in audit log lines: the player's name, or "CONSOLE" for any non-player
     * sender.
     */
    private String getAdminIdentity(CommandSender sender) {
        return (sender instanceof Player) ? ((Player) sender).getName() : "CONSOLE";
    }

    // ===== PLAYER COMMANDS =====

    private boolean handleBalance(CommandSender sender, String[] args) {
        // With no target the sender's own balance is shown, which needs no permission; console
        // senders must name a player.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ChatColor.RED + "Console must specify a player: /coins bal <player>");
                return true;
            }
            economyService.getBalanceAsync(player.getUniqueId()).thenAccept(balance -> {
                sender.sendMessage(ChatColor.GOLD + "[Cortex Coins] " + ChatColor.WHITE + "Your Balance: "
                        + ChatColor.GREEN + MONEY_FORMAT.format(balance) + " ⛃");
            });
        } else {
            // Non-player senders skip this check.
            if (!sender.hasPermission("cortex.economy.balance.other") && sender instanceof Player) {
                sender.sendMessage(ChatColor.RED + "No permission to view other balances.");
                return true;
            }
            resolvePlayer(sender, args[0], (uuid, name) -> {
                economyService.getBalanceAsync(uuid).thenAccept(balance -> {
                sender.sendMessage(ChatColor.GOLD + "[Cortex Coins] " + ChatColor.WHITE + name + ": " + ChatColor.GREEN
                        + MONEY_FORMAT.format(balance) + " ⛃");
                });
            });
        }
        return true;
    }

    private boolean handleBalanceTop(CommandSender sender) {
        if (!sender.hasPermission("cortex.economy.baltop") && sender instanceof Player) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        sender.sendMessage(ChatColor.GOLD + "=== Cortex Coins Leaderboard ===");
        // Fetches the top 10 accounts. Ranks follow the iteration order of the returned map, and
        // the header line is sent before the results arrive.
        economyService.getTopAccountsAsync(10).thenAccept(top -> {
            int rank = 1;
            for (Map.Entry<String, BigDecimal> entry : top.entrySet()) {
                sender.sendMessage(ChatColor.YELLOW + "#" + rank + " " + ChatColor.WHITE + entry.getKey() + ChatColor.GRAY
                        + " - " + ChatColor.GREEN + MONEY_FORMAT.format(entry.getValue()) + " ⛃");
                rank++;
            }
        });
        return true;
    }

    private boolean handleGive(CommandSender sender, String[] args) {
        // Give moves coins out of the sender's own account, so only players may use it; the
        // console must use add instead.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can give coins. Use /coins add for admin minting.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /coins give <player> <amount>");
            return true;
        }

        Player player = (Player) sender;

        try {
            // new BigDecimal throws NumberFormatException for input like "abc", caught below.
            // Scientific notation such as "1e3" parses as 1000.
            BigDecimal amount = new BigDecimal(args[1]);
            if (!validateAmount(sender, amount))
                return true;

            resolvePlayer(sender, args[0], (targetUuid, targetName) -> {
                // Self-transfer is detected by comparing UUIDs after the name is resolved.
                if (targetUuid.equals(player.getUniqueId())) {
                    sender.sendMessage(ChatColor.RED + "Cannot send coins to yourself.");
                    return;
                }
                // A false result from transferAsync is reported only as a failed transfer.
                economyService.transferAsync(player.getUniqueId(), targetUuid, amount).thenAccept(success -> {
                    if (success) {
                        player.sendMessage(ChatColor.GREEN + "Sent " + MONEY_FORMAT.format(amount) + " ⛃ to " + targetName);
                        // The recipient is messaged only if online; offline recipients still
                        // receive the coins without a notice.
                        Player targetOnline = Bukkit.getPlayer(targetUuid);
                        if (targetOnline != null) {
                            targetOnline.sendMessage(
                                    ChatColor.GREEN + "Received " + MONEY_FORMAT.format(amount) + " ⛃ from " + player.getName());
                        }
                    } else {
                        player.sendMessage(ChatColor.RED + "Transfer failed. Insufficient funds?");
                    }
                });
            });
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid amount. Please enter a valid number.");
        }
        return true;
    }

    // ===== ADMIN COMMANDS =====

    private boolean handleAdminAdd(CommandSender sender, String[] args) {
        if (!sender.hasPermission("cortex.economy.add") && sender instanceof Player) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /coins add <player> <amount>");
            return true;
        }

        try {
            BigDecimal amount = new BigDecimal(args[1]);
            if (!validateAmount(sender, amount))
                return true;

            final String admin = getAdminIdentity(sender);
            resolvePlayer(sender, args[0], (targetUuid, targetName) -> {
                // adminAddAsync returns a status string: "SUCCESS" means it worked, and any other
                // value is shown to the sender as the reason.
                economyService.adminAddAsync(targetUuid, amount, admin).thenAccept(result -> {
                    if ("SUCCESS".equals(result)) {
                        sender.sendMessage(ChatColor.GREEN + "Added " + MONEY_FORMAT.format(amount) + " ⛃ to " + targetName);
                        LOGGER.info("[AUDIT] " + admin + " added " + amount + " coins to " + targetName + " (" + targetUuid + ")");
                    } else {
                        sender.sendMessage(ChatColor.RED + "Failed to add coins: " + result);
                    }
                });
            });
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid amount. Please enter a valid number.");
        }
        return true;
    }

    private boolean handleAdminSet(CommandSender sender, String[] args) {
        if (!sender.hasPermission("cortex.economy.set") && sender instanceof Player) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /coins set <player> <amount>");
            return true;
        }

        try {
            BigDecimal amount = new BigDecimal(args[1]);
            // Unlike validateAmount, set accepts zero, so a balance can be reset to 0; negatives
            // are still rejected.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                sender.sendMessage(ChatColor.RED + "Amount cannot be negative.");
                return true;
            }

            // The same ceiling validateAmount uses, 10^15, shown as "1,000,000,000,000,000.00".
            BigDecimal MAX_AMOUNT = new BigDecimal("1000000000000000");
            if (amount.compareTo(MAX_AMOUNT) > 0) {
                sender.sendMessage(ChatColor.RED + "Amount too large. Maximum: " + MONEY_FORMAT.format(MAX_AMOUNT));
                return true;
            }

            final String admin = getAdminIdentity(sender);
            resolvePlayer(sender, args[0], (targetUuid, targetName) -> {
                economyService.adminSetAsync(targetUuid, amount, admin).thenAccept(success -> {
                if (success) {
                    sender.sendMessage(
                            ChatColor.GREEN + "Set " + targetName + "'s balance to " + MONEY_FORMAT.format(amount) + " ⛃");
                    LOGGER.info("[AUDIT] " + admin + " set " + targetName + " (" + targetUuid + ") balance to " + amount);
                } else {
                    sender.sendMessage(ChatColor.RED + "Failed to set balance.");
                }
                });
            });
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid amount. Please enter a valid number.");
        }
        return true;
    }

    private boolean handleAdminTake(CommandSender sender, String[] args) {
        if (!sender.hasPermission("cortex.economy.take") && sender instanceof Player) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /coins take <player> <amount>");
            return true;
        }

        try {
            BigDecimal amount = new BigDecimal(args[1]);
            if (!validateAmount(sender, amount))
                return true;

            final String admin = getAdminIdentity(sender);
            resolvePlayer(sender, args[0], (targetUuid, targetName) -> {
                // A false result is reported as a failure with no further detail; no audit line is
                // written.
                economyService.adminTakeAsync(targetUuid, amount, admin).thenAccept(success -> {
                if (success) {
                    sender.sendMessage(ChatColor.GREEN + "Took " + MONEY_FORMAT.format(amount) + " ⛃ from " + targetName);
                    LOGGER.info("[AUDIT] " + admin + " took " + amount + " coins from " + targetName + " (" + targetUuid + ")");
                } else {
                    sender.sendMessage(ChatColor.RED + "Failed to take coins (insufficient funds?).");
                }
                });
            });
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid amount. Please enter a valid number.");
        }
        return true;
    }

    private boolean validateAmount(CommandSender sender, BigDecimal amount) {
        // Rejects zero and negatives: "0" and "-5" fail, while "0.01" passes. Values above 10^15
        // also fail.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            sender.sendMessage(ChatColor.RED + "Amount must be greater than zero.");
            return false;
        }
        BigDecimal MAX_AMOUNT = new BigDecimal("1000000000000000");
        if (amount.compareTo(MAX_AMOUNT) > 0) {
            sender.sendMessage(ChatColor.RED + "Amount too large. Maximum: " + MONEY_FORMAT.format(MAX_AMOUNT));
            return false;
        }
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== Cortex Coins Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/coins bal [player] " + ChatColor.WHITE + "- Check balance");
        sender.sendMessage(ChatColor.YELLOW + "/coins baltop " + ChatColor.WHITE + "- View leaderboard");
        sender.sendMessage(ChatColor.YELLOW + "/coins give <player> <amount> " + ChatColor.WHITE + "- Transfer coins");
        // Admin lines are shown to the console and to players with the add permission; the set and
        // take permissions are not checked here.
        if (sender.hasPermission("cortex.economy.add") || !(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "/coins add <player> <amount> " + ChatColor.WHITE + "- Admin Add");
            sender.sendMessage(ChatColor.RED + "/coins set <player> <amount> " + ChatColor.WHITE + "- Admin Set");
            sender.sendMessage(ChatColor.RED + "/coins take <player> <amount> " + ChatColor.WHITE + "- Admin Take");
        }
    }
}

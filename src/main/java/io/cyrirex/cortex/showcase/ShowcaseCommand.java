/*
 * Runs the /showcase command for players. With no arguments it opens the sender's own editor. The
 * title, bio and border subcommands check their input, fetch the current showcase, and send the
 * whole config back with one field replaced, so the other fields keep their stored values. Any
 * other first word is taken as a player name whose showcase is opened. Tab completion offers
 * subcommands, online player names and border styles.
 */
package io.cyrirex.cortex.showcase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for /showcase commands.
 * <p>
 * Supports:
 * - /showcase — Open your showcase editor
 * - /showcase <player> — View another player's showcase
 * - /showcase title <title> — Set title
 * - /showcase bio <text> — Set bio
 * - /showcase border <style> — Set border style
 */
@Singleton
public class ShowcaseCommand implements CommandExecutor, TabCompleter {

    private final ShowcaseGui showcaseGui;
    private final ShowcaseService showcaseService;

    @Inject
    public ShowcaseCommand(ShowcaseGui showcaseGui, ShowcaseService showcaseService) {
        this.showcaseGui = showcaseGui;
        this.showcaseService = showcaseService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are refused. Every branch returns true, so Bukkit never prints the
        // command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§c[Showcase] Only players can use this command.");
            return true;
        }

        if (args.length == 0) {
            // Open own editor
            showcaseGui.openEditor(player);
            return true;
        }

        // Lowercasing lets "TITLE" match "title". The default branch still uses the original
        // args[0] as a player name.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "title" -> {
                if (args.length < 2) {
                    player.sendMessage("§c[Showcase] Usage: /showcase title <text>");
                    return true;
                }
                // All arguments after the subcommand are joined with single spaces, so "/showcase
                // title Master Builder" gives "Master Builder".
                String title = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                // A length of 64 passes and 65 is rejected.
                if (title.length() > 64) {
                    player.sendMessage("§c[Showcase] Title must be under 64 characters.");
                    return true;
                }
                // This read-modify-write sends the stored bio, border and visibility back
                // unchanged along with the new title. The reply is posted through the scheduler
                // because these callbacks may run off the main thread.
                showcaseService.getShowcase(player.getUniqueId()).thenAccept(data -> {
                    showcaseService.updateConfig(player.getUniqueId(), title, data.getBio(),
                            data.getBorderStyle(), data.isPublic())
                            .thenAccept(success -> {
                                Bukkit.getScheduler().runTask(showcaseGui.getPlugin(), () -> {
                                    player.sendMessage(success
                                            ? "§a[Showcase] ✦ Title set to: §d" + title
                                            : "§c[Showcase] Failed to set title.");
                                });
                            });
                });
                return true;
            }

            case "bio" -> {
                if (args.length < 2) {
                    player.sendMessage("§c[Showcase] Usage: /showcase bio <text>");
                    return true;
                }
                String bio = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                // A length of 255 passes and 256 is rejected.
                if (bio.length() > 255) {
                    player.sendMessage("§c[Showcase] Bio must be under 255 characters.");
                    return true;
                }
                showcaseService.getShowcase(player.getUniqueId()).thenAccept(data -> {
                    // Title, border and visibility are copied from the fetched data so that only
                    // the bio changes.
                    showcaseService.updateConfig(player.getUniqueId(), data.getTitle(), bio,
                            data.getBorderStyle(), data.isPublic())
                            .thenAccept(success -> {
                                Bukkit.getScheduler().runTask(showcaseGui.getPlugin(), () -> {
                                    player.sendMessage(success
                                            ? "§a[Showcase] ✦ Bio updated!"
                                            : "§c[Showcase] Failed to set bio.");
                                });
                            });
                });
                return true;
            }

            case "border" -> {
                if (args.length < 2) {
                    player.sendMessage("§c[Showcase] Usage: /showcase border <style>");
                    player.sendMessage("§7Styles: DEFAULT, GOLD, DIAMOND, EMERALD, NETHER, OCEAN");
                    return true;
                }
                // Uppercasing lets "gold" match "GOLD". Any arguments after the style are ignored.
                String style = args[1].toUpperCase();
                // The same six names appear in the usage message and in tab completion, so all
                // three must be changed together.
                List<String> validStyles = List.of("DEFAULT", "GOLD", "DIAMOND", "EMERALD", "NETHER", "OCEAN");
                if (!validStyles.contains(style)) {
                    player.sendMessage("§c[Showcase] Invalid style. Choose: " + String.join(", ", validStyles));
                    return true;
                }
                showcaseService.getShowcase(player.getUniqueId()).thenAccept(data -> {
                    // Title, bio and visibility are copied from the fetched data so that only the
                    // border style changes.
                    showcaseService.updateConfig(player.getUniqueId(), data.getTitle(), data.getBio(),
                            style, data.isPublic())
                            .thenAccept(success -> {
                                Bukkit.getScheduler().runTask(showcaseGui.getPlugin(), () -> {
                                    player.sendMessage(success
                                            ? "§a[Showcase] ✦ Border set to: §e" + style
                                            : "§c[Showcase] Failed to set border.");
                                });
                            });
                });
                return true;
            }

            default -> {
                // Try to view another player's showcase
                String targetName = args[0];
                // An exact match on an online player's name is tried before the offline lookup.
                Player target = Bukkit.getPlayerExact(targetName);
                if (target != null) {
                    showcaseGui.openViewer(player, target.getUniqueId());
                } else {
                    // Fall back to an offline player by name
                    OfflinePlayer offline = Bukkit.getOfflinePlayer(targetName);
                    // hasPlayedBefore limits the fallback to players who have joined this server.
                    // Any other name gets the not-found message.
                    if (offline.hasPlayedBefore()) {
                        showcaseGui.openViewer(player, offline.getUniqueId());
                    } else {
                        player.sendMessage("§c[Showcase] Player '" + targetName + "' not found.");
                    }
                }
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // For the first argument, subcommands and online names are both matched by
        // case-insensitive prefix. "b" offers bio, border and any player whose name starts with b.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            // Subcommands
            for (String sub : List.of("title", "bio", "border")) {
                if (sub.startsWith(partial)) {
                    completions.add(sub);
                }
            }
            // Online player names
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(partial)) {
                    completions.add(p.getName());
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("border")) {
            // Matching uses the lowercase prefix, but the uppercase style names are returned, so
            // "go" completes to "GOLD".
            String partial = args[1].toLowerCase();
            for (String style : List.of("DEFAULT", "GOLD", "DIAMOND", "EMERALD", "NETHER", "OCEAN")) {
                if (style.toLowerCase().startsWith(partial)) {
                    completions.add(style);
                }
            }
        }

        // For any other argument position the list is empty, so nothing is suggested there.
        return completions;
    }
}

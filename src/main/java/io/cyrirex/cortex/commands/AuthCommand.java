/*
 * Handles /auth <code> for players. It checks that a code was given and that both the base URL and
 * the API key are configured, then posts the code, the player's UUID and the player's name as JSON
 * to the link endpoint on a worker thread. The reply is parsed leniently. A 200 with an object
 * under data gives a success line naming the portal user; anything else gives the portal's error
 * text or the HTTP status, and a thrown exception is reported as unreachable. The chosen message
 * is sent back on the main thread, and only if the player is still online.
 */
package io.cyrirex.cortex.commands;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.cyrirex.cortex.BackendApiClient;
import io.cyrirex.cortex.CortexApiConfig;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Links a Minecraft account to its Cortex web-portal identity.
 *
 * Usage: /auth <code>
 *
 * The player enters the code shown on the web portal; Cortex matches it
 * ({@code POST /api/auth/link}) and answers with the portal user it belongs to.
 */
public class AuthCommand implements CommandExecutor, TabCompleter {

    private final Plugin plugin;
    /**
     * Read once, when the command object is built, so later config reloads do not reach it. It is
     * null when the key is missing or blank, and for the URL also when it holds only slashes.
     */
    private final String baseUrl;
    private final String apiKey;

    public AuthCommand(Plugin plugin) {
        this.plugin = plugin;
        this.baseUrl = CortexApiConfig.baseUrl(plugin.getConfig());
        this.apiKey = CortexApiConfig.apiKey(plugin.getConfig());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(ChatColor.RED + "Usage: /auth <code>");
            player.sendMessage(ChatColor.GRAY + "Enter the code shown on the Cortex web portal.");
            return true;
        }

        // This check comes after the argument check, so a player who gives no code sees the usage
        // lines even on a server that is not configured.
        if (baseUrl == null || apiKey == null) {
            player.sendMessage(ChatColor.RED + "Web portal linking is not configured on this server.");
            return true;
        }

        // Only the first argument is sent and any extra words are ignored. The body is built on
        // the main thread, where the Player is read, before the async hop.
        JsonObject body = new JsonObject();
        body.addProperty("code", args[0]);
        body.addProperty("minecraft_uuid", player.getUniqueId().toString());
        body.addProperty("username", player.getName());

        player.sendMessage(ChatColor.YELLOW + "⏳ Linking your account...");

        // The HTTP call runs on a scheduler worker thread, so the server tick does not wait on the
        // portal.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String result;
            try {
                BackendApiClient.Response r = BackendApiClient.post(baseUrl + "/api/auth/link", apiKey, body.toString());
                JsonObject root = parse(r.body());
                // Success needs all three conditions. For example, a 200 whose data is a string
                // falls to the failure branch and reports HTTP 200 unless an error field is
                // present.
                if (r.status() == 200 && root != null && root.has("data") && root.get("data").isJsonObject()) {
                    JsonObject data = root.getAsJsonObject("data");
                    // Colour codes are stripped from the portal-supplied name so it cannot change
                    // the chat formatting. A missing or JSON-null portal_user shows as ?.
                    result = ChatColor.GREEN + "✔ Your Minecraft account is now linked to portal user "
                            + ChatColor.AQUA + ChatColor.stripColor(text(data, "portal_user", "?"))
                            + ChatColor.GREEN + ".";
                } else {
                    String error = root != null ? text(root, "error", null) : null;
                    result = ChatColor.RED + "✘ Linking failed: "
                            + (error != null ? ChatColor.stripColor(error) : "Cortex answered HTTP " + r.status() + ".");
                }
            } catch (Exception e) {
                result = ChatColor.RED + "✘ Linking failed: Cortex is unreachable (" + e.getMessage() + ").";
            }
            // Copied into an effectively final local because result is assigned in several
            // branches, and the lambda below can only capture effectively final variables.
            String message = result;
            // The player is messaged back on the main thread. The online check covers a player who
            // left while the request was in flight.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    player.sendMessage(message);
                }
            });
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning an empty list rather than null means no suggestions at all are offered while
        // tabbing.
        return new ArrayList<>();
    }

    /**
     * Returns the top-level object. It returns null for a body that is an array or primitive, or
     * that fails to parse, and callers treat that as no usable JSON.
     */
    private static JsonObject parse(String body) {
        try {
            JsonElement el = JsonParser.parseString(body);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the fallback for an absent or JSON-null key; a number value comes back as its text.
     * An object or array value makes getAsString throw, and the caller's catch reports that as
     * unreachable.
     */
    private static String text(JsonObject json, String key, String fallback) {
        JsonElement v = json.get(key);
        return v == null || v.isJsonNull() ? fallback : v.getAsString();
    }
}

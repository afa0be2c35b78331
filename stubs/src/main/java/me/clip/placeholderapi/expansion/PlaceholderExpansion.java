// Stand-in for PlaceholderAPI: a set of placeholders "%identifier_params%" a plugin provides.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value of the placeholder, or null when unknown; by default delegates to onPlaceholderRequest. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player == null ? null : player.getPlayer();
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers with PlaceholderAPI; false when the identifier is taken. */
    public boolean register() {
        // No canRegister check here, unlike PlaceholderAPI, which skips expansions answering
        // false.
        return PlaceholderAPI.registerExpansion(this);
    }
}

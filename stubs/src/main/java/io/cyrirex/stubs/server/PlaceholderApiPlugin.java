// Stand-in for the Paper server: the PlaceholderAPI plugin, present and enabled so plugins register expansions.
package io.cyrirex.stubs.server;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.plugin.java.JavaPlugin;

final class PlaceholderApiPlugin extends JavaPlugin {
    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}

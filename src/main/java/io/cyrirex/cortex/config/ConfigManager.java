package io.cyrirex.cortex.config;

import org.bukkit.plugin.Plugin;

/**
 * Read access to the plugin's config.yml.
 */
public class ConfigManager {

    private final Plugin plugin;

    public ConfigManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** This server's display name ({@code server-name}). */
    public String getServerName() {
        return plugin.getConfig().getString("server-name", "Test Server");
    }
}

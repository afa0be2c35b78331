// Stand-in for the Paper server: the PlaceholderAPI plugin, present and enabled so plugins register expansions.
package io.cyrirex.stubs.server;

import org.bukkit.plugin.java.JavaPlugin;

final class PlaceholderApiPlugin extends JavaPlugin {
}

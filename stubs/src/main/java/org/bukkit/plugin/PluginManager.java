// Stand-in for the Paper API: loaded plugins and event listeners, implemented by the stand-in server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plugin of that name, or null when it is not loaded. */
    Plugin getPlugin(String name);

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers registered for the event, in priority order. */
    void callEvent(Event event);
}

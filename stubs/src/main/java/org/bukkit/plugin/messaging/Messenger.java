// Stand-in for the Paper API: plugin channels, implemented by the stand-in server.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
                                                                    PluginMessageListener listener);
}

// Stand-in for the Paper API: one listener registered on an incoming plugin channel.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public final class PluginMessageListenerRegistration {
    private final Messenger messenger;
    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    /**
     * No null checks here; Bukkit rejects a null messenger, plugin, channel or listener.
     */
    public PluginMessageListenerRegistration(Messenger messenger, Plugin plugin, String channel,
                                             PluginMessageListener listener) {
        this.messenger = messenger;
        this.plugin = plugin;
        this.channel = channel;
        this.listener = listener;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public String getChannel() {
        return channel;
    }

    public PluginMessageListener getListener() {
        return listener;
    }
}

// Stand-in for the Paper server: incoming plugin channels and their listeners.
package io.cyrirex.stubs.server;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public final class StubMessenger implements Messenger {
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
                                                                           PluginMessageListener listener) {
        if (!channel.matches("[a-z0-9._-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Channel must contain : separator and be lowercase (attempted to use "
                    + channel + ")");
        }
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(this, plugin, channel,
                listener);
        // An identical registration is added again and then receives each message twice, unlike
        // Bukkit, which throws for a registration that already exists.
        incoming.add(registration);
        return registration;
    }

    /** Delivers a message a client sent on the channel to every listener registered for it; false if none. */
    boolean dispatchIncoming(Player source, String channel, byte[] message) {
        boolean delivered = false;
        for (PluginMessageListenerRegistration r : incoming) {
            if (r.getChannel().equals(channel)) {
                delivered = true;
                try {
                    r.getListener().onPluginMessageReceived(channel, source, message.clone());
                } catch (Throwable t) {
                    r.getPlugin().getLogger().log(Level.WARNING, "Could not pass incoming plugin message to "
                            + r.getPlugin().getName(), t);
                }
            }
        }
        return delivered;
    }
}

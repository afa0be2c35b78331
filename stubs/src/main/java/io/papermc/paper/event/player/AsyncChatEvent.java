// Stand-in for the Paper API: Paper's (adventure) chat event.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

import java.util.Set;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer,
                          Component message, Component originalMessage) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
        this.originalMessage = originalMessage;
    }

    /** Who will see the message (mutable). */
    public Set<Audience> viewers() {
        return viewers;
    }

    public void renderer(ChatRenderer renderer) {
        // Stores any value, null included, where Paper rejects a null renderer.
        this.renderer = renderer;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        // Accepts null too, unlike Paper, which requires a non-null message.
        this.message = message;
    }

    public Component originalMessage() {
        return originalMessage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}

/*
 * Replaces each chat message's renderer with one that wraps the previous renderer, giving the
 * sender's display name a click that runs /showcase with the account name and a hover hint, while
 * format, message and viewer pass through unchanged.
 */
package io.cyrirex.cortex.showcase;

import io.cyrirex.cortex.player.PlayerMetricsManager;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Makes a player's name in chat clickable: clicking it runs /showcase <name>,
 * which opens that player's showcase.
 */
public class ShowcaseListener implements Listener {

    private final ShowcaseGui showcaseGui;
    private final Plugin plugin;
    private final PlayerMetricsManager playerMetricsManager;

    public ShowcaseListener(ShowcaseGui showcaseGui, Plugin plugin, PlayerMetricsManager playerMetricsManager) {
        this.showcaseGui = showcaseGui;
        this.plugin = plugin;
        this.playerMetricsManager = playerMetricsManager;
    }

    /**
     * HIGHEST runs after lower-priority listeners, so any renderer they installed is the one
     * wrapped; cancelled chat is skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // Keep the chat format in place, only decorate the sender's name
        ChatRenderer format = event.renderer();
        String name = event.getPlayer().getName();
        // The lambda runs once per viewer; name is read once beforehand, so the command uses the
        // account name even where the display name differs.
        event.renderer((source, sourceDisplayName, message, viewer) -> format.render(source,
                sourceDisplayName
                        .clickEvent(ClickEvent.runCommand("/showcase " + name))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to view " + name + "'s showcase", NamedTextColor.LIGHT_PURPLE))),
                message, viewer));
    }
}

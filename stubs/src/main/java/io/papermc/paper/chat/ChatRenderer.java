// Stand-in for the Paper API: renders a chat message for each viewer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** "&lt;name&gt; message". */
    static ChatRenderer defaultRenderer() {
        return (source, sourceDisplayName, message, viewer) -> Component.text()
                .append(Component.text("<"), sourceDisplayName, Component.text("> "), message)
                .build();
    }
}

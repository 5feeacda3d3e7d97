// Stand-in for the Paper server API: only the members the plug-in calls.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** The vanilla look: "<name> message". */
    static ChatRenderer defaultRenderer() {
        // This gives plain text, whereas Paper's default renderer builds a translatable component.
        return viewerUnaware((source, name, message) -> Component.text("<").append(name).append(Component.text("> ")).append(message));
    }

    static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
        return (source, name, message, viewer) -> renderer.render(source, name, message);
    }

    interface ViewerUnaware {
        Component render(Player source, Component sourceDisplayName, Component message);
    }
}

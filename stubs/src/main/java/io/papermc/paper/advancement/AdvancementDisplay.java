// Stand-in for the Paper server API: only the members the plug-in calls.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    Component title();
    boolean doesAnnounceToChat();
}

// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;
import org.bukkit.Keyed;

public interface Advancement extends Keyed {
    AdvancementDisplay getDisplay();
}

// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    void setLineWidth(int width);
    void setBackgroundColor(Color color);
}

// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

/** Nothing in the stand-in reads a colour back (a display's background is not shown). */
public final class Color {
    private Color() {
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color();
    }
}

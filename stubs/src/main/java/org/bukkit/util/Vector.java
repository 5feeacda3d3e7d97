// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.util;

/** Nothing in the stand-in reads a velocity back (the stand-in has no physics). */
public class Vector {
    /**
     * Drops x, y and z, unlike Bukkit's Vector, which keeps them.
     */
    public Vector(double x, double y, double z) {
    }
}

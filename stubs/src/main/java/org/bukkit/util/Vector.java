// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override
    public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }
    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override
    public String toString() { return x + "," + y + "," + z; }
}

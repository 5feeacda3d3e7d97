// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

public interface Tameable extends LivingEntity {
    boolean isTamed();
}

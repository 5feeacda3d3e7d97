// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
}

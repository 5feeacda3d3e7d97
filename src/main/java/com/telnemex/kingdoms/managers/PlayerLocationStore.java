/*
 * Keeps one in-memory Location per player UUID, replacing the previous one on each set.
 * setLocation stores the given object itself, while setLocationCopy stores a clone and ignores
 * nulls. getLocation returns null for unknown UUIDs.
 */
package com.telnemex.kingdoms.managers;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerLocationStore {

    private final HashMap<UUID, Location> locations = new HashMap<>();

    public void setLocation(Player player, Location location) {
        locations.put(player.getUniqueId(), location);
    }

    public void setLocationCopy(Player player, Location location) {
        if (player == null || location == null) {
            return;
        }
        locations.put(player.getUniqueId(), location.clone());
    }

    public Location getLocation(UUID uuid) {
        return locations.get(uuid);
    }
}

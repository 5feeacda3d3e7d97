// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void remove();
    boolean isDead();
    boolean isValid();
    int getTicksLived();
    Set<String> getScoreboardTags();
    void customName(Component name);
    void setCustomNameVisible(boolean visible);
    void setVelocity(Vector velocity);
    void setPersistent(boolean persistent);
    void setGravity(boolean gravity);
    void setInvulnerable(boolean flag);
    void setSilent(boolean flag);
}

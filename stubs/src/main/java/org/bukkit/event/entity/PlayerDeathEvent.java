// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private final String deathMessage;
    private final List<ItemStack> itemsToKeep = new ArrayList<>();
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    /**
     * Always false: this stub has no setKeepInventory, unlike Bukkit.
     */
    public boolean getKeepInventory() {
        return keepInventory;
    }

    /** Items the player gets back on respawn. */
    public List<ItemStack> getItemsToKeep() {
        return itemsToKeep;
    }
}

package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.managers.MissionManager;
import com.telnemex.kingdoms.missions.MissionDefinition.ObjectiveType;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Feeds mission progress: mob kills, mined blocks, and harvested crops (grown ones only). The
 * manager ignores everything while the mission module is stopped.
 */
public class MissionKillListener implements Listener {

    private final MissionManager missionManager;

    public MissionKillListener(MissionManager missionManager) {
        this.missionManager = missionManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        if (killer != null) {
            // Only deaths with a killing player count.
            missionManager.addProgress(killer, ObjectiveType.KILL_ENTITY, event.getEntity().getType().name());
        }
    }

    /**
     * ignoreCancelled with MONITOR counts only breaks that will actually happen.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        String name = block.getType().name();
        // Every break counts as BREAK_BLOCK, and also as HARVEST when the rule below allows.
        missionManager.addProgress(event.getPlayer(), ObjectiveType.BREAK_BLOCK, name);
        // Sugar cane's age is a growth timer, not ripeness, so any cane counts.
        if (!(block.getBlockData() instanceof Ageable crop) || block.getType() == Material.SUGAR_CANE
                || crop.getAge() >= crop.getMaximumAge()) {
            missionManager.addProgress(event.getPlayer(), ObjectiveType.HARVEST, name);
        }
    }
}

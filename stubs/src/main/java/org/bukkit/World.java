// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    Environment getEnvironment();
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    int getMaxHeight();
    int getMinHeight();
    int getLogicalHeight();
    WorldBorder getWorldBorder();
    Block getBlockAt(int x, int y, int z);
    Block getHighestBlockAt(int x, int z, HeightMap heightMap);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate, boolean urgent);
    boolean isChunkLoaded(int x, int z);
    <T extends Entity> T spawn(Location location, Class<T> type, java.util.function.Consumer<? super T> function);
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}

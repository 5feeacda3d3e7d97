// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

/** A flat world: bedrock at the bottom, stone, dirt, grass at y=63; changed blocks kept in a map. */
public class StandinWorld implements World {
    static final int MIN_Y = -64;
    static final int MAX_Y = 320;
    static final int GROUND_Y = 63;
    private final StandinServer server;
    private final String name;
    private final Environment environment;
    private final Map<Long, Map<Integer, StandinBlock.Data>> changed = new ConcurrentHashMap<>();
    final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<String, StandinInventory> containers = new ConcurrentHashMap<>();
    private Location spawn;
    private final Border border = new Border();

    StandinWorld(StandinServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.spawn = new Location(this, 0.5, GROUND_Y + 1, 0.5);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    StandinBlock.Data dataAt(int x, int y, int z) {
        Map<Integer, StandinBlock.Data> col = changed.get(column(x, z));
        StandinBlock.Data d = col == null ? null : col.get(y);
        if (d != null) return d;
        Material m = y == MIN_Y ? Material.BEDROCK : y < GROUND_Y - 3 ? Material.STONE : y < GROUND_Y ? Material.DIRT
                : y == GROUND_Y ? Material.GRASS_BLOCK : Material.AIR;
        return new StandinBlock.Data(m, 0, "");
    }

    void setData(int x, int y, int z, StandinBlock.Data data) {
        changed.computeIfAbsent(column(x, z), k -> new ConcurrentHashMap<>()).put(y, data);
        if (data.material() != Material.CHEST) containers.remove(x + "," + y + "," + z);
    }

    /** The chest's inventory, kept while the block stays a chest. */
    StandinInventory container(int x, int y, int z, org.bukkit.inventory.InventoryHolder holder) {
        return containers.computeIfAbsent(x + "," + y + "," + z, k -> new StandinInventory(holder, 27, "Chest"));
    }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override
    public boolean setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }

    @Override public int getMaxHeight() { return MAX_Y; }
    @Override public int getMinHeight() { return MIN_Y; }
    @Override public int getLogicalHeight() { return environment == Environment.NETHER ? 128 : MAX_Y - MIN_Y; }
    @Override public WorldBorder getWorldBorder() { return border; }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public Block getHighestBlockAt(int x, int z, HeightMap heightMap) {
        // The heightMap argument is ignored here, while Paper picks the block by that height map's
        // rule.
        for (int y = MAX_Y - 1; y > MIN_Y; y--) {
            if (!dataAt(x, y, z).material().isAir()) return getBlockAt(x, y, z);
        }
        return getBlockAt(x, MIN_Y, z);
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate, boolean urgent) {
        // Completes at once with a fresh chunk and ignores generate and urgent, whereas Paper may
        // load or generate the chunk asynchronously.
        return CompletableFuture.completedFuture(new StandinChunk(x, z));
    }

    /**
     * Every chunk counts as loaded in this stub, unlike Bukkit.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    private List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) out.add(p);
        }
        return out;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(getPlayers());
        out.addAll(entities);
        return out;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (type.isInstance(e)) out.add(type.cast(e));
        }
        return out;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        StandinEntity e;
        if (type == TextDisplay.class) {
            e = new StandinEntity.Text(location);
        } else if (type == Mannequin.class) {
            e = new StandinEntity.Body(location);
        } else {
            // Only text displays and mannequins spawn here; Paper can spawn any spawnable entity
            // type.
            throw new IllegalArgumentException("The stand-in cannot spawn " + type.getSimpleName());
        }
        T spawned = type.cast(e);
        if (function != null) function.accept(spawned);
        entities.add(e);
        return spawned;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandinEntity.Dropped e = new StandinEntity.Dropped(location, item);
        entities.add(e);
        return e;
    }

    /**
     * No random offset here, unlike Bukkit's natural drop.
     */
    @Override public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        // Every player in this world hears it at any distance and the category is dropped; Paper
        // sends it only to players within range.
        for (Player p : getPlayers()) p.playSound(location, sound, volume, pitch);
    }

    @Override public String toString() { return "StandinWorld{" + name + "}"; }

    final class StandinChunk implements Chunk {
        private final int x;
        private final int z;

        StandinChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return StandinWorld.this; }

        @Override
        public Entity[] getEntities() {
            return StandinWorld.this.getEntities().stream()
                    .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                    .toArray(Entity[]::new);
        }
    }

    final class Border implements WorldBorder {
        private double centerX;
        private double centerZ;
        private double size = 5.9999968E7;

        @Override public void setCenter(double x, double z) { centerX = x; centerZ = z; }
        @Override public Location getCenter() { return new Location(StandinWorld.this, centerX, 0, centerZ); }
        @Override public void setSize(double newSize) { size = newSize; }
        @Override public double getSize() { return size; }

        @Override
        public boolean isInside(Location l) {
            double r = size / 2;
            return l.getWorld() == StandinWorld.this && Math.abs(l.getX() - centerX) <= r && Math.abs(l.getZ() - centerZ) <= r;
        }
    }
}

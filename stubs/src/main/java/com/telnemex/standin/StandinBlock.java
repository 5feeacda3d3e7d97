// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block is a position in a world; its type and age live in the world's map. */
public class StandinBlock implements Block {
    private static final Map<Material, Integer> MAX_AGE = Map.of(Material.WHEAT, 7, Material.CARROTS, 7,
            Material.POTATOES, 7, Material.BEETROOTS, 3, Material.NETHER_WART, 3, Material.SUGAR_CANE, 15);
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    /** Type, crop age, and any other block state as its "[k=v,...]" text. */
    record Data(Material material, int age, String state) {
    }

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.dataAt(x, y, z).material(); }
    @Override public void setType(Material type) { world.setData(x, y, z, new Data(type, 0, "")); }
    @Override public void setType(Material type, boolean applyPhysics) { setType(type); }

    @Override
    public BlockData getBlockData() {
        Data d = world.dataAt(x, y, z);
        Integer max = MAX_AGE.get(d.material());
        return max == null ? new Plain(d.material(), d.state()) : new Aged(d.material(), d.age(), max);
    }

    @Override
    public void setBlockData(BlockData data) {
        world.setData(x, y, z, new Data(data.getMaterial(), data instanceof Ageable a ? a.getAge() : 0, data instanceof Plain p ? p.state() : ""));
    }

    @Override
    public BlockState getState() {
        Data snapshot = world.dataAt(x, y, z);
        return snapshot.material() == Material.CHEST ? new Container(snapshot) : new State(snapshot);
    }

    private class State implements BlockState {
        private final Data snapshot;

        State(Data snapshot) {
            this.snapshot = snapshot;
        }

        @Override public Material getType() { return snapshot.material(); }
        @Override public Location getLocation() { return StandinBlock.this.getLocation(); }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!force && getType() != StandinBlock.this.getType()) return false;
            world.setData(x, y, z, snapshot);
            return true;
        }
    }

    /** A chest: every state of the block shares the inventory the world keeps for it. */
    private final class Container extends State implements InventoryHolder {
        Container(Data snapshot) {
            super(snapshot);
        }

        @Override public Inventory getInventory() { return world.container(x, y, z, this); }
    }

    @Override public Block getRelative(int dx, int dy, int dz) { return new StandinBlock(world, x + dx, y + dy, z + dz); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    @Override public boolean isPassable() { return !getType().isSolid(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return java.util.Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return getType() + " at " + world.getName() + " " + x + " " + y + " " + z; }

    /** Parses "minecraft:note_block[note=24]" (what Server.createBlockData takes). */
    static BlockData parse(String text) {
        int bracket = text.indexOf('[');
        Material m = Material.matchMaterial(bracket < 0 ? text : text.substring(0, bracket));
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + text);
        String state = bracket < 0 ? "" : text.substring(bracket);
        Integer max = MAX_AGE.get(m);
        if (max == null) return new Plain(m, state);
        java.util.regex.Matcher age = java.util.regex.Pattern.compile("age=(\\d+)").matcher(state);
        return new Aged(m, age.find() ? Integer.parseInt(age.group(1)) : 0, max);
    }

    private record Plain(Material getMaterial, String state) implements BlockData {
        @Override public String getAsString() { return getMaterial.getKey().asString() + state; }
    }

    private static final class Aged implements Ageable {
        private final Material material;
        private final int max;
        private final int age;

        Aged(Material material, int age, int max) {
            this.material = material;
            this.age = age;
            this.max = max;
        }

        @Override public Material getMaterial() { return material; }
        @Override public int getAge() { return age; }
        @Override public int getMaximumAge() { return max; }
        @Override public String getAsString() { return material.getKey().asString() + "[age=" + age + "]"; }
    }
}

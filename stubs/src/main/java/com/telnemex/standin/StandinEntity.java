// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** The common state of every entity; the nested classes are the kinds the world can hold. */
public abstract class StandinEntity implements Entity {
    private final UUID uuid;
    protected Location location;
    private final EntityType type;
    private boolean dead;
    int ticksLived;
    private final Set<String> tags = new HashSet<>();
    private final StandinDataContainer data = new StandinDataContainer();

    protected StandinEntity(UUID uuid, Location location, EntityType type) {
        this.uuid = uuid;
        this.location = location == null ? null : location.clone();
        this.type = type;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        // This always moves the entity and returns true, whereas the server returns false for an
        // entity that carries passengers.
        location = to.clone();
        return true;
    }

    @Override
    public void remove() {
        dead = true;
        if (location != null && location.getWorld() instanceof StandinWorld w) w.entities.remove(this);
    }

    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead; }
    @Override public int getTicksLived() { return ticksLived; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    /**
     * These setters, down to setSilent, keep nothing here, unlike the server, where each one
     * changes the entity.
     */
    @Override public void customName(Component name) { }
    @Override public void setCustomNameVisible(boolean visible) { }
    @Override public void setVelocity(Vector v) { }
    @Override public void setPersistent(boolean persistent) { }
    @Override public void setGravity(boolean gravity) { }
    @Override public void setInvulnerable(boolean flag) { }
    @Override public void setSilent(boolean flag) { }
    @Override public StandinDataContainer getPersistentDataContainer() { return data; }
    @Override public String getName() { return type.name().charAt(0) + type.name().substring(1).toLowerCase(java.util.Locale.ROOT).replace('_', ' '); }
    @Override public void sendMessage(String message) { }
    @Override public boolean isOp() { return false; }
    @Override public boolean hasPermission(String name) { return false; }

    /** Health, potion effects and line of sight. */
    public abstract static class Living extends StandinEntity implements LivingEntity {
        protected double health = 20;
        protected Player killer;
        protected final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

        protected Living(UUID uuid, Location location, EntityType type) {
            super(uuid, location, type);
        }

        @Override public double getHealth() { return health; }

        @Override
        public void setHealth(double value) {
            // The upper bound is a fixed 20 for every kind here, whereas the server checks against
            // the entity's own maximum health.
            if (value < 0 || value > 20) throw new IllegalArgumentException("Health must be between 0 and 20, but was " + value);
            health = value;
        }

        @Override public Player getKiller() { return killer; }
        @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
        @Override public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
        public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
        @Override public void setAI(boolean ai) { }

        /** Walks the look direction from the eyes in small steps and returns the first solid block. */
        @Override
        public Block getTargetBlockExact(int maxDistance) {
            double yaw = Math.toRadians(location.getYaw());
            double pitch = Math.toRadians(location.getPitch());
            double dx = -Math.sin(yaw) * Math.cos(pitch);
            double dy = -Math.sin(pitch);
            double dz = Math.cos(yaw) * Math.cos(pitch);
            // This walks points in 0.05 steps from a fixed eye height of 1.62, not the server's
            // exact ray trace against block shapes at the entity's own eye height, so partial
            // blocks count as whole cubes here.
            for (double d = 0; d <= maxDistance; d += 0.05) {
                Block b = getWorld().getBlockAt((int) Math.floor(location.getX() + dx * d),
                        (int) Math.floor(location.getY() + 1.62 + dy * d), (int) Math.floor(location.getZ() + dz * d));
                if (!b.getType().isAir() && !b.isLiquid()) return b;
            }
            return null;
        }
    }

    /** An item lying in the world. */
    public static final class Dropped extends StandinEntity implements Item {
        private final ItemStack stack;

        Dropped(Location location, ItemStack stack) {
            super(UUID.randomUUID(), location, EntityType.ITEM);
            this.stack = stack.clone();
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public void setPickupDelay(int delay) { }
    }

    /** A text display (hologram line). */
    public static final class Text extends StandinEntity implements TextDisplay {
        private Component text = Component.empty();

        Text(Location location) {
            super(UUID.randomUUID(), location, EntityType.TEXT_DISPLAY);
        }

        @Override public Component text() { return text; }
        @Override public void text(Component value) { text = value == null ? Component.empty() : value; }
        /**
         * These display settings are dropped here, whereas the server keeps them on the display.
         */
        @Override public void setLineWidth(int width) { }
        @Override public void setBackgroundColor(Color color) { }
        @Override public void setBillboard(Billboard billboard) { }
        @Override public void setViewRange(float range) { }
    }

    /** A mob (the host's "spawn" line); the hostile kinds are Monsters. */
    public static class Mob extends Living {
        Mob(Location location, EntityType type) {
            super(UUID.randomUUID(), location, type);
        }
    }

    static final class Hostile extends Mob implements Monster {
        Hostile(Location location, EntityType type) {
            super(location, type);
        }
    }

    /** A mannequin (NPC body). */
    public static final class Body extends Living implements Mannequin {
        Body(Location location) {
            super(UUID.randomUUID(), location, EntityType.MANNEQUIN);
        }

        @Override public void setImmovable(boolean immovable) { }
        @Override public void setDescription(Component value) { }
        @Override public void setProfile(ResolvableProfile value) { }
    }
}

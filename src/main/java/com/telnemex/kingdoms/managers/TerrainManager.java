/*
 * Keeps at most one rectangular claim per player UUID in memory, loaded from terrains.yml by the
 * constructor and rewritten whole by save() after every change. A player marks two corners with
 * the tagged golden shovel through setPosition, then claimSelection turns them into a Claim,
 * checks its area against maxBlocks and its overlap with other owners, and replaces the player's
 * old claim while keeping its trusted players. canBuild scans the claims to decide who may build
 * at a location, and showSelection draws a particle outline from a repeating task held per player.
 * Corners, cooldowns and outline tasks live only in memory; shutdown cancels the outlines before
 * saving.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Player claims: one per player, a column from bedrock to sky between two corners marked with the
 * claim shovel. Claims live in terrains.yml; owners may trust other players to build there.
 */
public class TerrainManager {
    private final Main plugin;
    private final File file;
    private final NamespacedKey toolKey;
    /**
     * Insertion-ordered, so canBuild, findByName and the overlap check visit claims in load order
     * and the first match wins; a put for an existing owner keeps that owner's original position.
     */
    private final Map<UUID, Claim> claims = new LinkedHashMap<>();
    /**
     * Block-aligned corners per player, never saved; they are removed only after a successful
     * claimSelection.
     */
    private final Map<UUID, Location> firstCorners = new HashMap<>();
    private final Map<UUID, Location> secondCorners = new HashMap<>();
    /**
     * Holds an absolute expiry time in epoch milliseconds, not a duration.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * One outline task per player, so a new showSelection can cancel the one still running.
     */
    private final Map<UUID, BukkitTask> outlineTasks = new HashMap<>();
    private volatile boolean enabled = true;

    public TerrainManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "terrains.yml");
        this.toolKey = new NamespacedKey(plugin, "terreno_pa");
        // A missing or empty file yields no "claims" section, and the manager starts with no
        // claims.
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("claims");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection c = section.getConfigurationSection(key);
            try {
                // A malformed owner key or trusted UUID, or a key that is not a section, throws
                // here; the whole entry is then logged and skipped, along with its trusted list.
                Claim claim = new Claim(UUID.fromString(key), c.getString("ownerName", key), c.getString("world", ""),
                        c.getInt("x1"), c.getInt("z1"), c.getInt("x2"), c.getInt("z2"));
                for (String trusted : c.getStringList("trusted")) {
                    claim.trusted.add(UUID.fromString(trusted));
                }
                claims.put(claim.owner, claim);
            } catch (Exception ex) {
                plugin.getLogger().warning("Terreno ignorado em terrains.yml: " + key);
            }
        }
    }

    /**
     * Builds a fresh config from the map and overwrites the file, so a removed claim disappears
     * from disk; an IOException is only logged and memory stays as it was.
     */
    private void save() {
        FileConfiguration config = new YamlConfiguration();
        for (Claim claim : claims.values()) {
            String base = "claims." + claim.owner + ".";
            config.set(base + "ownerName", claim.ownerName);
            config.set(base + "world", claim.world);
            config.set(base + "x1", claim.minX);
            config.set(base + "z1", claim.minZ);
            config.set(base + "x2", claim.maxX);
            config.set(base + "z2", claim.maxZ);
            config.set(base + "trusted", claim.trusted.stream().map(UUID::toString).toList());
        }
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar terrains.yml: " + e.getMessage());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void shutdown() {
        // Outline tasks are cancelled first, then the claims are written.
        outlineTasks.values().forEach(BukkitTask::cancel);
        outlineTasks.clear();
        save();
    }

    public boolean canManage(Player player) {
        return player.isOp() || player.hasPermission("kingdoms.admin");
    }

    private boolean isVip(Player player) {
        return plugin.getVipManager() != null && plugin.getVipManager().hasVip(player.getUniqueId());
    }

    public boolean canRegister(Player player) {
        // With vipRequired false, anyone may register while the manager is enabled; with it true,
        // only managers and VIP holders may.
        return enabled && (!plugin.getConfig().getBoolean("terrain.vipRequired", true) || canManage(player) || isVip(player));
    }

    // Limits are horizontal areas: 4096 = 64x64, 16384 = 128x128, 262144 = 512x512.
    private long maxBlocks(Player player) {
        // Checks run in order, so an operator who also has VIP gets the admin limit; a VIP gets
        // the VIP limit only when vipDifferentLimit is true and otherwise falls through to the
        // member limit.
        if (canManage(player)) {
            return plugin.getConfig().getLong("terrain.adminMaxBlocks", 262144L);
        }
        if (isVip(player) && plugin.getConfig().getBoolean("terrain.vipDifferentLimit", true)) {
            return plugin.getConfig().getLong("terrain.vipMaxBlocks", 16384L);
        }
        return plugin.getConfig().getLong("terrain.memberMaxBlocks", 4096L);
    }

    /** Milliseconds until the player may take another claim shovel. */
    public long getCooldownRemaining(UUID uuid) {
        // Expiry minus now, clamped at zero: an expiry 15000 ms ahead returns 15000, and no entry
        // returns 0.
        return Math.max(0L, cooldowns.getOrDefault(uuid, 0L) - System.currentTimeMillis());
    }

    public void startCooldown(UUID uuid) {
        // A negative setting is clamped to 0, and 0 clears any pending cooldown instead of storing
        // one.
        long millis = Math.max(0L, plugin.getConfig().getLong("toolRequestCooldowns.terrenoMillis", 60000L));
        if (millis <= 0L) {
            cooldowns.remove(uuid);
            return;
        }
        cooldowns.put(uuid, System.currentTimeMillis() + millis);
    }

    public ItemStack createTool() {
        ItemStack stack = new ItemStack(Material.GOLDEN_SHOVEL);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        meta.setDisplayName(plugin.tr("terrain.tool.name"));
        meta.setLore(List.of(plugin.tr("terrain.tool.lore_1"), plugin.tr("terrain.tool.lore_2")));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        // This marker byte is what isTool checks; the name and lore play no part in recognising
        // the tool.
        meta.getPersistentDataContainer().set(toolKey, PersistentDataType.BYTE, (byte) 1);
        stack.setItemMeta(meta);
        return stack;
    }

    public boolean isTool(ItemStack stack) {
        if (stack == null || stack.getType() != Material.GOLDEN_SHOVEL || stack.getItemMeta() == null) {
            return false;
        }
        return stack.getItemMeta().getPersistentDataContainer().has(toolKey, PersistentDataType.BYTE);
    }

    public Result setPosition(Player player, int index, Location location) {
        if (!canRegister(player)) {
            return Result.fail(plugin.tr("commands.terreno.vip_only"));
        }
        // Snaps to the block origin. Index 1 writes the first corner and any other index writes
        // the second, replacing an earlier mark.
        Location block = location.getBlock().getLocation();
        (index == 1 ? firstCorners : secondCorners).put(player.getUniqueId(), block);
        return Result.ok(plugin.tr("terrain.position_set", "position", String.valueOf(index),
                "x", String.valueOf(block.getBlockX()), "y", String.valueOf(block.getBlockY()), "z", String.valueOf(block.getBlockZ())));
    }

    /** Registers the marked selection as the player's claim, replacing an older claim of theirs. */
    public Result claimSelection(Player player) {
        if (!canRegister(player)) {
            return Result.fail(plugin.tr("commands.terreno.vip_only"));
        }
        UUID uuid = player.getUniqueId();
        Location first = firstCorners.get(uuid);
        Location second = secondCorners.get(uuid);
        // Both corners must exist and lie in the same world; otherwise the player is asked to
        // select first.
        if (first == null || second == null || first.getWorld() == null || !first.getWorld().equals(second.getWorld())) {
            return Result.fail(plugin.tr("terrain.select_first"));
        }
        // Only X and Z are kept, so the claim is a full-height column. Corners (10, 64, 20) and
        // (-5, 70, 5) give X -5..10 and Z 5..20, an area of 16 × 16 = 256.
        Claim claim = new Claim(uuid, player.getName(), first.getWorld().getName(),
                first.getBlockX(), first.getBlockZ(), second.getBlockX(), second.getBlockZ());
        long max = maxBlocks(player);
        // A 64 × 64 selection (4096) passes the default member limit; a 65 × 64 one (4160) fails.
        if (claim.area() > max) {
            return Result.fail(plugin.tr("terrain.too_big", "size", String.valueOf(claim.area()), "max", String.valueOf(max)));
        }
        // The player's own claim is skipped, so a new selection may overlap the claim it replaces;
        // the first foreign overlap in map order is named in the message.
        for (Claim other : claims.values()) {
            if (!other.owner.equals(uuid) && other.overlaps(claim)) {
                return Result.fail(plugin.tr("terrain.overlap", "owner", other.ownerName));
            }
        }
        Claim old = claims.get(uuid);
        if (old != null) {
            // The trusted set is copied onto the new claim before put() replaces the old one.
            claim.trusted.addAll(old.trusted);
        }
        claims.put(uuid, claim);
        // Corners are cleared only on success, so after a failure the player can move a single
        // corner and try again.
        firstCorners.remove(uuid);
        secondCorners.remove(uuid);
        save();
        return Result.ok(plugin.tr("terrain.created", "size", String.valueOf(claim.area())));
    }

    public Result trust(Player owner, Player target) {
        Claim claim = claims.get(owner.getUniqueId());
        if (claim == null) {
            return Result.fail(plugin.tr("terrain.no_claim"));
        }
        // Trusting oneself and trusting someone already in the set both fail with the
        // already_trusted message; Set.add returns false for a duplicate.
        if (target.getUniqueId().equals(owner.getUniqueId()) || !claim.trusted.add(target.getUniqueId())) {
            return Result.fail(plugin.tr("terrain.already_trusted", "player", target.getName()));
        }
        save();
        return Result.ok(plugin.tr("terrain.trusted", "player", target.getName()));
    }

    public Result untrust(Player owner, Player target) {
        Claim claim = claims.get(owner.getUniqueId());
        if (claim == null) {
            return Result.fail(plugin.tr("terrain.no_claim"));
        }
        // Set.remove returns false when the target was not trusted, and in that case nothing is
        // saved.
        if (!claim.trusted.remove(target.getUniqueId())) {
            return Result.fail(plugin.tr("terrain.not_trusted", "player", target.getName()));
        }
        save();
        return Result.ok(plugin.tr("terrain.untrusted", "player", target.getName()));
    }

    public List<String> describeClaimOf(String name) {
        // Matches the ownerName recorded when the claim was made, ignoring case; the first match
        // in map order is used.
        Claim claim = findByName(name);
        return List.of(claim == null ? plugin.tr("terrain.not_found", "name", name) : describe(claim));
    }

    public List<String> describeAllClaims() {
        List<String> lines = new ArrayList<>();
        claims.values().forEach(claim -> lines.add(describe(claim)));
        // An empty map yields a single "none" line rather than an empty list.
        return lines.isEmpty() ? List.of(plugin.tr("terrain.none")) : lines;
    }

    public List<String> describeOwnClaim(Player player) {
        Claim claim = claims.get(player.getUniqueId());
        return List.of(claim == null ? plugin.tr("terrain.no_claim") : describe(claim));
    }

    public Result deleteClaimByName(String name) {
        Claim claim = findByName(name);
        if (claim == null) {
            return Result.fail(plugin.tr("terrain.not_found", "name", name));
        }
        claims.remove(claim.owner);
        save();
        return Result.ok(plugin.tr("terrain.deleted", "owner", claim.ownerName));
    }

    public Result deleteOwnClaim(Player player) {
        // remove() both deletes the claim and returns it, so a player without a claim gets
        // no_claim and no save happens.
        Claim claim = claims.remove(player.getUniqueId());
        if (claim == null) {
            return Result.fail(plugin.tr("terrain.no_claim"));
        }
        save();
        return Result.ok(plugin.tr("terrain.deleted", "owner", claim.ownerName));
    }

    /** True when the player may build at the location: no claim there, or owner, trusted or manager. */
    public boolean canBuild(Player player, Location location) {
        // While disabled, or for a null location, building is allowed everywhere.
        if (!enabled || location == null) {
            return true;
        }
        // The first claim in map order that contains the location decides the answer; later claims
        // are not consulted.
        for (Claim claim : claims.values()) {
            if (claim.contains(location)) {
                UUID uuid = player.getUniqueId();
                return claim.owner.equals(uuid) || claim.trusted.contains(uuid) || canManage(player);
            }
        }
        return true;
    }

    private Claim findByName(String name) {
        for (Claim claim : claims.values()) {
            if (claim.ownerName.equalsIgnoreCase(name)) {
                return claim;
            }
        }
        return null;
    }

    private String describe(Claim claim) {
        List<String> names = new ArrayList<>();
        for (UUID uuid : claim.trusted) {
            // A UUID whose player has no known name is shown as the UUID string.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            names.add(offline.getName() == null ? uuid.toString() : offline.getName());
        }
        return plugin.tr("terrain.info", "owner", claim.ownerName, "world", claim.world,
                "from", claim.minX + ", " + claim.minZ, "to", claim.maxX + ", " + claim.maxZ,
                "size", String.valueOf(claim.area()), "trusted", names.isEmpty() ? "-" : String.join(", ", names));
    }

    /**
     * Outlines the current selection (one corner alone, or both), else the player's own claim, with
     * particles at the player's height once a second for ten seconds.
     */
    public void showSelection(Player player) {
        UUID uuid = player.getUniqueId();
        // With only one corner set, that corner stands in for both, giving a 1 × 1 outline; with
        // none set, the player's saved claim is shown instead.
        Location first = firstCorners.getOrDefault(uuid, secondCorners.get(uuid));
        Location second = secondCorners.getOrDefault(uuid, first);
        Claim shown = first != null && first.getWorld() != null && first.getWorld().equals(second.getWorld())
                ? new Claim(uuid, player.getName(), first.getWorld().getName(), first.getBlockX(), first.getBlockZ(), second.getBlockX(), second.getBlockZ())
                : claims.get(uuid);
        if (shown == null) {
            return;
        }
        // Cancels any outline still running for this player, so two tasks never draw at once.
        BukkitTask old = outlineTasks.remove(uuid);
        if (old != null) {
            old.cancel();
        }
        // A one-element array serves as a counter the lambda can change. The task runs at tick 0
        // and then every 20 ticks; runs 0 to 9 draw, and the eleventh run cancels the task.
        int[] runs = {0};
        // Half the perimeter divided by 200, at least 1: a 512 × 512 claim gives (511 + 511) / 200
        // = 5, so every fifth block; a 64 × 64 claim gives 0, raised to 1.
        int step = Math.max(1, (shown.maxX - shown.minX + shown.maxZ - shown.minZ) / 200);
        outlineTasks.put(uuid, Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The counter increments even on runs skipped by the world check below, so time spent
            // in another world still uses up the ten runs.
            if (!player.isOnline() || runs[0]++ >= 10) {
                BukkitTask task = outlineTasks.remove(uuid);
                if (task != null) {
                    task.cancel();
                }
                return;
            }
            if (!player.getWorld().getName().equals(shown.world)) {
                return;
            }
            // Height follows the player's current position on every run.
            double y = player.getLocation().getY() + 1.0D;
            // Particle coordinates sit on block corners, so maxX + 1 and maxZ + 1 reach the far
            // edge of the last block.
            for (int x = shown.minX; x <= shown.maxX + 1; x += step) {
                player.spawnParticle(Particle.FLAME, x, y, shown.minZ, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                player.spawnParticle(Particle.FLAME, x, y, shown.maxZ + 1, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            for (int z = shown.minZ; z <= shown.maxZ + 1; z += step) {
                player.spawnParticle(Particle.FLAME, shown.minX, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                player.spawnParticle(Particle.FLAME, shown.maxX + 1, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }, 0L, 20L));
    }

    /** Outcome of a claim action; the message is translated and coloured, ready to send. */
    public static final class Result {
        private final boolean success;
        private final String message;

        private Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        /**
         * Package-private factories, so only code in this package creates results.
         */
        static Result ok(String message) {
            return new Result(true, message);
        }

        static Result fail(String message) {
            return new Result(false, message);
        }

        public boolean isOk() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Inclusive block rectangle in one world, with corners stored as min and max whatever order
     * they were given in; the trusted set is the only mutable part.
     */
    private static final class Claim {
        private final UUID owner;
        private final String ownerName;
        private final String world;
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;
        private final Set<UUID> trusted = new HashSet<>();

        private Claim(UUID owner, String ownerName, String world, int x1, int z1, int x2, int z2) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.world = world;
            this.minX = Math.min(x1, x2);
            this.minZ = Math.min(z1, z2);
            this.maxX = Math.max(x1, x2);
            this.maxZ = Math.max(z1, z2);
        }

        private long area() {
            // Bounds are inclusive, so a single block (minX == maxX) is width 1; the long cast
            // keeps the product from overflowing int on very large claims.
            return (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        }

        private boolean contains(Location location) {
            // Worlds are compared by name, and a location with no world is never inside a claim.
            return location.getWorld() != null && location.getWorld().getName().equals(world)
                    && location.getBlockX() >= minX && location.getBlockX() <= maxX
                    && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
        }

        private boolean overlaps(Claim other) {
            // Inclusive intervals, so claims touching on the same block row overlap: maxX 10
            // against minX 10 overlaps, while against minX 11 it does not.
            return world.equals(other.world) && minX <= other.maxX && maxX >= other.minX
                    && minZ <= other.maxZ && maxZ >= other.minZ;
        }
    }
}

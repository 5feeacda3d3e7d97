/*
 * Teleports a player to a random safe surface spot around the world spawn or their own position,
 * after permission, module, combat, dimension, duplicate and cooldown checks. An optional warmup
 * delays the search and cancels it if the player moves. Each attempt draws one random point, loads
 * its chunk asynchronously, returns to the main thread to test the surface, and retries until a
 * spot is found or the attempt limit is reached. A single callback then teleports the player,
 * starts the cooldown and clears the pending mark.
 */
package com.telnemex.kingdoms.commands;

import com.telnemex.kingdoms.Main;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Teleporta o jogador para uma coordenada aleatoria segura no mundo atual.
 */
public class RtpCommand implements CommandExecutor {

    private final Main plugin;
    /**
     * Maps a player UUID to the epoch-millisecond time their cooldown ends; an entry is written
     * only after a successful teleport.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Holds the scheduler task id of each running warmup; the entry is removed when that task
     * runs.
     */
    private final Map<UUID, Integer> warmupTasks = new ConcurrentHashMap<>();
    /**
     * Marks players with a warmup or search in progress so that a second /rtp is refused. The mark
     * is removed when the warmup is abandoned or when the search callback runs.
     */
    private final Set<UUID> pendingPlayers = ConcurrentHashMap.newKeySet();

    public RtpCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("general.players_only"));
            return true;
        }
        if (!player.hasPermission("kingdoms.rtp")) {
            player.sendMessage(plugin.tr("general.no_permission"));
            return true;
        }
        if (plugin.getModuleToggleManager() != null && !plugin.getModuleToggleManager().isEnabled("rtp")) {
            player.sendMessage(plugin.tr("general.system_disabled"));
            return true;
        }
        // Returns with no message of its own when combat blocks the command.
        if (plugin.getCombatLogManager() != null && plugin.getCombatLogManager().isCommandBlocked(player, "rtp")) {
            return true;
        }
        if (!isDimensionEnabled(player.getWorld())) {
            player.sendMessage(plugin.tr("commands.rtp.dimension_disabled", "dimension", dimensionName(player.getWorld())));
            return true;
        }

        UUID uuid = player.getUniqueId();
        if (pendingPlayers.contains(uuid)) {
            player.sendMessage(plugin.tr("commands.rtp.already_pending"));
            return true;
        }

        long now = System.currentTimeMillis();
        // A player with no entry gets 0, so remaining is negative and the check passes. With the
        // bypass permission an active cooldown is ignored.
        long endsAt = cooldowns.getOrDefault(uuid, 0L);
        long remaining = endsAt - now;
        if (remaining > 0L && !player.hasPermission("kingdoms.rtp.bypass")) {
            player.sendMessage(plugin.tr("commands.rtp.cooldown", "time", formatMillis(remaining)));
            return true;
        }

        // Negative config values are clamped to 0, which skips the warmup and starts the search at
        // once.
        int warmupSeconds = Math.max(0, plugin.getConfig().getInt("rtp.warmupSeconds", 3));
        // The player is marked pending before either path, so a repeated command during the warmup
        // or the async search is rejected.
        pendingPlayers.add(uuid);

        if (warmupSeconds <= 0) {
            teleportRandomly(player);
            return true;
        }

        Location origin = player.getLocation().clone();
        player.sendMessage(plugin.tr("commands.rtp.warmup", "time", formatSeconds(warmupSeconds)));

        // The delay is in ticks at 20 per second, so the default 3 seconds waits 60 ticks.
        int taskId = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            warmupTasks.remove(uuid);
            if (!player.isOnline()) {
                pendingPlayers.remove(uuid);
                return;
            }
            // Moving more than half a block, or changing world, during the warmup cancels it
            // without starting a cooldown.
            if (hasMoved(origin, player.getLocation())) {
                pendingPlayers.remove(uuid);
                player.sendMessage(plugin.tr("commands.rtp.cancelled_moved"));
                return;
            }
            teleportRandomly(player);
        }, warmupSeconds * 20L).getTaskId();

        warmupTasks.put(uuid, taskId);
        return true;
    }

    /**
     * Starts the search at attempt 0. The callback receives null on failure or if the player
     * disconnects.
     */
    private void teleportRandomly(Player player) {
        tryTeleportAttempt(player, 0, location -> {
            // The mark is cleared first, so the player can retry even when the search failed or
            // they logged off.
            pendingPlayers.remove(player.getUniqueId());

            if (!player.isOnline()) {
                return;
            }
            if (location == null) {
                player.sendMessage(plugin.tr("commands.rtp.failed"));
                return;
            }

            // Captured before teleporting so the departure sound plays where the player stood.
            Location origin = player.getLocation().clone();
            player.teleport(location);
            // The cooldown starts only on success and only without the bypass permission. A
            // configured 0 disables it; 300 seconds sets the end to now plus 300000 ms.
            if (!player.hasPermission("kingdoms.rtp.bypass")) {
                long cooldownSeconds = Math.max(0L, plugin.getConfig().getLong("rtp.cooldownSeconds", 300L));
                if (cooldownSeconds > 0L) {
                    cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + (cooldownSeconds * 1000L));
                }
            }
            playTeleportSound(origin, location, player);
            player.sendMessage(plugin.tr(
                    "commands.rtp.teleported",
                    "x", Integer.toString(location.getBlockX()),
                    "z", Integer.toString(location.getBlockZ())
            ));
        });
    }

    /**
     * Each call tries one point and recurses with attempt + 1 on rejection. Border rejections
     * recurse directly, while chunk-based rejections continue in a scheduled main-thread task. The
     * config is reread on every attempt.
     */
    private void tryTeleportAttempt(Player player, int attempt, Consumer<Location> callback) {
        if (player == null || !player.isOnline()) {
            callback.accept(null);
            return;
        }

        World world = player.getWorld();
        int minRadius = Math.max(0, plugin.getConfig().getInt("rtp.minRadius", 250));
        // maxRadius is forced above minRadius, so the distance range below is never empty; a
        // negative minimum becomes 0.
        int maxRadius = Math.max(minRadius + 1, plugin.getConfig().getInt("rtp.maxRadius", 5000));
        int maxAttempts = Math.max(1, plugin.getConfig().getInt("rtp.maxAttempts", 24));
        if (attempt >= maxAttempts) {
            callback.accept(null);
            return;
        }

        boolean centerAtSpawn = plugin.getConfig().getBoolean("rtp.centerAtWorldSpawn", true);
        boolean avoidWater = plugin.getConfig().getBoolean("rtp.avoidWater", true);
        boolean respectBorder = plugin.getConfig().getBoolean("rtp.respectWorldBorder", true);
        Location origin = centerAtSpawn ? world.getSpawnLocation() : player.getLocation();

        double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2.0D);
        // The distance is uniform in [minRadius, maxRadius + 1), which is [250, 5001) with the
        // defaults. The polar offset is rounded to whole blocks.
        double distance = ThreadLocalRandom.current().nextDouble(minRadius, maxRadius + 1.0D);
        int x = origin.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
        int z = origin.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);

        // The border check uses the block centre. A point outside the border uses up an attempt
        // without loading a chunk.
        if (respectBorder && !world.getWorldBorder().isInside(new Location(world, x + 0.5D, origin.getY(), z + 0.5D))) {
            tryTeleportAttempt(player, attempt + 1, callback);
            return;
        }

        // x >> 4 floors to the chunk coordinate, so x = -17 gives chunk -2. The chunk is generated
        // if it does not exist yet.
        world.getChunkAtAsync(x >> 4, z >> 4, true, false).whenComplete((chunk, throwable) -> {
            if (throwable != null) {
                // A chunk load failure uses up an attempt and retries on the main thread.
                Bukkit.getScheduler().runTask(plugin, () -> tryTeleportAttempt(player, attempt + 1, callback));
                return;
            }

            // The surface checks and the callback run on the main server thread, after rechecking
            // that the player is still online.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) {
                    callback.accept(null);
                    return;
                }
                // Keeps the player's current yaw and pitch, so only their position changes.
                Location safe = safeLocationAt(world, x, z, avoidWater, player.getLocation().getYaw(), player.getLocation().getPitch());
                if (safe != null) {
                    callback.accept(safe);
                    return;
                }
                tryTeleportAttempt(player, attempt + 1, callback);
            });
        });
    }

    /**
     * Returns the spot one block above the highest motion-blocking, non-leaf block, if that block
     * is solid and not hazardous and the two blocks above it are passable (and not liquid when
     * avoidWater is set); otherwise returns null. For ground at y 64 the result is (x + 0.5, 65, z
     * + 0.5), centred on the block.
     */
    private Location safeLocationAt(World world, int x, int z, boolean avoidWater, float yaw, float pitch) {
        Block ground = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        if (ground == null) {
            return null;
        }

        Material groundType = ground.getType();
        if (!groundType.isSolid()) {
            return null;
        }
        // Rejects bedrock within 4 blocks of the logical height (the top of the Nether's roof, far
        // below max height), so the Nether roof is never chosen.
        if (world.getEnvironment() == World.Environment.NETHER
                && groundType == Material.BEDROCK
                && ground.getY() >= world.getLogicalHeight() - 4) {
            return null;
        }
        if (isUnsafeBlock(groundType)) {
            return null;
        }

        Block feet = ground.getRelative(0, 1, 0);
        Block head = ground.getRelative(0, 2, 0);
        if (!feet.isPassable() || !head.isPassable()) {
            return null;
        }
        if (avoidWater && (feet.isLiquid() || head.isLiquid())) {
            return null;
        }

        return new Location(world, x + 0.5D, ground.getY() + 1.0D, z + 0.5D, yaw, pitch);
    }

    /**
     * Plays a departure sound at the old spot, two arrival sounds at the target, and one sound
     * heard only by the player.
     */
    private void playTeleportSound(Location origin, Location destination, Player player) {
        if (origin != null && origin.getWorld() != null) {
            origin.getWorld().playSound(origin, Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.PLAYERS, 0.9F, 1.1F);
        }
        if (destination != null && destination.getWorld() != null) {
            destination.getWorld().playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.PLAYERS, 1.0F, 1.0F);
            destination.getWorld().playSound(destination, Sound.ITEM_CHORUS_FRUIT_TELEPORT, SoundCategory.PLAYERS, 0.8F, 1.15F);
        }
        if (player != null && player.isOnline()) {
            player.playSound(player, Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Rejects blocks by name: any material containing LAVA, MAGMA, CACTUS or FIRE (such as
     * MAGMA_BLOCK), plus campfires and powder snow.
     */
    private boolean isUnsafeBlock(Material material) {
        String name = material.name().toUpperCase(Locale.ROOT);
        return name.contains("LAVA")
                || name.contains("MAGMA")
                || name.contains("CACTUS")
                || name.contains("FIRE")
                || name.equals("CAMPFIRE")
                || name.equals("SOUL_CAMPFIRE")
                || name.equals("POWDER_SNOW");
    }

    /**
     * The Overworld is allowed by default, and the Nether and End only when enabled in config. Any
     * other environment is always refused.
     */
    private boolean isDimensionEnabled(World world) {
        return switch (world.getEnvironment()) {
            case NORMAL -> plugin.getConfig().getBoolean("rtp.dimensions.overworld", true);
            case NETHER -> plugin.getConfig().getBoolean("rtp.dimensions.nether", false);
            case THE_END -> plugin.getConfig().getBoolean("rtp.dimensions.end", false);
            default -> false;
        };
    }

    private String dimensionName(World world) {
        return switch (world.getEnvironment()) {
            case NORMAL -> "Overworld";
            case NETHER -> "Nether";
            case THE_END -> "End";
            default -> world.getName();
        };
    }

    /**
     * A squared distance of 0.25 is 0.5 block in 3D, so falling counts too. Missing worlds or a world change
     * count as movement.
     */
    private boolean hasMoved(Location from, Location to) {
        if (from == null || to == null || from.getWorld() == null || to.getWorld() == null) {
            return true;
        }
        if (!from.getWorld().equals(to.getWorld())) {
            return true;
        }
        return from.distanceSquared(to) > 0.25D;
    }

    /**
     * Rounds up to whole seconds with a minimum of 1, so 1001 ms gives 2s and 1 ms gives 1s.
     */
    private String formatMillis(long millis) {
        return formatSeconds(Math.max(1L, (millis + 999L) / 1000L));
    }

    /**
     * For example, 45 gives "45s", 120 gives "2min" and 125 gives "2min 5s".
     */
    private String formatSeconds(long totalSeconds) {
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes <= 0L) {
            return seconds + "s";
        }
        if (seconds == 0L) {
            return minutes + "min";
        }
        return minutes + "min " + seconds + "s";
    }
}

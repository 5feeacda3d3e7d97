/*
 * Runs one-on-one duels in a fixed sequence. sendChallenge stores a Challenge with an expiry task,
 * and acceptChallenge turns it into a Duel in the READY phase with a ready timeout. Two markReady
 * calls build a sky arena, teleport both players and start a countdown, and the FIGHT phase ends
 * through onDeath or onQuit. Every end goes through finish, which removes the duel from the shared
 * duels map, cancels its task and restores the arena blocks. The duels map holds each Duel under
 * both player ids, so every lookup works from either side, and the event handlers read the same
 * maps to block early hits, move drops and reroute the loser's respawn.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Duels between two players: a challenge that expires, a ready step that both must confirm with
 * /duelo pronto, a countdown inside a temporary arena built in the sky of the challenger's world,
 * and a fight that ends on death or quit. The winner may receive the loser's drops and experience;
 * the arena is then removed and both players go back to where they were.
 */
public class DuelManager implements Listener {

    /** A duel as seen by one of its two players. */
    public record DuelSession(boolean selfReady, String opponentName, boolean opponentReady) {
        public boolean isSelfReady() {
            return selfReady;
        }

        public String getOpponentName() {
            return opponentName;
        }

        public boolean isOpponentReady() {
            return opponentReady;
        }
    }

    /**
     * Phases only move forward: READY until both confirm, COUNTDOWN once the arena is built and
     * the players are moved, and FIGHT when the timer reaches zero; hits between the pair are
     * blocked only during COUNTDOWN.
     */
    private enum Phase { READY, COUNTDOWN, FIGHT }

    /**
     * A pending challenge stays in the challenges list until it is accepted, denied, replaced,
     * expired or dropped on quit; removeChallenge both unlists it and cancels its expiry task.
     */
    private static final class Challenge {
        private final UUID challenger;
        private final String challengerName;
        private final UUID target;
        /**
         * Assigned in sendChallenge right after construction, which is why removeChallenge still
         * checks it for null.
         */
        private BukkitTask expiry;

        private Challenge(UUID challenger, String challengerName, UUID target) {
            this.challenger = challenger;
            this.challengerName = challengerName;
            this.target = target;
        }
    }

    /**
     * Shared state of one duel; first is the challenger (see acceptChallenge), whose world hosts
     * the arena and who spawns at its low-X end.
     */
    private static final class Duel {
        private final UUID first;
        private final UUID second;
        private final Map<UUID, String> names = new HashMap<>();
        /**
         * Ids that have confirmed ready; a set, so a second confirmation from the same player
         * shows up as add returning false.
         */
        private final Set<UUID> ready = new HashSet<>();
        /**
         * Locations captured just before the teleport into the arena, used on finish, on quit and
         * as the loser's respawn point; empty while the duel is READY.
         */
        private final Map<UUID, Location> returnTo = new HashMap<>();
        private Phase phase = Phase.READY;
        /**
         * Holds the ready timeout during READY and the countdown timer afterwards; finish cancels
         * whichever one is current.
         */
        private BukkitTask task;
        /**
         * Null until the countdown starts, which is how finish skips cleanup for duels that never
         * left READY.
         */
        private Arena arena;

        private Duel(Player first, Player second) {
            this.first = first.getUniqueId();
            this.second = second.getUniqueId();
            names.put(this.first, first.getName());
            names.put(this.second, second.getName());
        }

        /**
         * Assumes id is one of the two players; any other id yields first.
         */
        private UUID opponent(UUID id) {
            return first.equals(id) ? second : first;
        }
    }

    /** A box with a bedrock floor and barrier walls and ceiling; the replaced blocks are kept. */
    private static final class Arena {
        private final World world;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int size;
        private final int height;
        /**
         * Block states captured in build order, each before its block was overwritten; finish
         * restores them in reverse.
         */
        private final List<BlockState> originals = new ArrayList<>();

        private Arena(World world, int minX, int minY, int minZ, int size, int height) {
            this.world = world;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.size = size;
            this.height = height;
        }

        /**
         * X and Z are half-open over size blocks, while Y is inclusive from the bedrock floor up
         * to the barrier ceiling at minY + height + 1; with height 7 that is eight blocks above
         * the floor.
         */
        private boolean contains(Location location) {
            return location != null && world.equals(location.getWorld())
                    && location.getBlockX() >= minX && location.getBlockX() < minX + size
                    && location.getBlockZ() >= minZ && location.getBlockZ() < minZ + size
                    && location.getBlockY() >= minY && location.getBlockY() <= minY + height + 1;
        }

        /**
         * Uses the same bounds as contains, half-open on X and Z and closed on Y from floor to
         * ceiling, so two boxes that share only one Y level still count as overlapping.
         */
        private boolean overlaps(Arena other) {
            return world.equals(other.world)
                    && minX < other.minX + other.size && other.minX < minX + size
                    && minZ < other.minZ + other.size && other.minZ < minZ + size
                    && minY <= other.minY + other.height + 1 && other.minY <= minY + height + 1;
        }

        /**
         * With size 21 the first player stands at minX + 2.5 with yaw -90 and the second at minX +
         * 18.5 with yaw 90, both one block above the floor in the middle row at minZ + 10.5, so
         * they start facing each other.
         */
        private Location spawn(boolean first) {
            double x = first ? minX + 2.5D : minX + size - 2.5D;
            return new Location(world, x, minY + 1, minZ + size / 2 + 0.5D, first ? -90F : 90F, 0F);
        }
    }

    private final Main plugin;
    private final List<Challenge> challenges = new ArrayList<>();
    /**
     * Each Duel appears twice, under both player ids; finish removes both entries.
     */
    private final Map<UUID, Duel> duels = new HashMap<>();
    /** Losers who died in the arena respawn where they were before the duel. */
    private final Map<UUID, Location> pendingRespawn = new HashMap<>();

    public DuelManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so the command counts as handled even when it is refused; only the
     * challenger's world is checked against the dimension settings.
     */
    public boolean sendChallenge(Player challenger, Player target) {
        if (challenger.equals(target)) {
            challenger.sendMessage(plugin.tr("commands.duelo.self"));
            return true;
        }
        if (duels.containsKey(challenger.getUniqueId()) || duels.containsKey(target.getUniqueId())) {
            challenger.sendMessage(plugin.tr("commands.duelo.already_in_duel"));
            return true;
        }
        if (!isDimensionAllowed(challenger.getWorld())) {
            challenger.sendMessage(plugin.tr("commands.duelo.dimension_disabled"));
            return true;
        }
        // A repeated challenge to the same target replaces the old one and cancels its expiry, so
        // the old one cannot later send its own expiry message.
        challenges.stream()
                .filter(old -> old.challenger.equals(challenger.getUniqueId()) && old.target.equals(target.getUniqueId()))
                .findFirst()
                .ifPresent(this::removeChallenge);
        Challenge challenge = new Challenge(challenger.getUniqueId(), challenger.getName(), target.getUniqueId());
        // Clamped to at least one second; the default of 30 seconds becomes 600 ticks at 20 ticks
        // per second.
        int seconds = Math.max(1, plugin.getConfig().getInt("duel.requestTimeoutSeconds", 30));
        challenge.expiry = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // remove returns false when the challenge was already accepted, denied or replaced, so
            // only a challenge that is still pending reports its expiry.
            if (challenges.remove(challenge)) {
                send(challenger.getUniqueId(), plugin.tr("commands.duelo.challenge_expired", "player", target.getName()));
                send(target.getUniqueId(), plugin.tr("commands.duelo.challenge_expired", "player", challenger.getName()));
            }
        }, seconds * 20L);
        challenges.add(challenge);
        challenger.sendMessage(plugin.tr("commands.duelo.challenge_sent", "player", target.getName(), "seconds", String.valueOf(seconds)));
        target.sendMessage(plugin.tr("commands.duelo.challenge_received", "player", challenger.getName(), "seconds", String.valueOf(seconds)));
        return true;
    }

    /** A null name picks the most recent challenge sent to the player. */
    public boolean acceptChallenge(Player target, String challengerName) {
        Challenge challenge = findChallenge(target, challengerName);
        if (challenge == null) {
            target.sendMessage(plugin.tr("commands.duelo.no_challenge"));
            return true;
        }
        // The challenge is used up before the remaining checks, so an accept that fails because
        // the challenger is offline or busy cannot be retried.
        removeChallenge(challenge);
        Player challenger = Bukkit.getPlayer(challenge.challenger);
        if (challenger == null) {
            target.sendMessage(plugin.tr("commands.tpa.player_not_found"));
            return true;
        }
        if (duels.containsKey(challenger.getUniqueId()) || duels.containsKey(target.getUniqueId())) {
            target.sendMessage(plugin.tr("commands.duelo.already_in_duel"));
            return true;
        }
        // The challenger becomes duel.first, which decides the spawn side and the world that hosts
        // the arena.
        Duel duel = new Duel(challenger, target);
        duels.put(duel.first, duel);
        duels.put(duel.second, duel);
        // If both have not confirmed within this time (default 45 seconds, minimum 1), the duel
        // ends with no winner; startCountdown cancels this task.
        int seconds = Math.max(1, plugin.getConfig().getInt("duel.readyTimeoutSeconds", 45));
        duel.task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            sendBoth(duel, plugin.tr("commands.duelo.ready_timeout"));
            finish(duel, null, false);
        }, seconds * 20L);
        challenger.sendMessage(plugin.tr("commands.duelo.accepted", "player", target.getName(), "seconds", String.valueOf(seconds)));
        target.sendMessage(plugin.tr("commands.duelo.accepted", "player", challenger.getName(), "seconds", String.valueOf(seconds)));
        return true;
    }

    public boolean denyChallenge(Player target, String challengerName) {
        Challenge challenge = findChallenge(target, challengerName);
        if (challenge == null) {
            target.sendMessage(plugin.tr("commands.duelo.no_challenge"));
            return true;
        }
        removeChallenge(challenge);
        target.sendMessage(plugin.tr("commands.duelo.denied", "player", challenge.challengerName));
        send(challenge.challenger, plugin.tr("commands.duelo.denied_by", "player", target.getName()));
        return true;
    }

    public boolean markReady(Player player) {
        Duel duel = duels.get(player.getUniqueId());
        if (duel == null) {
            player.sendMessage(plugin.tr("commands.duelo.not_in_duel"));
            return true;
        }
        if (duel.phase != Phase.READY) {
            player.sendMessage(plugin.tr("commands.duelo.already_started"));
            return true;
        }
        if (!duel.ready.add(player.getUniqueId())) {
            player.sendMessage(plugin.tr("commands.duelo.already_ready"));
            return true;
        }
        sendBoth(duel, plugin.tr("commands.duelo.player_ready", "player", player.getName()));
        // The second confirmation starts the countdown immediately, inside this command call.
        if (duel.ready.size() == 2) {
            startCountdown(duel);
        }
        return true;
    }

    public DuelSession getSession(Player player) {
        Duel duel = duels.get(player.getUniqueId());
        if (duel == null) {
            return null;
        }
        // Both ready flags come from the same set, so the two players see mirrored views of one
        // state.
        UUID opponent = duel.opponent(player.getUniqueId());
        return new DuelSession(duel.ready.contains(player.getUniqueId()), duel.names.get(opponent), duel.ready.contains(opponent));
    }

    /** True only while the two are fighting each other. */
    public boolean areDueling(Player first, Player second) {
        Duel duel = duels.get(first.getUniqueId());
        return duel != null && duel.phase == Phase.FIGHT && duel.opponent(first.getUniqueId()).equals(second.getUniqueId());
    }

    /** True while the player is in a started duel and the location lies inside its arena. */
    public boolean isInDuel(Player player, Location location) {
        Duel duel = duels.get(player.getUniqueId());
        return duel != null && duel.phase != Phase.READY && duel.arena != null && duel.arena.contains(location);
    }

    /** Ends every duel without a winner, returns the players and removes the arenas. */
    public void shutdown() {
        // The values are copied into a set because each duel appears under two keys and finish
        // changes the map during the loop; immediate true restores the arenas and returns the
        // players within this call.
        for (Duel duel : new HashSet<>(duels.values())) {
            finish(duel, null, true);
        }
        // Copied for the same reason, since removeChallenge changes the list.
        for (Challenge challenge : new ArrayList<>(challenges)) {
            removeChallenge(challenge);
        }
    }

    private void startCountdown(Duel duel) {
        Player first = Bukkit.getPlayer(duel.first);
        Player second = Bukkit.getPlayer(duel.second);
        // The ready timeout is cancelled before any check, so it cannot fire after the duel has
        // moved on or been aborted here.
        duel.task.cancel();
        // An offline player, or a dimension disabled since the challenge, aborts the duel with no
        // winner before any arena is built.
        if (first == null || second == null || !isDimensionAllowed(first.getWorld())) {
            sendBoth(duel, plugin.tr("commands.duelo.cancelled"));
            finish(duel, null, false);
            return;
        }
        // The arena is centred on the challenger's X and Z in the challenger's world, wherever the
        // opponent stands.
        duel.arena = buildArena(first.getWorld(), first.getLocation());
        // Return points are saved before the teleports, which would otherwise change what
        // getLocation reports.
        duel.returnTo.put(duel.first, first.getLocation());
        duel.returnTo.put(duel.second, second.getLocation());
        first.teleport(duel.arena.spawn(true));
        second.teleport(duel.arena.spawn(false));
        duel.phase = Phase.COUNTDOWN;
        // A one-element array lets the scheduled lambda count down a captured value. With the
        // default of 3 the timer sends 3, 2 and 1 at ticks 0, 20 and 40 and starts the fight at
        // tick 60; a value of 0 starts the fight on the first run.
        int[] left = {Math.max(0, plugin.getConfig().getInt("duel.countdownSeconds", 3))};
        duel.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (left[0] <= 0) {
                duel.phase = Phase.FIGHT;
                sendBoth(duel, plugin.tr("commands.duelo.fight"));
                // duel.task holds this timer by now, so the repeating task stops itself once the
                // fight begins.
                duel.task.cancel();
                return;
            }
            sendBoth(duel, plugin.tr("commands.duelo.countdown", "seconds", String.valueOf(left[0])));
            left[0]--;
        }, 0L, 20L);
    }

    /**
     * Ends the duel. Players still in the arena go back at once when there is no winner or on
     * shutdown, otherwise after 3 seconds; the arena is removed after that.
     */
    private void finish(Duel duel, UUID winner, boolean immediate) {
        // The identity check makes finish act once per duel: a later death, quit or timeout for
        // the same duel finds it gone and returns.
        if (duels.get(duel.first) != duel) {
            return;
        }
        duels.remove(duel.first);
        duels.remove(duel.second);
        if (duel.task != null) {
            duel.task.cancel();
        }
        // winner is null for timeouts, cancellations, quits that do not forfeit and shutdown, and
        // then no win or loss message is sent.
        if (winner != null) {
            UUID loser = duel.opponent(winner);
            send(winner, plugin.tr("commands.duelo.won", "player", duel.names.get(loser)));
            send(loser, plugin.tr("commands.duelo.lost", "player", duel.names.get(winner)));
        }
        // A duel that ended during READY has no arena and no return points, so there is nothing to
        // undo.
        if (duel.arena == null) {
            return;
        }
        Runnable cleanup = () -> {
            for (UUID id : List.of(duel.first, duel.second)) {
                Player player = Bukkit.getPlayer(id);
                Location back = duel.returnTo.get(id);
                // Only living players still inside the box are moved; a dead loser goes back
                // through pendingRespawn instead, and a player already outside the arena stays
                // where they are.
                if (player != null && back != null && !player.isDead() && duel.arena.contains(player.getLocation())) {
                    player.teleport(back);
                }
            }
            // Restored in reverse capture order, with force true so the stored type is set even
            // though the block has changed and applyPhysics false as in buildArena.
            for (int i = duel.arena.originals.size() - 1; i >= 0; i--) {
                duel.arena.originals.get(i).update(true, false);
            }
        };
        if (immediate || winner == null) {
            cleanup.run();
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, cleanup, 60L);
        }
    }

    private Arena buildArena(World world, Location near) {
        // Size is at least 7 and height at least 3; with the defaults the box is 21 by 21 blocks
        // and 9 blocks tall from floor to ceiling.
        int size = Math.max(7, plugin.getConfig().getInt("duel.arenaSize", 21));
        int height = Math.max(3, plugin.getConfig().getInt("duel.arenaHeight", 7));
        int y = switch (world.getEnvironment()) {
            case NETHER -> {
                int min = plugin.getConfig().getInt("duel.netherMinY", 90);
                int max = Math.max(min, plugin.getConfig().getInt("duel.netherMaxY", 110));
                // The nether floor is random between netherMinY and netherMaxY inclusive; max is
                // raised to min when configured lower, so nextInt always gets a non-empty range.
                yield ThreadLocalRandom.current().nextInt(min, max + 1);
            }
            case THE_END -> plugin.getConfig().getInt("duel.endY", 180);
            default -> plugin.getConfig().getInt("duel.overworldY", 220);
        };
        // Clamps the floor so the ceiling at y + height + 1 stays below the world's max height;
        // with a max height of 320 and height 7 the floor is at most 311.
        y = Math.max(world.getMinHeight(), Math.min(y, world.getMaxHeight() - height - 2));
        // Centres the square on the block: size 21 starting at x - 10 covers x - 10 through x +
        // 10.
        int minX = near.getBlockX() - size / 2;
        int minZ = near.getBlockZ() - size / 2;
        Arena arena = new Arena(world, minX, y, minZ, size, height);
        // Arenas of duels running at the same time are placed side by side.
        while (overlapsActive(arena)) {
            // Each step moves one arena width plus a two-block gap along X; Y and Z stay the same.
            minX += size + 2;
            arena = new Arena(world, minX, y, minZ, size, height);
        }
        for (int dx = 0; dx < size; dx++) {
            for (int dz = 0; dz < size; dz++) {
                for (int dy = 0; dy <= height + 1; dy++) {
                    Block block = world.getBlockAt(minX + dx, y + dy, minZ + dz);
                    arena.originals.add(block.getState());
                    // Layer dy = 0 is bedrock, the top layer and the four outer columns are
                    // barrier, and everything else is cleared to air, each with physics off.
                    boolean shell = dy == height + 1 || dx == 0 || dz == 0 || dx == size - 1 || dz == size - 1;
                    block.setType(dy == 0 ? Material.BEDROCK : shell ? Material.BARRIER : Material.AIR, false);
                }
            }
        }
        return arena;
    }

    private boolean overlapsActive(Arena arena) {
        // Only duels still in the map count, and only those past READY have an arena.
        return duels.values().stream().anyMatch(duel -> duel.arena != null && duel.arena.overlaps(arena));
    }

    private boolean isDimensionAllowed(World world) {
        // Any environment other than the nether and the end uses the overworld setting; a missing
        // key allows the dimension.
        String key = switch (world.getEnvironment()) {
            case NETHER -> "duel.allowNether";
            case THE_END -> "duel.allowEnd";
            default -> "duel.allowOverworld";
        };
        return plugin.getConfig().getBoolean(key, true);
    }

    private Challenge findChallenge(Player target, String challengerName) {
        // Walks from the newest entry down, so the most recent matching challenge wins, which is
        // what a null name relies on.
        for (int i = challenges.size() - 1; i >= 0; i--) {
            Challenge challenge = challenges.get(i);
            if (challenge.target.equals(target.getUniqueId())
                    && (challengerName == null || challenge.challengerName.equalsIgnoreCase(challengerName.trim()))) {
                return challenge;
            }
        }
        return null;
    }

    private void removeChallenge(Challenge challenge) {
        challenges.remove(challenge);
        if (challenge.expiry != null) {
            challenge.expiry.cancel();
        }
    }

    /**
     * Messages to an offline player are dropped without notice.
     */
    private void send(UUID id, String message) {
        Player player = Bukkit.getPlayer(id);
        if (player != null) {
            player.sendMessage(message);
        }
    }

    private void sendBoth(Duel duel, String message) {
        send(duel.first, message);
        send(duel.second, message);
    }

    /** No hits between the two during the countdown. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // A projectile hit is credited to its shooter when that shooter is an entity, so ranged
        // attacks during the countdown are blocked too.
        Entity damager = event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter
                ? shooter
                : event.getDamager();
        Duel duel = duels.get(damager.getUniqueId());
        // Only hits aimed at the damager's own opponent are cancelled; hits on anything else are
        // left to other handlers.
        if (duel != null && duel.phase == Phase.COUNTDOWN && event.getEntity().getUniqueId().equals(duel.opponent(damager.getUniqueId()))) {
            event.setCancelled(true);
        }
    }

    /** Runs after DeathKeepListener (HIGHEST) has taken the kept kit items out of the drops. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player loser = event.getEntity();
        Duel duel = duels.get(loser.getUniqueId());
        if (duel == null || duel.phase == Phase.READY) {
            return;
        }
        UUID winnerId = duel.opponent(loser.getUniqueId());
        Player winner = Bukkit.getPlayer(winnerId);
        // Stored even when the winner is offline, and onRespawn consumes it; the phase check above
        // ensures returnTo has been filled.
        pendingRespawn.put(loser.getUniqueId(), duel.returnTo.get(loser.getUniqueId()));
        if (winner != null && plugin.getConfig().getBoolean("duel.transferDropsToWinner", true)) {
            // addItem returns the stacks that did not fit, and these are dropped at the winner's
            // location; the loser's drops are cleared only when an online winner took them.
            for (ItemStack left : winner.getInventory().addItem(event.getDrops().toArray(new ItemStack[0])).values()) {
                winner.getWorld().dropItemNaturally(winner.getLocation(), left);
            }
            event.getDrops().clear();
        }
        if (winner != null && plugin.getConfig().getBoolean("duel.transferExpToWinner", true)) {
            // The dropped experience amount moves to the winner and is set to zero so no orbs
            // appear at the death spot.
            winner.giveExp(event.getDroppedExp());
            event.setDroppedExp(0);
        }
        // finish runs with its 60-tick delay here; the loser is dead, so its cleanup will not
        // teleport them.
        finish(duel, winnerId, false);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // remove makes the redirect happen once, so later respawns use the normal spawn.
        Location back = pendingRespawn.remove(event.getPlayer().getUniqueId());
        if (back != null) {
            event.setRespawnLocation(back);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Iterates over a copy because removeChallenge changes the list; challenges the leaving
        // player sent and received are both dropped.
        for (Challenge challenge : new ArrayList<>(challenges)) {
            if (challenge.challenger.equals(player.getUniqueId()) || challenge.target.equals(player.getUniqueId())) {
                removeChallenge(challenge);
            }
        }
        Duel duel = duels.get(player.getUniqueId());
        if (duel == null) {
            return;
        }
        UUID opponent = duel.opponent(player.getUniqueId());
        send(opponent, plugin.tr("commands.duelo.opponent_left", "player", player.getName()));
        // A quit during READY never forfeits; with forfeitOnQuit false, a quit in any phase ends
        // the duel with no winner and cleans up at once.
        boolean forfeit = duel.phase != Phase.READY && plugin.getConfig().getBoolean("duel.forfeitOnQuit", true);
        Location back = duel.returnTo.get(player.getUniqueId());
        // The quitting player is moved out before the arena goes, so they do not log in mid-air.
        if (back != null) {
            player.teleport(back);
        }
        // On a forfeit the opponent wins and cleanup waits 60 ticks; the quitting player has
        // already been moved out above.
        finish(duel, forfeit ? opponent : null, false);
    }
}

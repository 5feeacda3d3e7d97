/*
 * Enforces protected areas by checking block breaking, placing, interaction, buckets, player
 * attacks, explosions, fire and monster spawns against ProtectionAreaManager, cancelling the event
 * when an area blocks that player and flag. It also turns area-tool clicks into position
 * selections, treats chat from a player with a pending selection as the new area's name, shows
 * entry messages, and switches per-area inventories on move, teleport, join and respawn. The
 * inventory is restored on quit. Two per-player maps keyed by UUID hold message-throttle times and
 * the last zone name; both are cleared on quit. Most player actions go through handleProtection,
 * which skips players in a duel and then cancels and sends a throttled message.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.ProtectionAreaManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class ProtectionAreaListener implements Listener {

    /**
     * Turns '&'-coded legacy text from an area's entry message into an Adventure component for the
     * action bar.
     */
    private static final LegacyComponentSerializer AMPERSAND_SERIALIZER = LegacyComponentSerializer.legacyAmpersand();
    private final ProtectionAreaManager protectionManager;

    /**
     * Epoch milliseconds of the last protected-area message each player received; only
     * sendProtectedMessage reads or writes it.
     */
    private final Map<UUID, Long> lastMessageTimes = new HashMap<>();
    /**
     * Lowercased name of the area each player was last seen in, or the empty string for none, so
     * updateZone reacts only when this changes.
     */
    private final Map<UUID, String> lastZoneNames = new HashMap<>();

    public ProtectionAreaListener(ProtectionAreaManager protectionManager) {
        this.protectionManager = protectionManager;
    }

    /**
     * HIGHEST priority runs after lower-priority listeners, and ignoreCancelled skips events they
     * have already cancelled.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBreak(BlockBreakEvent event) {
        handleProtection(event.getPlayer(), event.getBlock().getLocation(), ProtectionAreaManager.ProtectionFlag.BREAK, () -> event.setCancelled(true));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onPlace(BlockPlaceEvent event) {
        handleProtection(event.getPlayer(), event.getBlockPlaced().getLocation(), ProtectionAreaManager.ProtectionFlag.PLACE, () -> event.setCancelled(true));
    }

    /**
     * Has no ignoreCancelled, so tool clicks and container checks still run on events that are
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        // The event fires once per hand; off-hand calls are dropped so each click is handled only
        // once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        // Admin tool clicks on a block are consumed here and never reach the protection checks. A
        // blank tool name makes a free selection; otherwise the click sets a corner of the named
        // area.
        if (protectionManager.isAreaTool(item) && event.getClickedBlock() != null && player.hasPermission("kingdoms.admin")) {
            String areaName = protectionManager.getAreaToolName(item);
            // 1 for a left click on a block, 2 for a right click, 0 otherwise
            int clickType = event.getAction() == Action.LEFT_CLICK_BLOCK
                    ? 1
                    : event.getAction() == Action.RIGHT_CLICK_BLOCK
                    ? 2
                    : 0;

            // A tool action that is neither click, such as PHYSICAL, falls through to the normal
            // protection checks below.
            if (clickType != 0) {
                event.setCancelled(true);
                ProtectionAreaManager.ActionResult result = areaName.isBlank()
                        ? protectionManager.selectPosition(player.getUniqueId(), clickType, event.getClickedBlock().getLocation())
                        : protectionManager.setAreaPosition(player.getUniqueId(), areaName, clickType, event.getClickedBlock().getLocation());
                player.sendMessage((result.success ? ChatColor.GREEN : ChatColor.RED) + result.message);
                return;
            }
        }

        if (event.getClickedBlock() == null) {
            return;
        }

        // Only block clicks and physical triggers such as pressure plates are checked; every other
        // action passes.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                && event.getAction() != Action.LEFT_CLICK_BLOCK
                && event.getAction() != Action.PHYSICAL) {
            return;
        }

        // Right-clicked containers are judged by isBlockedAt instead of the INTERACT flag.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                && isProtectedContainer(player, event.getClickedBlock().getState())) {
            event.setCancelled(true);
            sendProtectedMessage(player, protectionManager.getAreaAt(event.getClickedBlock().getLocation()).name);
            return;
        }

        // Everything else is judged by the INTERACT flag at the clicked block.
        handleProtection(player, event.getClickedBlock().getLocation(), ProtectionAreaManager.ProtectionFlag.INTERACT, () -> event.setCancelled(true));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Checks the block the fluid will fill: clicking the top face of a block at y=64 checks
        // y=65.
        Location location = event.getBlockClicked().getRelative(event.getBlockFace()).getLocation();
        handleProtection(event.getPlayer(), location, ProtectionAreaManager.ProtectionFlag.BUCKETS, () -> event.setCancelled(true));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBucketFill(PlayerBucketFillEvent event) {
        handleProtection(event.getPlayer(), event.getBlockClicked().getLocation(), ProtectionAreaManager.ProtectionFlag.BUCKETS, () -> event.setCancelled(true));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Arrows and other projectiles count as the shooting player's attack; damage with no
        // player behind it is never blocked here.
        Player player = getAttackingPlayer(event.getDamager());
        if (player == null) {
            return;
        }

        Entity entity = event.getEntity();
        if (entity instanceof Player target) {
            // Two players dueling each other skip the PVP check. Main and its duel manager may be
            // absent, in which case no exemption applies.
            if (Main.getInstance() != null
                    && Main.getInstance().getDuelManager() != null
                    && Main.getInstance().getDuelManager().areDueling(player, target)) {
                return;
            }

            // PVP is judged at the target's location, not the attacker's.
            ProtectionAreaManager.ProtectedArea area = protectionManager.getBlockingArea(player, target.getLocation(), ProtectionAreaManager.ProtectionFlag.PVP);
            if (area != null) {
                event.setCancelled(true);
                sendProtectedMessage(player, area.name);
            }
            return;
        }

        // Damage to non-player entities uses the ENTITY_DAMAGE flag at the victim's location.
        ProtectionAreaManager.ProtectedArea area = protectionManager.getBlockingArea(player, entity.getLocation(), ProtectionAreaManager.ProtectionFlag.ENTITY_DAMAGE);
        if (area != null) {
            event.setCancelled(true);
            sendProtectedMessage(player, area.name);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The explosion still happens, but protected blocks are dropped from its list so they
        // survive.
        removeProtectedBlocks(event.blockList().iterator());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBlockExplode(BlockExplodeEvent event) {
        removeProtectedBlocks(event.blockList().iterator());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBlockIgnite(BlockIgniteEvent event) {
        // Ignitions with no player, such as lava, lightning or spreading fire, are not checked
        // here.
        if (event.getPlayer() == null) {
            return;
        }

        handleProtection(event.getPlayer(), event.getBlock().getLocation(), ProtectionAreaManager.ProtectionFlag.INTERACT, () -> event.setCancelled(true));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onBlockBurn(BlockBurnEvent event) {
        // Burning reuses the explosion test, so an area that blocks explosions also stops blocks
        // from burning away.
        if (protectionManager.isExplosionBlocked(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Only Monster entities are stopped, and NPCs are always allowed to spawn.
        if (!(event.getEntity() instanceof Monster)) {
            return;
        }
        if (isNpc(event.getEntity())) {
            return;
        }

        ProtectionAreaManager.ProtectedArea area = protectionManager.getAreaAt(event.getLocation());
        if (area != null && area.isFlagEnabled(ProtectionAreaManager.ProtectionFlag.MONSTERS)) {
            event.setCancelled(true);
        }
    }

    /**
     * Entities loaded with a chunk fire no spawn event, so monsters already standing in a
     * MONSTERS-flagged area are removed here.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (event == null || event.getChunk() == null) {
            return;
        }
        for (Entity entity : event.getChunk().getEntities()) {
            if (!(entity instanceof Monster monster) || isNpc(monster)) {
                continue;
            }
            ProtectionAreaManager.ProtectedArea area = protectionManager.getAreaAt(monster.getLocation());
            if (area != null && area.isFlagEnabled(ProtectionAreaManager.ProtectionFlag.MONSTERS)) {
                monster.remove();
            }
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent event) {
        // Moves that stay inside one block are skipped, such as turning the head or going from
        // x=10.2 to x=10.8.
        if (event.getTo() == null || isSameBlock(event.getFrom(), event.getTo())) {
            return;
        }
        updateZone(event.getPlayer(), event.getTo());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null) {
            return;
        }
        // Teleports always update, even when the target is in the same block.
        updateZone(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Checks cancellation by hand instead of using ignoreCancelled. A true result from
        // handleCommand means the manager took the command, so it is not dispatched further.
        if (event.isCancelled()) {
            return;
        }
        if (protectionManager.handleCommand(event.getPlayer(), event.getMessage())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs on the next server tick. It first restores any stored inventory, then applies the
        // inventory for the current location, then records the zone.
        Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
            protectionManager.restoreStoredInventory(player);
            protectionManager.switchAreaInventory(player, player.getLocation());
            updateZone(player, player.getLocation());
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        // Puts the player's own inventory back before they leave, then drops both map entries so
        // the maps do not keep players who have gone.
        protectionManager.restoreInventory(event.getPlayer());
        lastZoneNames.remove(event.getPlayer().getUniqueId());
        lastMessageTimes.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Players with a session in the manager drop nothing on death; everyone else keeps normal
        // drops.
        if (player == null || !protectionManager.hasSession(player.getUniqueId())) {
            return;
        }

        event.getDrops().clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Waits one tick because the respawn location is applied only after this event, so the
        // location read then is the new one.
        Bukkit.getScheduler().runTask(Main.getInstance(), () -> protectionManager.switchAreaInventory(player, player.getLocation()));
    }

    /**
     * Chat arrives on an async thread. The message is cancelled so it is never broadcast, and the
     * manager work is handed to the main thread through runTask.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onPendingProtectionNameChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (player == null || !protectionManager.hasPendingSelection(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        // A null message becomes the empty string and is passed on as a name like any other.
        String message = event.getMessage() == null ? "" : event.getMessage().trim();
        Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
            // "cancelar" in any letter case abandons the selection; any other text is tried as the
            // area name.
            if (message.equalsIgnoreCase("cancelar")) {
                protectionManager.clearSelection(player.getUniqueId());
                player.sendMessage(ChatColor.YELLOW + "Criacao da protecao cancelada.");
                return;
            }

            ProtectionAreaManager.ActionResult result = protectionManager.createArea(player.getUniqueId(), message);
            player.sendMessage((result.success ? ChatColor.GREEN : ChatColor.RED) + result.message);
            // If creation failed and the selection is still pending, the player is asked to try
            // another name.
            if (!result.success && protectionManager.hasPendingSelection(player.getUniqueId())) {
                player.sendMessage(ChatColor.GRAY + "Digite outro nome no chat ou envie " + ChatColor.YELLOW + "cancelar" + ChatColor.GRAY + " para desistir.");
            }
        });
    }

    /**
     * Iterator.remove changes the event's own block list in place, which is what spares the
     * blocks.
     */
    private void removeProtectedBlocks(Iterator<Block> iterator) {
        while (iterator.hasNext()) {
            Block block = iterator.next();
            if (protectionManager.isExplosionBlocked(block.getLocation())) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns false when Main or its NPC manager is absent, so such entities are treated as normal
     * monsters.
     */
    private boolean isNpc(Entity entity) {
        Main instance = Main.getInstance();
        return instance != null && instance.getNpcManager() != null && instance.getNpcManager().isNpc(entity);
    }

    private Player getAttackingPlayer(Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }

        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }

        return null;
    }

    private void handleProtection(Player player, Location location, ProtectionAreaManager.ProtectionFlag flag, Runnable action) {
        // A duel at that location exempts the player from every flag routed through here.
        if (Main.getInstance() != null
                && Main.getInstance().getDuelManager() != null
                && Main.getInstance().getDuelManager().isInDuel(player, location)) {
            return;
        }

        ProtectionAreaManager.ProtectedArea area = protectionManager.getBlockingArea(player, location, flag);
        if (area == null) {
            return;
        }

        // The cancel action runs only when an area blocks the action, and the throttled message
        // follows it.
        action.run();
        sendProtectedMessage(player, area.name);
    }

    // Sends at most one message per player every 1.5 seconds
    private void sendProtectedMessage(Player player, String areaName) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // A player's first message always goes out, because the default of 0 makes the gap the
        // whole clock value. After a message at t=1000, one at t=2200 (gap 1200) is skipped and
        // one at t=2600 (gap 1600) is sent.
        if (now - lastMessageTimes.getOrDefault(uuid, 0L) < 1500) {
            return;
        }

        lastMessageTimes.put(uuid, now);
        player.sendMessage(ChatColor.RED + "Local Protegido: " + ChatColor.YELLOW + areaName);
    }

    private void updateZone(Player player, Location location) {
        if (player == null || location == null) {
            return;
        }

        // The inventory switch runs on every call, before the name comparison, so it happens even
        // when the zone has not changed.
        protectionManager.switchAreaInventory(player, location);

        ProtectionAreaManager.ProtectedArea area = protectionManager.getAreaAt(location);
        // Names are lowercased, so names that differ only in case count as the same zone. Leaving
        // every area stores the empty string and shows nothing.
        String zoneName = area == null ? "" : area.name.toLowerCase();
        if (zoneName.equals(lastZoneNames.getOrDefault(player.getUniqueId(), ""))) {
            return;
        }

        lastZoneNames.put(player.getUniqueId(), zoneName);
        // The new name is recorded even without the ENTRY flag, so the message never repeats while
        // the player stays inside.
        if (area != null && area.isFlagEnabled(ProtectionAreaManager.ProtectionFlag.ENTRY)) {
            player.sendActionBar(AMPERSAND_SERIALIZER.deserialize(area.getEntryMessage()));
        }
    }

    private boolean isProtectedContainer(Player player, BlockState state) {
        if (player == null || state == null) {
            return false;
        }

        boolean enderChest = state.getType() == Material.ENDER_CHEST;
        // Ender chests are counted as containers by type, and this is passed to isBlockedAt as its
        // third argument.
        boolean container = enderChest || state instanceof InventoryHolder;
        return container && protectionManager.isBlockedAt(player, state.getLocation(), enderChest);
    }

    private boolean isSameBlock(Location from, Location to) {
        // A missing location or world counts as a different block, so the move still updates the
        // zone.
        if (from == null || to == null || from.getWorld() == null || to.getWorld() == null) {
            return false;
        }

        // Positions in different worlds are never the same block, even with equal coordinates.
        return from.getWorld().equals(to.getWorld())
                && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ();
    }
}

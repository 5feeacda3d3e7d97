/*
 * Lets one player open a copy of another online player's inventory or ender chest that refreshes
 * itself, and pull items out of it onto their cursor. The two inspect methods build a view whose
 * holder is an InspectHolder and store a ViewSession keyed by the viewer's UUID. A repeating task
 * rebuilds each view from the target's current contents every two ticks. Click and drag events on
 * these views are cancelled, and a click on a filled top slot removes that item from the target
 * and hands the viewer a clone. A session ends when its view closes, when the viewer or target
 * quits, when the viewer's open top inventory is no longer the session's, or on shutdown.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitTask;

public class PlayerInspectManager implements Listener {
   /**
    * Six rows of nine. Row 0 holds equipment and info items, row 1 holds two craft placeholders
    * and the main-hand info item, rows 2-4 (slots 18-44) mirror main storage, and row 5 (slots
    * 45-53) mirrors the hotbar.
    */
   private static final int INVENTORY_SIZE = 54;
   private static final int SLOT_HELMET = 0;
   private static final int SLOT_CHESTPLATE = 1;
   private static final int SLOT_LEGGINGS = 2;
   private static final int SLOT_BOOTS = 3;
   private static final int SLOT_OFFHAND = 4;
   private static final int SLOT_CRAFT_1 = 5;
   private static final int SLOT_CRAFT_2 = 6;
   private static final int SLOT_CRAFT_INFO = 7;
   private static final int SLOT_PLAYER_INFO = 8;
   private static final int SLOT_MAIN_HAND_INFO = 17;
   private static final int STORAGE_START_SLOT = 18;
   private static final int HOTBAR_START_SLOT = 45;
   /**
    * Slots 5, 6, 14 and 15 form a 2x2 square across rows 0 and 1, standing in for the crafting
    * grid, which is never shown.
    */
   private static final int[] CRAFT_GRID_SLOTS = new int[] {SLOT_CRAFT_1, SLOT_CRAFT_2, 14, 15};
   private final Main plugin;
   /**
    * Holds at most one session per viewer, since it is keyed by viewer UUID, while one target may
    * have several viewers.
    */
   private final Map<UUID, ViewSession> sessions = new HashMap<>();
   private final BukkitTask refreshTask;

   public PlayerInspectManager(Main plugin) {
      this.plugin = plugin;
      // Waits 1 tick, then repeats every 2 ticks on the main server thread, so the session map is
      // only touched from that thread.
      this.refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshViews, 1L, 2L);
   }

   /**
    * Returns false only when either player is null; otherwise it always opens the view and returns
    * true.
    */
   public boolean inspectInventory(Player inspector, Player target) {
      if (inspector != null && target != null) {
         // Passing false drops any earlier session without closing its screen, because
         // openInventory below replaces that screen anyway.
         this.closeSession(inspector.getUniqueId(), false);
         InspectHolder holder = new InspectHolder(ViewType.INVENTORY, target.getUniqueId());
         Inventory inventory = Bukkit.createInventory(
            holder, INVENTORY_SIZE, this.plugin.tr("inspect.inventory_title", "player", target.getName())
         );
         // The holder is linked after creation because createInventory needs the holder first, so
         // getInventory returns null until this line.
         holder.setInventory(inventory);
         this.sessions
            .put(
               inspector.getUniqueId(),
               new ViewSession(inspector.getUniqueId(), target.getUniqueId(), ViewType.INVENTORY, inventory)
            );
         // The view is filled before it is opened, so the viewer never sees an empty grid.
         this.populateInventory(inventory, target);
         inspector.openInventory(inventory);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same flow as inspectInventory, but the view uses the ender chest type, so view slot i is
    * target ender chest slot i. getViewedItem and removeViewedItem rely on that.
    */
   public boolean inspectEnderChest(Player inspector, Player target) {
      if (inspector != null && target != null) {
         this.closeSession(inspector.getUniqueId(), false);
         InspectHolder holder = new InspectHolder(ViewType.ENDER_CHEST, target.getUniqueId());
         Inventory inventory = Bukkit.createInventory(
            holder, InventoryType.ENDER_CHEST, this.plugin.tr("inspect.ender_title", "player", target.getName())
         );
         holder.setInventory(inventory);
         this.sessions
            .put(
               inspector.getUniqueId(),
               new ViewSession(inspector.getUniqueId(), target.getUniqueId(), ViewType.ENDER_CHEST, inventory)
            );
         this.populateEnderChest(inventory, target);
         inspector.openInventory(inventory);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Cancels the timer first so no refresh runs while sessions are being torn down.
    */
   public void shutdown() {
      if (this.refreshTask != null) {
         this.refreshTask.cancel();
      }

      // Iterates over a copy of the keys because closeSession removes entries from the map.
      for (UUID viewerId : new ArrayList<>(this.sessions.keySet())) {
         this.closeSession(viewerId, true);
      }

      this.sessions.clear();
   }

   @EventHandler(
      ignoreCancelled = true
   )
   public void onInventoryClick(InventoryClickEvent event) {
      // ignoreCancelled means clicks already cancelled by another handler never reach this code.
      if (event.getWhoClicked() instanceof Player player) {
         ViewSession session = this.sessions.get(player.getUniqueId());
         if (session != null) {
            // While an inspect view is open, clicks in the viewer's own bottom inventory are
            // cancelled too, because only the top inventory's holder is checked.
            if (event.getView().getTopInventory().getHolder() instanceof InspectHolder) {
               event.setCancelled(true);
               // Raw slots at or beyond the top size belong to the viewer's own inventory, and
               // negative ones lie outside the window. With a 54-slot view, raw slot 54 is
               // cancelled but takes nothing.
               if (event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize()) {
                  Player target = Bukkit.getPlayer(session.targetId);
                  if (target != null && target.isOnline()) {
                     this.takeItem(player, target, session, event, event.getRawSlot());
                  } else {
                     player.sendMessage(
                        this.plugin.tr("inspect.target_left", "player", this.getPlayerName(session.targetId))
                     );
                     // Closed on the next tick, since an inventory may not be closed inside its click event.
                     Bukkit.getScheduler().runTask(this.plugin, () -> this.closeSession(player.getUniqueId(), true));
                  }
               }
            }
         }
      }
   }

   @EventHandler(
      ignoreCancelled = true
   )
   public void onInventoryDrag(InventoryDragEvent event) {
      // Every drag is cancelled, so nothing can be placed into the view or spread across it.
      if (event.getWhoClicked() instanceof Player player) {
         ViewSession session = this.sessions.get(player.getUniqueId());
         if (session != null) {
            if (event.getView().getTopInventory().getHolder() instanceof InspectHolder) {
               event.setCancelled(true);
            }
         }
      }
   }

   @EventHandler
   public void onInventoryClose(InventoryCloseEvent event) {
      // Nothing needs closing here, because the session is only removed from the map.
      if (event.getPlayer() instanceof Player player) {
         ViewSession session = this.sessions.get(player.getUniqueId());
         // Only the session of the view being closed counts: opening a second view closes the first
         // after the new session is stored.
         if (event.getInventory().getHolder() instanceof InspectHolder && session != null && session.inventory == event.getInventory()) {
            this.sessions.remove(player.getUniqueId());
         }
      }
   }

   /**
    * The quitting player's own session is dropped without closing its screen, since they are
    * leaving.
    */
   @EventHandler
   public void onPlayerQuit(PlayerQuitEvent event) {
      Player player = event.getPlayer();
      UUID playerId = player.getUniqueId();
      this.closeSession(playerId, false);
      List<UUID> viewers = new ArrayList<>();

      // Viewers are collected first and closed afterwards, because closeSession changes the map
      // being iterated.
      for (ViewSession session : this.sessions.values()) {
         if (session.targetId.equals(playerId)) {
            viewers.add(session.viewerId);
         }
      }

      for (UUID viewerId : viewers) {
         this.closeSession(viewerId, true);
      }
   }

   /**
    * Runs from the timer. Each live session gets its view rebuilt, and the rest are closed after
    * the loop so the map is not changed mid-iteration.
    */
   private void refreshViews() {
      if (!this.sessions.isEmpty()) {
         List<UUID> viewersToClose = new ArrayList<>();

         for (ViewSession session : new ArrayList<>(this.sessions.values())) {
            Player viewer = Bukkit.getPlayer(session.viewerId);
            Player target = Bukkit.getPlayer(session.targetId);
            if (viewer != null && viewer.isOnline()) {
               if (target != null && target.isOnline()) {
                  // Compared by identity. If the viewer now has some other top inventory, the
                  // session is treated as stale and dropped.
                  if (viewer.getOpenInventory() != null && viewer.getOpenInventory().getTopInventory() == session.inventory) {
                     if (session.viewType == ViewType.INVENTORY) {
                        this.populateInventory(session.inventory, target);
                     } else {
                        this.populateEnderChest(session.inventory, target);
                     }
                  } else {
                     viewersToClose.add(session.viewerId);
                  }
               } else {
                  viewer.sendMessage(this.plugin.tr("inspect.target_left", "player", this.getPlayerName(session.targetId)));
                  viewersToClose.add(session.viewerId);
               }
            } else {
               viewersToClose.add(session.viewerId);
            }
         }

         for (UUID viewerId : viewersToClose) {
            this.closeSession(viewerId, true);
         }
      }
   }

   /**
    * Does nothing when the viewer has no session. The entry is removed before closeInventory, so
    * the close event this triggers finds no session and onInventoryClose does nothing further.
    */
   private void closeSession(UUID viewerId, boolean closeOpenView) {
      ViewSession removed = this.sessions.remove(viewerId);
      if (removed != null) {
         Player viewer = Bukkit.getPlayer(viewerId);
         if (closeOpenView && viewer != null && viewer.isOnline()) {
            viewer.closeInventory();
         }
      }
   }

   /**
    * Clears and rebuilds the whole grid each call, so anything written into the view is
    * overwritten within two ticks.
    */
   private void populateInventory(Inventory inventory, Player target) {
      inventory.clear();
      PlayerInventory targetInventory = target.getInventory();
      ItemStack[] storage = targetInventory.getStorageContents();
      ItemStack[] armour = targetInventory.getArmorContents();
      // getArmorContents is ordered boots, leggings, chestplate, helmet, so index 3 is the helmet
      // and index 0 the boots. Empty pieces become grey pane placeholders.
      inventory.setItem(SLOT_HELMET, this.orPlaceholder(this.cloneStackAt(armour, 3), "inspect.slot_helmet"));
      inventory.setItem(SLOT_CHESTPLATE, this.orPlaceholder(this.cloneStackAt(armour, 2), "inspect.slot_chestplate"));
      inventory.setItem(SLOT_LEGGINGS, this.orPlaceholder(this.cloneStackAt(armour, 1), "inspect.slot_leggings"));
      inventory.setItem(SLOT_BOOTS, this.orPlaceholder(this.cloneStackAt(armour, 0), "inspect.slot_boots"));
      inventory.setItem(SLOT_OFFHAND, this.orPlaceholder(this.cloneStack(targetInventory.getItemInOffHand()), "inspect.slot_offhand"));
      this.fillCraftPlaceholders(inventory);
      inventory.setItem(SLOT_CRAFT_INFO, this.createLoreItem(Material.CRAFTING_TABLE, this.plugin.tr("inspect.craft_info"), List.of(this.plugin.tr("inspect.craft_info_lore"))));
      inventory.setItem(SLOT_PLAYER_INFO, this.createPlayerInfoItem(target));
      inventory.setItem(SLOT_MAIN_HAND_INFO, this.createMainHandInfoItem(target));

      // Storage indices 9-35 are main storage. Index 9 goes to view slot 18 and index 35 to slot
      // 44, matching toPlayerSlot in reverse.
      for (int playerSlot = 9; playerSlot <= 35; playerSlot++) {
         inventory.setItem(STORAGE_START_SLOT + (playerSlot - 9), this.cloneStack(this.getStackAt(storage, playerSlot)));
      }

      // Clamped to 0-8 so a held slot outside the hotbar range can still only mark a hotbar cell.
      int selectedHotbar = Math.max(0, Math.min(8, targetInventory.getHeldItemSlot()));

      for (int hotbarSlot = 0; hotbarSlot <= 8; hotbarSlot++) {
         ItemStack hotbarItem = this.cloneStack(this.getStackAt(storage, hotbarSlot));
         // An empty selected hotbar cell gets no marker, because there is no item to carry the
         // lore line.
         if (hotbarSlot == selectedHotbar && hotbarItem != null && hotbarItem.getType() != Material.AIR) {
            hotbarItem = this.markSelectedHotbar(hotbarItem);
         }

         // Hotbar index i lands in view slot 45 + i, for example index 2 in slot 47.
         inventory.setItem(HOTBAR_START_SLOT + hotbarSlot, hotbarItem);
      }
   }

   /**
    * Copies up to the smaller of the two sizes. Both use the ender chest type, so this is normally
    * every slot.
    */
   private void populateEnderChest(Inventory inventory, Player target) {
      inventory.clear();
      ItemStack[] contents = target.getEnderChest().getContents();

      for (int i = 0; i < Math.min(inventory.getSize(), contents.length); i++) {
         inventory.setItem(i, this.cloneStack(contents[i]));
      }
   }

   /**
    * Reads from the target's live inventory, not the view copy. What is taken is what the target
    * holds now, even if the view is up to two ticks old.
    */
   private void takeItem(Player taker, Player target, ViewSession session, InventoryClickEvent event, int rawSlot) {
      ItemStack stack = this.getViewedItem(target, session.viewType, rawSlot);
      // Placeholder and info slots (5-17) map to no item and return null. Empty equipment slots
      // return nothing or air. In both cases the click does nothing beyond the cancellation.
      if (stack != null && stack.getType() != Material.AIR && stack.getAmount() > 0) {
         ItemStack taken = stack.clone();
         ItemStack cursor = event.getCursor();
         // Only works with an empty cursor. With an item on the cursor, the click just stays
         // cancelled.
         if (cursor == null || cursor.getType() == Material.AIR) {
            // The whole stack is removed from the target, and its clone is placed on the viewer's
            // cursor.
            this.removeViewedItem(target, session.viewType, rawSlot);
            event.setCursor(taken);
            target.updateInventory();
            taker.updateInventory();
            // The view is rebuilt at once, so the taken item vanishes from it without waiting for
            // the next refresh.
            if (session.viewType == ViewType.INVENTORY) {
               this.populateInventory(session.inventory, target);
            } else {
               this.populateEnderChest(session.inventory, target);
            }

            taker.sendMessage(
               this.plugin
                  .tr(
                     "inspect.take_success",
                     "amount", String.valueOf(taken.getAmount()), "item", this.describeItem(taken), "player", target.getName()
                  )
            );
            // Logging is on unless the config sets this key to false.
            if (this.plugin.getConfig().getBoolean("inspect.logItemPulls", true)) {
               this.plugin
                  .getLogger()
                  .info(
                     "[Inspect] "
                        + taker.getName()
                        + " retirou "
                        + taken.getAmount()
                        + "x "
                        + taken.getType().getKey()
                        + " de "
                        + target.getName()
                        + " ("
                        + session.viewType
                        + ")."
                  );
            }
         }
      }
   }

   /**
    * For the inventory view, slots 0-4 read equipment and the off hand. Every other slot goes
    * through toPlayerSlot, which returns -1 for slots 5-17 and yields null here.
    */
   private ItemStack getViewedItem(Player target, ViewType viewType, int rawSlot) {
      if (target != null && viewType != null) {
         if (viewType == ViewType.ENDER_CHEST) {
            return rawSlot >= 0 && rawSlot < target.getEnderChest().getSize() ? target.getEnderChest().getItem(rawSlot) : null;
         } else {
            PlayerInventory inventory = target.getInventory();
            return switch (rawSlot) {
               case SLOT_HELMET -> inventory.getHelmet();
               case SLOT_CHESTPLATE -> inventory.getChestplate();
               case SLOT_LEGGINGS -> inventory.getLeggings();
               case SLOT_BOOTS -> inventory.getBoots();
               case SLOT_OFFHAND -> inventory.getItemInOffHand();
               default -> {
                  int playerSlot = this.toPlayerSlot(rawSlot);
                  yield playerSlot >= 0 ? inventory.getItem(playerSlot) : null;
               }
            };
         }
      } else {
         return null;
      }
   }

   /**
    * Mirrors getViewedItem slot for slot. Both must stay in step with the layout written by
    * populateInventory, or a click would clear a different slot than the one shown.
    */
   private void removeViewedItem(Player target, ViewType viewType, int rawSlot) {
      if (target != null && viewType != null) {
         if (viewType == ViewType.ENDER_CHEST) {
            if (rawSlot >= 0 && rawSlot < target.getEnderChest().getSize()) {
               target.getEnderChest().setItem(rawSlot, null);
            }
         } else {
            PlayerInventory inventory = target.getInventory();
            switch (rawSlot) {
               case SLOT_HELMET:
                  inventory.setHelmet(null);
                  break;
               case SLOT_CHESTPLATE:
                  inventory.setChestplate(null);
                  break;
               case SLOT_LEGGINGS:
                  inventory.setLeggings(null);
                  break;
               case SLOT_BOOTS:
                  inventory.setBoots(null);
                  break;
               case SLOT_OFFHAND:
                  inventory.setItemInOffHand(null);
                  break;
               default:
                  int playerSlot = this.toPlayerSlot(rawSlot);
                  if (playerSlot >= 0) {
                     inventory.setItem(playerSlot, null);
                  }
            }
         }
      }
   }

   // Maps a view slot to the target's inventory slot: rows 18-44 are main storage, 45-53 the hotbar; -1 otherwise.
   private int toPlayerSlot(int viewSlot) {
      // For example, view slot 20 gives player slot 11, 47 gives 2, and 10 gives -1.
      if (viewSlot >= STORAGE_START_SLOT && viewSlot < HOTBAR_START_SLOT) {
         return 9 + (viewSlot - STORAGE_START_SLOT);
      } else if (viewSlot >= HOTBAR_START_SLOT && viewSlot < INVENTORY_SIZE) {
         return viewSlot - HOTBAR_START_SLOT;
      } else {
         return -1;
      }
   }

   /**
    * Returns "?" for null or air. Otherwise it uses the display name if one is set, or else the
    * material name in title case.
    */
   private String describeItem(ItemStack item) {
      if (item != null && item.getType() != Material.AIR) {
         ItemMeta meta = item.getItemMeta();
         if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
         } else {
            // DIAMOND_SWORD becomes "diamond sword" here, and the loop below turns it into
            // "Diamond Sword" by capitalising the first character and each character after a
            // space.
            String raw = item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
            StringBuilder out = new StringBuilder(raw.length());
            boolean capitalise = true;

            for (char c : raw.toCharArray()) {
               out.append(capitalise ? Character.toUpperCase(c) : c);
               capitalise = c == ' ';
            }

            return out.toString();
         }
      } else {
         return "?";
      }
   }

   /**
    * Bounds-checked. Returns null for a null array or an index outside it, so short armour arrays
    * leave a placeholder.
    */
   private ItemStack cloneStackAt(ItemStack[] contents, int index) {
      return contents != null && index >= 0 && index < contents.length ? this.cloneStack(contents[index]) : null;
   }

   private ItemStack getStackAt(ItemStack[] contents, int index) {
      return contents != null && index >= 0 && index < contents.length ? contents[index] : null;
   }

   private ItemStack orPlaceholder(ItemStack stack, String key) {
      // A missing or air stack is replaced by a grey pane named from the given translation key.
      return stack != null && stack.getType() != Material.AIR ? stack : this.createNamedItem(Material.GRAY_STAINED_GLASS_PANE, this.plugin.tr(key));
   }

   private void fillCraftPlaceholders(Inventory inventory) {
      for (int slot : CRAFT_GRID_SLOTS) {
         inventory.setItem(slot, this.createNamedItem(Material.GRAY_STAINED_GLASS_PANE, this.plugin.tr("inspect.slot_craft_unavailable")));
      }
   }

   /**
    * The health line is rounded up, so 7.2 shows as 8. If the head's meta is not a SkullMeta, a
    * named book with no lore is returned instead.
    */
   private ItemStack createPlayerInfoItem(Player target) {
      ItemStack head = new ItemStack(Material.PLAYER_HEAD);
      ItemMeta meta = head.getItemMeta();
      if (meta instanceof SkullMeta skullMeta) {
         skullMeta.setOwningPlayer(target);
         skullMeta.setDisplayName(this.plugin.tr("inspect.player_info", "player", target.getName()));
         skullMeta.setLore(
            List.of(
               this.plugin.tr("inspect.player_info_world", "world", target.getWorld().getName()),
               this.plugin.tr("inspect.player_info_gamemode", "gamemode", target.getGameMode().name()),
               this.plugin.tr("inspect.player_info_health", "health", String.valueOf((int)Math.ceil(target.getHealth())))
            )
         );
         head.setItemMeta(skullMeta);
         return head;
      } else {
         return this.createNamedItem(Material.BOOK, this.plugin.tr("inspect.player_info", "player", target.getName()));
      }
   }

   private ItemStack createMainHandInfoItem(Player target) {
      return this.createLoreItem(
         Material.PAPER,
         this.plugin.tr("inspect.main_hand_info"),
         List.of(this.plugin.tr("inspect.main_hand_slot", "slot", String.valueOf(target.getInventory().getHeldItemSlot() + 1)))
      );
   }

   /**
    * Adds the selected-hotbar lore line after any existing lore and hides attribute lines. It
    * works on its own clone, so the stack passed in is unchanged.
    */
   private ItemStack markSelectedHotbar(ItemStack item) {
      ItemStack clone = item.clone();
      ItemMeta meta = clone.getItemMeta();
      if (meta == null) {
         return clone;
      } else {
         List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
         lore.add(this.plugin.tr("inspect.selected_hotbar"));
         meta.setLore(lore);
         meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
         clone.setItemMeta(meta);
         return clone;
      }
   }

   private ItemStack createNamedItem(Material material, String name) {
      return this.createLoreItem(material, name, List.of());
   }

   /**
    * When the stack has no meta, it is returned bare with no name. An empty or null lore list
    * leaves the lore unset.
    */
   private ItemStack createLoreItem(Material material, String name, List<String> lore) {
      ItemStack stack = new ItemStack(material);
      ItemMeta meta = stack.getItemMeta();
      if (meta == null) {
         return stack;
      } else {
         meta.setDisplayName(name);
         if (lore != null && !lore.isEmpty()) {
            meta.setLore(lore);
         }

         stack.setItemMeta(meta);
         return stack;
      }
   }

   /**
    * Cloning keeps each view item separate from the target's real stacks, so changes to the view
    * never reach the target.
    */
   private ItemStack cloneStack(ItemStack stack) {
      return stack == null ? null : stack.clone();
   }

   /**
    * Uses the online player's name if they are online. Otherwise it falls back to the stored
    * offline record, and returns "?" when that has no name.
    */
   private String getPlayerName(UUID uuid) {
      Player onlinePlayer = Bukkit.getPlayer(uuid);
      if (onlinePlayer != null) {
         return onlinePlayer.getName();
      } else {
         OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
         return offlinePlayer.getName() == null ? "?" : offlinePlayer.getName();
      }
   }

   private static enum ViewType {
      INVENTORY,
      ENDER_CHEST;
   }

   /**
    * Marks inspect views. The event handlers test only for this type, and take the target and view
    * type from the session map instead of these fields.
    */
   private static final class InspectHolder implements InventoryHolder {
      private final ViewType viewType;
      private final UUID targetId;
      private Inventory inventory;

      private InspectHolder(ViewType viewType, UUID targetId) {
         this.viewType = viewType;
         this.targetId = targetId;
      }

      public Inventory getInventory() {
         return this.inventory;
      }

      private void setInventory(Inventory inventory) {
         this.inventory = inventory;
      }

      public ViewType getViewType() {
         return this.viewType;
      }

      public UUID getTargetId() {
         return this.targetId;
      }
   }

   /**
    * One open view. The inventory field is compared by identity in refreshViews and
    * onInventoryClose to tell whether the viewer is still looking at this exact view.
    */
   private static final class ViewSession {
      private final UUID viewerId;
      private final UUID targetId;
      private final ViewType viewType;
      private final Inventory inventory;

      private ViewSession(UUID viewerId, UUID targetId, ViewType viewType, Inventory inventory) {
         this.viewerId = viewerId;
         this.targetId = targetId;
         this.viewType = viewType;
         this.inventory = inventory;
      }
   }
}

/*
 * Builds and handles two chest menus: a 27-slot category picker and a list of missions for one
 * category. Each menu's InventoryHolder records which slot maps to which category or mission id.
 * The click handler recognizes the menus by holder type and reads those maps. Clicks and drags in
 * either menu are cancelled. A category click opens that category's list, the arrow returns to the
 * categories, and a mission click starts the mission through the mission manager, subject to
 * cooldown and one-active-mission checks.
 */
package com.telnemex.kingdoms.listeners;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.managers.MissionManager;
import com.telnemex.kingdoms.missions.MissionCategory;
import com.telnemex.kingdoms.missions.MissionDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MissionMenuListener implements Listener {

    private final MissionManager missionManager;

    public MissionMenuListener(MissionManager missionManager) {
        this.missionManager = missionManager;
    }

    public void openCategoryMenu(Player player) {
        // The holder is created first because createInventory needs it, and the inventory is
        // assigned to it afterwards; until then getInventory returns null.
        CategoryMenuHolder holder = new CategoryMenuHolder();
        Inventory inventory = Bukkit.createInventory(holder, 27, Main.getInstance().tr("missions.gui.title"));
        holder.inventory = inventory;

        // In the 27-slot menu, slots 12, 13 and 14 are the three centre cells of the middle row,
        // which spans slots 9 to 17.
        inventory.setItem(12, createItem(Material.ZOMBIE_HEAD, Main.getInstance().tr("missions.gui.category_mobs"),
                List.of(Main.getInstance().tr("missions.gui.category_mobs_lore"))));
        inventory.setItem(13, createItem(Material.DIAMOND_PICKAXE, Main.getInstance().tr("missions.gui.category_mining"),
                List.of(Main.getInstance().tr("missions.gui.category_mining_lore"))));
        inventory.setItem(14, createItem(Material.WHEAT, Main.getInstance().tr("missions.gui.category_farming"),
                List.of(Main.getInstance().tr("missions.gui.category_farming_lore"))));

        holder.slotCategories.put(12, MissionCategory.MOBS);
        holder.slotCategories.put(13, MissionCategory.MINERACAO);
        holder.slotCategories.put(14, MissionCategory.PLANTACAO);

        player.openInventory(inventory);
    }

    private void openMissionMenu(Player player, MissionCategory category) {
        List<MissionDefinition> missions = missionManager.getMissions(category);

        int missionsPerRow = 9;
        // Worked sizes: 0 or 9 missions give 1 mission row and 27 slots; 20 missions give 3 rows
        // plus the button row, so 36 slots; 60 missions give 7 rows, capped at 6 total rows, so 54
        // slots.
        int missionRows = Math.max(1, (missions.size() + missionsPerRow - 1) / missionsPerRow);
        int totalRows = Math.max(3, Math.min(6, missionRows + 1));
        int size = totalRows * 9;

        MissionMenuHolder holder = new MissionMenuHolder(category);
        Inventory inventory = Bukkit.createInventory(holder, size,
                Main.getInstance().tr("missions.gui.category_title", "category", category.getDisplayName()));
        holder.inventory = inventory;

        UUID uuid = player.getUniqueId();
        // The bottom row is reserved for the back button, so a 54-slot menu shows at most the
        // first 45 missions.
        int missionSlots = Math.max(0, size - 9);

        for (int i = 0; i < missions.size() && i < missionSlots; i++) {
            MissionDefinition mission = missions.get(i);
            // A mission's slot equals its index in the category list, which is how clicks map back
            // to ids.
            holder.slotMissionIds.put(i, mission.getId());

            String status = missionManager.getStatus(uuid, mission);
            int progress = missionManager.getProgress(uuid, mission);
            long remaining = missionManager.getRemainingSeconds(uuid, mission);

            List<String> lore = new ArrayList<>();
            lore.add(Main.getInstance().tr("missions.gui.objective", "objective", missionManager.getObjectiveText(mission)));
            lore.add(ChatColor.GRAY + missionManager.getObjectiveDetails(mission));
            lore.add(Main.getInstance().tr("missions.gui.progress",
                    "progress", String.valueOf(progress), "target", String.valueOf(mission.getRequiredAmount())));
            // The remaining-time line is added only for a positive remainder.
            if (remaining > 0) {
                lore.add(Main.getInstance().tr("missions.gui.remaining", "time", formatMinutesSeconds(remaining)));
            }
            lore.add(Main.getInstance().tr("missions.gui.status", "status", formatStatus(status)));

            if (!mission.getDescriptionLines().isEmpty()) {
                lore.add(ChatColor.DARK_GRAY + "----------------");
                for (String line : mission.getDescriptionLines()) {
                    lore.add(ChatColor.GRAY + line);
                }
            }

            Material icon = iconFor(mission);
            inventory.setItem(i, createItem(icon, ChatColor.YELLOW + mission.getDisplayName(), lore));
        }

        // This is the centre of the bottom row: 27 slots give 22, and 54 slots give 49.
        holder.backSlot = size - 5;
        inventory.setItem(holder.backSlot, createItem(Material.ARROW, Main.getInstance().tr("missions.gui.back"),
                List.of(Main.getInstance().tr("missions.gui.back_lore"))));

        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (top == null) return;

        InventoryHolder holder = top.getHolder();
        if (!(holder instanceof CategoryMenuHolder) && !(holder instanceof MissionMenuHolder)) {
            return;
        }

        // The event is cancelled before checking which inventory was clicked, so shift-clicks from
        // the player's own inventory are blocked too while a menu is open.
        event.setCancelled(true);

        if (event.getClickedInventory() == null || event.getClickedInventory() != top) {
            return;
        }

        // Raw slots of the top inventory come first in the view, so they match the keys stored in
        // the holder maps.
        int slot = event.getRawSlot();

        if (holder instanceof CategoryMenuHolder categoryHolder) {
            MissionCategory category = categoryHolder.slotCategories.get(slot);
            if (category != null) {
                openMissionMenu(player, category);
            }
            return;
        }

        MissionMenuHolder missionHolder = (MissionMenuHolder) holder;
        if (slot == missionHolder.backSlot) {
            openCategoryMenu(player);
            return;
        }

        String missionId = missionHolder.slotMissionIds.get(slot);
        if (missionId == null) {
            return;
        }

        MissionDefinition definition = missionManager.getMission(missionId);
        if (definition == null) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // The remaining cooldown is shown through formatDuration, which reads it as seconds.
        long cooldown = missionManager.getCooldownRemaining(uuid, missionId);
        if (cooldown > 0) {
            player.sendMessage(Main.getInstance().tr("commands.missoes.cooldown",
                    "time", formatDuration(cooldown)));
            return;
        }

        // A player may hold one active mission; clicking the one already active is let through to
        // activateMission.
        if (missionManager.hasActiveMission(uuid) && !missionManager.isActiveMission(uuid, missionId)) {
            player.sendMessage(Main.getInstance().tr("commands.missoes.already_active"));
            return;
        }

        // On success the menu closes; otherwise the same category's list is rebuilt so status and
        // progress are current.
        boolean started = missionManager.activateMission(player, missionId);
        if (started) {
            player.closeInventory();
        } else {
            openMissionMenu(player, missionHolder.category);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (top == null) return;
        InventoryHolder holder = top.getHolder();
        // Drags are cancelled in both menus whatever slots they cover.
        if (holder instanceof CategoryMenuHolder || holder instanceof MissionMenuHolder) {
            event.setCancelled(true);
        }
    }

    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Without item meta the item stays unnamed and has no lore. HIDE_ATTRIBUTES keeps tool
        // stat lines, such as those on the pickaxe icon, out of the tooltip.
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The first two statuses match exactly and the next two by prefix; anything else is aqua. A
     * null status would fail at startsWith.
     */
    private String formatStatus(String status) {
        if ("Concluida".equals(status)) return ChatColor.GREEN + status;
        if ("Em andamento".equals(status)) return ChatColor.YELLOW + status;
        if (status.startsWith("Em recarga")) return ChatColor.GOLD + status;
        if (status.startsWith("Bloqueada")) return ChatColor.RED + status;
        return ChatColor.AQUA + status;
    }

    /**
     * For example, 125 gives "02:05". Minutes are not capped, so 3725 gives "62:05".
     */
    private String formatMinutesSeconds(long totalSeconds) {
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * For example, 3725 gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05". Under an hour
     * the result is "MM:SS".
     */
    private String formatDuration(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Every category other than MOBS and PLANTACAO uses the mining icons.
     */
    private Material iconFor(MissionDefinition mission) {
        if (mission.getCategory() == MissionCategory.MOBS) {
            return mobIcon(mission.getObjectiveTarget());
        }
        if (mission.getCategory() == MissionCategory.PLANTACAO) {
            return farmingIcon(mission.getObjectiveTarget());
        }
        return miningIcon(mission.getObjectiveTarget());
    }

    /**
     * Targets match without regard to case; an unknown or null target shows a zombie head.
     */
    private Material mobIcon(String target) {
        if (target == null) return Material.ZOMBIE_HEAD;
        return switch (target.toUpperCase()) {
            case "ZOMBIE" -> Material.ZOMBIE_HEAD;
            case "SKELETON" -> Material.SKELETON_SKULL;
            case "WITHER_SKELETON" -> Material.WITHER_SKELETON_SKULL;
            case "CREEPER" -> Material.CREEPER_HEAD;
            case "PIGLIN" -> Material.PIGLIN_HEAD;
            default -> Material.ZOMBIE_HEAD;
        };
    }

    /**
     * Ore names map to the item they drop. Other names are tried as a Material, for example
     * "obsidian" gives OBSIDIAN. A name that is not a Material throws and gives the pickaxe.
     */
    private Material miningIcon(String target) {
        if (target == null) return Material.DIAMOND_PICKAXE;
        return switch (target.toUpperCase()) {
            case "COAL_ORE", "DEEPSLATE_COAL_ORE" -> Material.COAL;
            case "IRON_ORE", "DEEPSLATE_IRON_ORE" -> Material.IRON_INGOT;
            case "COPPER_ORE", "DEEPSLATE_COPPER_ORE" -> Material.COPPER_INGOT;
            case "GOLD_ORE", "DEEPSLATE_GOLD_ORE", "NETHER_GOLD_ORE" -> Material.GOLD_INGOT;
            case "DIAMOND_ORE", "DEEPSLATE_DIAMOND_ORE" -> Material.DIAMOND;
            case "EMERALD_ORE", "DEEPSLATE_EMERALD_ORE" -> Material.EMERALD;
            case "REDSTONE_ORE", "DEEPSLATE_REDSTONE_ORE" -> Material.REDSTONE;
            case "LAPIS_ORE", "DEEPSLATE_LAPIS_ORE" -> Material.LAPIS_LAZULI;
            case "NETHER_QUARTZ_ORE" -> Material.QUARTZ;
            case "ANCIENT_DEBRIS" -> Material.NETHERITE_SCRAP;
            default -> {
                try {
                    yield Material.valueOf(target.toUpperCase());
                } catch (Exception ignored) {
                    yield Material.DIAMOND_PICKAXE;
                }
            }
        };
    }

    /**
     * Crop block names map to their item form, for example "carrots" gives CARROT. Unknown names
     * are tried as a Material and otherwise give wheat.
     */
    private Material farmingIcon(String target) {
        if (target == null) return Material.WHEAT;
        return switch (target.toUpperCase()) {
            case "WHEAT" -> Material.WHEAT;
            case "CARROTS" -> Material.CARROT;
            case "POTATOES" -> Material.POTATO;
            case "BEETROOTS" -> Material.BEETROOT;
            case "PUMPKIN" -> Material.PUMPKIN;
            case "MELON" -> Material.MELON_SLICE;
            case "NETHER_WART" -> Material.NETHER_WART;
            case "SUGAR_CANE" -> Material.SUGAR_CANE;
            default -> {
                try {
                    yield Material.valueOf(target.toUpperCase());
                } catch (Exception ignored) {
                    yield Material.WHEAT;
                }
            }
        };
    }

    private static class CategoryMenuHolder implements InventoryHolder {
        private Inventory inventory;
        /**
         * Maps slots 12 to 14 to categories. Click handling looks the raw slot up here, and any
         * other slot yields null and is ignored.
         */
        private final Map<Integer, MissionCategory> slotCategories = new HashMap<>();

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private static class MissionMenuHolder implements InventoryHolder {
        private Inventory inventory;
        private final MissionCategory category;
        private final Map<Integer, String> slotMissionIds = new HashMap<>();
        /**
         * -1 matches no raw slot in the top inventory until the menu sets the real back slot. The
         * stored category lets a failed activation reopen the same list.
         */
        private int backSlot = -1;

        private MissionMenuHolder(MissionCategory category) {
            this.category = category;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}

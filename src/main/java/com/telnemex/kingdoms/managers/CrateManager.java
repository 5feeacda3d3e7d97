/*
 * Crates are kept in a map of normalized ids to a world name, an "x,y,z" block position and a list
 * of rewards. The map is read from crates.yml when the manager is built, and save rewrites the
 * whole file after each change and at shutdown. Admin methods create and remove crates, replace
 * their rewards and hand out tripwire-hook keys whose crate id sits in the item's persistent data.
 * A main-hand right-click on a crate block with a matching key uses up one key and gives a random
 * copy of one reward. Items that do not fit in the inventory are dropped at the player.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Crates ("caixas") kept in crates.yml: a block set up with /caixa that a player right-clicks
 * holding a key item of that crate to get one of its rewards at random.
 */
public class CrateManager implements Listener {

    private final Main plugin;
    private final File file;
    private final NamespacedKey keyTag;
    /**
     * Insertion order is kept, so getCrateIds, save and crateAt all walk crates in the order they
     * were loaded or created.
     */
    private final Map<String, Crate> crates = new LinkedHashMap<>();

    public CrateManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "crates.yml");
        this.keyTag = new NamespacedKey(plugin, "crate_key");
        // If there is no "crates" section, the manager starts with no crates.
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("crates");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            // A missing world or block falls back to an empty string, which can never equal the
            // comma-separated string from pos, so that crate matches no block.
            Crate crate = new Crate(section.getString(id + ".world", ""), section.getString(id + ".block", ""));
            ConfigurationSection rewards = section.getConfigurationSection(id + ".rewards");
            if (rewards != null) {
                // Reward keys are the indices that save wrote, and entries that are not item
                // stacks are skipped.
                for (String slot : rewards.getKeys(false)) {
                    ItemStack reward = rewards.getItemStack(slot);
                    if (reward != null) {
                        crate.rewards.add(reward);
                    }
                }
            }
            crates.put(id, crate);
        }
    }

    public void shutdown() {
        save();
    }

    public List<String> getCrateIds() {
        return new ArrayList<>(crates.keySet());
    }

    /** Creates a crate on the given block; false if the id is taken. */
    public boolean createCrate(String id, Block block) {
        // For example, " Rare Box!" is trimmed and lower-cased to "rare box!", then stripped to
        // "rarebox"; an id made only of disallowed characters becomes empty and is refused.
        String key = normalize(id);
        if (key.isEmpty() || crates.containsKey(key)) {
            return false;
        }
        // The world name together with the position string is the identity that crateAt matches
        // clicked blocks against.
        crates.put(key, new Crate(block.getWorld().getName(), pos(block)));
        save();
        return true;
    }

    public boolean removeCrate(String id) {
        boolean removed = crates.remove(normalize(id)) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    /** Replaces the crate's rewards; returns how many were stored, or -1 for an unknown crate. */
    public int setRewards(String id, ItemStack[] contents) {
        Crate crate = crates.get(normalize(id));
        if (crate == null) {
            return -1;
        }
        crate.rewards.clear();
        // Null and air slots are skipped, so a 27-slot inventory holding 3 items stores and
        // returns 3; each stack is cloned so later changes to the source array do not touch the
        // stored rewards.
        for (ItemStack stack : contents) {
            if (stack != null && !stack.getType().isAir()) {
                crate.rewards.add(stack.clone());
            }
        }
        save();
        return crate.rewards.size();
    }

    /** Gives key items of a crate (what does not fit is dropped); false for an unknown crate. */
    public boolean giveKeys(Player player, String id, int amount) {
        String key = normalize(id);
        if (!crates.containsKey(key)) {
            return false;
        }
        ItemStack keyItem = new ItemStack(Material.TRIPWIRE_HOOK, amount);
        ItemMeta meta = keyItem.getItemMeta();
        // Colour codes written with '&' in the translated name are turned into real colours.
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', plugin.tr("crate.key_name", "crate", key)));
        // keyOf reads back this tag; an item counts as a key only through this tag, not through
        // its name or material.
        meta.getPersistentDataContainer().set(keyTag, PersistentDataType.STRING, key);
        keyItem.setItemMeta(meta);
        give(player, keyItem);
        player.sendMessage(plugin.tr("crate.key_received", "amount", String.valueOf(amount), "crate", key));
        return true;
    }

    /** Lists the crate keys the player carries (the NPC "chaves" action). */
    public void showKeys(Player player) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ItemStack stack : player.getInventory().getContents()) {
            String crate = keyOf(stack);
            if (crate != null) {
                // Stacks of the same crate are added up, so stacks of 5 and 3 give one line of 8.
                counts.merge(crate, stack.getAmount(), Integer::sum);
            }
        }
        if (counts.isEmpty()) {
            player.sendMessage(plugin.tr("crate.keys_none"));
            return;
        }
        player.sendMessage(plugin.tr("crate.keys_header"));
        counts.forEach((crate, amount) -> player.sendMessage(plugin.tr("crate.keys_line", "crate", crate, "amount", String.valueOf(amount))));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Off-hand interactions are ignored, so a single click is handled only once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        String crateId = crateAt(event.getClickedBlock());
        if (crateId == null) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The block's normal use is cancelled before the key check, so clicking a crate without a
        // key never uses the block itself.
        event.setCancelled(true);
        Crate crate = crates.get(crateId);
        if (!crateId.equals(keyOf(hand))) {
            player.sendMessage(plugin.tr("crate.need_key", "crate", crateId));
            return;
        }
        if (crate.rewards.isEmpty()) {
            player.sendMessage(plugin.tr("crate.empty", "crate", crateId));
            return;
        }
        // One key is used up; when the stack reaches zero, the main-hand slot is set to null.
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        // nextInt(size) picks an index from 0 to size-1 with equal chance; the clone means the
        // stored reward is never handed out itself.
        ItemStack reward = crate.rewards.get(ThreadLocalRandom.current().nextInt(crate.rewards.size())).clone();
        ItemMeta meta = reward.getItemMeta();
        // Without a custom display name, the material name is used, so DIAMOND_SWORD becomes
        // "diamond sword".
        String name = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : reward.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        player.sendMessage(plugin.tr("crate.reward", "amount", String.valueOf(reward.getAmount()), "item", name, "crate", crateId));
        give(player, reward);
    }

    /**
     * Scans linearly and returns the first crate whose world and position both match.
     */
    private String crateAt(Block block) {
        if (block == null) {
            return null;
        }
        String world = block.getWorld().getName();
        String pos = pos(block);
        for (Map.Entry<String, Crate> entry : crates.entrySet()) {
            if (entry.getValue().world.equals(world) && entry.getValue().block.equals(pos)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private String keyOf(ItemStack stack) {
        // Null, air and items with no meta are not keys; an item without the tag also gives null.
        if (stack == null || stack.getType().isAir() || stack.getItemMeta() == null) {
            return null;
        }
        return stack.getItemMeta().getPersistentDataContainer().get(keyTag, PersistentDataType.STRING);
    }

    private void give(Player player, ItemStack item) {
        // addItem returns the stacks it could not place, and each of these is dropped at the
        // player's location.
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    private static String normalize(String id) {
        // Null becomes an empty string, which createCrate refuses and lookups never find.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    private static String pos(Block block) {
        return block.getX() + "," + block.getY() + "," + block.getZ();
    }

    private void save() {
        // A fresh configuration is built each time, so removed crates vanish from the file, and
        // rewards are written under indices 0 to n-1, as the constructor reads them.
        FileConfiguration data = new YamlConfiguration();
        crates.forEach((id, crate) -> {
            data.set("crates." + id + ".world", crate.world);
            data.set("crates." + id + ".block", crate.block);
            for (int i = 0; i < crate.rewards.size(); i++) {
                data.set("crates." + id + ".rewards." + i, crate.rewards.get(i));
            }
        });
        try {
            data.save(file);
        } catch (IOException e) {
            // If writing fails, only a warning is logged and the in-memory crates stay as they
            // are.
            plugin.getLogger().warning("Falha ao salvar crates.yml: " + e.getMessage());
        }
    }

    /**
     * World and block never change after construction, while the reward list is changed in place
     * by setRewards and the constructor.
     */
    private static final class Crate {
        private final String world;
        private final String block;
        private final List<ItemStack> rewards = new ArrayList<>();

        private Crate(String world, String block) {
            this.world = world;
            this.block = block;
        }
    }
}

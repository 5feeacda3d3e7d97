/*
 * Runs an auction house whose state lives in memory and is mirrored to a YAML file in the plugin
 * folder. The constructor loads listings, sellers' pending earnings and the next id. sell, buy and
 * remove change those maps and call saveIfNeeded when they succeed, and claimPendingSales calls it
 * only when something changed; each save rewrites the whole file. Listings are matched by a
 * lower-cased material key, so buy and remove take a typed item name rather than a listing id.
 * Expiry is computed whenever it is checked, from createdAt and the configured hours, so expired
 * listings simply drop out of getListings until the seller reclaims them.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Auction house kept in auction.yml. Listings are grouped by item key (the material name), and
 * "buy <item>" takes the cheapest listing of that item. Sale proceeds wait as pending earnings
 * until the seller joins or uses /auction; expired listings go back to the seller the same way.
 */
public class AuctionManager {

    /**
     * Drops trailing zeros and groups thousands. For example, 10 prints as "10", 1234.5 as
     * "1,234.5" and 1234.567 as "1,234.57".
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("#,##0.##");

    private final Main plugin;
    private final File file;
    /**
     * Keyed by listing id. Insertion order is kept, so scans visit listings oldest first, and ties
     * in buy go to the earlier listing.
     */
    private final Map<String, Listing> listings = new LinkedHashMap<>();
    /**
     * Money owed to sellers for completed sales, summed per seller until claimPendingSales pays it
     * out.
     */
    private final Map<UUID, Double> pending = new HashMap<>();
    /**
     * Next id handed out by sell. It is persisted so that ids are not reused after a restart.
     */
    private int nextId;

    public AuctionManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "auction.yml");
        // loadConfiguration yields an empty configuration when the file does not exist yet, so a
        // fresh install starts with id 1 and no data.
        FileConfiguration data = YamlConfiguration.loadConfiguration(file);
        nextId = data.getInt("nextId", 1);
        ConfigurationSection section = data.getConfigurationSection("listings");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ItemStack item = section.getItemStack(id + ".item");
                String seller = section.getString(id + ".seller", "");
                // Entries with no stored item or a blank seller are skipped instead of being
                // loaded half-built.
                if (item == null || seller.isBlank()) {
                    continue;
                }
                // The seller string must parse as a UUID. A missing price or createdAt reads as 0,
                // and a createdAt of 0 counts as long expired whenever expiry is enabled.
                listings.put(id, new Listing(id, UUID.fromString(seller), item,
                        section.getDouble(id + ".price"), section.getLong(id + ".createdAt")));
            }
        }
        ConfigurationSection pendingSection = data.getConfigurationSection("pending");
        if (pendingSection != null) {
            for (String key : pendingSection.getKeys(false)) {
                // Keys under "pending" are the seller UUIDs written by saveIfNeeded.
                pending.put(UUID.fromString(key), pendingSection.getDouble(key));
            }
        }
    }

    /** Pays the player's pending earnings and hands back their expired listings; returns the amount paid. */
    public double claimPendingSales(Player player) {
        UUID playerId = player.getUniqueId();
        boolean changed = false;
        double amount = pending.getOrDefault(playerId, 0.0D);
        // If there is no economy manager, the money stays pending and the method reports 0 paid,
        // so a later call can still deliver it.
        if (amount > 0.0D && plugin.getEconomyManager() != null) {
            pending.remove(playerId);
            plugin.getEconomyManager().addBalance(playerId, amount);
            changed = true;
        } else {
            amount = 0.0D;
        }
        // Scans all stored listings rather than getListings, because getListings leaves out the
        // expired ones this loop needs. Removing through the iterator avoids a
        // ConcurrentModificationException.
        for (Iterator<Listing> it = listings.values().iterator(); it.hasNext(); ) {
            Listing listing = it.next();
            if (listing.seller().equals(playerId) && isExpired(listing)) {
                it.remove();
                give(player, listing.item());
                player.sendMessage(plugin.tr("auction.expired_returned", "item", getDisplayName(itemKey(listing.item()))));
                changed = true;
            }
        }
        if (changed) {
            saveIfNeeded();
        }
        return amount;
    }

    public AuctionResult sell(Player player, double price) {
        // Written as !(price > 0) so that NaN is rejected along with zero and negative prices.
        if (!(price > 0.0D) || Double.isInfinite(price)) {
            return fail("auction.invalid_price");
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            return fail("auction.empty_hand");
        }
        // Compared case-insensitively against the material name, so "diamond" in the blocklist
        // matches DIAMOND.
        for (String blocked : plugin.getConfig().getStringList("auction.blocklist")) {
            if (blocked.equalsIgnoreCase(hand.getType().name())) {
                return fail("auction.blocked_item");
            }
        }
        // The id is taken and nextId advanced before anything else can fail, so every listing gets
        // a distinct id.
        String id = String.valueOf(nextId++);
        // The stack is cloned before the hand is cleared, so the listing keeps its own copy of the
        // whole stack.
        listings.put(id, new Listing(id, player.getUniqueId(), hand.clone(), price, System.currentTimeMillis()));
        player.getInventory().setItemInMainHand(null);
        saveIfNeeded();
        return new AuctionResult(true, plugin.tr("auction.listed",
                "item", getDisplayName(itemKey(hand)), "price", PRICE_FORMAT.format(price)));
    }

    public AuctionResult buy(Player player, String input) {
        String key = normalizeItemKey(input);
        Listing cheapest = null;
        boolean ownOnly = false;
        // Only active listings are considered. Listings of the same key from the buyer are noted
        // but skipped, so own_listing is reported only when no other seller offers that item.
        for (Listing listing : getListings()) {
            if (!itemKey(listing.item()).equals(key)) {
                continue;
            }
            if (listing.seller().equals(player.getUniqueId())) {
                ownOnly = true;
            } else if (cheapest == null || listing.price() < cheapest.price()) {
                cheapest = listing;
            }
        }
        if (cheapest == null) {
            return fail(ownOnly ? "auction.own_listing" : "auction.not_found");
        }
        // Checked before any money moves, so a full inventory fails without charging the buyer.
        if (player.getInventory().firstEmpty() == -1) {
            return fail("auction.inventory_full");
        }
        // The buyer is charged before the listing is taken. A failed charge leaves the listing and
        // both balances untouched.
        if (plugin.getEconomyManager() == null || !plugin.getEconomyManager().removeBalance(player.getUniqueId(), cheapest.price())) {
            return fail("auction.insufficient_balance");
        }
        listings.remove(cheapest.id());
        // The seller is credited through pending rather than directly, so an offline seller is
        // paid the next time claimPendingSales runs for them.
        pending.merge(cheapest.seller(), cheapest.price(), Double::sum);
        give(player, cheapest.item());
        saveIfNeeded();
        return new AuctionResult(true, plugin.tr("auction.bought",
                "item", getDisplayName(key), "price", PRICE_FORMAT.format(cheapest.price())));
    }

    /** Takes back one of the player's own listings of that item, expired or not. */
    public AuctionResult remove(Player player, String input) {
        String key = normalizeItemKey(input);
        // Only the first matching listing in insertion order is taken back. Removing it inside the
        // for-each is safe only because the method returns straight afterwards, before the loop
        // advances.
        for (Listing listing : listings.values()) {
            if (!listing.seller().equals(player.getUniqueId()) || !itemKey(listing.item()).equals(key)) {
                continue;
            }
            if (player.getInventory().firstEmpty() == -1) {
                return fail("auction.inventory_full");
            }
            listings.remove(listing.id());
            give(player, listing.item());
            saveIfNeeded();
            return new AuctionResult(true, plugin.tr("auction.removed", "item", getDisplayName(key)));
        }
        return fail("auction.not_found");
    }

    /** Active listings grouped by item key, with count and lowest price. */
    public List<AuctionCategory> getCategories() {
        // A TreeMap lists categories alphabetically by item key.
        Map<String, AuctionCategory> byKey = new TreeMap<>();
        for (Listing listing : getListings()) {
            AuctionCategory category = byKey.computeIfAbsent(itemKey(listing.item()), AuctionCategory::new);
            category.count++;
            // minPrice starts at Double.MAX_VALUE, but every category holds at least one listing,
            // so it always ends at a real price. For example, diamond at 10 and at 5 gives count 2
            // and minPrice 5.
            category.minPrice = Math.min(category.minPrice, listing.price());
        }
        return new ArrayList<>(byKey.values());
    }

    /** Listings that have not expired. */
    public Collection<Listing> getListings() {
        List<Listing> active = new ArrayList<>();
        for (Listing listing : listings.values()) {
            if (!isExpired(listing)) {
                active.add(listing);
            }
        }
        return active;
    }

    public String getDisplayName(String itemKey) {
        // For example, "diamond_sword" becomes "diamond sword".
        return itemKey.replace('_', ' ');
    }

    public void saveIfNeeded() {
        // The file is rebuilt from empty on every call, so sold, removed and paid-out entries
        // disappear from it. On an IOException only a warning is logged and the in-memory state is
        // kept.
        FileConfiguration data = new YamlConfiguration();
        data.set("nextId", nextId);
        for (Listing listing : listings.values()) {
            String path = "listings." + listing.id() + ".";
            data.set(path + "seller", listing.seller().toString());
            data.set(path + "item", listing.item());
            data.set(path + "price", listing.price());
            data.set(path + "createdAt", listing.createdAt());
        }
        pending.forEach((playerId, amount) -> data.set("pending." + playerId, amount));
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar auction.yml: " + e.getMessage());
        }
    }

    /** A listing expires after auction.expireHours (default 48; 0 or less never expires). */
    private boolean isExpired(Listing listing) {
        // The setting is read on every check, so a change to expireHours applies to existing
        // listings at once. With 48 hours, a listing expires 172,800,000 ms after createdAt.
        long hours = plugin.getConfig().getLong("auction.expireHours", 48L);
        return hours > 0L && listing.createdAt() + hours * 3_600_000L <= System.currentTimeMillis();
    }

    private void give(Player player, ItemStack item) {
        // Cloned so the stored listing stack is never the one placed in the inventory. addItem
        // returns whatever did not fit, and that is dropped at the player's feet.
        player.getInventory().addItem(item.clone()).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    private AuctionResult fail(String key) {
        return new AuctionResult(false, plugin.tr(key));
    }

    private static String itemKey(ItemStack item) {
        // For example, Material DIAMOND_SWORD gives "diamond_sword", the same form that
        // normalizeItemKey produces from typed input.
        return item.getType().name().toLowerCase(Locale.ROOT);
    }

    private static String normalizeItemKey(String input) {
        // For example, " Minecraft:Diamond Sword" becomes "minecraft:diamond sword", then "diamond
        // sword", then "diamond_sword", which matches itemKey.
        return input.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "").replace(' ', '_').replace('-', '_');
    }

    public record AuctionResult(boolean success, String message) {
    }

    public record Listing(String id, UUID seller, ItemStack item, double price, long createdAt) {
    }

    /**
     * Filled in only by getCategories, which sets count and minPrice directly on a new instance
     * per item key.
     */
    public static class AuctionCategory {
        private final String itemKey;
        private int count;
        private double minPrice = Double.MAX_VALUE;

        private AuctionCategory(String itemKey) {
            this.itemKey = itemKey;
        }

        public String getItemKey() {
            return itemKey;
        }

        public int getCount() {
            return count;
        }

        public double getMinPrice() {
            return minPrice;
        }
    }
}

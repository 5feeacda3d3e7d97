/*
 * Loads a YAML shop catalog into in-memory items, indexed both by category and by lower-cased id,
 * and handles buying, selling and admin edits against it. The constructor calls reload, which
 * copies the bundled shop.yml if the file is missing, merges the bundled defaults in, fills in
 * missing prices and rebuilds both indexes. Price setters change the live item and the config in
 * place and mark it dirty; the timer started by start writes the file once the interval has
 * passed, and shutdown stops the timer and flushes. addItem and disableItem save at once and
 * reload, which replaces every ShopItem. buy and sell charge or credit through the plugin's
 * economy manager and move items in the player's inventory.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.shop.ShopCategory;
import com.telnemex.kingdoms.shop.ShopItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * The parsed config is the one object written back to disk; both indexes are rebuilt from it on
 * every reload, so in-memory items never outlive a reload.
 */
public class ShopManager {

    private final Main plugin;
    private final File shopFile;
    private FileConfiguration config;

    /**
     * Holds one list per category, created for every enum value in the constructor and only
     * cleared after that, so get never returns null for a category.
     */
    private final EnumMap<ShopCategory, List<ShopItem>> itemsByCategory = new EnumMap<>(ShopCategory.class);
    /**
     * Keyed by lower-cased id. Insertion order follows the YAML walk and sets the order of
     * getItemIds, getDisplayNames, getItemLabels and of partial fuzzy matches.
     */
    private final LinkedHashMap<String, ShopItem> itemsById = new LinkedHashMap<>();
    /**
     * Set by price edits, addItem and disableItem. It is cleared only by a successful save or by a
     * reload, so a failed write keeps it set for the next autosave tick.
     */
    private boolean dirty = false;
    private long lastSaveTime = 0;
    private final long autosaveIntervalMillis;
    private BukkitTask autosaveTask;

    public ShopManager(Main plugin) {
        this.plugin = plugin;
        this.shopFile = new File(plugin.getDataFolder(), "shop.yml");
        // The interval has a floor of five seconds: shop.autosaveSeconds of 2 gives 2000 ms,
        // raised to 5000, and the default of 15 gives 15000.
        this.autosaveIntervalMillis = Math.max(5_000L, plugin.getConfig().getLong("shop.autosaveSeconds", 15L) * 1000L);
        // The lists must exist before reload, because reload clears them and appends to them but
        // never creates them.
        for (ShopCategory c : ShopCategory.values()) {
            itemsByCategory.put(c, new ArrayList<>());
        }
        reload();
    }

    private void reload() {
        if (!shopFile.exists()) {
            try {
                // The bundled file is copied only when none exists, and false means an existing
                // file is never overwritten. A missing resource throws IllegalArgumentException,
                // which is logged, and loading goes on.
                plugin.saveResource("shop.yml", false);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("shop.yml nao encontrado nos resources.");
            }
        }

        // The indexes are cleared before parsing so that removed or disabled entries vanish;
        // because of this the early return below leaves the shop empty.
        for (ShopCategory category : ShopCategory.values()) {
            itemsByCategory.get(category).clear();
        }
        itemsById.clear();

        // The config object is replaced, so any edit not yet saved is lost; saveAndReload saves
        // first for this reason.
        this.config = YamlConfiguration.loadConfiguration(shopFile);
        mergeDefaults();
        ConfigurationSection shopSection = config.getConfigurationSection("shop");
        if (shopSection == null) {
            plugin.getLogger().warning("shop.yml sem secao 'shop'.");
            return;
        }

        boolean shopYmlChanged = false;

        // Unknown category keys are logged by parseCategory and skipped. Legacy aliases such as
        // madeira, drops and vip map onto the current categories.
        for (String categoryKey : shopSection.getKeys(false)) {
            ShopCategory category = parseCategory(categoryKey);
            if (category == null) continue;

            ConfigurationSection categorySection = shopSection.getConfigurationSection(categoryKey);
            if (categorySection == null) continue;

            for (String itemId : categorySection.getKeys(false)) {
                String path = "shop." + categoryKey + "." + itemId + ".";
                // Disabled entries are skipped completely, so they are missing from both indexes
                // and cannot be found, bought or sold.
                if (!config.getBoolean(path + "enabled", true)) continue;

                // A missing material defaults to STONE. A name that is not a Material constant
                // skips the item with a warning.
                String materialName = config.getString(path + "material", "STONE").toUpperCase(Locale.ROOT);
                Material material;
                try {
                    material = Material.valueOf(materialName);
                } catch (Exception ex) {
                    plugin.getLogger().warning("Item de loja ignorado (material invalido): " + itemId + " -> " + materialName);
                    continue;
                }

                // Wood blocks listed under blocos move to MADEIRAS in memory only, while the YAML
                // keeps them under blocos; configPathFor depends on this when it writes prices.
                // For example, OAK_LOG under blocos is shown in MADEIRAS.
                ShopCategory itemCategory = category;
                if (itemCategory == ShopCategory.BLOCOS && isWoodBlock(material)) {
                    itemCategory = ShopCategory.MADEIRAS;
                }

                // The icon defaults to the material name and falls back to the material itself
                // when the name is not valid.
                String iconName = config.getString(path + "icon", materialName).toUpperCase(Locale.ROOT);
                Material icon;
                try {
                    icon = Material.valueOf(iconName);
                } catch (Exception ex) {
                    icon = material;
                }

                // In these three categories a STONE icon on an item that is not stone counts as a
                // placeholder and is replaced by the item's material, so a ROTTEN_FLESH drop with
                // icon STONE shows rotten flesh.
                if (icon == Material.STONE
                    && material != Material.STONE
                    && (itemCategory == ShopCategory.DROPS_MOBS || itemCategory == ShopCategory.MADEIRAS || itemCategory == ShopCategory.LIVROS_ENCANTADOS)) {
                    icon = material;
                }

                // The amount is at least 1, and both prices are clamped to zero or more.
                int amount = Math.max(1, config.getInt(path + "amount", 1));
                // A price is taken from the bundled defaults only when its key is absent. The
                // value is written into the config so that the file is saved once after the loop.
                boolean buySet = config.contains(path + "buy");
                boolean sellSet = config.contains(path + "sell");
                double buy = Math.max(0.0, config.getDouble(path + "buy", 0.0));
                double sell = Math.max(0.0, config.getDouble(path + "sell", 0.0));

                if (!buySet) {
                    Double defBuy = getDefaultPrice(path + "buy");
                    if (defBuy != null) {
                        buy = Math.max(0.0, defBuy);
                        config.set(path + "buy", buy);
                        shopYmlChanged = true;
                    }
                }
                if (!sellSet) {
                    Double defSell = getDefaultPrice(path + "sell");
                    if (defSell != null) {
                        sell = Math.max(0.0, defSell);
                        config.set(path + "sell", sell);
                        shopYmlChanged = true;
                    }
                }

                // LinkedHashMap keeps the enchant order: the legacy enchant and enchantLevel pair
                // comes first, then the entries under enchants, which override a legacy key with
                // the same name. Levels below 1 become 1.
                Map<String, Integer> enchants = new LinkedHashMap<>();
                List<String> lore = config.getStringList(path + "lore");

                String legacyEnchant = config.getString(path + "enchant", null);
                int legacyLevel = Math.max(1, config.getInt(path + "enchantLevel", 1));
                if (legacyEnchant != null && !legacyEnchant.isBlank()) {
                    enchants.put(legacyEnchant, legacyLevel);
                }

                ConfigurationSection enchantsSection = config.getConfigurationSection(path + "enchants");
                if (enchantsSection != null) {
                    for (String enchantKey : enchantsSection.getKeys(false)) {
                        int level = Math.max(1, enchantsSection.getInt(enchantKey, 1));
                        enchants.put(enchantKey, level);
                    }
                }

                String displayName = resolveDisplayName(path, itemId, material, enchants);

                ShopItem item = new ShopItem(
                    itemId,
                    itemCategory,
                    displayName,
                    material,
                    icon,
                    amount,
                    buy,
                    sell,
                    enchants,
                    lore
                );

                // Ids are unique regardless of case across all categories. A later entry whose
                // lower-cased id matches replaces the earlier one in both indexes, so
                // blocos.Oak_Log followed by madeiras.oak_log keeps only the second.
                ShopItem previous = itemsById.get(itemId.toLowerCase(Locale.ROOT));
                if (previous != null) {
                    List<ShopItem> old = itemsByCategory.get(previous.getCategory());
                    if (old != null) old.remove(previous);
                }

                itemsByCategory.get(itemCategory).add(item);
                itemsById.put(itemId.toLowerCase(Locale.ROOT), item);
            }
        }

        // The file is written once after the loop, so several filled prices cost one save. A
        // failed save is only logged, and the filled prices still apply in memory.
        if (shopYmlChanged) {
            try {
                config.save(shopFile);
                plugin.getLogger().info("shop.yml corrigido: precos faltantes foram preenchidos com valores padrao.");
            } catch (IOException ex) {
                plugin.getLogger().warning("Falha ao salvar shop.yml apos corrigir precos: " + ex.getMessage());
            }
        }

        // A reload counts as a fresh save point: pending dirty state is dropped and the autosave
        // interval starts again from now.
        dirty = false;
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Compares the set of all deep keys before and after enabling copyDefaults. Only new keys,
     * such as new items or categories in the bundled file, trigger a save, and existing values are
     * not overwritten. Any failure, including a failed save, is logged and loading continues.
     */
    private void mergeDefaults() {
        try (InputStream in = plugin.getResource("shop.yml")) {
            if (in == null) return;

            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            Set<String> previousPaths = new HashSet<>(config.getValues(true).keySet());
            config.setDefaults(defaultConfig);
            config.options().copyDefaults(true);
            Set<String> currentPaths = config.getValues(true).keySet();

            // Equal size plus containsAll means the key sets are identical; any difference means
            // keys were added from the defaults.
            boolean changed = !(currentPaths.size() == previousPaths.size() && previousPaths.containsAll(currentPaths));
            if (changed) {
                config.save(shopFile);
                plugin.getLogger().info("shop.yml atualizado com novos itens/categorias padrao sem sobrescrever valores existentes.");
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Falha ao mesclar defaults do shop.yml: " + ex.getMessage());
        }
    }

    public void start() {
        startAutosaveTask();
    }

    /**
     * The timer runs every 20 ticks, starting after 20. It saves only when the config is dirty and
     * the interval has passed since the last save or reload, which batches edits. With 15 s, a
     * price change made 3 s after a save is written at about the 15 s mark.
     */
    private void startAutosaveTask() {
        // Cancelling first stops a second start call from leaving two timers running.
        stopAutosaveTask();
        lastSaveTime = System.currentTimeMillis();
        autosaveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!dirty) return;
            if ((System.currentTimeMillis() - lastSaveTime) >= autosaveIntervalMillis) {
                saveIfNeeded();
            }
        }, 20L, 20L);
    }

    private void stopAutosaveTask() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
    }

    public void saveAndReload() {
        // Saving must come before reload, because reload replaces the config from disk and would
        // drop unsaved price edits.
        saveIfNeeded();
        reload();
    }

    public void shutdown() {
        // The timer is stopped before the final flush so that no tick runs after shutdown.
        stopAutosaveTask();
        saveIfNeeded();
    }

    public List<ShopItem> getItems(ShopCategory category) {
        // The same list objects are cleared and refilled on reload, so this read-only view follows
        // the current catalog.
        return Collections.unmodifiableList(itemsByCategory.getOrDefault(category, Collections.emptyList()));
    }

    public List<String> getItemIds() {
        // A copy of the lower-cased ids, in load order.
        return new ArrayList<>(itemsById.keySet());
    }

    /**
     * Builds slugs of the display names, deduplicated in the order first seen; names that slug to
     * an empty string are skipped. For example, Tábua de Carvalho becomes tabua_de_carvalho.
     */
    public List<String> getDisplayNames() {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ShopItem item : itemsById.values()) {
            String slug = toSlug(item.getDisplayName());
            if (slug.isBlank()) continue;
            if (seen.add(slug)) out.add(slug);
        }
        return out;
    }

    /**
     * An exact lookup that ignores case; it does not trim, so callers trim when needed.
     */
    public ShopItem findItem(String name) {
        if (name == null || name.isEmpty()) return null;
        return itemsById.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Tries, in order, the exact id, then an exact match on the normalized id or display name,
     * then the first item in load order whose normalized id or name contains the input.
     * Normalizing drops accents and every non-alphanumeric character, so Oak Log, oak-log and
     * oaklog all become oaklog.
     */
    public ShopItem findItemFuzzy(String input) {
        if (input == null || input.isBlank()) return null;

        ShopItem direct = findItem(input.trim());
        if (direct != null) return direct;

        String needle = normalizeKey(input);
        if (needle.isEmpty()) return null;

        ShopItem partial = null;
        for (ShopItem item : itemsById.values()) {
            String idKey = normalizeKey(item.getId());
            String nameKey = normalizeKey(item.getDisplayName());
            if (needle.equals(idKey) || needle.equals(nameKey)) {
                return item;
            }
            // Only the first partial hit is kept, but the scan goes on because a later exact match
            // wins over it.
            if (partial == null && (idKey.contains(needle) || nameKey.contains(needle))) {
                partial = item;
            }
        }
        return partial;
    }

    public List<String> getItemLabels() {
        List<String> labels = new ArrayList<>();
        for (ShopItem item : itemsById.values()) {
            // Each label adds the exact id after the display name, separated by a § formatting
            // code, so an admin can pick the precise id.
            labels.add(item.getDisplayName() + " §8[id: " + item.getId() + "]");
        }
        return labels;
    }

    /**
     * Returns null on success or a message for the player. The change stays in memory and in the
     * config until autosave or shutdown writes it.
     */
    public String setBuyPrice(String itemId, double value) {
        if (value < 0) return "Valor invalido. Use 0 ou maior.";
        ShopItem item = findItem(itemId);
        if (item == null) return "Item nao encontrado: " + itemId;
        item.setBuyPrice(value);
        // Writes to the path the item was loaded from when that differs from its category's path,
        // so no duplicate entry is created.
        config.set(configPathFor(item) + ".buy", value);
        markDirty();
        return null;
    }

    public String setSellPrice(String itemId, double value) {
        if (value < 0) return "Valor invalido. Use 0 ou maior.";
        ShopItem item = findItem(itemId);
        if (item == null) return "Item nao encontrado: " + itemId;
        item.setSellPrice(value);
        config.set(configPathFor(item) + ".sell", value);
        markDirty();
        return null;
    }

    /**
     * Normalizes the id, uses blocos as the default category and requires a valid material, which
     * also becomes the icon when the icon is missing or invalid. The amount is always 1 and the
     * entry is enabled. For example, the id ' Ração Extra ' becomes racao_extra.
     */
    public synchronized String addItem(String id, String categoryInput, String materialInput, String iconInput,
                                       String displayNameInput, double buy, double sell, List<String> lore) {
        String itemId = normalizeId(id);
        if (itemId.isBlank()) return "ID do produto invalido.";

        ShopCategory category = parseCategory(categoryInput == null || categoryInput.isBlank() ? "blocos" : categoryInput);
        if (category == null) return "Categoria da loja invalida.";

        Material material = parseMaterial(materialInput, null);
        if (material == null) return "Material invalido: " + materialInput;
        Material icon = parseMaterial(iconInput, material);

        if (buy < 0 || sell < 0) return "Preco invalido. Use 0 ou maior.";

        String categoryPath = categoryKey(category);
        String targetPath = "shop." + categoryPath + "." + itemId;

        // findConfigPath ignores case, so an entry stored as Oak_Log in any other path is removed
        // before oak_log is written under the target, which moves the item instead of duplicating
        // it.
        String existingPath = findConfigPath(itemId);
        if (existingPath != null && !existingPath.equals(targetPath)) {
            config.set(existingPath, null);
        }

        config.set(targetPath + ".material", material.name());
        config.set(targetPath + ".icon", icon.name());
        config.set(targetPath + ".enabled", true);
        config.set(targetPath + ".amount", 1);
        config.set(targetPath + ".displayName", displayNameInput == null || displayNameInput.isBlank() ? humanizeId(itemId) : displayNameInput.trim());
        config.set(targetPath + ".buy", Math.max(0.0, buy));
        config.set(targetPath + ".sell", Math.max(0.0, sell));
        config.set(targetPath + ".lore", lore == null ? Collections.emptyList() : lore);

        markDirty();
        // The change is saved and the whole shop rebuilt right away, so the new item is live and
        // ShopItem references obtained earlier become stale. A failed save leaves dirty set, and
        // the reload then drops the change, so it is reported as an error.
        saveIfNeeded();
        boolean saved = !dirty;
        reload();
        return saved ? null : "Falha ao salvar shop.yml.";
    }

    /**
     * Disables the entry instead of deleting it, so it stays in the YAML. Returns false for a
     * blank id, an unknown id or a failed save.
     */
    public synchronized boolean disableItem(String itemId) {
        String normalized = normalizeId(itemId);
        if (normalized.isBlank()) return false;
        String path = findConfigPath(normalized);
        if (path == null) return false;
        config.set(path + ".enabled", false);
        markDirty();
        saveIfNeeded();
        boolean saved = !dirty;
        reload();
        return saved;
    }

    /**
     * Does nothing when nothing has changed. On IOException dirty stays set and lastSaveTime does
     * not move, so the autosave timer retries on every tick until a save works.
     */
    public void saveIfNeeded() {
        if (!dirty || config == null) return;
        try {
            config.save(shopFile);
            dirty = false;
            lastSaveTime = System.currentTimeMillis();
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar shop.yml: " + e.getMessage());
        }
    }

    /**
     * Returns null on success or a message. The full price is taken before any item is given, so a
     * failed withdrawal gives nothing. With price 10, amount 16 and times 3, the player pays 30
     * and gets 48 items.
     */
    public String buy(Player player, ShopItem item, int times) {
        if (player == null || item == null) return "Operacao invalida.";
        if (item.getCategory() == ShopCategory.LOJA_VIP) {
            return "Produto VIP: compre pelo Discord do servidor.";
        }

        // A times value below 1 counts as 1.
        int qty = Math.max(1, times);
        if (item.getBuyPrice() <= 0) return "Esse item nao pode ser comprado.";

        if (plugin.getEconomyManager() == null) return "Economia indisponivel.";

        double totalPrice = item.getBuyPrice() * qty;
        UUID uuid = player.getUniqueId();

        // A false result from removeBalance is reported as insufficient balance.
        if (!plugin.getEconomyManager().removeBalance(uuid, totalPrice)) {
            return "Saldo insuficiente.";
        }

        PlayerInventory inventory = player.getInventory();
        int totalAmount = item.getAmount() * qty;

        ItemStack template = item.getItemStack();
        // Clamped to 1 so the loop always moves on. Items are given in pieces of at most one
        // stack, so 48 ender pearls with a maximum of 16 go out as three stacks.
        int maxStack = Math.max(1, template.getMaxStackSize());
        int remaining = totalAmount;

        while (remaining > 0) {
            int toGive = Math.min(maxStack, remaining);
            ItemStack give = template.clone();
            give.setAmount(toGive);

            // Anything that does not fit is dropped at the player's position instead of refunded,
            // so a paid purchase always completes.
            Map<Integer, ItemStack> notFit = inventory.addItem(give);
            if (!notFit.isEmpty()) {
                for (ItemStack leftover : notFit.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
            }

            remaining -= toGive;
        }

        return null;
    }

    /**
     * Checks that the inventory holds at least amount × times matching items, removes them and
     * credits sellPrice × times. With amount 64 and times 2 it needs 128 matching items and
     * credits twice the sell price.
     */
    public String sell(Player player, ShopItem item, int times) {
        if (player == null || item == null) return "Operacao invalida.";
        if (item.getCategory() == ShopCategory.LOJA_VIP) {
            return "Produto VIP nao pode ser vendido na loja.";
        }

        int qty = Math.max(1, times);
        if (item.getSellPrice() <= 0) return "Esse item nao pode ser vendido.";
        if (plugin.getEconomyManager() == null) return "Economia indisponivel.";

        int required = item.getAmount() * qty;
        PlayerInventory inventory = player.getInventory();

        int amountInInventory = countItems(inventory, item);
        if (amountInInventory < required) {
            return "Voce nao possui itens suficientes para vender 1x desse item.";
        }

        removeItems(inventory, item, required);
        double gain = item.getSellPrice() * qty;
        plugin.getEconomyManager().addBalance(player.getUniqueId(), gain);
        return null;
    }

    /**
     * Counts every stack from getContents that ShopItem.matches accepts, adding up the stack
     * sizes.
     */
    private int countItems(PlayerInventory inventory, ShopItem item) {
        int count = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (stack == null) continue;
            if (item.matches(stack)) count += stack.getAmount();
        }
        return count;
    }

    /**
     * Walks the slots in index order and takes from each matching stack until the amount is
     * reached. Emptied slots are set to null and partial stacks are written back with setItem. It
     * relies on sell having checked the count first; otherwise it removes only what exists.
     */
    private void removeItems(PlayerInventory inventory, ShopItem item, int amount) {
        int remaining = amount;
        ItemStack[] contents = inventory.getContents();

        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (stack == null) continue;
            if (!item.matches(stack)) continue;

            int stackAmount = stack.getAmount();
            int toRemove = Math.min(stackAmount, remaining);
            int newAmount = stackAmount - toRemove;
            remaining -= toRemove;

            if (newAmount <= 0) {
                inventory.setItem(i, null);
            } else {
                stack.setAmount(newAmount);
                inventory.setItem(i, stack);
            }
        }
    }

    public String getCurrencyName() {
        // Read from the main plugin config on every call, so a change there takes effect without
        // reloading the shop.
        return plugin.getConfig().getString("economy.currencyName", plugin.defaultCurrencyName());
    }

    public String getVipDiscordLink() {
        // Returns an empty string when no link is configured.
        return plugin.getConfig().getString("shop.vipDiscordBuyLink", "");
    }

    private void markDirty() {
        dirty = true;
    }

    /**
     * Resolves the YAML path to write a price to. For MADEIRAS items it falls back to the blocos
     * or legacy madeira section they were actually loaded from, else to the entry with this id in
     * any letter case or category key (such as drops or vip). If no path is found, the preferred
     * path is created.
     */
    private String configPathFor(ShopItem item) {
        // The id is lower-cased so the path matches how findItem keys items.
        String id = item.getId().toLowerCase(Locale.ROOT);
        String preferred = "shop." + categoryKey(item.getCategory()) + "." + id;
        if (config == null || config.contains(preferred)) return preferred;

        if (item.getCategory() == ShopCategory.MADEIRAS) {
            String blocosPath = "shop.blocos." + id;
            if (config != null && config.contains(blocosPath)) return blocosPath;
            String legacyMadeiraPath = "shop.madeira." + id;
            if (config != null && config.contains(legacyMadeiraPath)) return legacyMadeiraPath;
        }
        String existing = findConfigPath(id);
        return existing == null ? preferred : existing;
    }

    /**
     * The inverse of parseCategory for writing; any other category maps to livros_encantados.
     */
    private String categoryKey(ShopCategory category) {
        if (category == ShopCategory.BLOCOS) return "blocos";
        if (category == ShopCategory.MADEIRAS) return "madeiras";
        if (category == ShopCategory.MINERIOS) return "minerios";
        if (category == ShopCategory.DROPS_MOBS) return "drops_mobs";
        if (category == ShopCategory.COMIDA) return "comida";
        if (category == ShopCategory.PLANTACAO) return "plantacao";
        if (category == ShopCategory.LOJA_VIP) return "loja_vip";
        return "livros_encantados";
    }

    /**
     * Ignores case and accepts the aliases madeira, drops and vip. An unknown key is logged and
     * yields null, which reload treats as skip and addItem as invalid input.
     */
    private ShopCategory parseCategory(String key) {
        String input = key.toLowerCase(Locale.ROOT);
        if (input.equals("blocos")) return ShopCategory.BLOCOS;
        if (input.equals("madeira") || input.equals("madeiras")) return ShopCategory.MADEIRAS;
        if (input.equals("minerios")) return ShopCategory.MINERIOS;
        if (input.equals("drops_mobs") || input.equals("drops")) return ShopCategory.DROPS_MOBS;
        if (input.equals("comida")) return ShopCategory.COMIDA;
        if (input.equals("plantacao")) return ShopCategory.PLANTACAO;
        if (input.equals("livros_encantados")) return ShopCategory.LIVROS_ENCANTADOS;
        if (input.equals("loja_vip") || input.equals("vip")) return ShopCategory.LOJA_VIP;
        plugin.getLogger().warning("Categoria de loja ignorada: " + key);
        return null;
    }

    /**
     * Returns the fallback for null, blank or unknown names. Input is trimmed and upper-cased, so
     * ' oak_log ' resolves to OAK_LOG.
     */
    private Material parseMaterial(String raw, Material fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Returns the first key, in file order and in its original spelling, under any category that
     * equals the id when case is ignored.
     */
    private String findConfigPath(String itemId) {
        if (config == null) return null;
        ConfigurationSection root = config.getConfigurationSection("shop");
        if (root == null) return null;

        String target = itemId.toLowerCase(Locale.ROOT);
        for (String categoryKey : root.getKeys(false)) {
            ConfigurationSection cat = root.getConfigurationSection(categoryKey);
            if (cat == null) continue;
            for (String key : cat.getKeys(false)) {
                if (key.toLowerCase(Locale.ROOT).equals(target)) {
                    return "shop." + categoryKey + "." + key;
                }
            }
        }
        return null;
    }

    /**
     * Drops accents, lower-cases, turns each run of characters other than letters, digits,
     * underscore and hyphen into one underscore, and trims underscores at both ends. For example,
     * Pão  Doce! becomes pao_doce.
     */
    private String normalizeId(String input) {
        if (input == null) return "";
        return java.text.Normalizer.normalize(input.trim(), java.text.Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_\\-]+", "_")
            .replaceAll("_+", "_")
            .replaceAll("^_+|_+$", "");
    }

    /**
     * Only lower-cases the id and turns underscores into spaces, so oak_log becomes oak log.
     */
    private String humanizeId(String id) {
        return id.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Returns null when the bundled defaults lack the path, which lets reload tell a missing
     * default from a price of zero.
     */
    private Double getDefaultPrice(String path) {
        if (config == null || config.getDefaults() == null) return null;
        if (!config.getDefaults().contains(path)) return null;
        return config.getDefaults().getDouble(path);
    }

    /**
     * Keeps the configured name unless it is blank or isDefaultName sees it as generated; in those
     * cases the bundled name for the same path wins. If there is no bundled name, a blank name
     * becomes the humanized id and a generated-looking name is kept.
     */
    private String resolveDisplayName(String path, String itemId, Material material, Map<String, Integer> enchants) {
        String current = config.getString(path + "displayName", null);
        String fallbackName = humanizeId(itemId);
        String defaultDisplayName = null;

        if (config.getDefaults() != null) {
            defaultDisplayName = config.getDefaults().getString(path + "displayName", null);
        }

        if (current == null || current.isBlank()) {
            return defaultDisplayName != null && !defaultDisplayName.isBlank() ? defaultDisplayName : fallbackName;
        }

        if (isDefaultName(current, itemId, material, enchants)) {
            return defaultDisplayName != null && !defaultDisplayName.isBlank() ? defaultDisplayName : current;
        }

        return current;
    }

    /**
     * A name counts as generated if, once normalized, it equals the id, the humanized id or the
     * material name in either form. For enchanted books, a name starting with 'book ' or
     * containing one of the item's enchant keys or one of the fixed words also counts, so such
     * book names give way to the bundled default.
     */
    private boolean isDefaultName(String value, String itemId, Material material, Map<String, Integer> enchants) {
        String normalizedValue = normalizeName(value);
        if (normalizedValue.isEmpty()) return true;

        if (normalizedValue.equals(normalizeName(itemId))) return true;
        if (normalizedValue.equals(normalizeName(humanizeId(itemId)))) return true;
        if (normalizedValue.equals(normalizeName(material.name()))) return true;
        if (normalizedValue.equals(normalizeName(material.name().toLowerCase(Locale.ROOT).replace('_', ' ')))) return true;

        if (material == Material.ENCHANTED_BOOK) {
            if (normalizedValue.startsWith("book ")) return true;
            for (String enchant : enchants.keySet()) {
                String enchantName = enchant == null ? "" : enchant.toLowerCase(Locale.ROOT).replace('_', ' ');
                if (!enchantName.isBlank() && normalizedValue.contains(enchantName)) return true;
            }

            String[] legacyEnchantWords = new String[] {
                "protection", "unbreaking", "looting", "mending", "breach", "density", "wind burst",
                "loyalty", "impaling", "riptide", "channeling", "fortune", "efficiency", "silk touch",
                "flame", "fire aspect", "infinity", "power"
            };
            for (String word : legacyEnchantWords) {
                if (normalizedValue.contains(word)) return true;
            }
        }

        return false;
    }

    /**
     * Lower-cases, turns underscores into spaces and collapses whitespace; unlike normalizeKey it
     * keeps accents and punctuation.
     */
    private String normalizeName(String input) {
        if (input == null) return "";
        return input.trim().toLowerCase(Locale.ROOT)
            .replace('_', ' ')
            .replaceAll("\\s+", " ");
    }

    /**
     * Drops accents and every character outside a-z and 0-9, so case, spaces and separators do not
     * matter when matching.
     */
    private String normalizeKey(String input) {
        if (input == null) return "";
        return java.text.Normalizer.normalize(input, java.text.Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", "");
    }

    /**
     * Works like normalizeKey, but each run of other characters becomes one underscore and
     * underscores at the ends are trimmed.
     */
    private String toSlug(String input) {
        if (input == null) return "";
        return java.text.Normalizer.normalize(input, java.text.Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", "_")
            .replaceAll("_+", "_")
            .replaceAll("^_|_$", "");
    }

    /**
     * A test on the name suffix: OAK_LOG, STRIPPED_OAK_WOOD, CRIMSON_STEM and WARPED_HYPHAE match,
     * while OAK_PLANKS does not.
     */
    private boolean isWoodBlock(Material material) {
        if (material == null) return false;
        String name = material.name();
        return name.endsWith("_LOG")
            || name.endsWith("_WOOD")
            || name.endsWith("_STEM")
            || name.endsWith("_HYPHAE");
    }

    /**
     * Gives how many whole sell lots the player holds: 70 matching items with amount 32 gives 2.
     */
    public int countInInventory(Player player, ShopItem item) {
        if (player == null || item == null) return 0;
        int required = Math.max(1, item.getAmount());
        int amount = countItems(player.getInventory(), item);
        return amount / required;
    }

    /**
     * Gives how many purchases the balance covers, rounded down: a balance of 95 at price 10 gives
     * 9. Returns 0 when buying is disabled or no economy manager is available.
     */
    public int maxAffordable(Player player, ShopItem item) {
        if (player == null || item == null) return 0;
        if (item.getBuyPrice() <= 0) return 0;
        if (plugin.getEconomyManager() == null) return 0;
        double balance = plugin.getEconomyManager().getBalance(player.getUniqueId());
        return (int) Math.floor(balance / item.getBuyPrice());
    }
}

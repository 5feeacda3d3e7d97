// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import com.destroystokyo.paper.event.player.PlayerHandshakeEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * The server and the harness that drives it (from tests and from Host). start() makes a fresh server
 * and puts it behind Bukkit; stop() disables the plug-ins. Everything the server shows a player or
 * the console is printed as one plain line and kept in output().
 */
public class StandinServer implements Server {
    private static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private final Path runDir;
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> known = new LinkedHashMap<>();
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinPluginManager pluginManager = new StandinPluginManager(scheduler);
    private final StandinCommandMap commandMap = new StandinCommandMap();
    private final StandinConsole console = new StandinConsole();
    private final Scoreboard mainScoreboard = new StandinScoreboard();
    private final Map<String, Map<String, Object>> permissionNodes = new HashMap<>();
    private final Thread primaryThread = Thread.currentThread();
    private final ScoreboardManager scoreboards = new ScoreboardManager() {
        @Override public Scoreboard getMainScoreboard() { return mainScoreboard; }
        @Override public Scoreboard getNewScoreboard() { return new StandinScoreboard(); }
    };

    private StandinServer(Path runDir) {
        this.runDir = runDir;
        worlds.put("world", new StandinWorld(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new StandinWorld(this, "world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new StandinWorld(this, "world_the_end", World.Environment.THE_END));
    }

    /** A fresh server in runDir, replacing (and stopping) the one Bukkit held before. */
    public static StandinServer start(Path runDir) {
        if (Bukkit.getServer() instanceof StandinServer old) old.stop();
        OUTPUT.clear();
        StandinServer server = new StandinServer(runDir.toAbsolutePath());
        Bukkit.setServer(server);
        return server;
    }

    // ---- output ----

    static void print(String prefix, String text) {
        String line = prefix + text;
        OUTPUT.add(line);
        System.out.println(line);
    }

    static void error(String what, Throwable e) {
        print("[error] ", what + ": " + e);
        for (StackTraceElement el : e.getStackTrace()) {
            if (el.getClassName().startsWith("com.telnemex.standin.") || el.getClassName().startsWith("java.")) continue;
            print("[error]     at ", el.toString());
        }
        if (e.getCause() != null && e.getCause() != e) print("[error] caused by ", e.getCause().toString());
    }

    /** Every line printed since start(). */
    public static List<String> output() { return new ArrayList<>(OUTPUT); }

    public static void clearOutput() { OUTPUT.clear(); }

    static String plain(Component c) {
        return c == null ? "" : ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(c));
    }

    static String plain(String legacyText) { return ChatColor.stripColor(legacyText); }
    static String legacy(Component c) { return LEGACY.serialize(c); }
    static Component fromLegacy(String s) { return LEGACY.deserialize(s); }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    <T extends Event> T call(T event) { return pluginManager.bus.call(event); }

    void later(Runnable r) { scheduler.runTask(null, r); }

    // ---- plug-ins ----

    /** Loads a plug-in jar in its own class loader (parent: this one) and enables it. */
    public JavaPlugin loadPlugin(Path jar) throws Exception {
        byte[] yml;
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getEntry("plugin.yml");
            if (entry == null) throw new IOException(jar + " has no plugin.yml");
            try (InputStream in = file.getInputStream(entry)) {
                yml = in.readAllBytes();
            }
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandinServer.class.getClassLoader());
        return enable(yml, loader);
    }

    /** Enables the plug-in whose plugin.yml is on the current class path (tests). */
    public JavaPlugin loadPluginFromClasspath() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found on the class path");
            return enable(in.readAllBytes(), loader);
        }
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin enable(byte[] yml, ClassLoader loader) throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(yml));
        Object raw = new Yaml().load(new ByteArrayInputStream(yml));
        if (raw instanceof Map<?, ?> map && map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> permissionNodes.put(String.valueOf(k).toLowerCase(Locale.ROOT),
                    v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
        Class<?> main = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        File dataFolder = runDir.resolve("plugins").resolve(description.getName()).toFile();
        plugin.init(this, description, dataFolder, loader);
        pluginManager.plugins.put(description.getName(), plugin);
        description.getCommands().forEach((name, options) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (options.get("usage") != null) command.setUsage(String.valueOf(options.get("usage")));
            if (options.get("permission") != null) command.setPermission(String.valueOf(options.get("permission")));
            Object aliases = options.get("aliases");
            if (aliases instanceof List<?> list) command.setAliases(list.stream().map(String::valueOf).toList());
            else if (aliases != null) command.setAliases(List.of(String.valueOf(aliases)));
            commandMap.register(description.getName(), command);
        });
        print("[server] ", "Loading " + description.getName() + " v" + description.getVersion());
        // onLoad runs just before this one plug-in is enabled, whereas Paper calls onLoad on every
        // plug-in before it enables any of them.
        plugin.onLoad();
        print("[server] ", "Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            error("Error occurred while enabling " + description.getName() + " (Is it up to date?)", e);
            pluginManager.disablePlugin(plugin);
        }
        return plugin;
    }

    boolean hasPermission(String node, boolean op, Set<String> granted) {
        String n = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> effective = new HashMap<>();
        permissionNodes.forEach((name, decl) -> {
            if (defaultFor(decl.get("default"), op)) grant(effective, name, true, 0);
        });
        granted.forEach(g -> grant(effective, g.toLowerCase(Locale.ROOT), true, 0));
        Boolean v = effective.get(n);
        if (v != null) return v;
        Map<String, Object> decl = permissionNodes.get(n);
        return decl != null ? defaultFor(decl.get("default"), op) : op;
    }

    /** Sets a node and, through plugin.yml children, its children (inverted when the parent is false). */
    private void grant(Map<String, Boolean> effective, String node, boolean value, int depth) {
        effective.put(node, value);
        Map<String, Object> decl = permissionNodes.get(node);
        if (depth < 16 && decl != null && decl.get("children") instanceof Map<?, ?> children) {
            children.forEach((child, childValue) -> grant(effective, String.valueOf(child).toLowerCase(Locale.ROOT),
                    value == !Boolean.FALSE.equals(childValue), depth + 1));
        }
    }

    private static boolean defaultFor(Object def, boolean op) {
        String d = def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT);
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit also reads notoperator, !admin and notadmin as not-op, but here they fall to
            // the op default. So does any unknown value, which Bukkit rejects when it loads
            // plugin.yml.
            case "not op", "notop", "!op", "not operator", "!operator" -> !op;
            default -> op;
        };
    }

    // ---- the Server interface ----

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21.10)"; }
    @Override public String getIp() { return ""; }
    /**
     * The port, message of the day and online mode are fixed here, while Paper reads them from its
     * server configuration.
     */
    @Override public int getPort() { return 25565; }
    @Override public String getMotd() { return "A Minecraft Server"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }

    /** Exact name first, then the online player whose name starts with it (as the server does). */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandinPlayer p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                found = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandinPlayer p = known.get(id);
        return p != null && p.online ? p : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandinPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StandinPlayer p : known.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        // A name never seen gives a new object on every call and is not recorded in known, whereas
        // Paper caches offline players, so repeated lookups there return the same instance.
        return new StandinPlayer(this, name, offlineUuid(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer p = known.get(id);
        return p != null ? p : new StandinPlayer(this, null, id);
    }

    @Override public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public StandinScheduler getScheduler() { return scheduler; }
    @Override public StandinPluginManager getPluginManager() { return pluginManager; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public StandinPluginManager getMessenger() { return pluginManager; }
    @Override public StandinConsole getConsoleSender() { return console; }
    @Override public StandinCommandMap getCommandMap() { return commandMap; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand c ? c : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots");
        return new StandinInventory(owner, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new StandinInventory(owner, type.getDefaultSize(), title);
    }

    @Override public PlayerProfile createProfile(String name) { return new StandinProfile(null, name); }
    @Override public org.bukkit.block.data.BlockData createBlockData(String data) { return StandinBlock.parse(data); }

    /** Runs a command line (no leading slash) for a sender; false when no such command exists. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = commandMap.getCommand(parts[0]);
        if (command == null) return false;
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            command.execute(sender, parts[0], args);
        } catch (Throwable e) {
            error("Unhandled exception executing command '" + parts[0] + "'", e);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public int broadcastMessage(String message) {
        return broadcast(fromLegacy(message));
    }

    @Override
    public int broadcast(Component message) {
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size() + 1;
    }

    // ---- the harness ----

    /** The player of that name, online or known from an earlier visit; null when never seen. */
    public StandinPlayer player(String name) {
        return known.values().stream().filter(p -> p.getName() != null && p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The known player of that name, recorded now if never seen (so it can be made op before joining). */
    public StandinPlayer offline(String name) {
        StandinPlayer p = player(name);
        if (p == null) {
            p = new StandinPlayer(this, name, offlineUuid(name));
            p.setLocation(worlds.get("world").getSpawnLocation());
            known.put(p.getUniqueId(), p);
        }
        return p;
    }

    public StandinPlayer join(String name) throws Exception { return join(name, "127.0.0.1"); }

    /** Logs a player in from the given client IP; null when the login was refused (the reason is printed). */
    public StandinPlayer join(String name, String address) throws Exception {
        UUID uuid = offlineUuid(name);
        InetAddress ip = InetAddress.getByName(address);
        call(new PlayerHandshakeEvent(ip.getHostAddress()));
        // The pre-login event is called on the calling thread here, whereas Paper calls it off the
        // main thread.
        AsyncPlayerPreLoginEvent pre = call(new AsyncPlayerPreLoginEvent(name, ip, uuid));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[disconnect " + name + "] ", plain(pre.getKickMessage() == null ? "" : pre.getKickMessage()));
            return null;
        }
        StandinPlayer p = offline(name);
        // A second login under a name that is already online throws here; Paper instead
        // disconnects the earlier connection and lets the new one in.
        if (p.online) {
            throw new IllegalStateException(name + " is already online");
        }
        p.address = new InetSocketAddress(ip, 50000 + online.size());
        p.online = true;
        online.add(p);
        PlayerJoinEvent event = call(new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW)));
        if (event.joinMessage() != null) broadcast(event.joinMessage());
        p.playedBefore = true;
        p.updateCommands();
        return p;
    }

    /** A typed command: PlayerCommandPreprocessEvent first, then the command; "Unknown command" when there is none. */
    public boolean command(Player player, String line) {
        String message = line.startsWith("/") ? line : "/" + line;
        PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, message));
        if (event.isCancelled()) return false;
        if (!dispatchCommand(player, event.getMessage().substring(1))) {
            player.sendMessage("Unknown or incomplete command, see below for error");
            return false;
        }
        return true;
    }

    /** Chat: AsyncPlayerChatEvent, then AsyncChatEvent; each viewer then gets the rendered line. */
    public void chat(Player player, String text) {
        Set<Player> recipients = new LinkedHashSet<>(online);
        // Both chat events run synchronously on the caller's thread here, while Paper calls them
        // asynchronously, off the main thread, for player chat.
        AsyncPlayerChatEvent legacy = call(new AsyncPlayerChatEvent(player, text, recipients));
        Set<Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, Component.text(legacy.getMessage()));
        event.setCancelled(legacy.isCancelled());
        call(event);
        if (event.isCancelled()) return;
        ChatRenderer renderer = event.renderer() == null ? ChatRenderer.defaultRenderer() : event.renderer();
        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(renderer.render(player, player.displayName(), event.message(), viewer));
        }
    }

    public void quit(Player player) {
        StandinPlayer p = (StandinPlayer) player;
        if (!p.online) return;
        p.closeInventory();
        PlayerQuitEvent event = call(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW)));
        p.online = false;
        online.remove(p);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    /** A left click on a raw slot of the open view; when not cancelled the cursor and the slot swap. */
    public void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = call(new InventoryClickEvent(view, rawSlot));
        Inventory inv = view.getInventory(rawSlot);
        if (event.isCancelled() || inv == null) return;
        int slot = view.convertSlot(rawSlot);
        ItemStack inSlot = inv.getItem(slot);
        // The cursor and the slot are always swapped, so two stacks of the same item are not
        // merged as a Paper left click would merge them.
        inv.setItem(slot, view.getCursor());
        view.setCursor(inSlot);
    }

    private StandinWorld worldOf(Player p) { return (StandinWorld) p.getWorld(); }

    /** Left click then break: the block turns to air and drops its item (not in creative). */
    public boolean breakBlock(Player player, int x, int y, int z) {
        Block block = worldOf(player).getBlockAt(x, y, z);
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, hand, block, EquipmentSlot.HAND)).isCancelled()) return false;
        var state = block.getState();
        if (call(new BlockBreakEvent(block, player)).isCancelled()) {
            print("[block " + player.getName() + "] ", "break of " + block + " cancelled");
            return false;
        }
        Material type = block.getType();
        block.setType(Material.AIR);
        print("[block " + player.getName() + "] ", "broke " + type + " at " + block.getWorld().getName() + " " + x + " " + y + " " + z);
        // BlockBreakEvent.isDropItems() is not read here, so a listener that turns drops off still
        // gets the drop; Paper honours that flag.
        if (player.getGameMode() != GameMode.CREATIVE && type.isBlock() && !type.isAir()) {
            Location at = new Location(block.getWorld(), x + 0.5, y + 0.5, z + 0.5);
            // The drop is always one item of the block's own type, whereas Paper takes drops from
            // the block's loot table and the tool, so breaking stone there gives cobblestone.
            List<Item> drops = new ArrayList<>(List.of(new StandinEntity.Dropped(at, new ItemStack(type))));
            BlockDropItemEvent dropEvent = call(new BlockDropItemEvent(block, state, player, drops));
            if (!dropEvent.isCancelled()) dropEvent.getItems().stream().filter(i -> !i.isDead()).forEach(i -> worldOf(player).entities.add((StandinEntity) i));
        }
        return true;
    }

    /** Places a block of that type (taking one from the hand when it holds that type). */
    public boolean placeBlock(Player player, int x, int y, int z, Material type) {
        Block block = worldOf(player).getBlockAt(x, y, z);
        var before = block.getState();
        block.setType(type);
        // Only cancellation reverts the block here; Paper also reverts it when a listener calls
        // setBuild(false).
        if (call(new BlockPlaceEvent(block, player.getInventory().getItemInMainHand(), player)).isCancelled()) {
            before.update(true, false);
            print("[block " + player.getName() + "] ", "placing " + type + " cancelled");
            return false;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (player.getGameMode() != GameMode.CREATIVE && hand.getType() == type) hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) player.getInventory().setItemInMainHand(null);
        print("[block " + player.getName() + "] ", "placed " + type + " at " + block.getWorld().getName() + " " + x + " " + y + " " + z);
        return true;
    }

    /** A right click on a block; a chest opens unless the event was cancelled. */
    public boolean rightClickBlock(Player player, int x, int y, int z) {
        Block block = worldOf(player).getBlockAt(x, y, z);
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand, block, EquipmentSlot.HAND)).isCancelled()) return false;
        // Only cancellation is checked here; Paper also keeps the chest shut when
        // useInteractedBlock() is set to DENY.
        if (block.getState() instanceof InventoryHolder chest) player.openInventory(chest.getInventory());
        return true;
    }

    /** Places a sign and writes its four lines (SignChangeEvent); prints the lines the sign keeps. */
    public boolean writeSign(Player player, int x, int y, int z, String... lines) {
        if (!placeBlock(player, x, y, z, Material.OAK_SIGN)) return false;
        String[] text = new String[4];
        for (int i = 0; i < 4; i++) text[i] = i < lines.length ? lines[i] : "";
        if (call(new SignChangeEvent(worldOf(player).getBlockAt(x, y, z), player, text)).isCancelled()) {
            print("[sign " + player.getName() + "] ", "text cancelled");
            return false;
        }
        print("[sign " + player.getName() + "] ", ChatColor.stripColor(String.join(" | ", text)));
        return true;
    }

    private static final Set<EntityType> HOSTILE = EnumSet.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER,
            EntityType.SPIDER, EntityType.WITHER_SKELETON, EntityType.PIGLIN);

    /** A mob spawns naturally (CreatureSpawnEvent first); null when the spawn was cancelled. */
    public LivingEntity spawnMob(Location at, EntityType type) {
        StandinEntity.Mob mob = HOSTILE.contains(type) ? new StandinEntity.Hostile(at, type) : new StandinEntity.Mob(at, type);
        if (call(new CreatureSpawnEvent(mob)).isCancelled()) {
            print("[entity] ", "spawn of " + type + " cancelled");
            return null;
        }
        ((StandinWorld) at.getWorld()).entities.add(mob);
        print("[entity] ", "spawned " + type + " at " + at.getWorld().getName() + " " + StandinPlayer.fmt(at.getX())
                + " " + StandinPlayer.fmt(at.getY()) + " " + StandinPlayer.fmt(at.getZ()));
        return mob;
    }

    /** The entity of that type nearest to the player in the player's world; null when there is none. */
    public Entity nearest(Player player, EntityType type) {
        Entity found = null;
        for (StandinEntity e : worldOf(player).entities) {
            if (e.getType() == type && (found == null
                    || e.getLocation().distanceSquared(player.getLocation()) < found.getLocation().distanceSquared(player.getLocation()))) {
                found = e;
            }
        }
        return found;
    }

    /** A fatal hit: EntityDamageByEntityEvent, then EntityDeathEvent with the player as killer; the drops fall. */
    public boolean kill(Player player, LivingEntity target) {
        if (call(new EntityDamageByEntityEvent(player, target)).isCancelled()) {
            print("[entity " + player.getName() + "] ", "hit on " + target.getType() + " cancelled");
            return false;
        }
        StandinEntity.Living living = (StandinEntity.Living) target;
        double health = living.health;
        living.health = 0;
        living.killer = player;
        // The drops list starts empty and the experience is a fixed 5, whereas Paper fills the
        // drops from the mob's loot table and equipment and uses the mob's own experience value.
        EntityDeathEvent death = call(new EntityDeathEvent(target, new ArrayList<>(), 5));
        if (death.isCancelled()) {
            living.health = health;
            return false;
        }
        Location at = target.getLocation();
        target.remove();
        death.getDrops().forEach(i -> at.getWorld().dropItemNaturally(at, i));
        print("[entity " + player.getName() + "] ", "killed " + target.getType());
        return true;
    }

    /** A non-fatal hit: EntityDamageByEntityEvent, then the health drops unless it was cancelled. */
    public boolean attack(Player player, LivingEntity target, double damage) {
        if (call(new EntityDamageByEntityEvent(player, target)).isCancelled()) {
            print("[entity " + player.getName() + "] ", "hit on " + target.getName() + " cancelled");
            return false;
        }
        // The damage argument is applied as given, so a listener that changes the event's damage
        // has no effect here, unlike Paper, which applies the event's final damage.
        target.setHealth(Math.max(0, target.getHealth() - damage));
        print("[entity " + player.getName() + "] ", "hit " + target.getName() + " (" + StandinPlayer.fmt(target.getHealth()) + " health left)");
        return true;
    }

    /** A right click on an entity with the main hand; false when cancelled. */
    public boolean interactEntity(Player player, Entity target) {
        return !call(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND)).isCancelled();
    }

    /** Walks to a location: PlayerMoveEvent, and the player is there unless it was cancelled. */
    public boolean move(Player player, Location to) {
        if (call(new PlayerMoveEvent(player, player.getLocation(), to.clone())).isCancelled()) {
            print("[move " + player.getName() + "] ", "cancelled");
            return false;
        }
        ((StandinPlayer) player).setLocation(to);
        return true;
    }

    /** Death and respawn: drops (unless kept), the death message to everyone, then respawn at the world spawn. */
    public void death(Player player) {
        StandinPlayer p = (StandinPlayer) player;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : p.getInventory().getContents()) {
            if (i != null) drops.add(i.clone());
        }
        PlayerDeathEvent event = call(new PlayerDeathEvent(p, drops, Math.min(p.getLevel() * 7, 100), p.getName() + " died"));
        if (!event.getKeepInventory()) {
            p.getInventory().clear();
            event.getItemsToKeep().forEach(i -> p.getInventory().addItem(i));
            Location at = p.getLocation();
            event.getDrops().forEach(i -> at.getWorld().dropItemNaturally(at, i));
        }
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) broadcastMessage(event.getDeathMessage());
        PlayerRespawnEvent respawn = call(new PlayerRespawnEvent(p, worlds.get("world").getSpawnLocation()));
        p.setLocation(respawn.getRespawnLocation());
        p.health = 20;
        // Paper applies setNewExp, setNewLevel, setNewTotalExp and setKeepLevel from the death
        // event; those settings are not read here.
        p.exp = 0;
        p.effects.clear();
    }

    /** Advances n ticks: sync tasks run, async tasks start, play time counts. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            online.forEach(StandinPlayer::tickStats);
            worlds.values().forEach(w -> w.entities.forEach(e -> e.ticksLived++));
            scheduler.tick();
        }
    }

    /** A console command line; "Unknown command" is printed when there is none. */
    public boolean console(String line) {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        if (!dispatchCommand(console, cmd)) {
            console.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return true;
    }

    /** A plug-in message the player's client sends on a channel. */
    public void pluginMessage(Player player, String channel, byte[] message) {
        pluginManager.deliver(player, channel, message);
    }

    /** Grants a permission node to a player (as a permissions plug-in would). */
    public void grant(Player player, String node) {
        ((StandinPlayer) player).granted.add(node);
    }

    /** Kicks everyone, disables the plug-ins (which saves their data) and stops the scheduler. */
    public void stop() {
        for (StandinPlayer p : new ArrayList<>(online)) quit(p);
        List<Plugin> plugins = new ArrayList<>(pluginManager.plugins.values());
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
        scheduler.awaitAsync(2000);
        scheduler.shutdown();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }
}

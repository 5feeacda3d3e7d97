// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Statistic;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player, online or not. What it is sent is printed in one line ("[to Steve] text", "[title Steve] ...")
 * and kept: messages() holds the chat texts, events() every printed line about this player.
 */
public class StandinPlayer extends StandinEntity.Living implements Player {
    private final StandinServer server;
    private final String name;
    boolean online;
    boolean playedBefore;
    private boolean op;
    InetSocketAddress address;
    final Set<String> granted = new HashSet<>();
    private Component displayName;
    private Component listName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean sneaking;
    int exp;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final StandinInventory enderChest = new StandinInventory(this, 27, "Ender Chest");
    private final StandinInventory crafting = new StandinInventory(this, 5, "Crafting");
    private StandinView openView;
    private Scoreboard scoreboard;
    private StandinProfile profile;
    private final Set<UUID> hidden = new HashSet<>();
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private List<String> commandsSent = List.of();

    StandinPlayer(StandinServer server, String name, UUID uuid) {
        super(uuid, null, EntityType.PLAYER);
        this.server = server;
        this.name = name;
        this.profile = new StandinProfile(uuid, name);
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    /** The chat texts this player received, as plain text. */
    public List<String> messages() { return new ArrayList<>(messages); }

    /** Every line printed about this player (messages, titles, action bars, teleports ...). */
    public List<String> events() { return new ArrayList<>(events); }

    /** The command names the last PlayerCommandSendEvent left for this player. */
    public List<String> commandsSent() { return commandsSent; }

    private void out(String kind, String text) {
        String line = "[" + kind + " " + name + "] " + text;
        events.add(line);
        StandinServer.print(line, "");
    }

    void setLocation(Location l) { location = l.clone(); }
    void tickStats() { statistics.merge(Statistic.PLAY_ONE_MINUTE, 1, Integer::sum); ticksLived++; }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        String text = StandinServer.plain(message);
        for (String line : text.split("\n", -1)) {
            messages.add(line);
            out("to", line);
        }
    }

    @Override public void sendMessage(Component message) { sendMessage(StandinServer.plain(message)); }

    @Override
    public void sendActionBar(Component message) {
        String text = StandinServer.plain(message);
        if (!text.isEmpty()) out("actionbar", text);
    }

    @Override
    public void showTitle(Title title) {
        out("title", StandinServer.plain(title.title()) + " | " + StandinServer.plain(title.subtitle()));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        out("title", StandinServer.plain(title == null ? "" : title) + " | " + StandinServer.plain(subtitle == null ? "" : subtitle));
    }

    @Override public String getName() { return name; }
    @Override public InetSocketAddress getAddress() { return online ? address : null; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(node, op, granted);
    }

    public String getDisplayName() { return StandinServer.legacy(displayName()); }
    @Override public void setDisplayName(String value) { displayName = value == null ? null : StandinServer.fromLegacy(value); }
    @Override public Component displayName() { return displayName == null ? Component.text(name) : displayName; }
    @Override public void displayName(Component value) { displayName = value; }
    public Component playerListName() { return listName == null ? Component.text(name) : listName; }
    @Override public void playerListName(Component value) { listName = value; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean value) { allowFlight = value; }

    @Override
    public void setFlying(boolean value) {
        // Only the check is kept; the flying state is not stored, unlike the server, where the
        // player starts or stops flying.
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
    }

    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean value) { sneaking = value; }
    @Override public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired here, unlike the server, so listeners neither see
        // nor can cancel the change.
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
    }

    @Override public StandinPlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard value) { scoreboard = value; }
    @Override public PlayerProfile getPlayerProfile() { return profile.copy(); }
    @Override public void setPlayerProfile(PlayerProfile value) { profile = ((StandinProfile) value).copy(); }
    @Override public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic, 0); }
    @Override public void giveExp(int amount) { exp = Math.max(0, exp + amount); }

    /** The level reached with the total experience, by the vanilla curve. */
    int getLevel() {
        int level = 0;
        int left = exp;
        while (true) {
            int need = level < 16 ? 2 * level + 7 : level < 31 ? 5 * level - 38 : 9 * level - 158;
            if (left < need) return level;
            left -= need;
            level++;
        }
    }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = server.call(new PlayerTeleportEvent(this, getLocation(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN));
        if (event.isCancelled()) return false;
        Location dest = event.getTo();
        location = dest.clone();
        out("teleport", dest.getWorld().getName() + " " + fmt(dest.getX()) + " " + fmt(dest.getY()) + " " + fmt(dest.getZ()));
        return true;
    }

    static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(Math.round(d * 100) / 100.0);
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        if (!online) return null;
        if (openView != null) closeInventory();
        StandinView view = new StandinView(inv, inventory, this, inv instanceof StandinInventory s ? s.title : "Chest");
        if (server.call(new InventoryOpenEvent(view)).isCancelled()) return null;
        openView = view;
        if (inv instanceof StandinInventory s) s.viewers.add(this);
        out("inventory", StandinServer.plain(view.getTitle()) + " (" + inv.getSize() + ")");
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new StandinView(crafting, inventory, this, "Crafting");
    }

    @Override
    public void closeInventory() {
        StandinView view = openView;
        if (view == null) return;
        server.call(new InventoryCloseEvent(view));
        openView = null;
        if (view.getTopInventory() instanceof StandinInventory s) s.viewers.remove(this);
        out("inventory-close", StandinServer.plain(view.getTitle()));
    }

    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        // Location and force are ignored and a plain 10-slot inventory is opened, whereas the
        // server, without force, returns null unless the block at the location is a crafting
        // table.
        return openInventory(new StandinInventory(this, 10, "Crafting"));
    }

    @Override
    public InventoryView openAnvil(Location location, boolean force) {
        // Location and force are ignored here too, whereas the server, without force, needs an
        // anvil at the location.
        return openInventory(new StandinInventory(this, 3, "Repair & Name"));
    }

    @Override public void hidePlayer(Plugin plugin, Player player) { hidden.add(player.getUniqueId()); }
    @Override public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }
    @Override public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); }
    @Override public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity.getUniqueId()); }
    public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override
    public void kickPlayer(String message) {
        if (!online) return;
        out("kick", StandinServer.plain(message == null ? "" : message));
        server.quit(this);
    }

    /** The client is told to connect elsewhere, so it leaves this server on the next tick. */
    @Override
    public void transfer(String host, int port) {
        out("transfer", host + ":" + port);
        server.later(() -> server.quit(this));
    }

    @Override
    public void setResourcePack(String url, String hash, boolean required, Component prompt) {
        out("resource-pack", url + (required ? " (required)" : ""));
    }

    @Override public void playSound(Location l, Sound sound, float volume, float pitch) { out("sound", sound.name()); }
    @Override public void playSound(Entity e, Sound sound, SoundCategory c, float volume, float pitch) { out("sound", sound.name()); }
    /**
     * Particles are dropped and nothing is printed, though the server sends them to the client.
     */
    @Override public void spawnParticle(Particle p, double x, double y, double z, int count, double ox, double oy, double oz, double extra) { }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getPluginManager().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin (" + source.getName() + ") tried to send on unregistered channel " + channel);
        }
        StringBuilder text = new StringBuilder();
        for (byte b : message) {
            boolean printable = b >= 32 && b < 127;
            if (printable) text.append((char) b);
            else if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') text.append(' ');
        }
        // The message is always recorded here, whereas the server sends it only when the client
        // has registered the channel.
        events.add("[plugin-message " + name + " " + channel + "] " + text.toString().trim());
        StandinServer.print("[plugin-message " + name + " " + channel + "] ", text.toString().trim());
    }

    @Override
    public void updateCommands() {
        if (!online) return;
        List<String> names = new ArrayList<>();
        server.getCommandMap().getKnownCommands().forEach((label, command) -> {
            // Commands are filtered by their permission string alone, whereas the server asks each
            // command's testPermissionSilent, so custom permission checks are not applied here.
            if (command.getPermission() == null || hasPermission(command.getPermission())) names.add(label);
        });
        PlayerCommandSendEvent event = server.call(new PlayerCommandSendEvent(this, names));
        commandsSent = List.copyOf(event.getCommands());
    }

    @Override public void updateInventory() { }

    @Override
    public void setHealth(double value) {
        super.setHealth(value);
        if (value <= 0 && online) server.death(this);
    }

    @Override public String toString() { return "StandinPlayer{name=" + name + "}"; }
}

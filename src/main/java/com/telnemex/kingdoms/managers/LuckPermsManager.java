/*
 * Connects to LuckPerms without a compile-time dependency: init looks up the API once by
 * reflection, and the resulting availability flag gates every operation. Group changes are made by
 * dispatching "lp" console commands, creating the group first and then setting it as the parent.
 * Reads load the user reflectively on an async thread and hand the primary group back to a
 * callback on the main thread. scheduleTeamSync combines these on a repeating timer, mapping each
 * online player's primary group to a TeamType and a VIP key, while processingUsers keeps at most
 * one lookup in flight per player.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.TeamType;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class LuckPermsManager {

    private final Plugin plugin;
    private volatile boolean available = false;
    private Object luckPermsApi = null;
    // Evitar requisições concorrentes por jogador
    private final Set<UUID> processingUsers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public LuckPermsManager(Plugin plugin) {
        this.plugin = plugin;
        init();
    }

    /**
     * Any failure, including LuckPerms classes being absent, leaves available false. init runs
     * only from the constructor, so availability is decided once.
     */
    private void init() {
        try {
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Method getMethod = providerClass.getMethod("get");
            luckPermsApi = getMethod.invoke(null);
            if (luckPermsApi != null) available = true;
        } catch (Throwable t) {
            available = false;
        }
    }

    public boolean isAvailable() { return available; }

    /**
     * A malformed UUID parses to null, which makes setPrimaryGroup return silently without
     * dispatching anything.
     */
    public void setPrimaryGroupByUuidString(String uuidString, String group) {
        if (!available) return;
        try {
            if (uuidString == null || group == null) return;
            // Se iniciar com '.', remover antes de interpretar o UUID.
            String uuidClean = uuidString.startsWith(".") ? uuidString.substring(1) : uuidString;
            setPrimaryGroup(parseUuid(uuidClean), group);
        } catch (Throwable t) {
            plugin.getLogger().warning("LuckPerms setPrimaryGroup failed: " + t.getMessage());
        }
    }

    /**
     * The group name is lowercased. creategroup is dispatched first, with any exception ignored,
     * so that the group exists before "parent set" replaces the user's parent groups with it.
     */
    public void setPrimaryGroup(UUID uuid, String group) {
        if (!available) return;
        try {
            if (uuid == null || group == null) return;
            String g = group.toLowerCase();
            try {
                String create = String.format("lp creategroup %s", g);
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), create);
            } catch (Throwable ignored) {}
            String cmd = String.format("lp user %s parent set %s", uuid.toString(), g);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        } catch (Throwable t) {
            plugin.getLogger().warning("LuckPerms setPrimaryGroup failed: " + t.getMessage());
        }
    }

    /**
     * Removes each of the six fixed team and VIP groups one by one, ignoring per-group failures.
     * It then sets the parent to vip_sem_time when a VIP choice was made, or to default otherwise.
     */
    public void clearTeamGroups(UUID uuid, boolean vipChoiceMade) {
        if (!available || uuid == null) return;
        try {
            String[] teams = new String[]{"azul", "vermelho", "dono", "vip_azul", "vip_vermelho", "vip_sem_time"};
            for (String g : teams) {
                try {
                    String cmd = String.format("lp user %s parent remove %s", uuid, g);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                } catch (Throwable ignored) {}
            }
            String base = vipChoiceMade ? "vip_sem_time" : "default";
            setPrimaryGroup(uuid, base);
        } catch (Throwable t) {
            plugin.getLogger().warning("LuckPerms clearTeamGroups failed: " + t.getMessage());
        }
    }

    /**
     * Returns null instead of throwing for null or malformed input.
     */
    private UUID parseUuid(String s) { try { return UUID.fromString(s); } catch (Exception e) { return null; } }

    /**
     * The callback is invoked on every path. It gets "NONE" synchronously on the caller's thread
     * when LuckPerms is unavailable. On the async path, a missing user, a non-String group or any
     * failure also gives "NONE", and every result is posted to the main thread through runTask.
     */
    public void fetchPrimaryGroup(UUID uuid, Consumer<String> callback) {
        if (!available) { callback.accept("NONE"); return; }
        CompletableFuture.runAsync(() -> {
            try {
                Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
                Object model = providerClass.getMethod("get").invoke(null);
                Object userManager = model.getClass().getMethod("getUserManager").invoke(model);
                Method load = userManager.getClass().getMethod("loadUser", UUID.class);
                Object future = load.invoke(userManager, uuid);
                // Blocks the async pool thread until LuckPerms finishes loading the user.
                Object user = ((CompletableFuture<?>) future).get();
                if (user == null) { Bukkit.getScheduler().runTask(plugin, () -> callback.accept("NONE")); return; }
                Method getPrimary = user.getClass().getMethod("getPrimaryGroup");
                Object group = getPrimary.invoke(user);
                String g = (group instanceof String) ? (String) group : "NONE";
                Bukkit.getScheduler().runTask(plugin, () -> callback.accept(g));
            } catch (Throwable t) { Bukkit.getScheduler().runTask(plugin, () -> callback.accept("NONE")); }
        });
    }

    /**
     * The first run is 20 ticks after scheduling, then it repeats every intervalTicks. Each run
     * skips names starting with "." and players whose previous lookup has not yet finished.
     */
    public void scheduleTeamSync(int intervalTicks) {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!available) return;
            if (Bukkit.getOnlinePlayers().isEmpty()) return;
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName() != null && p.getName().startsWith(".")) continue;
                UUID id = p.getUniqueId();
                // add returns false when the UUID is already present; the entry is removed in the
                // callback's early returns or its finally block.
                if (!processingUsers.add(id)) continue; // já processando
                fetchPrimaryGroup(id, group -> {
                    try {
                        // Only "dono" maps to DONO, and every other group, including the three VIP
                        // groups, maps to NONE. The VIP groups also set VIP key "essencia" when
                        // the player's current key differs.
                        TeamType newType = TeamType.NONE;
                        String g = group == null ? "NONE" : group.toLowerCase();
                        if (g.equals("dono")) newType = TeamType.DONO; // apenas dono mantém time
                        else if (g.equals("vip_azul") || g.equals("vip_vermelho") || g.equals("vip_sem_time")) {
                            newType = TeamType.NONE; // foca em VIP, não força time a partir destes grupos
                        }
                        // This local variable shadows the plugin field with the Main instance.
                        Main plugin = Main.getInstance();
                        if (plugin == null) { processingUsers.remove(id); return; }
                        TeamManager tm = plugin.getTeamManager();
                        VipManager vm = plugin.getVipManager();
                        if (tm == null) { processingUsers.remove(id); return; }
                        try {
                            String desiredVip = "";
                            if (g.equals("vip_azul") || g.equals("vip_vermelho") || g.equals("vip_sem_time")) desiredVip = "essencia";
                            if (vm != null) {
                                if (!desiredVip.isBlank() && !desiredVip.equals(vm.getVipKey(id))) {
                                    vm.setVip(id, desiredVip);
                                }
                            }
                        } catch (Throwable ignored) {}
                        // The team is changed only when it differs from the mapped type; a change
                        // to NONE goes through resetTeam instead of setTeam.
                        TeamType current = tm.getTeamType(id);
                        if (current != newType) {
                            if (newType == TeamType.NONE) {
                                tm.resetTeam(id);
                            } else {
                                tm.setTeam(id, newType);
                            }
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        processingUsers.remove(id);
                    }
                });
            }
        }, 20L, intervalTicks);
    }
}

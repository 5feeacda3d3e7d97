/*
 * Registers a fixed list of module keys, each with the command names it owns, and keeps each
 * module's enabled flag from config.yml under modules.<key>. Two maps separate config from
 * runtime: states holds what the config says, applied holds what the managers were last switched
 * to, and applyRuntime calls into the plugin only when they differ. setEnabled writes the config,
 * saves, switches the runtime and resends command lists; reload() followed by refresh() does the
 * same after a config reload. Command lookups map a typed label to its module so callers can tell
 * whether it may run.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

/**
 * Module toggles stored under modules.<key> in config.yml, with the commands each module owns and
 * the runtime start/stop of the modules that have a manager.
 */
public class ModuleRegistry {

    private static final String PATH = "modules.";

    /** Title and description come from modules.<key>.title / .description in the active language. */
    public record ModuleDescriptor(String key) {
        /**
         * Looked up through Main.getInstance() on each call, so the text follows the active
         * language.
         */
        public String title() {
            return Main.getInstance().tr("modules." + key + ".title");
        }

        public String description() {
            return Main.getInstance().tr("modules." + key + ".description");
        }

        public String getSubtitle() {
            return description();
        }
    }

    private final Main plugin;
    private final List<ModuleDescriptor> modules = new ArrayList<>();
    /**
     * Maps each lower-case command name to its module key; a command given to two modules would
     * keep the later one.
     */
    private final Map<String, String> commandModules = new HashMap<>();
    /**
     * Registration order is kept, so refresh and syncConfig walk modules in the order the
     * constructor adds them.
     */
    private final Map<String, Boolean> states = new LinkedHashMap<>();
    /** The state the managers were last started or stopped for; refresh() applies the difference. */
    private final Map<String, Boolean> applied = new HashMap<>();

    public ModuleRegistry(Main plugin) {
        this.plugin = plugin;
        // The order of these calls is the order getModules returns. keys_timer, combatlog and
        // blocked_items register no commands, so their state gates no command here.
        add("loja", "loja", "shopadmin");
        add("shop_chest", "playerloja");
        add("missao", "missao", "cancelar");
        add("npc", "npc");
        add("holograma", "holograma");
        add("keys_timer");
        add("clearlag", "clearlag");
        add("discord", "vincular", "desvincular");
        add("cla", "cla", "c");
        add("terreno", "terreno");
        add("protecao", "protecao");
        add("login", "registrar", "entrar", "mudarsenha", "rapidologin");
        add("chat", "g", "l");
        add("combatlog");
        add("duelo", "duelo");
        add("graveto", "graveto");
        add("lobby_spawn", "spawn");
        add("pvp_state", "pvp");
        add("rtp", "rtp");
        add("skin", "skin");
        add("regras", "regras");
        add("ajuda", "ajuda");
        add("sethome", "sethome", "home", "delhome");
        add("warp", "warp", "setwarp", "delwarp");
        add("tpa", "tpa", "aceitar", "negar");
        add("back", "back");
        add("kit", "kit", "kits");
        add("saldo_pix", "saldo", "enviarpix");
        add("vip_cargo", "setvip", "set", "entregarcargo", "criarcargo", "expirarvip", "gerarchave", "chave", "kitvip", "resetkitvip");
        add("autopickup", "autopickup");
        add("border", "setborder");
        add("blocked_items");
        add("vanish", "vanish");
    }

    private void add(String key, String... commands) {
        modules.add(new ModuleDescriptor(key));
        for (String command : commands) {
            commandModules.put(command, key);
        }
    }

    /** Initial read at enable; Main starts the enabled managers itself right after. */
    public void load() {
        reload();
        // Copying states into applied makes the first refresh() skip every module whose state has
        // not changed since enable.
        applied.putAll(states);
    }

    /** Re-reads the states after plugin.reloadConfig(); refresh() then applies them. */
    public void reload() {
        for (ModuleDescriptor module : modules) {
            // A missing or non-boolean value reads as enabled.
            states.put(module.key(), plugin.getConfig().getBoolean(PATH + module.key(), true));
        }
    }

    /** Writes every state that is missing or not a boolean, saving once. */
    public void syncConfig() {
        boolean changed = false;
        for (Map.Entry<String, Boolean> entry : states.entrySet()) {
            // A value that is not a boolean, such as the string "yes", is replaced by the state
            // read for it.
            if (!(plugin.getConfig().get(PATH + entry.getKey()) instanceof Boolean)) {
                plugin.getConfig().set(PATH + entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        if (changed) {
            plugin.saveConfig();
        }
    }

    /** Starts or stops the managers whose module state differs from what was last applied. */
    public void refresh() {
        for (Map.Entry<String, Boolean> entry : states.entrySet()) {
            applyRuntime(entry.getKey(), entry.getValue());
        }
        updateCommands();
    }

    /** An unknown key counts as enabled. */
    public boolean isEnabled(String key) {
        return states.getOrDefault(key, true);
    }

    /** Returns false only for an unknown key; setting the current state again is a success. */
    public boolean setEnabled(String key, boolean enabled) {
        if (findByKey(key) == null) {
            return false;
        }
        states.put(key, enabled);
        plugin.getConfig().set(PATH + key, enabled);
        plugin.saveConfig();
        // Runs before updateCommands, so the resent command list already reflects the switched
        // runtime.
        applyRuntime(key, enabled);
        updateCommands();
        return true;
    }

    public List<ModuleDescriptor> getModules() {
        return modules;
    }

    public ModuleDescriptor findByKey(String key) {
        for (ModuleDescriptor module : modules) {
            if (module.key().equals(key)) {
                return module;
            }
        }
        return null;
    }

    /** Takes a label or alias in any case, with or without namespace; null when no module owns it. */
    public String getModuleForCommand(String command) {
        if (command == null || command.isBlank()) {
            return null;
        }
        String name = command.toLowerCase(Locale.ROOT);
        // Keeps the text after the first colon; with no colon, indexOf gives -1 and the whole name
        // is kept, so "plugin:Missao" and "missao" both become "missao".
        name = name.substring(name.indexOf(':') + 1);
        // A name this plugin registers resolves to its primary command name; any other name is
        // looked up as typed.
        PluginCommand registered = plugin.getCommand(name);
        return commandModules.get(registered != null ? registered.getName().toLowerCase(Locale.ROOT) : name);
    }

    public boolean isCommandEnabled(String command) {
        String module = getModuleForCommand(command);
        // A command no module owns is always allowed.
        return module == null || isEnabled(module);
    }

    private void applyRuntime(String key, boolean enabled) {
        // Skips a call when the module is already in the requested state, so setters never run
        // twice for the same value.
        if (applied.containsKey(key) && applied.get(key) == enabled) {
            return;
        }
        // Recorded before dispatch, so a setter that throws is not retried on the next refresh.
        applied.put(key, enabled);
        switch (key) {
            case "loja" -> plugin.setShopRuntimeEnabled(enabled);
            case "shop_chest" -> plugin.setChestShopRuntimeEnabled(enabled);
            case "missao" -> plugin.setMissionRuntimeEnabled(enabled);
            case "npc" -> plugin.setNpcRuntimeEnabled(enabled);
            case "holograma" -> plugin.setHologramRuntimeEnabled(enabled);
            case "discord" -> plugin.setDiscordRuntimeEnabled(enabled);
            case "cla" -> plugin.setClanRuntimeEnabled(enabled);
            case "terreno" -> plugin.setTerrainClaimRuntimeEnabled(enabled);
            case "protecao" -> plugin.setProtectionAreaRuntimeEnabled(enabled);
            case "login" -> plugin.setLoginRuntimeEnabled(enabled);
            // These managers are only started or stopped when they exist.
            case "keys_timer" -> {
                if (plugin.getKeyTimerManager() != null) {
                    if (enabled) plugin.getKeyTimerManager().start(); else plugin.getKeyTimerManager().stop();
                }
            }
            case "clearlag" -> {
                if (plugin.getClearLagManager() != null) {
                    if (enabled) plugin.getClearLagManager().start(); else plugin.getClearLagManager().stop();
                }
            }
            // Modules without a case here change nothing at runtime; their state only affects
            // isCommandEnabled.
            default -> {
            }
        }
    }

    private void updateCommands() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            try {
                // Resends the command list to the client; any error is swallowed so the remaining
                // players are still updated.
                player.updateCommands();
            } catch (Throwable ignored) {
            }
        }
    }
}

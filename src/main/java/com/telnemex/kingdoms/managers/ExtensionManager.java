/*
 * Finds extension jars, gives each its own class loader and ExtensionContext, and calls onEnable.
 * Only extensions whose enable succeeded are kept, in load order, and shutdown disables them
 * backwards and closes their loaders. Each context is what its extension calls back into: it reads
 * translations and config from its jar and data folder, registers UI modules and server commands,
 * and asks the Java mod bridge for client probes. visibleModules and submit connect the registered
 * modules to the plug-in's UI, while lastProbes keeps the newest probe result per player across
 * all extensions.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.extensions.api.AuraClientProbeRequest;
import com.telnemex.kingdoms.extensions.api.AuraClientProbeResult;
import com.telnemex.kingdoms.extensions.api.AuraExtension;
import com.telnemex.kingdoms.extensions.api.AuraExtensionCommand;
import com.telnemex.kingdoms.extensions.api.AuraExtensionContext;
import com.telnemex.kingdoms.extensions.api.AuraExtensionModule;
import com.telnemex.kingdoms.extensions.api.AuraUiSubmitContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Loads the extension jars in <dataFolder>/extensions/. Each jar carries aura-extension.yml (id,
 * name, version, main, author.id, author.name, default-language); its main class implements
 * AuraExtension and gets its own context. Extensions are disabled in reverse order on shutdown.
 */
public class ExtensionManager {

    private final Main plugin;
    /**
     * Only contexts whose onEnable returned without throwing; this order drives module listing and
     * the reverse order of shutdown.
     */
    private final List<ExtensionContext> extensions = new ArrayList<>();
    /** The last probe answer per player, shared by every extension. */
    private final Map<UUID, AuraClientProbeResult> lastProbes = new ConcurrentHashMap<>();

    public ExtensionManager(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        File folder = new File(plugin.getDataFolder(), "extensions");
        folder.mkdirs();
        // The suffix test ignores case, so .JAR files load too; listFiles gives null when the
        // folder cannot be listed.
        File[] jars = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Sorted by path so the load order, and with it which jar keeps a repeated id, is the same
        // on every start.
        Arrays.sort(jars);
        for (File jar : jars) {
            ExtensionContext context = null;
            try {
                // The constructor closes its own loader on failure and leaves context null; a
                // failure in onEnable leaves it set, so close also removes any commands registered
                // before the throw.
                context = new ExtensionContext(jar);
                context.instance.onEnable(context);
                extensions.add(context);
                plugin.getLogger().info("Extensao carregada: " + context.id + " " + context.version);
            } catch (Throwable error) {
                plugin.getLogger().warning("Falha ao carregar a extensao " + jar.getName() + ": " + error);
                if (context != null) {
                    context.close();
                }
            }
        }
    }

    public void shutdown() {
        for (int i = extensions.size() - 1; i >= 0; i--) {
            ExtensionContext context = extensions.get(i);
            try {
                // Each failure is logged and the loader is still closed, so one failing extension
                // does not block the rest.
                context.instance.onDisable(context);
            } catch (Throwable error) {
                plugin.getLogger().warning("Falha ao desativar a extensao " + context.id + ": " + error);
            }
            context.close();
        }
        extensions.clear();
        lastProbes.clear();
    }

    /** A UI module with the context of the extension that registered it. */
    public record RegisteredModule(AuraExtensionContext context, AuraExtensionModule module) {
    }

    /** The modules this viewer may see, in the order their extensions loaded and registered them. */
    public List<RegisteredModule> visibleModules(Player viewer, boolean adminViewer) {
        List<RegisteredModule> visible = new ArrayList<>();
        for (ExtensionContext context : extensions) {
            // Values of a LinkedHashMap, so each extension's modules come in registration order.
            for (AuraExtensionModule module : context.modules.values()) {
                if (module.visibleTo(viewer, adminViewer)) {
                    visible.add(new RegisteredModule(context, module));
                }
            }
        }
        return visible;
    }

    /** A module's submit; a failure is logged and reported to the player, as a failing extension command is. */
    public void submit(RegisteredModule entry, Player player, boolean adminViewer, String actionKey, Map<String, String> values) {
        try {
            entry.module().handleSubmit(new AuraUiSubmitContext(plugin, entry.context(), player, adminViewer, actionKey, values));
        } catch (Exception error) {
            entry.context().logger().warning("Falha no modulo " + entry.module().id() + ": " + error);
            player.sendMessage(plugin.tr("extensions.module_failed"));
        }
    }

    private static String colorize(String text) {
        // Translates & colour codes, so "&aok" becomes a green "ok".
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * One per loaded jar; it holds the descriptor fields and is also the AuraExtensionContext
     * passed to the extension's callbacks.
     */
    private final class ExtensionContext implements AuraExtensionContext {
        private final File jar;
        private final URLClassLoader loader;
        private final String id;
        private final String name;
        private final String version;
        private final String authorId;
        private final String authorName;
        private final String defaultLanguage;
        private final AuraExtension instance;
        private final Logger logger;
        private final Map<String, AuraExtensionModule> modules = new LinkedHashMap<>();
        private final List<Command> commands = new ArrayList<>();
        /**
         * Cache of lang files by code that also keeps empty results for missing files, so each
         * code is read from the jar at most once.
         */
        private final Map<String, YamlConfiguration> languages = new HashMap<>();
        private YamlConfiguration config;

        ExtensionContext(File jar) throws Exception {
            this.jar = jar;
            // The plug-in's class loader is the parent, so extension classes resolve the plug-in
            // API and its dependencies.
            this.loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, plugin.getClass().getClassLoader());
            try {
                YamlConfiguration descriptor = jarYaml("aura-extension.yml");
                // Ids are trimmed and lowercased before the empty and duplicate checks, so ids
                // that differ only in case clash.
                id = descriptor.getString("id", "").trim().toLowerCase(Locale.ROOT);
                String main = descriptor.getString("main", "").trim();
                if (id.isEmpty() || main.isEmpty()) {
                    throw new IllegalStateException("aura-extension.yml ausente ou sem id e main");
                }
                // Only extensions already enabled are compared, so with the sorted jars the first
                // one loaded keeps the id.
                for (ExtensionContext other : extensions) {
                    if (other.id.equals(id)) {
                        throw new IllegalStateException("id repetido: " + id);
                    }
                }
                name = descriptor.getString("name", id);
                version = descriptor.getString("version", "");
                authorId = descriptor.getString("author.id", "");
                authorName = descriptor.getString("author.name", "");
                defaultLanguage = descriptor.getString("default-language", "pt-BR");
                // A logger subclass that prefixes each record with [id] and forwards it to the
                // plug-in logger instead of using its own handlers.
                logger = new Logger(plugin.getLogger().getName() + "." + id, null) {
                    @Override
                    public void log(LogRecord record) {
                        record.setMessage("[" + id + "] " + record.getMessage());
                        plugin.getLogger().log(record);
                    }
                };
                // Loads and initialises main through this jar's loader; asSubclass throws when the
                // class does not implement AuraExtension, and a no-argument constructor is
                // required.
                instance = Class.forName(main, true, loader).asSubclass(AuraExtension.class).getDeclaredConstructor().newInstance();
            } catch (Throwable error) {
                // The loader is closed before rethrowing because the caller gets no context to
                // close.
                loader.close();
                throw error;
            }
        }

        /** Removes the commands from the server and closes the class loader. */
        void close() {
            // Removing by value clears every label under which the command map stored these
            // commands, including prefixed ones.
            plugin.getServer().getCommandMap().getKnownCommands().values().removeAll(commands);
            try {
                loader.close();
            } catch (IOException ignored) {
            }
        }

        /** A YAML file from this jar only (not the parent loader); empty when missing or unreadable. */
        private YamlConfiguration jarYaml(String path) {
            URL url = loader.findResource(path);
            if (url != null) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    return YamlConfiguration.loadConfiguration(reader);
                } catch (IOException ignored) {
                }
            }
            return new YamlConfiguration();
        }

        /** From the jar's lang/<active language>.yml, then lang/<default language>.yml. */
        private Object find(String key) {
            // The active language is read on every call, so a change to the plug-in's language
            // applies without reloading the extension.
            Object value = language(activeLanguage()).get(key);
            return value != null ? value : language(defaultLanguage).get(key);
        }

        private YamlConfiguration language(String code) {
            return languages.computeIfAbsent(code, lang -> jarYaml("lang/" + lang + ".yml"));
        }

        @Override public Main plugin() { return plugin; }
        @Override public String extensionId() { return id; }
        @Override public String extensionName() { return name; }
        @Override public String extensionVersion() { return version; }
        @Override public String authorId() { return authorId; }
        @Override public String authorName() { return authorName; }
        @Override public String defaultLanguage() { return defaultLanguage; }
        @Override public File sourceJar() { return jar; }
        @Override public Logger logger() { return logger; }

        @Override
        public String activeLanguage() {
            return plugin.getTranslationManager().activeLanguage();
        }

        @Override
        public File dataFolder() {
            // Recreated on each call if it is missing; it sits beside the jars under
            // extensions/<id>.
            File folder = new File(new File(plugin.getDataFolder(), "extensions"), id);
            folder.mkdirs();
            return folder;
        }

        @Override
        public FileConfiguration config() {
            // Lazy: the first call loads the file through reloadConfig.
            if (config == null) {
                reloadConfig();
            }
            return config;
        }

        @Override
        public void saveConfig() {
            try {
                // config() loads the file first when needed; save writes the values set on this
                // config, and defaults from the jar are written only if they have been copied into
                // it.
                config().save(new File(dataFolder(), "config.yml"));
            } catch (IOException error) {
                logger.warning("Falha ao salvar config.yml: " + error.getMessage());
            }
        }

        /** The data folder's config.yml, with the jar's own config.yml as defaults. */
        @Override
        public void reloadConfig() {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"));
            config.setDefaults(jarYaml("config.yml"));
        }

        @Override
        public void registerModule(AuraExtensionModule module) {
            // putIfAbsent keeps the first module for an id and a duplicate throws; ids only need
            // to be unique within one extension, since each context has its own map.
            if (modules.putIfAbsent(module.id(), module) != null) {
                throw new IllegalArgumentException("modulo repetido: " + module.id());
            }
        }

        @Override
        public void registerCommand(AuraExtensionCommand command) {
            // Wraps the extension command in a Bukkit Command that passes this context along on
            // each call.
            Command bukkitCommand = new Command(command.name()) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    try {
                        return command.execute(sender, label, args, ExtensionContext.this);
                    } catch (Exception error) {
                        logger.warning("Falha no comando /" + label + ": " + error);
                        sender.sendMessage(plugin.tr("extensions.command_failed"));
                        // Returns true so the failure counts as handled once the player has the
                        // failure message.
                        return true;
                    }
                }
            };
            // The plug-in's lowercased name is the fallback prefix for the command's label.
            plugin.getServer().getCommandMap().register(plugin.getName().toLowerCase(Locale.ROOT), bukkitCommand);
            // Tracked so close can unregister it.
            commands.add(bukkitCommand);
        }

        /** Answers unavailable() at once for a player without the mod client; else the bridge answers. */
        @Override
        public void requestClientProbe(Player player, AuraClientProbeRequest request, Consumer<AuraClientProbeResult> listener) {
            // The result is recorded before the listener runs, so lastClientProbe reflects it even
            // when the listener throws, which is only logged.
            Consumer<AuraClientProbeResult> store = result -> {
                lastProbes.put(player.getUniqueId(), result);
                try {
                    listener.accept(result);
                } catch (Throwable error) {
                    logger.warning("Falha ao tratar a sondagem do cliente: " + error);
                }
            };
            // Without the mod client the listener runs synchronously inside this call.
            if (!plugin.getJavaModBridgeManager().isModClient(player)) {
                store.accept(AuraClientProbeResult.unavailable());
                return;
            }
            plugin.getJavaModBridgeManager().requestClientProbe(player, request, store);
        }

        @Override
        public AuraClientProbeResult lastClientProbe(Player player) {
            // The map is shared, so this returns the newest result requested by any extension for
            // the player.
            return lastProbes.getOrDefault(player.getUniqueId(), AuraClientProbeResult.unavailable());
        }

        /** The extension's own lang files (active, then default language), then the plug-in's. */
        @Override
        public String tr(String key, String... replacements) {
            // Non-string values, and keys missing from both lang files, fall back to the plug-in's
            // own translation with the same replacements.
            if (!(find(key) instanceof String template)) {
                return plugin.tr(key, replacements);
            }
            String text = colorize(template);
            // Replacements are name and value pairs: an odd last element is ignored and a null
            // value becomes empty. Colour codes are translated before substitution, so an & inside
            // a value stays literal; tr("k", "n", "5") on "&aHave {n}" yields a green "Have 5".
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                text = text.replace("{" + replacements[i] + "}", replacements[i + 1] == null ? "" : replacements[i + 1]);
            }
            return text;
        }

        @Override
        public List<String> trList(String key) {
            Object value = find(key);
            if (value instanceof List<?> lines) {
                // Each list entry is turned into text with String.valueOf and then colorized.
                return lines.stream().map(line -> colorize(String.valueOf(line))).toList();
            }
            // A single string becomes a one-line list; any other value falls back to the plug-in's
            // list.
            return value instanceof String line ? List.of(colorize(line)) : plugin.trList(key);
        }
    }
}

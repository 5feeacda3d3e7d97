/*
 * Until reload() runs, messages is empty and tr returns every key unchanged. reload picks the
 * language, copies the bundled file into the data folder when it is absent, and sets the bundled
 * copy as defaults, so a key missing from the edited file still resolves. tr and trList translate
 * &-colour codes; tr also fills in {name} placeholders.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Resolves message keys from lang/<language>.yml in the data folder, backed by the bundled copy of
 * that language; a key with no entry comes back as the key.
 */
public class TranslationManager {
    private static final String DEFAULT_LANGUAGE = "pt-BR";

    private final Main plugin;
    private String language = DEFAULT_LANGUAGE;
    private YamlConfiguration messages = new YamlConfiguration();

    public TranslationManager(Main plugin) {
        this.plugin = plugin;
    }

    /** Re-reads the config key "language" (only en-US, any case, is English) and loads its file. */
    public void reload() {
        // The value is trimmed and compared ignoring case: "EN-us " gives en-US, and any other
        // value, such as "es-ES", gives pt-BR.
        language = "en-US".equalsIgnoreCase(plugin.getConfig().getString("language", DEFAULT_LANGUAGE).trim())
                ? "en-US" : DEFAULT_LANGUAGE;
        String path = "lang/" + language + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            // With replace false an existing file is never overwritten, so admin edits survive a
            // reload.
            plugin.saveResource(path, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
        // get() falls through to these defaults for keys the data-folder file lacks.
        messages.setDefaults(loadBundled(path));
    }

    public String activeLanguage() {
        return language;
    }

    /** Replacements are name/value pairs: {name} becomes value; a trailing unpaired name is ignored. */
    public String tr(String key, String... replacements) {
        // A list, a section or a missing value all return the key itself.
        if (!(messages.get(key) instanceof String template)) {
            return key;
        }
        // Colour codes are translated before substitution, so & codes inside replacement values
        // stay literal.
        String text = colorize(template);
        // tr(k, "a", "1", "b") replaces {a} with 1 and ignores the lone "b"; a null value becomes
        // "".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace("{" + replacements[i] + "}", replacements[i + 1] == null ? "" : replacements[i + 1]);
        }
        return text;
    }

    public List<String> trList(String key) {
        Object value = messages.get(key);
        if (value instanceof String line) {
            return List.of(colorize(line));
        }
        if (!(value instanceof List<?> lines)) {
            return List.of(key);
        }
        List<String> result = new ArrayList<>();
        for (Object line : lines) {
            result.add(colorize(String.valueOf(line)));
        }
        return result;
    }

    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private YamlConfiguration loadBundled(String path) {
        // A language with no bundled copy gets empty defaults.
        InputStream stream = plugin.getResource(path);
        if (stream == null) {
            return new YamlConfiguration();
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            return new YamlConfiguration();
        }
    }
}

// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML; an ItemStack is written as a map tagged "==: org.bukkit.inventory.ItemStack". */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        load.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = new LinkedHashMap<>();
        getValues(false).forEach((k, v) -> values.put(k, toPlain(v)));
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    private static Object toPlain(Object v) {
        if (v instanceof ConfigurationSection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            s.getValues(false).forEach((k, x) -> out.put(k, toPlain(x)));
            return out;
        }
        // Only ItemStack gets the "==" tag here, while Bukkit tags every ConfigurationSerializable
        // value.
        if (v instanceof ItemStack item) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(TYPE_KEY, ItemStack.class.getName());
            item.serialize().forEach((k, x) -> out.put(k, toPlain(x)));
            return out;
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), toPlain(x)));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(x -> out.add(toPlain(x)));
            return out;
        }
        if (v instanceof Object[] arr) return toPlain(java.util.Arrays.asList(arr));
        if (v instanceof Enum<?> e) return e.name();
        return v;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        map.clear();
        // A top level that is not a map leaves the configuration empty here, while Bukkit throws
        // InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> m) {
            m.forEach((k, v) -> set(String.valueOf(k), fromPlain(v)));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object fromPlain(Object v) {
        if (v instanceof Map<?, ?> m) {
            // Only the ItemStack tag is read back, and other tagged maps stay plain maps, while
            // Bukkit deserializes any registered type.
            if (ItemStack.class.getName().equals(m.get(TYPE_KEY))) return ItemStack.deserialize((Map<String, Object>) m);
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), fromPlain(x)));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(x -> out.add(fromPlain(x)));
            return out;
        }
        return v;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}

// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.FileConfiguration;

/** A section of dotted paths; values missing here fall back to the root's defaults. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;

    protected MemorySection() {
        this.parent = null;
        this.path = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private FileConfiguration root() {
        MemorySection s = this;
        while (s.parent != null) s = s.parent;
        return s instanceof FileConfiguration f ? f : null;
    }

    private boolean copyDefaults() {
        FileConfiguration root = root();
        return root != null && root.options().copyDefaults();
    }

    private ConfigurationSection defaultSection() {
        FileConfiguration root = root();
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null) return null;
        return path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
    }

    private Object defaultValue(String p) {
        FileConfiguration root = root();
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(path.isEmpty() ? p : path + "." + p);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(this, "", deep, out);
        ConfigurationSection defaults = copyDefaults() ? defaultSection() : null;
        if (defaults != null) {
            defaults.getValues(deep).forEach(out::putIfAbsent);
        }
        return out;
    }

    private static void collect(MemorySection s, String prefix, boolean deep, Map<String, Object> out) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection child) collect(child, prefix + e.getKey() + ".", true, out);
        }
    }

    @Override public boolean contains(String p) { return get(p) != null; }

    public boolean isSet(String p) {
        return copyDefaults() ? contains(p) : get(p, null) != null;
    }

    @Override public Object get(String p) { return get(p, defaultValue(p)); }

    private Object get(String p, Object def) {
        if (p == null) return def;
        if (p.isEmpty()) return this;
        MemorySection s = this;
        // Paths always split on a dot here, while Bukkit reads the separator from the root's
        // options.
        String[] parts = p.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection child)) return def;
            s = child;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    @Override
    public void set(String p, Object value) {
        MemorySection s = this;
        String[] parts = p.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection)) {
                if (value == null) return;
                s.map.put(parts[i], new MemorySection(s, parts[i]));
            }
            s = (MemorySection) s.map.get(parts[i]);
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            s.map.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(s, key);
            s.map.put(key, child);
            // A Map value becomes a nested section here, while Bukkit's set stores the Map itself.
            m.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            s.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String p) {
        set(p, new LinkedHashMap<>());
        return (ConfigurationSection) get(p, null);
    }

    @Override public String getString(String p) {
        Object d = defaultValue(p);
        return getString(p, d == null ? null : String.valueOf(d));
    }
    @Override public String getString(String p, String def) {
        Object v = get(p, def);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }
    @Override public int getInt(String p) { return getInt(p, defaultValue(p) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String p) { return getBoolean(p, defaultValue(p) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String p) { return getDouble(p, defaultValue(p) instanceof Number n ? n.doubleValue() : 0); }
    @Override public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public long getLong(String p) { return getLong(p, defaultValue(p) instanceof Number n ? n.longValue() : 0); }
    @Override public long getLong(String p, long def) { return get(p, def) instanceof Number n ? n.longValue() : def; }
    private List<?> getList(String p) { return getList(p, defaultValue(p) instanceof List<?> l ? l : null); }
    @Override public List<?> getList(String p, List<?> def) { return get(p, def) instanceof List<?> l ? l : def; }

    @Override
    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(p);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(p);
        if (list != null) {
            for (Object o : list) {
                // Character entries are dropped here, while Bukkit adds their character codes.
                if (o instanceof Number n) {
                    out.add(n.intValue());
                } else if (o instanceof String s) {
                    try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) { }
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String p) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(p);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add(m);
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return defaultValue(p) instanceof ConfigurationSection ? createSection(p) : null;
    }

    public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }
    @Override public org.bukkit.inventory.ItemStack getItemStack(String p) { return get(p) instanceof org.bukkit.inventory.ItemStack i ? i : null; }
}

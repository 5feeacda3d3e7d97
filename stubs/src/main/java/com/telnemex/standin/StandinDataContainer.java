// Stand-in for the Paper server: a plain implementation behind the API the plug-in calls.
package com.telnemex.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandinDataContainer implements PersistentDataContainer {
    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type is ignored and the value is stored as passed, whereas Bukkit converts it with
        // the type to its primitive form before storing.
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return get(key, type) != null;
    }

    /** Values read back from YAML come as Integer or String; they are converted to the asked type. */
    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        Class<C> c = type.getComplexType();
        if (v instanceof Number n && c == Byte.class) v = n.byteValue();
        return c.isInstance(v) ? c.cast(v) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C v = get(key, type);
        return v == null ? defaultValue : v;
    }

    @Override public void remove(NamespacedKey key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof StandinDataContainer d && d.normalized().equals(normalized()); }
    @Override public int hashCode() { return normalized().hashCode(); }

    /** Numbers as long, so a byte read back from YAML as an int still matches. */
    private Map<NamespacedKey, Object> normalized() {
        Map<NamespacedKey, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof Number n && !(v instanceof Double || v instanceof Float) ? (Object) n.longValue() : v));
        return out;
    }

    StandinDataContainer copy() {
        StandinDataContainer c = new StandinDataContainer();
        c.values.putAll(values);
        return c;
    }

    Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.asString(), v));
        return out;
    }

    static StandinDataContainer deserialize(Map<?, ?> map) {
        StandinDataContainer c = new StandinDataContainer();
        map.forEach((k, v) -> {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(k));
            if (key != null) c.values.put(key, v);
        });
        return c;
    }
}

// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    /**
     * Unlike Bukkit's NamespacedKey, neither constructor here checks the allowed characters;
     * Bukkit's throws IllegalArgumentException for an invalid namespace or key.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** "ns:key" or "key" (minecraft namespace); null when malformed. */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) return null;
        String[] parts = string.split(":", -1);
        if (parts.length > 2 || parts[parts.length - 1].isEmpty()) return null;
        String ns = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT;
        String value = parts[parts.length - 1];
        if (!ns.matches("[a-z0-9._-]+") || !value.matches("[a-z0-9/._-]+")) return null;
        return new NamespacedKey(ns, value);
    }

    public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return asString().hashCode(); }
}

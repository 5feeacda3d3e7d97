// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> raw;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        this.raw = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
    }

    /**
     * A missing key gives the string "null" here, while Bukkit rejects a description that lacks
     * name, version or main.
     */
    public String getName() { return String.valueOf(raw.get("name")); }
    public String getVersion() { return String.valueOf(raw.get("version")); }
    public String getMain() { return String.valueOf(raw.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = raw.get("commands");
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (commands instanceof Map<?, ?> map) {
            map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        return out;
    }
}

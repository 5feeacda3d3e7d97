// Stand-in for Geyser/floodgate: the players the host joined as Bedrock, the forms shown to them
// (printed, answered by the host) and the Geyser events fired to the plug-in.
package com.telnemex.standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.Form;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.bedrock.ClientEmoteEvent;
import org.geysermc.geyser.api.event.bedrock.SessionSkinApplyEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomBlocksEvent;
import org.geysermc.geyser.api.skin.Cape;
import org.geysermc.geyser.api.skin.Skin;
import org.geysermc.geyser.api.skin.SkinData;
import org.geysermc.geyser.api.skin.SkinGeometry;

public final class BedrockStandin {
    private static final Map<UUID, GeyserConnection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Form> FORMS = new ConcurrentHashMap<>();

    private BedrockStandin() {
    }

    /** Makes the plug-ins "Geyser-Spigot" and "floodgate" present and enabled (data folders under pluginsDir). */
    public static void install(Path pluginsDir) {
        for (String name : List.of("Geyser-Spigot", "floodgate")) {
            JavaPlugin plugin = new JavaPlugin() { };
            plugin.init(Bukkit.getServer(), new PluginDescriptionFile(new ByteArrayInputStream(
                    ("name: " + name + "\nversion: standin\nmain: none\n").getBytes(StandardCharsets.UTF_8))),
                    pluginsDir.resolve(name).toFile(), BedrockStandin.class.getClassLoader());
            plugin.setEnabled(true);
            ((StandinPluginManager) Bukkit.getPluginManager()).plugins.put(name, plugin);
        }
    }

    /** Registers a joined player as Bedrock; Geyser then applies its skin off the main thread, as it does. */
    public static void join(UUID uuid, String name) {
        String bedrockName = name.startsWith(".") ? name.substring(1) : name;
        CONNECTIONS.put(uuid, new GeyserConnection(name, bedrockName, uuid,
                Long.toUnsignedString(uuid.getLeastSignificantBits()), "ANDROID", "pt_BR", "TOUCH", "CLASSIC"));
        SkinData original = new SkinData(new Skin("bedrock-default", new byte[0]),
                new Cape("", "no-cape", new byte[0], true), SkinGeometry.WIDE);
        Thread skin = new Thread(() -> {
            SessionSkinApplyEvent event = fire(new SessionSkinApplyEvent(name, uuid, false, original));
            StandinServer.print("[geyser " + name + "] ", "skin applied: " + event.skinData().skin().textureId());
        }, "geyser-skin-" + bedrockName);
        skin.setDaemon(true);
        skin.start();
    }

    public static void quit(UUID uuid) {
        CONNECTIONS.remove(uuid);
        FORMS.remove(uuid);
    }

    public static boolean isBedrock(UUID uuid) {
        return uuid != null && CONNECTIONS.containsKey(uuid);
    }

    public static List<GeyserConnection> connections() {
        return new ArrayList<>(CONNECTIONS.values());
    }

    /** Shows a form: records it as the player's open form (replacing any other) and prints it. */
    public static boolean show(UUID uuid, Form form) {
        GeyserConnection connection = uuid == null ? null : CONNECTIONS.get(uuid);
        if (connection == null) {
            return false;
        }
        FORMS.put(uuid, form);
        StandinServer.print("[form " + connection.javaUsername() + "] ", StandinServer.plain(form.describe()));
        return true;
    }

    /** Answers the player's open form: a button number, the inputs separated by ';', or null to close it. */
    public static boolean answer(UUID uuid, String typed) {
        Form form = uuid == null ? null : FORMS.remove(uuid);
        if (form == null) {
            return false;
        }
        form.answer(typed);
        return true;
    }

    /** Fires a client emote as Geyser does when a Bedrock player plays one. */
    public static boolean emote(UUID uuid, String emoteId) {
        GeyserConnection connection = uuid == null ? null : CONNECTIONS.get(uuid);
        if (connection != null) {
            fire(new ClientEmoteEvent(connection, emoteId));
        }
        return connection != null;
    }

    /** Fires the custom block definition Geyser runs once at its start. */
    public static void defineCustomBlocks() {
        GeyserDefineCustomBlocksEvent event = fire(new GeyserDefineCustomBlocksEvent());
        StandinServer.print("[geyser] ", "custom blocks: " + event.blocks().size() + ", state overrides: " + event.overrides().size());
    }

    private static <T> T fire(T event) {
        return GeyserApi.api().eventBus().fire(event);
    }
}

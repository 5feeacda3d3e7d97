package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telnemex.kingdoms.extensions.api.AuraExtension;
import com.telnemex.kingdoms.extensions.api.AuraExtensionCommand;
import com.telnemex.kingdoms.extensions.api.AuraExtensionContext;
import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class ExtensionTest extends PluginTestBase {

    public static class Greeter implements AuraExtension {
        @Override
        public void onEnable(AuraExtensionContext context) {
            context.registerCommand(command("ola", (sender, ctx) -> sender.sendMessage(ctx.tr("greeting", "player", sender.getName()))));
        }
    }

    public static class Broken implements AuraExtension {
        @Override
        public void onEnable(AuraExtensionContext context) {
            context.registerCommand(command("quebrado", (sender, ctx) -> sender.sendMessage("never")));
            throw new IllegalStateException("broken on purpose");
        }
    }

    private interface Body {
        void run(CommandSender sender, AuraExtensionContext context);
    }

    private static AuraExtensionCommand command(String name, Body body) {
        return new AuraExtensionCommand() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public boolean execute(CommandSender sender, String label, String[] args, AuraExtensionContext context) {
                body.run(sender, context);
                return true;
            }
        };
    }

    private void installExtension(String file, String id, Class<?> main, String greeting) throws Exception {
        File folder = new File(plugin.getDataFolder(), "extensions");
        folder.mkdirs();
        Map<String, String> entries = Map.of(
                "aura-extension.yml", "id: " + id + "\nversion: '1.0'\nmain: " + main.getName() + "\n",
                "lang/pt-BR.yml", "greeting: '&aOla, {player}! " + greeting + "'\n");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, file)))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void restart() throws Exception {
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
    }

    @Test
    void extensionCommandAnswersWithItsOwnTranslation() throws Exception {
        installExtension("hello.jar", "hello", Greeter.class, "Vindo da extensao.");
        restart();
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        server.command(steve, "/ola");
        assertEquals("Ola, Steve! Vindo da extensao.", last(steve));
    }

    @Test
    void failingExtensionIsRolledBackAndOthersStillLoad() throws Exception {
        installExtension("a-broken.jar", "broken", Broken.class, "");
        installExtension("b-hello.jar", "hello", Greeter.class, "Ainda aqui.");
        restart();
        assertNull(server.getCommandMap().getCommand("quebrado"));
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        server.command(steve, "/ola");
        assertEquals("Ola, Steve! Ainda aqui.", last(steve));

        server.getPluginManager().disablePlugin(plugin);
        assertNull(server.getCommandMap().getCommand("ola"));
    }
}

/*
 * Builds extension jars in the plugin's extensions folder at test time and restarts the server
 * with Bedrock support. It then checks what the loaded extensions add: a command that answers from
 * the jar's own language file, rollback of an extension whose enable step throws, and modules
 * shown in the Bedrock menu that receive submitted form values. The jars hold only a descriptor
 * and a language file. Their main entries name the nested classes below, which are already on the
 * test classpath.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.kingdoms.extensions.api.AuraExtension;
import com.telnemex.kingdoms.extensions.api.AuraExtensionCommand;
import com.telnemex.kingdoms.extensions.api.AuraExtensionContext;
import com.telnemex.kingdoms.extensions.api.AuraExtensionModule;
import com.telnemex.kingdoms.extensions.api.AuraExtensionScreen;
import com.telnemex.kingdoms.extensions.api.AuraUiField;
import com.telnemex.kingdoms.extensions.api.AuraUiSubmitContext;
import com.telnemex.standin.StandinPlayer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ExtensionTest extends PluginTestBase {

    public static class Greeter implements AuraExtension {
        @Override
        public void onEnable(AuraExtensionContext context) {
            // The reply text comes from the jar's lang/pt-BR.yml greeting, with the sender's name
            // filled into {player}.
            context.registerCommand(command("ola", (sender, ctx) -> sender.sendMessage(ctx.tr("greeting", "player", sender.getName()))));
        }
    }

    public static class Broken implements AuraExtension {
        @Override
        public void onEnable(AuraExtensionContext context) {
            // Registers a command before failing, so the test can check that the failed enable
            // leaves no command behind.
            context.registerCommand(command("quebrado", (sender, ctx) -> sender.sendMessage("never")));
            throw new IllegalStateException("broken on purpose");
        }
    }

    /** "Nota" for everyone (a label, an input and a toggle) and the admin-only "Painel", whose button fails. */
    public static class Notes implements AuraExtension {
        @Override
        public void onEnable(AuraExtensionContext context) {
            context.registerModule(module("nota", false, AuraExtensionScreen.simple("Nota", "", AuraUiField.label("Escreva"),
                    AuraUiField.input("texto", "Texto", "", "antes"), AuraUiField.toggle("alto", "Alto", false))));
            // Only this module is admin-only, and its single button is the one whose submit
            // throws.
            context.registerModule(module("painel", true, AuraExtensionScreen.simple("Painel", "", AuraUiField.button("limpar", "Limpar", ""))));
        }
    }

    /** The plain title is the id, so the menu shows the screen's title only through title(context). */
    private static AuraExtensionModule module(String id, boolean adminOnly, AuraExtensionScreen screen) {
        return new AuraExtensionModule() {
            @Override public String id() { return id; }
            @Override public String title() { return id; }
            @Override public String title(AuraExtensionContext context) { return screen.title(); }
            @Override public String description() { return ""; }
            @Override public String iconKey() { return ""; }
            @Override public boolean adminOnly() { return adminOnly; }

            // Every viewer gets the same screen instance, whatever their admin status.
            @Override
            public AuraExtensionScreen buildScreen(Player viewer, boolean adminViewer, AuraExtensionContext context) {
                return screen;
            }

            @Override
            public void handleSubmit(AuraUiSubmitContext submit) {
                // A press of the "limpar" button fails on purpose. Any other submit echoes the
                // values map back to the player, as in {texto=depois, alto=true}.
                if (submit.actionIs("limpar")) {
                    throw new IllegalStateException("fails on purpose");
                }
                submit.player().sendMessage(submit.values().toString());
            }
        };
    }

    private interface Body {
        void run(CommandSender sender, AuraExtensionContext context);
    }

    /**
     * Wraps a lambda body as an extension command with the given name that always returns true and
     * ignores label and arguments.
     */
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

    /**
     * Writes a jar named file into the data folder's extensions directory. The jar holds an
     * aura-extension.yml with the id, version '1.0' and main class name, and a pt-BR greeting of
     * "&aOla, {player}! " followed by the given text. An earlier jar with the same file name is
     * overwritten.
     */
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

    /** With Geyser and floodgate present, for the Bedrock menu. */
    private void restart() throws Exception {
        server.stop();
        startWithGeyser();
    }

    @Test
    void extensionCommandAnswersWithItsOwnTranslation() throws Exception {
        installExtension("hello.jar", "hello", Greeter.class, "Vindo da extensao.");
        restart();
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        server.command(steve, "/ola");
        // The expected line has no leading &a colour code, although the language entry starts with
        // one.
        assertEquals("Ola, Steve! Vindo da extensao.", last(steve));
    }

    @Test
    void failingExtensionIsRolledBackAndOthersStillLoad() throws Exception {
        installExtension("a-broken.jar", "broken", Broken.class, "");
        installExtension("b-hello.jar", "hello", Greeter.class, "Ainda aqui.");
        restart();
        // The command the broken extension registered before throwing is gone from the command
        // map.
        assertNull(server.getCommandMap().getCommand("quebrado"));
        StandinPlayer steve = loggedIn("Steve");
        steve.setOp(true);
        server.command(steve, "/ola");
        assertEquals("Ola, Steve! Ainda aqui.", last(steve));

        // Disabling the plugin also removes the commands that extensions registered.
        server.getPluginManager().disablePlugin(plugin);
        assertNull(server.getCommandMap().getCommand("ola"));
    }

    /** Opens /menu as a Bedrock player, picks the button shown as "[n] label" and returns the module's form. */
    private String openModule(StandinPlayer player, String label) {
        server.command(player, "/menu");
        String menu = form(player);
        // A button reads like "[11] Nota". The index found points at the closing bracket, and the
        // text between the last '[' before it and that bracket is the number sent as the answer.
        // index > 0 also fails the test when the label is missing.
        int index = menu.indexOf("] " + label);
        assertTrue(index > 0, menu);
        answer(player, menu.substring(menu.lastIndexOf('[', index) + 1, index));
        return form(player);
    }

    @Test
    void moduleIsListedInTheBedrockMenuAndGetsTheSubmittedValues() throws Exception {
        installExtension("notes.jar", "notes", Notes.class, "");
        restart();
        StandinPlayer steve = bedrock("Steve");
        server.command(steve, "/menu");
        // The extension's module is the last entry in the menu.
        assertTrue(form(steve).endsWith("| [11] Nota"), form(steve));
        assertEquals("Nota: Escreva | <Texto = antes> | <Alto (true/false) = false>", openModule(steve, "Nota"));
        // Values are answered in field order and separated by ';'. The label takes no value, so
        // "depois" fills the input and "true" fills the toggle.
        answer(steve, "depois;true");
        assertEquals("{texto=depois, alto=true}", last(steve));

        // Operator status is needed before the admin-only panel can be opened.
        steve.setOp(true);
        assertEquals("Painel: [0] Limpar", openModule(steve, "Painel"));
        answer(steve, "0");
        // The button's exception does not end the test; the player receives the module failure
        // message.
        assertEquals(text("extensions.module_failed"), last(steve));
    }
}

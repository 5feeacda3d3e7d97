/*
 * Tests the module gate and the /aurasetup commands that switch systems on and off. Each module
 * key maps to a modules.<key> entry in config.yml and to a manager that pauses or resumes with it.
 * The gate refuses commands from disabled modules, commands the player's group does not allow, and
 * namespaced forms, and it hides them from the command list sent to the client. The tests also
 * cover reloading edited config, an operator's first-run setup (language, then login, then world
 * border), and permission groups read from aura-permissions.yml that change with VIP status.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ModulesTest extends PluginTestBase {

    /**
     * Logs in first and grants op afterwards, so the account is authenticated before it becomes an
     * operator.
     */
    private StandinPlayer owner() throws Exception {
        StandinPlayer owner = loggedIn("Owner");
        owner.setOp(true);
        return owner;
    }

    @Test
    void gateRefusesWhatARestrictedPlayerMayNotUse() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        // commandsSent is the command list the client received: saldo is shown to a plain player
        // and setvip is not.
        assertTrue(steve.commandsSent().contains("saldo"));
        assertFalse(steve.commandsSent().contains("setvip"));
        // command returns false when refused; the namespaced form of an allowed command is refused
        // too, with its own message.
        assertFalse(server.command(steve, "/setvip Steve essencia"));
        assertEquals(text("general.command_unavailable"), last(steve));
        assertFalse(server.command(steve, "/auraessentials:saldo"));
        assertEquals(text("general.use_without_namespace"), last(steve));

        StandinPlayer owner = owner();
        // After the owner turns sethome off, the plain player is refused and loses it from the
        // command list, while the owner's own /sethome still works here.
        server.command(owner, "/aurasetup off sethome");
        assertFalse(server.command(steve, "/sethome casa"));
        assertEquals(text("general.system_disabled"), last(steve));
        assertFalse(steve.commandsSent().contains("sethome"));
        server.command(owner, "/sethome casa");
        assertEquals(List.of("casa"), plugin.getHomeManager().listHomes(owner.getUniqueId()));
    }

    @Test
    void switchedModuleIsSavedGatedAndItsManagerStopsAndStarts() throws Exception {
        StandinPlayer owner = owner();
        StandinPlayer steve = loggedIn("Steve");
        // The state word may come after the module name; the reply is module_changed with the
        // [AuraSetup] prefix, and config.yml changes at once.
        server.command(owner, "/aurasetup cla off");
        assertEquals("[AuraSetup] " + text("aurasetup.module_changed", "title", text("modules.cla.title"),
                "changed", text("aurasetup.now_is"), "state", text("aurasetup.state_disabled")), last(owner));
        assertFalse(plugin.getConfig().getBoolean("modules.cla"));
        server.command(steve, "/cla info");
        assertEquals(text("general.system_disabled"), last(steve));
        // toggle with no state flips the current one, so cla is back on and a player without a
        // clan gets no_clan instead of system_disabled.
        server.command(owner, "/aurasetup toggle cla");
        server.command(steve, "/cla info");
        assertEquals(text("commands.cla.no_clan"), last(steve));

        server.command(owner, "/aurasetup off clearlag");
        // While clearlag is off, its countdown stays the same across 60 ticks; turning it back on
        // makes it count down again.
        int frozen = plugin.getClearLagManager().getSecondsRemaining();
        server.tick(60);
        assertEquals(frozen, plugin.getClearLagManager().getSecondsRemaining());
        server.command(owner, "/aurasetup on clearlag");
        server.tick(60);
        assertTrue(plugin.getClearLagManager().getSecondsRemaining() < frozen);

        // Turning login off marks a player who is online but never logged in as authenticated.
        StandinPlayer bob = server.join("Bob");
        server.command(owner, "/aurasetup toggle login off");
        assertTrue(plugin.getAuthManager().isAuthenticated(bob.getUniqueId()));
    }

    @Test
    void reloadRereadsEditedStatesAndBadInputIsReported() throws Exception {
        StandinPlayer owner = owner();
        // An unknown module is reported by name; an unknown state word is rejected and leaves loja
        // enabled.
        server.command(owner, "/aurasetup toggle nada");
        assertTrue(owner.messages().contains("[AuraSetup] " + text("aurasetup.module_not_found", "module", "nada")));
        server.command(owner, "/aurasetup toggle loja talvez");
        assertEquals("[AuraSetup] " + text("aurasetup.invalid_state"), last(owner));
        assertTrue(plugin.getModuleToggleManager().isEnabled("loja"));

        // Changes made directly in config.yml take effect on /aurasetup reload, which here also
        // stops the protection area manager.
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("modules.protecao", false);
        config.save(file);
        server.command(owner, "/aurasetup reload");
        assertFalse(plugin.getModuleToggleManager().isEnabled("protecao"));
        assertFalse(plugin.getProtectionAreaManager().isEnabled());
    }

    @Test
    void ownerFirstRunSetupAsksLanguageBeforeLoginThenBorder() throws Exception {
        // Op is given to the offline profile before joining, and the language prompt goes to this
        // account but not to the plain player.
        server.offline("Owner").setOp(true);
        StandinPlayer owner = server.join("Owner");
        StandinPlayer steve = server.join("Steve");
        server.tick(5);
        assertTrue(owner.messages().contains(text("setup.language_prompt")), owner.messages()::toString);
        assertFalse(steve.messages().contains(text("setup.language_prompt")));

        // Border setup before a language is chosen leaves borders.enabled false.
        server.command(owner, "/aurasetup border on");
        assertFalse(plugin.getConfig().getBoolean("borders.enabled"));
        server.command(owner, "/aurasetup language klingon");
        assertTrue(owner.messages().contains(text("setup.invalid_language", "input", "klingon")));
        // Choosing english changes the login command sent to the client from registrar to
        // register.
        server.command(owner, "/aurasetup language english");
        assertEquals(text("setup.border_after_login"), last(owner));
        assertTrue(owner.commandsSent().contains("register") && !owner.commandsSent().contains("registrar"));

        // After registering, border on finishes the setup, sets the world border to 8000 and
        // records completion in config.
        server.command(owner, "/register senha123 senha123");
        server.command(owner, "/aurasetup border on");
        assertEquals(text("setup.completed"), last(owner));
        assertEquals(8000.0, server.getWorld("world").getWorldBorder().getSize());
        assertTrue(plugin.getConfig().getBoolean("setup.onboarding.completed"));
    }

    @Test
    void permissionGroupsFollowTheVipStatus() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        server.stop();
        // The permissions file is written while the server is stopped, so the restart loads two
        // groups: default with three allowed commands, and vip, which adds sethome.
        YamlConfiguration data = new YamlConfiguration();
        data.set("groups", List.of(
                Map.of("key", "default", "label", "Jogadores", "allowedCommands", List.of("registrar", "entrar", "saldo"),
                        "visibleCommands", List.of("saldo")),
                Map.of("key", "vip", "label", "VIP", "allowedCommands", List.of("sethome"), "visibleCommands", List.of("sethome"))));
        data.save(new File(plugin.getDataFolder(), "aura-permissions.yml"));
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();

        steve = server.join("Steve");
        server.command(steve, "/entrar senha123");
        assertTrue(server.command(steve, "/saldo"));
        assertFalse(server.command(steve, "/sethome casa"));
        assertEquals(text("general.command_unavailable"), last(steve));
        // VIP given from the console shows on the next join: sethome is then listed and allowed.
        server.console("setvip Steve essencia");
        server.quit(steve);
        steve = server.join("Steve");
        server.command(steve, "/entrar senha123");
        assertTrue(steve.commandsSent().contains("sethome"));
        server.command(steve, "/sethome casa");
        assertEquals(text("commands.sethome.defined", "home", "casa"), last(steve));
    }
}

/*
 * Exercises the bridge between the server and a client mod on the auraclient:bridge plugin
 * channel, where each message is one UTF-8 text line. The server opens with hello, the client
 * answers hello:1.0, and the server then sends auth state, the enabled feature keys and requests
 * to open screens. Tests also cover binding an Ed25519 device key and logging in by signing a
 * server challenge. They check that clients with no handshake are kicked when the mod is required,
 * and that players without it get a one-time hint.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class ModBridgeTest extends PluginTestBase {

    private static final String CHANNEL = "auraclient:bridge";

    /**
     * Delivers a line as if the client had sent it on the bridge channel.
     */
    private void fromClient(StandinPlayer player, String line) {
        server.pluginMessage(player, CHANNEL, line.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Messages sent to the client are recorded in the player's event log in this bracketed form,
     * so a match means that exact line was sent.
     */
    private static boolean got(StandinPlayer player, String line) {
        return player.events().contains("[plugin-message " + player.getName() + " " + CHANNEL + "] " + line);
    }

    /**
     * Signs the UTF-8 bytes of text with the private key and returns the signature in Base64, the
     * form a proof: line carries.
     */
    private static String signed(KeyPair keys, String text) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    void modClientGetsHandshakeAuthStateAndModScreens() throws Exception {
        StandinPlayer steve = server.join("Steve");
        // One tick lets the hello that follows the join go out.
        server.tick(1);
        assertTrue(got(steve, "hello"));
        fromClient(steve, "hello:1.0");
        // An unregistered player is told to register; registering then sends authenticated and the
        // enabled feature list.
        assertTrue(got(steve, "auth:register"));
        server.command(steve, "/registrar senha123 senha123");
        assertTrue(got(steve, "auth:authenticated"));
        assertTrue(got(steve, "features:loja,shop_chest,missao,npc,holograma,keys_timer,clearlag,discord,cla,terreno,"
                + "protecao,login,chat,combatlog,duelo,graveto,lobby_spawn,pvp_state,rtp,skin,regras,ajuda,sethome,warp,"
                + "tpa,back,kit,saldo_pix,vip_cargo,autopickup,border,blocked_items,vanish"), steve.events()::toString);
        server.command(steve, "/menu");
        assertTrue(got(steve, "open:menu"), steve.events()::toString);

        // With duelo switched off, the feature list from the next handshake leaves it out.
        plugin.getModuleToggleManager().setEnabled("duelo", false);
        server.quit(steve);
        steve = server.join("Steve");
        fromClient(steve, "hello:1.0");
        server.command(steve, "/entrar senha123");
        assertTrue(steve.events().stream().anyMatch(e -> e.contains("] features:loja,") && !e.contains("duelo")),
                steve.events()::toString);

        // This session sends no hello, so /menu is refused with a message that the mod is needed,
        // and no open:menu is sent.
        server.quit(steve);
        steve = server.join("Steve");
        server.command(steve, "/entrar senha123");
        server.command(steve, "/menu");
        assertTrue(steve.messages().contains(text("access.menu_mod_required")), steve.messages()::toString);
    }

    @Test
    void boundDeviceLogsInWithItsSignedChallengeOnly() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        StandinPlayer steve = loggedIn("Steve");
        fromClient(steve, "hello:1.0");
        // The bind is sent while logged in, and the stored key equals the Base64 of the encoded
        // public key that was sent.
        fromClient(steve, "bind:" + publicKey);
        assertEquals(publicKey, plugin.getAuthManager().getBoundDevicePublicKey(steve.getUniqueId()));
        server.quit(steve);

        steve = server.join("Steve");
        fromClient(steve, "hello:1.0");
        // The challenge is the text after challenge: in the first such line of the new session.
        String challenge = steve.events().stream().filter(e -> e.contains("] challenge:")).findFirst().orElseThrow()
                .split("challenge:")[1];
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // A bind from a session that is not yet authenticated does not replace the stored key, and
        // a proof signed with that other key does not log in.
        fromClient(steve, "bind:" + Base64.getEncoder().encodeToString(other.getPublic().getEncoded()));
        fromClient(steve, "proof:" + signed(other, challenge));
        assertEquals(publicKey, plugin.getAuthManager().getBoundDevicePublicKey(steve.getUniqueId()));
        assertFalse(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        // The signature from the key bound earlier logs the player in, with the usual login
        // message and the bridge auth line.
        fromClient(steve, "proof:" + signed(keys, challenge));
        assertTrue(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        assertTrue(steve.messages().contains(text("auth.login.success")));
        assertTrue(got(steve, "auth:authenticated"));
    }

    @Test
    void requiredModKicksPlayersWithoutHandshakeAfterTimeout() throws Exception {
        // The gate settings are saved and the server restarted before anyone joins, so the new
        // settings are loaded when it starts.
        plugin.getConfig().set("modGate.requireAuraClient", true);
        plugin.getConfig().set("modGate.handshakeTimeoutTicks", 5);
        plugin.saveConfig();
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();

        StandinPlayer steve = server.join("Steve");
        StandinPlayer alex = server.join("Alex");
        fromClient(alex, "hello:1.0");
        // With handshakeTimeoutTicks at 5, the player who sent no hello is still online after 19
        // ticks and kicked by tick 21; the player who sent hello stays.
        server.tick(19);
        assertTrue(steve.isOnline());
        server.tick(2);
        assertFalse(steve.isOnline());
        assertTrue(steve.events().contains("[kick Steve] " + plugin.auraClientRequiredKickMessage()), steve.events()::toString);
        assertTrue(alex.isOnline());
    }

    @Test
    void playersWithoutModAreToldWhereToGetItOnce() throws Exception {
        StandinPlayer steve = loggedIn("Steve");
        StandinPlayer alex = loggedIn("Alex");
        fromClient(alex, "hello:1.0");
        // After 60 ticks, only the player who never sent hello gets the prompt.
        server.tick(60);
        assertTrue(steve.messages().contains(text("auraclient.prompt.line1")), steve.messages()::toString);
        assertFalse(alex.messages().contains(text("auraclient.prompt.line1")));

        // After a rejoin and another 60 ticks, the prompt line still appears only once among this
        // player's messages.
        server.quit(steve);
        steve = server.join("Steve");
        server.tick(60);
        assertEquals(1, steve.messages().stream().filter(text("auraclient.prompt.line1")::equals).count());
    }
}

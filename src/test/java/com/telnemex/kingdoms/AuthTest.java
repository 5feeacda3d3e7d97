package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinPlayer;
import org.junit.jupiter.api.Test;

class AuthTest extends PluginTestBase {

    @Test
    void playerRegistersThenLogsInOnTheNextVisit() throws Exception {
        StandinPlayer steve = server.join("Steve");
        assertFalse(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        server.command(steve, "/registrar senha123 senha123");
        assertTrue(steve.messages().contains(text("auth.register.success")), steve.messages()::toString);
        server.quit(steve);

        steve = server.join("Steve");
        server.command(steve, "/entrar errada");
        assertFalse(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
        server.command(steve, "/entrar senha123");
        assertTrue(plugin.getAuthManager().isAuthenticated(steve.getUniqueId()));
    }
}

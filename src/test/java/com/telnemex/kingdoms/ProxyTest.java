package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnemex.standin.StandinPlayer;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class ProxyTest extends PluginTestBase {

    @Test
    void returningPlayerIsSentToTheLobbySpawn() throws Exception {
        plugin.getConfig().set("lobbySpawn.returnOnJoin", true);
        StandinPlayer steve = loggedIn("Steve");
        plugin.getLobbySpawnManager().setSpawnLocation(new Location(server.getWorld("world"), 5, 64, 5));
        server.move(steve, new Location(server.getWorld("world"), 20, 64, 20));
        server.quit(steve);
        steve = server.join("Steve");
        System.out.println("DBG enabled=" + plugin.getLobbySpawnManager().isEnabled() + " roj=" + plugin.getLobbySpawnManager().isReturnOnJoin() + " online=" + steve.isOnline());
        server.tick(70);
        System.out.println("DBG " + steve.events());
        assertEquals(5, steve.getLocation().getBlockX());
    }
}

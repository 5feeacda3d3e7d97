/*
 * Checks that a restarted server, pointed at a local HTTP update API, tells a joining op about the
 * newest published version and tells a regular player nothing.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import com.telnemex.standin.UpdateApiServer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class UpdateCheckTest extends PluginTestBase {

    @Test
    void adminsAreToldOfTheNewestPublishedVersionOnJoin() throws Exception {
        // The versions mix a v prefix and a two-digit patch, and the expected result is v1.1.0,
        // above both 1.0.10 and 1.0.2.
        Path versions = Files.writeString(runDir.resolve("versions.json"),
                "[{\"version_number\":\"1.0.2\"},{\"version_number\":\"v1.1.0\"},{\"version_number\":\"1.0.10\"}]");
        // Port 0 lets the system choose a free port, read back when building the base URL.
        HttpServer api = UpdateApiServer.start(0, "auraessentials", versions);
        try {
            plugin.getConfig().set("updateChecker.apiBaseUrl", "http://127.0.0.1:" + api.getAddress().getPort() + "/v2");
            plugin.saveConfig();
            server.stop();
            server = StandinServer.start(runDir);
            plugin = (Main) server.loadPluginFromClasspath();
            // Waits, bounded by 5000, for the check started at enable before anyone joins.
            server.getScheduler().awaitAsync(5000);

            server.offline("Owner").setOp(true);
            StandinPlayer owner = server.join("Owner");
            StandinPlayer steve = server.join("Steve");
            server.tick(60);
            String notice = text("update.available", "current", "1.0.2", "latest", "v1.1.0");
            assertTrue(owner.messages().contains(notice), owner.messages()::toString);
            assertFalse(steve.messages().contains(notice));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            api.stop(0);
        }
    }
}

/*
 * Checks that enabling logs no line starting with [error], and that stopping the server disables
 * the plugin and leaves config.yml in its data folder.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnemex.standin.StandinServer;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class MainLifecycleTest extends PluginTestBase {

    @Test
    void enablesWithoutErrorAndDisablesSavingItsFiles() {
        assertTrue(plugin.isEnabled());
        // The supplier joins the whole server log, so a failure shows every line that was
        // captured.
        assertTrue(StandinServer.output().stream().noneMatch(line -> line.startsWith("[error]")),
                () -> String.join("\n", StandinServer.output()));
        server.stop();
        assertFalse(plugin.isEnabled());
        assertTrue(Files.exists(plugin.getDataFolder().toPath().resolve("config.yml")));
    }
}

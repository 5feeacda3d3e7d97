/*
 * start() reads the API base and project slug from config, builds the version-list URL and runs
 * check() once as an async task. check() picks the highest version_number in the response and
 * stores it in the volatile latestVersion only when it is newer than the plugin's own version.
 * onJoin reads that field on the main thread and, three seconds later, tells operators and
 * kingdoms.admin holders. shutdown cancels the scheduled task.
 */
package com.telnemex.kingdoms.managers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnemex.kingdoms.Main;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Asks the version API at updateChecker.apiBaseUrl for the versions of
 * updateChecker.modrinthProjectSlug once at start, off the main thread, and tells admins on join
 * when one is newer than the running version.
 */
public class UpdateCheckManager implements Listener {

    private final Main plugin;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private BukkitTask checkTask;
    /** The newest published version when it is newer than the running one, else null. */
    private volatile String latestVersion;

    public UpdateCheckManager(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (!plugin.getConfig().getBoolean("updateChecker.enabled", true)) {
            return;
        }
        // Trailing slashes are stripped so the path added below never has a double slash.
        String base = plugin.getConfig().getString("updateChecker.apiBaseUrl", "").trim().replaceAll("/+$", "");
        String slug = plugin.getConfig().getString("updateChecker.modrinthProjectSlug", "").trim();
        if (base.isEmpty() || slug.isEmpty()) {
            return;
        }
        String current = plugin.getDescription().getVersion();
        // The slug is URL-encoded, giving <base>/project/<slug>/version.
        URI uri = URI.create(base + "/project/" + URLEncoder.encode(slug, StandardCharsets.UTF_8) + "/version");
        // Async so the network wait never blocks the server thread.
        checkTask = Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> check(uri, current));
    }

    public void shutdown() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }

    /** Runs off the main thread; the answer is a JSON array of versions with version_number. */
    private void check(URI uri, String current) {
        try {
            // Connection is limited to 10 s and the whole response to 15 s.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "AuraEssentials/" + current)
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A non-200 status is logged only at FINE level and stops the check.
            if (response.statusCode() != 200) {
                plugin.getLogger().fine("Verificacao de atualizacao recusada: HTTP " + response.statusCode());
                return;
            }
            String newest = null;
            for (JsonNode version : objectMapper.readTree(response.body())) {
                // Entries with no version_number give "" and are skipped.
                String number = version.path("version_number").asText("").trim();
                if (!number.isEmpty() && (newest == null || compareVersions(number, newest) > 0)) {
                    newest = number;
                }
            }
            // latestVersion is set only when the result is newer and is never cleared, so it stays
            // null when the plugin is up to date.
            if (newest != null && compareVersions(newest, current) > 0) {
                latestVersion = newest;
                plugin.getLogger().info("Nova versao disponivel: " + newest + " (atual: " + current + ").");
            }
        } catch (Exception exception) {
            // Every failure, including bad JSON or a timeout, is logged only at FINE level.
            plugin.getLogger().fine("Falha ao verificar atualizacao: " + exception.getMessage());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The volatile field is read once, so the check and the message use the same value.
        String latest = latestVersion;
        if (latest == null || !plugin.getConfig().getBoolean("updateChecker.notifyAdminsOnJoin", true)
                || !(player.isOp() || player.hasPermission("kingdoms.admin"))) {
            return;
        }
        // 60 ticks is about three seconds; the player may have left by then, hence the online
        // check.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.sendMessage(plugin.tr("update.available", "current", plugin.getDescription().getVersion(), "latest", latest));
            }
        }, 60L);
    }

    /** Compares the numeric parts in order, so "v1.10" is newer than "1.9.3"; other text is ignored. */
    private static int compareVersions(String a, String b) {
        // Missing parts count as 0, so "1.2" equals "1.2.0". "v1.10" gives [1, 10] and "1.9.3"
        // gives [1, 9, 3]; at index 1, 10 > 9, so the result is positive.
        int[] x = numbers(a);
        int[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int[] numbers(String version) {
        // Splits on runs of non-digits; a leading "v" leaves an empty first part, which is
        // filtered out. A digit run too large for int throws, and check's catch absorbs it.
        return Arrays.stream(version.split("[^0-9]+"))
                .filter(part -> !part.isEmpty())
                .mapToInt(Integer::parseInt)
                .toArray();
    }
}

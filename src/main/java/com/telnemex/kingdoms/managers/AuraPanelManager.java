/*
 * Connects this server to a remote admin panel over HTTP and carries configuration both ways. A
 * small YAML file holds the API base URL, a generated server id and secret, and timing settings;
 * every request body carries the id and secret. A repeating scheduler task, and the link-code
 * command, turn the plugin's live settings and manager data into a JSON snapshot and POST it from
 * an async task. Pending drafts are fetched, compared section by section against the panel's live
 * copy, and then either written into the plugin config and managers on the main thread or
 * rejected. The result is confirmed back to the API. The status string and the last code-request
 * time are shared between the main thread and async tasks.
 */
package com.telnemex.kingdoms.managers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telnemex.kingdoms.CargoType;
import com.telnemex.kingdoms.Main;
import com.telnemex.kingdoms.missions.MissionCategory;
import com.telnemex.kingdoms.missions.MissionDefinition;
import com.telnemex.kingdoms.shop.ShopCategory;
import com.telnemex.kingdoms.shop.ShopItem;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lives as long as the plugin and owns the panel config and the HTTP client. The constructor loads
 * the config before scheduling the sync timer, because startSyncTask reads syncIntervalSeconds
 * from it.
 */
public class AuraPanelManager {

    /**
     * One mapper serves request bodies, response parsing and the JSON strings used to compare
     * snapshot sections.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Fallback base URL, used when apiBaseUrl is missing or is blank after trimming and stripping
     * trailing slashes.
     */
    private static final String defaultApiBaseUrl = "https://nimbus-panel.example";
    private static final String codeAlphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * A bot token equal to this string, ignoring case and surrounding spaces, counts as not
     * configured, just like a blank token.
     */
    private static final String placeholderToken = "COLE_SEU_TOKEN_AQUI";
    /**
     * getControlChannelId reports this channel id only when a real bot token is configured.
     */
    private static final long reservedChannelId = 1481065517090472137L;

    private final Main plugin;
    private final File configFile;
    /**
     * The same generator produces link codes and the server secret.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * One client is reused for every request. Connecting may take at most 8 seconds, and each
     * request also sets its own 12-second overall timeout. Redirects are followed under the NORMAL
     * policy, which refuses HTTPS to HTTP hops.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /**
     * Set by loadConfig. saveIfNeeded checks it for null because it is empty until the constructor
     * has run loadConfig.
     */
    private FileConfiguration config;
    /**
     * Epoch millis of the last accepted link-code request. It starts at 0, so the first request
     * always passes the 5-second check.
     */
    private long lastCodeRequestMillis = 0L;
    /**
     * Readable outcome of the latest sync or link attempt, returned by getStatus. Both async tasks
     * and main-thread callbacks write it.
     */
    private String status = "Nenhuma sessao criada ainda.";
    /**
     * Id of the repeating sync task, with -1 meaning none. Once it is set, startSyncTask returns
     * early, so the timer is scheduled at most once per instance.
     */
    private int syncTaskId = -1;

    /**
     * Runs loadConfig before startSyncTask, because the sync interval and every later request rely
     * on the loaded values.
     */
    public AuraPanelManager(Main plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "aura-panel.yml");
        loadConfig();
        startSyncTask();
    }

    /**
     * If the file is missing, it creates the file and its parent folders, ignoring any failure,
     * then loads it and fills each missing key with a default. A linkTtlSeconds below 1800 is
     * raised to 1800. Together with the 1800 ceiling in createLinkCode, codes always expire 1800
     * seconds after they are created. The file is written back only when a default was added or
     * raised.
     */
    public synchronized void loadConfig() {
        if (!configFile.exists()) {
            try {
                File parent = configFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                configFile.createNewFile();
            } catch (IOException ignored) {
            }
        }

        // A file that is empty or could not be created loads as an empty configuration. The checks
        // below then fill in every key.
        this.config = YamlConfiguration.loadConfiguration(configFile);
        boolean changed = false;

        if (!config.isSet("apiBaseUrl")) {
            config.set("apiBaseUrl", defaultApiBaseUrl);
            changed = true;
        }
        // The server id and secret are generated once and then persisted. Removing either key from
        // the file produces a new value on the next load.
        if (!config.isSet("serverId")) {
            config.set("serverId", UUID.randomUUID().toString());
            changed = true;
        }
        if (!config.isSet("serverSecret")) {
            config.set("serverSecret", generateServerSecret());
            changed = true;
        }
        if (!config.isSet("serverName")) {
            config.set("serverName", "");
            changed = true;
        }
        if (!config.isSet("linkTtlSeconds")) {
            config.set("linkTtlSeconds", 1800);
            changed = true;
        } else if (config.getInt("linkTtlSeconds", 1800) < 1800) {
            config.set("linkTtlSeconds", 1800);
            changed = true;
        }
        if (!config.isSet("syncIntervalSeconds")) {
            config.set("syncIntervalSeconds", 60);
            changed = true;
        }

        // Writing only on change keeps an already complete file from being rewritten at every
        // start.
        if (changed) {
            saveIfNeeded();
        }
    }

    /**
     * Writes the in-memory panel config whenever it has been loaded, with or without changes. A
     * failed write is logged as a warning and not thrown to the caller.
     */
    public void saveIfNeeded() {
        if (config == null) {
            return;
        }
        try {
            config.save(configFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Falha ao salvar aura-panel.yml: " + exception.getMessage());
        }
    }

    public String getApiBaseUrl() {
        String value = config.getString("apiBaseUrl", defaultApiBaseUrl).trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value.isBlank() ? defaultApiBaseUrl : value;
    }

    /**
     * Returns an empty string only if the key is absent, which loadConfig prevents.
     */
    public String getServerId() {
        return config.getString("serverId", "");
    }

    public String getStatus() {
        return status;
    }

    /**
     * The interval is clamped to 30..900 seconds and converted at 20 ticks per second. The default
     * 60 gives 1200 ticks, and a configured 10 is raised to 30 seconds, or 600 ticks. The first
     * run waits 1200 ticks. runTaskTimer fires on the main thread, so syncSnapshot reads plugin
     * state there.
     */
    private void startSyncTask() {
        if (syncTaskId >= 0) {
            return;
        }
        long seconds = Math.max(30L, Math.min(900L, config.getLong("syncIntervalSeconds", 60L)));
        long ticks = seconds * 20L;
        syncTaskId = Bukkit.getScheduler().runTaskTimer(plugin, this::syncSnapshot, 20L * 60L, ticks).getTaskId();
    }

    /**
     * Builds and serializes the sync body on the calling thread, the main thread when the timer
     * fires. Only the finished string goes to an async task for the blocking HTTP call. If the
     * snapshot or serialization fails, a warning is logged and nothing is sent.
     */
    public void syncSnapshot() {
        final String payload;
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("serverId", getServerId());
            body.put("serverSecret", config.getString("serverSecret", ""));
            body.put("serverName", getServerName());
            body.put("pluginVersion", plugin.getDescription().getVersion());
            body.put("minecraftVersion", Bukkit.getVersion());
            body.put("snapshot", buildSnapshot());
            // Serializing here means the async task never reads managers or config, only this
            // immutable string.
            payload = objectMapper.writeValueAsString(body);
        } catch (Exception exception) {
            plugin.getLogger().warning("Falha ao montar sync do AuraPanel: " + exception.getMessage());
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> sendSyncRequest(payload));
    }

    /**
     * Runs off the main thread and blocks for up to the 12-second request timeout. A sync counts
     * as successful only with a 2xx status and a JSON body whose "ok" is true. A body that is not
     * JSON parses to an empty map and so counts as a failure. Failures only update status and log
     * at fine level.
     */
    private void sendSyncRequest(String payload) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(getApiBaseUrl() + "/api/aura/panel/server/sync"))
                .timeout(Duration.ofSeconds(12))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("User-Agent", "AuraEssentials/" + plugin.getDescription().getVersion())
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            Map<String, Object> parsed = parseJsonMap(response.body());
            // Within a successful response, "linked" and "hasPendingChanges" must be literal true.
            // Any other value reads as false.
            if (response.statusCode() >= 200 && response.statusCode() < 300 && Boolean.TRUE.equals(parsed.get("ok"))) {
                boolean linked = Boolean.TRUE.equals(parsed.get("linked"));
                boolean pending = Boolean.TRUE.equals(parsed.get("hasPendingChanges"));
                // Three outcomes: linked with pending drafts, linked and in step, or synced but
                // not yet linked to an account.
                status = linked
                    ? (pending ? "Servidor vinculado com alteracoes pendentes." : "Servidor vinculado e sincronizado.")
                    : "Servidor sincronizado, ainda aguardando vinculo de conta.";
            } else {
                // The response body is collapsed to single spaces and cut to 140 characters before
                // logging.
                status = "Falha no sync HTTP " + response.statusCode();
                plugin.getLogger().fine("AuraPanel sync recusado: HTTP " + response.statusCode() + " " + collapseAndTruncate(response.body(), 140));
            }
        } catch (Exception exception) {
            // Only the exception's simple class name goes into status. The message goes to the
            // fine log.
            status = "Falha no sync: " + exception.getClass().getSimpleName();
            plugin.getLogger().fine("Falha no sync AuraPanel: " + exception.getMessage());
        }
    }

    /**
     * A single 5-second window applies to all senders, because the timestamp lives on this
     * manager. With an accepted request at 10000 ms, one at 13000 ms is refused (3000 < 5000). A
     * refusal does not move the timestamp, so one at 15000 ms passes.
     */
    public void createLinkCode(CommandSender sender) {
        long now = System.currentTimeMillis();
        if (now - lastCodeRequestMillis < 5000L) {
            sendPanelMessage(sender, plugin.tr("aurapanel.wait_before_new_code"));
            return;
        }
        lastCodeRequestMillis = now;

        // Eight characters from the 32-symbol alphabet, drawn with SecureRandom.
        String code = generateLinkCode(8);
        // TTL clamped to 60..1800 seconds. expiresAt is Unix seconds: at 1000000 s now with a TTL
        // of 1800, it is 1001800.
        int ttl = Math.max(60, Math.min(1800, config.getInt("linkTtlSeconds", 1800)));
        long expiresAt = (System.currentTimeMillis() / 1000L) + ttl;

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", getServerId());
        body.put("serverSecret", config.getString("serverSecret", ""));
        body.put("code", code);
        body.put("scope", "admin");
        body.put("expiresAt", expiresAt);
        body.put("serverName", getServerName());
        body.put("pluginVersion", plugin.getDescription().getVersion());
        body.put("minecraftVersion", Bukkit.getVersion());
        // The full snapshot goes along with the code, so the link request also carries the current
        // state.
        body.put("snapshot", buildSnapshot());

        final String payload;
        try {
            payload = objectMapper.writeValueAsString(body);
        } catch (Exception exception) {
            sendPanelMessage(sender, plugin.tr("aurapanel.snapshot_failed", "error", exception.getMessage()));
            return;
        }

        // The sender is told first. The HTTP call then runs asynchronously with the prebuilt
        // payload, and startLink posts the outcome back to the main thread.
        sendPanelMessage(sender, plugin.tr("aurapanel.creating_session"));
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> startLink(sender, code, payload));
    }

    /**
     * Fetches pending drafts in an async task. The summary, or the fetch error, is sent to the
     * sender from a main-thread task.
     */
    public void showPendingChanges(CommandSender sender) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Map<String, Object> parsed = fetchPendingChanges();
                Bukkit.getScheduler().runTask(plugin, () -> showPendingSummary(sender, parsed));
            } catch (Exception exception) {
                Bukkit.getScheduler().runTask(plugin, () -> sendSetupMessage(sender, plugin.tr("aurapanel.pending_fetch_failed", "error", exception.getMessage())));
            }
        });
    }

    /**
     * The fetch and the section diff run asynchronously, on response data only. applySections then
     * runs on the main thread because it writes plugin config and calls managers. The "apply"
     * confirmation is sent only if applying did not throw, whether or not anything changed. If
     * "version" is missing it is sent as 0.
     */
    public void applyPendingChanges(CommandSender sender) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Map<String, Object> parsed = fetchPendingChanges();
                if (!Boolean.TRUE.equals(parsed.get("hasPending"))) {
                    Bukkit.getScheduler().runTask(plugin, () -> sendSetupMessage(sender, plugin.tr("aurapanel.no_pending_changes")));
                    return;
                }

                int version = asInt(parsed.get("version"), 0);
                Map<String, Object> snapshot = asStringMap(parsed.get("snapshot"));
                Map<String, Object> liveSnapshot = asStringMap(parsed.get("liveSnapshot"));
                // Only sections whose live and desired JSON differ are applied, so unchanged
                // sections are not written again.
                Set<String> changedSections = changedSectionKeys(liveSnapshot, snapshot);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        List<String> changed = applySections(snapshot, changedSections);
                        // The confirmation goes out in its own async task after local changes are
                        // applied. If it fails, only a warning is logged and the local changes
                        // stay.
                        confirmDraftAsync(version, "apply");
                        if (changed.isEmpty()) {
                            sendSetupMessage(sender, plugin.tr("aurapanel.applied_no_effect"));
                        } else {
                            sendSetupMessage(sender, plugin.tr("aurapanel.applied_count", "count", String.valueOf(changed.size())));
                            // At most 8 change lines are listed. Any remainder is reported as a
                            // count, for example 11 changes give 8 lines plus "3".
                            for (String line : changed.stream().limit(8).toList()) {
                                sender.sendMessage("§8- §7" + line);
                            }
                            if (changed.size() > 8) {
                                sender.sendMessage(plugin.tr("aurapanel.extra_adjustments", "count", String.valueOf(changed.size() - 8)));
                            }
                        }
                    } catch (Exception exception) {
                        sendSetupMessage(sender, plugin.tr("aurapanel.apply_failed", "error", exception.getMessage()));
                    }
                });
            } catch (Exception exception) {
                Bukkit.getScheduler().runTask(plugin, () -> sendSetupMessage(sender, plugin.tr("aurapanel.pending_fetch_failed", "error", exception.getMessage())));
            }
        });
    }

    /**
     * Sends the "reject" action inside the async task and waits for it. The sender sees the
     * rejected message only if the API accepted it; otherwise they see reject_failed with the
     * error.
     */
    public void rejectPendingChanges(CommandSender sender) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Map<String, Object> parsed = fetchPendingChanges();
                if (!Boolean.TRUE.equals(parsed.get("hasPending"))) {
                    Bukkit.getScheduler().runTask(plugin, () -> sendSetupMessage(sender, plugin.tr("aurapanel.no_pending_changes")));
                    return;
                }

                int version = asInt(parsed.get("version"), 0);
                sendDraftAction(version, "reject");
                Bukkit.getScheduler().runTask(plugin, () -> sendSetupMessage(sender, plugin.tr("aurapanel.rejected")));
            } catch (Exception exception) {
                Bukkit.getScheduler().runTask(plugin, () -> sendSetupMessage(sender, plugin.tr("aurapanel.reject_failed", "error", exception.getMessage())));
            }
        });
    }

    /**
     * Posts only the server id and secret. The call blocks, and every caller here runs it inside
     * an async task. It throws an IOException carrying the status and the first 140 characters of
     * the body unless the status is 2xx and "ok" is true.
     */
    private Map<String, Object> fetchPendingChanges() throws IOException, InterruptedException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", getServerId());
        body.put("serverSecret", config.getString("serverSecret", ""));
        String payload = objectMapper.writeValueAsString(body);

        HttpRequest request = HttpRequest.newBuilder(URI.create(getApiBaseUrl() + "/api/aura/panel/server/pending"))
            .timeout(Duration.ofSeconds(12))
            .header("Content-Type", "application/json; charset=utf-8")
            .header("User-Agent", "AuraEssentials/" + plugin.getDescription().getVersion())
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
            .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        Map<String, Object> parsed = parseJsonMap(response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300 || !Boolean.TRUE.equals(parsed.get("ok"))) {
            throw new IOException("HTTP " + response.statusCode() + " " + collapseAndTruncate(response.body(), 140));
        }
        return parsed;
    }

    /**
     * Lists changed areas with diffSectionLabels, which compares String.valueOf forms. A section
     * missing on one side ("null") therefore counts as different from an empty map here.
     * changedSectionKeys treats null as an empty map.
     */
    private void showPendingSummary(CommandSender sender, Map<String, Object> parsed) {
        if (!Boolean.TRUE.equals(parsed.get("hasPending"))) {
            sendSetupMessage(sender, plugin.tr("aurapanel.no_pending_changes"));
            return;
        }
        int version = asInt(parsed.get("version"), 0);
        Map<String, Object> snapshot = asStringMap(parsed.get("snapshot"));
        Map<String, Object> liveSnapshot = asStringMap(parsed.get("liveSnapshot"));
        List<String> changes = diffSectionLabels(liveSnapshot, snapshot);
        // The header shows the draft version and the number of changed areas. At most 10 labels
        // follow, then a count of the rest.
        sendSetupMessage(sender, plugin.tr("aurapanel.pending_header", "version", String.valueOf(version), "count", String.valueOf(changes.size())));
        for (String line : changes.stream().limit(10).toList()) {
            sender.sendMessage("§8- §7" + line);
        }
        if (changes.size() > 10) {
            sender.sendMessage(plugin.tr("aurapanel.extra_areas", "count", String.valueOf(changes.size() - 10)));
        }
        sendSetupMessage(sender, plugin.tr("aurapanel.pending_footer"));
    }

    /**
     * Lets the main-thread apply step confirm without blocking. Failures end as a warning in the
     * log.
     */
    private void confirmDraftAsync(int version, String action) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                sendDraftAction(version, action);
            } catch (Exception exception) {
                plugin.getLogger().warning("Falha ao confirmar alteracao AuraPanel: " + exception.getMessage());
            }
        });
    }

    /**
     * Sends "apply" or "reject" together with the draft version. Its success test and exception
     * match fetchPendingChanges.
     */
    private void sendDraftAction(int version, String action) throws IOException, InterruptedException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", getServerId());
        body.put("serverSecret", config.getString("serverSecret", ""));
        body.put("version", version);
        body.put("action", action);
        String payload = objectMapper.writeValueAsString(body);

        HttpRequest request = HttpRequest.newBuilder(URI.create(getApiBaseUrl() + "/api/aura/panel/server/draft/confirm"))
            .timeout(Duration.ofSeconds(12))
            .header("Content-Type", "application/json; charset=utf-8")
            .header("User-Agent", "AuraEssentials/" + plugin.getDescription().getVersion())
            .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
            .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        Map<String, Object> parsed = parseJsonMap(response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300 || !Boolean.TRUE.equals(parsed.get("ok"))) {
            throw new IOException("HTTP " + response.statusCode() + " " + collapseAndTruncate(response.body(), 140));
        }
    }

    /**
     * Walks a fixed list of 12 section keys in order. A null snapshot counts as having every
     * section absent. The "priorities", "configure" and "commands" snapshot sections are not in
     * this list, so they never appear as changes.
     */
    private List<String> diffSectionLabels(Map<String, Object> liveSnapshot, Map<String, Object> desiredSnapshot) {
        List<String> labels = new ArrayList<>();
        for (String key : List.of("modules", "permissions", "prefixVisual", "tags", "vips", "messages", "discord", "login", "clearLag", "shop", "missions", "blockedItems")) {
            Object live = liveSnapshot == null ? null : liveSnapshot.get(key);
            Object desired = desiredSnapshot == null ? null : desiredSnapshot.get(key);
            if (!String.valueOf(live).equals(String.valueOf(desired))) {
                labels.add(sectionLabel(key, desired));
            }
        }
        return labels;
    }

    /**
     * Uses the same 12 keys as diffSectionLabels, but compares serialized JSON through
     * toComparableJson. The result decides which sections applySections writes.
     */
    private Set<String> changedSectionKeys(Map<String, Object> liveSnapshot, Map<String, Object> desiredSnapshot) {
        Set<String> changed = new HashSet<>();
        for (String key : List.of("modules", "permissions", "prefixVisual", "tags", "vips", "messages", "discord", "login", "clearLag", "shop", "missions", "blockedItems")) {
            Object live = liveSnapshot == null ? null : liveSnapshot.get(key);
            Object desired = desiredSnapshot == null ? null : desiredSnapshot.get(key);
            if (!toComparableJson(live).equals(toComparableJson(desired))) {
                changed.add(key);
            }
        }
        return changed;
    }

    /**
     * Null serializes as "{}", so a missing section equals an empty map. Maps parsed by Jackson
     * keep their key order, so the same entries in a different order compare as unequal. If
     * serialization fails, the comparison uses String.valueOf.
     */
    private String toComparableJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value == null ? Map.of() : value);
        } catch (Exception exception) {
            return String.valueOf(value);
        }
    }

    /**
     * Shop and mission labels include the size of the desired "items" list. A desired shop with 3
     * items gives "Loja (3 produtos)", and a missing or non-list value gives 0.
     */
    private String sectionLabel(String key, Object desired) {
        return switch (key) {
            case "modules" -> "Configurar modulos";
            case "permissions" -> "Permissoes/cargos de acesso";
            case "prefixVisual" -> "Prefix visual";
            case "tags" -> "Cargos/glyphs";
            case "vips" -> "VIPs e kits";
            case "messages" -> "Regras/Ajuda/mensagens";
            case "discord" -> "Discord";
            case "login" -> "Login/AuraClient";
            case "clearLag" -> "ClearLag";
            case "shop" -> "Loja (" + countList(asStringMap(desired).get("items")) + " produtos)";
            case "missions" -> "Missoes (" + countList(asStringMap(desired).get("items")) + " missoes)";
            case "blockedItems" -> "Itens bloqueados";
            default -> key;
        };
    }

    /**
     * Runs asynchronously. There are three outcomes: already linked (the panel URL is shown as
     * given), success without a link (a URL carrying the code is shown), or failure (status and a
     * body excerpt of up to 180 characters). Status and messages are set inside a main-thread
     * task, for both the outcomes and exceptions.
     */
    private void startLink(CommandSender sender, String code, String payload) {
        String apiUrl = getApiBaseUrl() + "/api/aura/panel/link/start";
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl))
                .timeout(Duration.ofSeconds(12))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("User-Agent", "AuraEssentials/" + plugin.getDescription().getVersion())
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            Map<String, Object> parsed = parseJsonMap(response.body());
            boolean success = response.statusCode() >= 200 && response.statusCode() < 300 && Boolean.TRUE.equals(parsed.get("ok"));
            boolean linked = success && Boolean.TRUE.equals(parsed.get("linked"));
            // A missing "panelUrl" becomes an empty string. buildPanelLink and resolvePanelUrl
            // then fall back to the base URL.
            String panelUrl = String.valueOf(parsed.getOrDefault("panelUrl", ""));
            // A linked server gets the plain panel URL. Otherwise the generated code is attached
            // so the page can pick up the new session.
            String resolvedLink = linked ? resolvePanelUrl(panelUrl) : buildPanelLink(code, panelUrl);

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (linked) {
                    status = "Servidor ja vinculado a uma conta Nimbus.";
                    sendPanelMessage(sender, plugin.tr("aurapanel.already_linked"));
                    sendPanelMessage(sender, plugin.tr("aurapanel.open_site_manage"));
                    sendPanelMessage(sender, plugin.tr("aurapanel.site", "url", resolvedLink));
                } else if (success) {
                    status = "Ultima sessao criada com link temporario direto para o painel admin.";
                    sendPanelMessage(sender, plugin.tr("aurapanel.temporary_session_created"));
                    sendPanelMessage(sender, plugin.tr("aurapanel.open_direct_link"));
                    sendPanelMessage(sender, "§b" + resolvedLink);
                    sendPanelMessage(sender, plugin.tr("aurapanel.expires_soon"));
                } else {
                    status = "Falha HTTP " + response.statusCode();
                    sendPanelMessage(sender, plugin.tr("aurapanel.api_rejected", "status", String.valueOf(response.statusCode())));
                    sender.sendMessage("§7" + collapseAndTruncate(response.body(), 180));
                }
            });
        } catch (Exception exception) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                status = "Falha: " + exception.getClass().getSimpleName();
                sendPanelMessage(sender, plugin.tr("aurapanel.api_unreachable", "error", exception.getMessage()));
            });
        }
    }

    /**
     * Returns the trimmed panel URL from the response. If it is blank, it returns the base URL
     * followed by "/#server-panel".
     */
    private String resolvePanelUrl(String panelUrl) {
        String value = panelUrl == null ? "" : panelUrl.trim();
        if (!value.isBlank()) {
            return value;
        }
        return getApiBaseUrl() + "/#server-panel";
    }

    private String buildPanelLink(String code, String panelUrl) {
        String safeCode = code == null ? "" : code.trim();
        String value = panelUrl == null ? "" : panelUrl.trim();
        if (safeCode.isBlank()) {
            return value.isBlank() ? getApiBaseUrl() + "/#server-panel" : value;
        }
        if (value.isBlank()) {
            return getApiBaseUrl() + "/#server-panel?code=" + safeCode;
        }
        // A URL that already contains "code=" or "/server-panel/" is returned unchanged, without
        // the generated code.
        if (isPanelUrl(value)) {
            return value;
        }
        if (value.contains("#")) {
            int index = value.indexOf('#');
            String base = value.substring(0, index);
            String fragment = value.substring(index + 1);
            if (fragment.isBlank()) {
                return base + "#server-panel?code=" + safeCode;
            }
            String joiner = fragment.contains("?") ? "&" : "?";
            return base + "#" + fragment + joiner + "code=" + safeCode;
        }
        String joiner = value.contains("?") ? "&" : "?";
        return value + joiner + "code=" + safeCode;
    }

    /**
     * Case-insensitive substring checks. String.valueOf turns a null argument into the text
     * "null", which matches neither check.
     */
    private boolean isPanelUrl(String value) {
        String lower = String.valueOf(value).toLowerCase(Locale.ROOT);
        return lower.contains("code=") || lower.contains("/server-panel/");
    }

    /**
     * The list starts with each CargoType except the "none" one, then one fixed VIP entry, then
     * every custom definition with builtIn false. Without a cargo manager the list is empty.
     * applyTags skips builtIn entries, so only the custom ones are written back.
     */
    private List<Map<String, Object>> buildTags() {
        List<Map<String, Object>> cargos = new ArrayList<>();
        CargoManager cargoManager = plugin.getCargoManager();
        if (cargoManager == null) {
            return cargos;
        }
        for (CargoType type : CargoType.values()) {
            if (type.isNone()) {
                continue;
            }
            Map<String, Object> cargo = new LinkedHashMap<>();
            cargo.put("key", type.id());
            cargo.put("label", cargoManager.getDisplayNameById(type.id()));
            cargo.put("visualText", cargoManager.getVisualPrefixById(type.id()));
            cargo.put("builtIn", true);
            cargos.add(cargo);
        }

        Map<String, Object> vip = new LinkedHashMap<>();
        vip.put("key", "vip");
        vip.put("label", "VIP");
        // A fixed glyph string serves as the VIP entry's visual text.
        vip.put("visualText", "\ue803");
        vip.put("builtIn", true);
        vip.put("source", "vip");
        cargos.add(vip);

        for (TeamDefinition definition : cargoManager.getDefinitions()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("key", definition.key());
            entry.put("label", definition.displayName());
            entry.put("visualText", definition.getFormattedName());
            entry.put("builtIn", false);
            cargos.add(entry);
        }
        return cargos;
    }

    /**
     * The snapshot is a LinkedHashMap, so its JSON keys come out in the same order every time. The
     * "priorities", "configure" and "commands" sections are sent but never compared or applied
     * when drafts come back.
     */
    private Map<String, Object> buildSnapshot() {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        // A fixed ordering list, sent as it stands.
        snapshot.put("priorities", List.of("permissoes", "prefix_visual", "cargos", "vip", "regras_ajuda", "loja", "missoes", "discord", "login", "clearlag", "itens_bloqueados"));
        snapshot.put("permissions", buildPermissions());
        snapshot.put("tags", buildTags());
        snapshot.put("vips", buildVips());
        snapshot.put("prefixVisual", buildPrefixVisual());
        snapshot.put("modules", buildModules());
        snapshot.put("configure", buildConfigure());
        snapshot.put("commands", buildCommands());
        snapshot.put("messages", buildMessages());
        snapshot.put("discord", buildDiscord());
        snapshot.put("login", buildLogin());
        snapshot.put("clearLag", buildClearLag());
        snapshot.put("shop", buildShop());
        snapshot.put("missions", buildMissions());
        snapshot.put("blockedItems", buildBlockedItems());
        return snapshot;
    }

    /**
     * Returns the permission manager's panel entries directly. Without the manager it returns an
     * empty immutable list.
     */
    private List<Map<String, Object>> buildPermissions() {
        if (plugin.getAuraPermissionManager() == null) {
            return List.of();
        }
        return plugin.getAuraPermissionManager().getPanelEntries();
    }

    /**
     * One row per VIP, with aliases, kit settings and serialized kit items. kitItemCount counts
     * every kit item, including null or blank-id ones that serializeKitItems skips, so it can
     * exceed the length of kitItems. applyVips reads these same keys back.
     */
    private List<Map<String, Object>> buildVips() {
        List<Map<String, Object>> vips = new ArrayList<>();
        if (plugin.getVipManager() == null) {
            return vips;
        }
        for (VipEntry entry : plugin.getVipManager().getAllVips()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("key", entry.key());
            row.put("displayName", entry.displayName());
            row.put("aliases", entry.aliases());
            row.put("builtIn", entry.isBuiltIn());
            row.put("kitFortuneLevel", entry.getFortuneLevel());
            row.put("kitArmor", entry.isArmor());
            row.put("kitItemCount", entry.getKitItems().size());
            row.put("kitItems", serializeKitItems(entry.getKitItems()));
            vips.add(row);
        }
        return vips;
    }

    /**
     * Skips null items and items with a blank id. The keys here are the ones parseKitItems reads
     * back: itemKey, amount, enchantments, enchantMode, customName, itemName, lore, glintMode and
     * the three flags.
     */
    private List<Map<String, Object>> serializeKitItems(List<VipKitItem> items) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (items == null) {
            return out;
        }
        for (VipKitItem item : items) {
            if (item == null || item.getItemId().isBlank()) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("itemKey", item.getItemId());
            row.put("amount", item.getAmount());
            row.put("enchantments", item.getEnchants());
            row.put("enchantMode", item.getEnchantMode());
            row.put("customName", item.getCustomName());
            row.put("itemName", item.getItemName());
            row.put("lore", item.getLore());
            row.put("glintMode", item.getGlint());
            row.put("unbreakable", item.isUnbreakable());
            row.put("hideTooltip", item.isHideTooltip());
            row.put("keepOnDeath", item.isKeepOnDeath());
            out.add(row);
        }
        return out;
    }

    /**
     * One entry per layout. applyPrefixVisual reads back only "target" and "template"; title,
     * subtitle and placeholders are for display.
     */
    private List<Map<String, Object>> buildPrefixVisual() {
        List<Map<String, Object>> layouts = new ArrayList<>();
        PrefixVisualManager manager = plugin.getPrefixVisualManager();
        if (manager == null) {
            return layouts;
        }
        for (PrefixVisualManager.Layout layout : manager.getLayouts()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("target", layout.getTarget().key());
            entry.put("title", layout.title());
            entry.put("subtitle", layout.getSubtitle());
            entry.put("template", layout.getTemplate());
            entry.put("placeholders", manager.getPlaceholders(layout.getTarget()));
            layouts.add(entry);
        }
        return layouts;
    }

    /**
     * Each module's key, texts and current enabled flag. applyModules reads back only key and
     * enabled.
     */
    private List<Map<String, Object>> buildModules() {
        List<Map<String, Object>> modules = new ArrayList<>();
        ModuleRegistry toggleManager = plugin.getModuleToggleManager();
        if (toggleManager == null) {
            return modules;
        }
        for (ModuleRegistry.ModuleDescriptor descriptor : toggleManager.getModules()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("key", descriptor.key());
            entry.put("title", descriptor.title());
            entry.put("subtitle", descriptor.getSubtitle());
            entry.put("enabled", toggleManager.isEnabled(descriptor.key()));
            modules.add(entry);
        }
        return modules;
    }

    /**
     * The same module list as buildModules, plus form field descriptors for each module. This
     * section is sent but never applied back.
     */
    private Map<String, Object> buildConfigure() {
        Map<String, Object> configure = new LinkedHashMap<>();
        List<Map<String, Object>> modules = new ArrayList<>();
        ModuleRegistry toggleManager = plugin.getModuleToggleManager();
        if (toggleManager != null) {
            for (ModuleRegistry.ModuleDescriptor descriptor : toggleManager.getModules()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("key", descriptor.key());
                entry.put("title", descriptor.title());
                entry.put("subtitle", descriptor.getSubtitle());
                entry.put("enabled", toggleManager.isEnabled(descriptor.key()));
                entry.put("fields", buildModuleFields(descriptor.key()));
                modules.add(entry);
            }
        }
        configure.put("modules", modules);
        return configure;
    }

    /**
     * Maps a module key to form field descriptors. Each descriptor holds the current config value,
     * read with the same defaults the placeholders show. Field keys only need to be unique within
     * a module, which is why "enabled" or "cooldownMillis" can repeat across modules. An unknown
     * key yields a single label field.
     */
    private List<Map<String, Object>> buildModuleFields(String moduleKey) {
        List<Map<String, Object>> fields = new ArrayList<>();
        switch (moduleKey) {
            case "loja" -> {
                fields.add(buildInputField("autosaveSeconds", "Autosave em segundos", "15", plugin.getConfig().getLong("shop.autosaveSeconds", 15L), "integer"));
                fields.add(buildInputField("vipDiscordBuyLink", "Link de compra VIP", "https://discord.gg/...", plugin.getConfig().getString("shop.vipDiscordBuyLink", ""), "string"));
                fields.add(buildInputField("currencyName", "Nome da moeda", plugin.defaultCurrencyName(), plugin.getConfig().getString("economy.currencyName", plugin.defaultCurrencyName()), "string"));
            }
            case "missao" -> {
                fields.add(buildInputField("autosaveSeconds", "Autosave em segundos", "30", plugin.getConfig().getLong("missions.autosaveSeconds", 30L), "integer"));
                fields.add(buildInputField("repeatCooldownSeconds", "Cooldown padrao", "7200", plugin.getConfig().getInt("missions.repeatCooldownSeconds", 7200), "integer"));
            }
            case "discord" -> {
                fields.add(buildToggleField("forceOnJoin", "Obrigar vinculo ao entrar", plugin.getConfig().getBoolean("discordLink.forceOnJoin", false)));
                fields.add(buildToggleField("useOriginalServerText", "Usar texto original do servidor", plugin.getConfig().getBoolean("discordLink.useOriginalServerText", false)));
                // When the explicit flag is absent, it defaults to whether requiredAfterHours is
                // above 0. With no flag and 12 hours, the toggle is on and the field shows 12.
                // With the flag false, the field shows 0 whatever hours are stored.
                boolean afterHoursEnabled = plugin.getConfig().getBoolean("discordLink.requiredAfterHoursEnabled", plugin.getConfig().getInt("discordLink.requiredAfterHours", 0) > 0);
                fields.add(buildToggleField("requiredAfterHoursEnabled", "Exigir vinculo apos horas", afterHoursEnabled));
                fields.add(buildInputField("requiredAfterHours", "Horas antes de exigir vinculo", "0", afterHoursEnabled ? plugin.getConfig().getInt("discordLink.requiredAfterHours", 0) : 0, "integer"));
                fields.add(buildInputField("chatChannelId", "Canal de chat", "ID do canal publico", getChatChannelId(), "string"));
                fields.add(buildInputField("controlChannelId", "Canal de controle", "ID do canal privado", getControlChannelId(), "string"));
            }
            case "login" -> {
                fields.add(buildToggleField("ipTrustEnabled", "Sessao por IP", plugin.getConfig().getBoolean("enableIpTrust", false)));
                fields.add(buildInputField("trustedDurationSeconds", "Duracao da sessao por IP", "0", plugin.getConfig().getLong("trustedDurationSeconds", 0L), "integer"));
                fields.add(buildInputField("authNoticeCooldownMillis", "Cooldown de aviso auth", "2500", plugin.getConfig().getLong("authNoticeCooldownMillis", 2500L), "integer"));
                fields.add(buildToggleField("multiEnabled", "Protecao multiconta", plugin.getConfig().getBoolean("multiAccount.enabled", false)));
                fields.add(buildToggleField("unlimitedAccounts", "Sem limite de contas por IP", plugin.getConfig().getBoolean("multiAccount.unlimitedAccounts", false)));
                fields.add(buildInputField("maxAccounts", "Limite de contas por IP", "1", plugin.getConfig().getInt("multiAccount.maxAccountsPerIp", 1), "integer"));
                fields.add(buildToggleField("routingEnabled", "Roteamento protegido no login", plugin.getConfig().getBoolean("authRouting.enabled", false)));
                fields.add(buildInputField("playitHost", "Host protegido", "seu-host.playit.gg", plugin.getConfig().getString("authRouting.playitHost", ""), "string"));
                fields.add(buildInputField("playitPort", "Porta protegida", "25565", plugin.getConfig().getInt("authRouting.playitPort", 25565), "integer"));
            }
            case "clearlag" -> {
                fields.add(buildToggleField("runtimeEnabled", "Limpeza automatica", plugin.getConfig().getBoolean("clearLag.enabled", true)));
                fields.add(buildToggleField("ignoreNamed", "Ignorar itens com nome customizado", plugin.getConfig().getBoolean("clearLag.ignoreCustomNamedItems", true)));
                fields.add(buildInputField("intervalSeconds", "Intervalo entre limpezas", "600", plugin.getConfig().getInt("clearLag.intervalSeconds", 600), "integer"));
                fields.add(buildInputField("minItemAgeSeconds", "Idade minima do item", "30", plugin.getConfig().getInt("clearLag.minItemAgeSeconds", 30), "integer"));
                // The integer list is shown as comma-separated text, for example [60, 5] becomes
                // "60,5".
                fields.add(buildInputField("warningSeconds", "Avisos em segundos", "60,5", joinIntegers(plugin.getConfig().getIntegerList("clearLag.warningSeconds")), "string"));
                fields.add(buildInputField("targetMaterials", "Materiais removidos", "EGG,ROTTEN_FLESH", String.join(",", plugin.getConfig().getStringList("clearLag.targetMaterials")), "string"));
                fields.add(buildTextareaField("warningMessage", "Mensagem de aviso", plugin.getConfig().getString("clearLag.warningMessage", "")));
                fields.add(buildTextareaField("clearedMessage", "Mensagem apos limpar", plugin.getConfig().getString("clearLag.clearedMessage", "")));
            }
            case "sethome" -> {
                fields.add(buildToggleField("defaultInfinite", "Homes infinitas para jogador comum", plugin.getConfig().getBoolean("homes.defaultInfinite", false)));
                fields.add(buildInputField("defaultLimit", "Limite de homes comum", "2", plugin.getConfig().getInt("homes.defaultLimit", 2), "integer"));
                fields.add(buildToggleField("vipInfinite", "Homes infinitas para VIP", plugin.getConfig().getBoolean("homes.vipInfinite", false)));
                fields.add(buildInputField("vipLimit", "Limite de homes VIP", "4", plugin.getConfig().getInt("homes.vipLimit", 4), "integer"));
                fields.add(buildToggleField("setDimensionOverworld", "Permitir sethome no Overworld", plugin.getConfig().getBoolean("homes.setDimensions.overworld", true)));
                fields.add(buildToggleField("setDimensionNether", "Permitir sethome no Nether", plugin.getConfig().getBoolean("homes.setDimensions.nether", true)));
                fields.add(buildToggleField("setDimensionEnd", "Permitir sethome no End", plugin.getConfig().getBoolean("homes.setDimensions.end", true)));
                fields.add(buildToggleField("useDimensionOverworld", "Permitir usar home no Overworld", plugin.getConfig().getBoolean("homes.useDimensions.overworld", true)));
                fields.add(buildToggleField("useDimensionNether", "Permitir usar home no Nether", plugin.getConfig().getBoolean("homes.useDimensions.nether", true)));
                fields.add(buildToggleField("useDimensionEnd", "Permitir usar home no End", plugin.getConfig().getBoolean("homes.useDimensions.end", true)));
            }
            // Rules and help fields come from keys prefixed "texts.regras" and "texts.ajuda"; see
            // addTextFields for the path pattern.
            case "regras" -> addTextFields(fields, "texts.regras", "Regras");
            case "ajuda" -> addTextFields(fields, "texts.ajuda", "Ajuda");
            case "tpa" -> addDimensionFields(fields, "tpa.dimensions", "TPA");
            case "back" -> addDimensionFields(fields, "back.dimensions", "Back");
            case "kit" -> {
                fields.add(buildToggleField("enabled", "Kit novato ativado", plugin.getConfig().getBoolean("kit.novato.enabled", true)));
                fields.add(buildToggleField("singleUse", "Pegar apenas uma vez", plugin.getConfig().getBoolean("kit.novato.singleUse", true)));
                fields.add(buildInputField("repeatCooldownSeconds", "Cooldown para repetir (segundos)", "7200", plugin.getConfig().getInt("kit.novato.repeatCooldownSeconds", 7200), "integer"));
            }
            case "saldo_pix" -> fields.add(buildInputField("currencyName", "Nome da moeda", plugin.defaultCurrencyName(), plugin.getConfig().getString("economy.currencyName", plugin.defaultCurrencyName()), "string"));
            case "graveto" -> {
                fields.add(buildToggleField("enabled", "Sistema de graveto ativo", plugin.getConfig().getBoolean("gravetoCapture.enabled", true)));
                fields.add(buildInputField("cooldownMillis", "Cooldown para pegar graveto", "45000", plugin.getConfig().getLong("toolRequestCooldowns.gravetoMillis", 45000L), "integer"));
                fields.add(buildInputField("whitelist", "Mobs permitidos", "COW,SHEEP,PIG", String.join(",", plugin.getConfig().getStringList("gravetoCapture.whitelist")), "string"));
            }
            case "autopickup" -> {
                fields.add(buildToggleField("defaultEnabled", "Ativar por padrao", plugin.getConfig().getBoolean("autoPickup.defaultEnabled", true)));
                fields.add(buildToggleField("forceEnabledForAll", "Obrigar ativo para todos", plugin.getConfig().getBoolean("autoPickup.forceEnabledForAll", false)));
                fields.add(buildToggleField("allowPlayerToggle", "Permitir jogador alternar", plugin.getConfig().getBoolean("autoPickup.allowPlayerToggle", true)));
                fields.add(buildToggleField("notifyInventoryFull", "Avisar inventario cheio", plugin.getConfig().getBoolean("autoPickup.notifyInventoryFull", true)));
            }
            case "border" -> {
                fields.add(buildInputField("overworldSize", "Tamanho Overworld", "8000", plugin.getConfig().getDouble("borders.overworld.size", 8000.0D), "number"));
                fields.add(buildInputField("overworldCenterX", "Centro X Overworld", "0", plugin.getConfig().getDouble("borders.overworld.center.x", 0.0D), "number"));
                fields.add(buildInputField("overworldCenterZ", "Centro Z Overworld", "0", plugin.getConfig().getDouble("borders.overworld.center.z", 0.0D), "number"));
                fields.add(buildInputField("netherSize", "Tamanho Nether", "5000", plugin.getConfig().getDouble("borders.nether.size", 5000.0D), "number"));
                fields.add(buildInputField("endSize", "Tamanho End", "12000", plugin.getConfig().getDouble("borders.end.size", 12000.0D), "number"));
            }
            case "blocked_items" -> {
                fields.add(buildInputField("materials", "Materiais bloqueados", "COMMAND_BLOCK,BEDROCK", String.join(",", plugin.getConfig().getStringList("blockedItems.materials")), "string"));
                fields.add(buildToggleField("scanEnderChest", "Verificar Ender Chest", plugin.getConfig().getBoolean("blockedItems.scanEnderChest", true)));
                fields.add(buildToggleField("notifyPlayer", "Avisar jogador", plugin.getConfig().getBoolean("blockedItems.notifyPlayer", true)));
            }
            case "combatlog" -> {
                fields.add(buildInputField("timerSeconds", "Tempo de combate", "8", plugin.getConfig().getInt("combatLog.timerSeconds", 8), "integer"));
                fields.add(buildToggleField("killOnQuit", "Matar ao sair em combate", plugin.getConfig().getBoolean("combatLog.killOnQuit", false)));
                fields.add(buildToggleField("showActionbar", "Mostrar actionbar", plugin.getConfig().getBoolean("combatLog.showActionbar", true)));
                fields.add(buildTextareaField("actionbarMessage", "Mensagem actionbar", plugin.getConfig().getString("combatLog.actionbarMessage", "&cEm combate por &f{time}s")));
                fields.add(buildToggleField("blockWarp", "Bloquear Warp", plugin.getConfig().getBoolean("combatLog.blockWarp", true)));
                fields.add(buildToggleField("blockTpa", "Bloquear TPA", plugin.getConfig().getBoolean("combatLog.blockTpa", true)));
                fields.add(buildToggleField("blockRtp", "Bloquear RTP", plugin.getConfig().getBoolean("combatLog.blockRtp", true)));
                fields.add(buildToggleField("blockHome", "Bloquear Home", plugin.getConfig().getBoolean("combatLog.blockHome", true)));
                fields.add(buildToggleField("blockBack", "Bloquear Back", plugin.getConfig().getBoolean("combatLog.blockBack", true)));
            }
            case "duelo" -> {
                fields.add(buildToggleField("allowOverworld", "Permitir duelos no Overworld", plugin.getConfig().getBoolean("duel.allowOverworld", true)));
                fields.add(buildToggleField("allowNether", "Permitir duelos no Nether", plugin.getConfig().getBoolean("duel.allowNether", true)));
                fields.add(buildToggleField("allowEnd", "Permitir duelos no End", plugin.getConfig().getBoolean("duel.allowEnd", true)));
                fields.add(buildToggleField("transferDropsToWinner", "Drops para vencedor", plugin.getConfig().getBoolean("duel.transferDropsToWinner", true)));
                fields.add(buildToggleField("transferExpToWinner", "EXP para vencedor", plugin.getConfig().getBoolean("duel.transferExpToWinner", true)));
                fields.add(buildToggleField("forfeitOnQuit", "Perder ao sair", plugin.getConfig().getBoolean("duel.forfeitOnQuit", true)));
                fields.add(buildInputField("requestTimeoutSeconds", "Tempo do pedido", "30", plugin.getConfig().getInt("duel.requestTimeoutSeconds", 30), "integer"));
                fields.add(buildInputField("readyTimeoutSeconds", "Tempo para pronto", "45", plugin.getConfig().getInt("duel.readyTimeoutSeconds", 45), "integer"));
                fields.add(buildInputField("countdownSeconds", "Contagem inicial", "3", plugin.getConfig().getInt("duel.countdownSeconds", 3), "integer"));
                fields.add(buildInputField("arenaSize", "Tamanho da arena", "21", plugin.getConfig().getInt("duel.arenaSize", 21), "integer"));
                fields.add(buildInputField("arenaHeight", "Altura da arena", "7", plugin.getConfig().getInt("duel.arenaHeight", 7), "integer"));
            }
            case "pvp_state" -> fields.add(buildToggleField("defaultEnabled", "PvP pessoal ligado por padrao", plugin.getConfig().getBoolean("pvpState.defaultEnabled", true)));
            case "terreno" -> {
                fields.add(buildToggleField("vipRequired", "Exigir VIP para terreno", plugin.getConfig().getBoolean("terrain.vipRequired", true)));
                fields.add(buildInputField("cooldownMillis", "Cooldown pa de terreno", "60000", plugin.getConfig().getLong("toolRequestCooldowns.terrenoMillis", 60000L), "integer"));
            }
            case "rtp" -> {
                fields.add(buildInputField("cooldownSeconds", "Cooldown de uso", "300", plugin.getConfig().getInt("rtp.cooldownSeconds", 300), "integer"));
                fields.add(buildInputField("warmupSeconds", "Delay antes de teleportar", "3", plugin.getConfig().getInt("rtp.warmupSeconds", 3), "integer"));
                fields.add(buildInputField("minRadius", "Distancia minima", "250", plugin.getConfig().getInt("rtp.minRadius", 250), "integer"));
                fields.add(buildInputField("maxRadius", "Distancia maxima", "5000", plugin.getConfig().getInt("rtp.maxRadius", 5000), "integer"));
                fields.add(buildInputField("maxAttempts", "Tentativas", "24", plugin.getConfig().getInt("rtp.maxAttempts", 24), "integer"));
                fields.add(buildToggleField("centerAtWorldSpawn", "Usar spawn como centro", plugin.getConfig().getBoolean("rtp.centerAtWorldSpawn", true)));
                fields.add(buildToggleField("avoidWater", "Evitar agua/lava", plugin.getConfig().getBoolean("rtp.avoidWater", true)));
                fields.add(buildToggleField("respectWorldBorder", "Respeitar world border", plugin.getConfig().getBoolean("rtp.respectWorldBorder", true)));
                // After its own fields, the RTP module also gets the three dimension toggles under
                // rtp.dimensions.
                addDimensionFields(fields, "rtp.dimensions", "RTP");
            }
            case "cla" -> {
                fields.add(buildInputField("tagMinLength", "Min letras tag", "2", plugin.getConfig().getInt("cla.tagMinLength", 2), "integer"));
                fields.add(buildInputField("tagMaxLength", "Max letras tag", "5", plugin.getConfig().getInt("cla.tagMaxLength", 5), "integer"));
                fields.add(buildInputField("nameMinLength", "Min letras nome", "3", plugin.getConfig().getInt("cla.nameMinLength", 3), "integer"));
                fields.add(buildInputField("nameMaxLength", "Max letras nome", "16", plugin.getConfig().getInt("cla.nameMaxLength", 16), "integer"));
                fields.add(buildInputField("descriptionMaxLength", "Max descricao", "60", plugin.getConfig().getInt("cla.descriptionMaxLength", 60), "integer"));
                fields.add(buildInputField("maxMembers", "Max membros", "10", plugin.getConfig().getInt("cla.maxMembers", 10), "integer"));
                fields.add(buildInputField("maxSubOwners", "Max subdonos", "2", plugin.getConfig().getInt("cla.maxSubOwners", 2), "integer"));
                fields.add(buildInputField("maxWarps", "Max warps", "1", plugin.getConfig().getInt("cla.maxWarps", 1), "integer"));
                fields.add(buildInputField("inviteDurationSeconds", "Duracao convite", "300", plugin.getConfig().getInt("cla.inviteDurationSeconds", 300), "integer"));
                fields.add(buildToggleField("alliancesEnabled", "Aliancas", plugin.getConfig().getBoolean("cla.features.alliances", true)));
                fields.add(buildToggleField("friendlyPvpEnabled", "PvP interno", plugin.getConfig().getBoolean("cla.features.friendlyPvp", false)));
                fields.add(buildToggleField("clanEnderChestEnabled", "Ender Chest do cla", plugin.getConfig().getBoolean("cla.features.clanEnderChest", false)));
                fields.add(buildToggleField("extraWarpEnabled", "Warp extra", plugin.getConfig().getBoolean("cla.features.extraWarp", false)));
                fields.add(buildToggleField("roleManagementEnabled", "Cargos customizaveis", plugin.getConfig().getBoolean("cla.features.roleManagement", false)));
                fields.add(buildToggleField("bankEnabled", "Banco do cla", plugin.getConfig().getBoolean("cla.features.bank", false)));
                fields.add(buildToggleField("autoDeleteOwnerOnly", "Auto deletar cla so com dono", plugin.getConfig().getBoolean("cla.autoDeleteOwnerOnly.enabled", true)));
                fields.add(buildInputField("autoDeleteOwnerOnlyHours", "Horas para auto deletar", "10", plugin.getConfig().getInt("cla.autoDeleteOwnerOnly.hours", 10), "integer"));
            }
            case "skin" -> fields.add(buildToggleField("limitSelfChange", "Limitar troca propria de skin", plugin.getConfig().getBoolean("skin.limitSelfChange", true)));
            case "vanish" -> fields.add(buildToggleField("fakeJoinQuitMessages", "Mensagem fake de entrada/saida", plugin.getConfig().getBoolean("vanish.fakeJoinQuitMessages", true)));
            case "npc" -> {
                fields.add(buildInputField("renderDistanceChunks", "Sumir apos chunks", "1", plugin.getConfig().getInt("npc.renderDistanceChunks", 1), "integer"));
                fields.add(buildInputField("hologramOffsetY", "Altura do holograma", "2.05", plugin.getConfig().getDouble("npc.hologramOffsetY", 2.05D), "number"));
            }
            case "holograma" -> {
                fields.add(buildInputField("renderDistanceChunks", "Sumir apos chunks", "1", plugin.getConfig().getInt("holograma.renderDistanceChunks", 1), "integer"));
                fields.add(buildToggleField("backgroundEnabled", "Fundo escuro ativo", plugin.getConfig().getBoolean("holograma.backgroundEnabled", true)));
                fields.add(buildInputField("lineWidth", "Largura maxima", "220", plugin.getConfig().getInt("holograma.lineWidth", 220), "integer"));
            }
            // Modules without a case here get one translated label saying they have no specific
            // fields.
            default -> fields.add(buildLabelField(plugin.tr("aurapanel.module_no_specific_fields")));
        }
        return fields;
    }

    /**
     * The "[AuraSetup]" prefix marks messages from the draft flows (show, apply, reject).
     */
    private void sendSetupMessage(CommandSender sender, String text) {
        sender.sendMessage("§d[AuraSetup] " + text);
    }

    /**
     * The "[AuraPanel]" prefix marks messages from the link-code flow.
     */
    private void sendPanelMessage(CommandSender sender, String text) {
        sender.sendMessage("§d[AuraPanel] " + text);
    }

    /**
     * Paths are joined with no dot, so basePath "texts.regras" reads "texts.regrasTitle",
     * "texts.regrasWikiTitle" and "texts.regrasWikiUrl". The line list at basePath itself is
     * joined with newlines into a single textarea value.
     */
    private void addTextFields(List<Map<String, Object>> fields, String basePath, String label) {
        fields.add(buildInputField("title", "Titulo " + label, "", plugin.getConfig().getString(basePath + "Title", ""), "string"));
        fields.add(buildInputField("wikiTitle", "Titulo wiki " + label, "", plugin.getConfig().getString(basePath + "WikiTitle", ""), "string"));
        fields.add(buildInputField("wikiUrl", "URL wiki " + label, "https://...", plugin.getConfig().getString(basePath + "WikiUrl", ""), "string"));
        fields.add(buildTextareaField("lines", "Linhas " + label, String.join("\n", plugin.getConfig().getStringList(basePath))));
    }

    /**
     * Reads basePath plus ".overworld", ".nether" and ".end". Each defaults to true.
     */
    private void addDimensionFields(List<Map<String, Object>> fields, String basePath, String label) {
        fields.add(buildToggleField("dimensionOverworld", "Permitir " + label + " no Overworld", plugin.getConfig().getBoolean(basePath + ".overworld", true)));
        fields.add(buildToggleField("dimensionNether", "Permitir " + label + " no Nether", plugin.getConfig().getBoolean(basePath + ".nether", true)));
        fields.add(buildToggleField("dimensionEnd", "Permitir " + label + " no End", plugin.getConfig().getBoolean(basePath + ".end", true)));
    }

    /**
     * A null placeholder or value becomes an empty string. A non-null value keeps its type, so
     * numbers are sent as JSON numbers.
     */
    private Map<String, Object> buildInputField(String key, String label, String placeholder, Object value, String inputType) {
        Map<String, Object> field = buildField("input", key, label);
        field.put("inputType", inputType);
        field.put("placeholder", placeholder == null ? "" : placeholder);
        field.put("value", value == null ? "" : value);
        return field;
    }

    /**
     * Textareas carry no placeholder, and their inputType is always "string".
     */
    private Map<String, Object> buildTextareaField(String key, String label, Object value) {
        Map<String, Object> field = buildField("textarea", key, label);
        field.put("inputType", "string");
        field.put("value", value == null ? "" : value);
        return field;
    }

    /**
     * Toggles always carry a boolean value and inputType "boolean".
     */
    private Map<String, Object> buildToggleField(String key, String label, boolean value) {
        Map<String, Object> field = buildField("toggle", key, label);
        field.put("inputType", "boolean");
        field.put("value", value);
        return field;
    }

    /**
     * The value is always an empty string, so a secret descriptor never carries the stored secret.
     */
    private Map<String, Object> buildSecretField(String key, String label, String placeholder) {
        Map<String, Object> field = buildField("secret", key, label);
        field.put("inputType", "secret");
        field.put("placeholder", placeholder == null ? "" : placeholder);
        field.put("value", "");
        return field;
    }

    /**
     * Labels have an empty key and label. Their content is under "text".
     */
    private Map<String, Object> buildLabelField(String text) {
        Map<String, Object> field = buildField("label", "", "");
        field.put("text", text == null ? "" : text);
        return field;
    }

    /**
     * The common shape for every descriptor: kind, key and label. A null key or label becomes an
     * empty string.
     */
    private Map<String, Object> buildField(String kind, String key, String label) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("kind", kind);
        field.put("key", key == null ? "" : key);
        field.put("label", label == null ? "" : label);
        return field;
    }

    /**
     * Null entries are skipped, so [60, null, 5] becomes "60,5".
     */
    private String joinIntegers(List<Integer> values) {
        List<String> parts = new ArrayList<>();
        for (Integer value : values) {
            if (value != null) {
                parts.add(String.valueOf(value));
            }
        }
        return String.join(",", parts);
    }

    /**
     * One row per command declared in the plugin description. A missing description or usage
     * becomes an empty string, and aliases that are not a list become an empty list. The owning
     * module is added only when the toggle manager exists.
     */
    private List<Map<String, Object>> buildCommands() {
        List<Map<String, Object>> commands = new ArrayList<>();
        Map<String, Map<String, Object>> definitions = plugin.getDescription().getCommands();
        if (definitions == null) {
            return commands;
        }
        for (Map.Entry<String, Map<String, Object>> entry : definitions.entrySet()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("name", entry.getKey());
            Object description = entry.getValue().get("description");
            Object usage = entry.getValue().get("usage");
            Object aliases = entry.getValue().get("aliases");
            data.put("description", description == null ? "" : String.valueOf(description));
            data.put("usage", usage == null ? "" : String.valueOf(usage));
            data.put("aliases", aliases instanceof List<?> list ? list : List.of());
            if (plugin.getModuleToggleManager() != null) {
                data.put("module", plugin.getModuleToggleManager().getModuleForCommand(entry.getKey()));
            }
            commands.add(data);
        }
        return commands;
    }

    /**
     * Rule and help text from the main config, plus two enabled flags that read true when there is
     * no toggle manager. applyMessages writes back the titles, wiki fields, line lists and
     * noPermission, but not the flags or commandUnavailable.
     */
    private Map<String, Object> buildMessages() {
        Map<String, Object> messages = new LinkedHashMap<>();
        messages.put("rulesEnabled", plugin.getModuleToggleManager() == null || plugin.getModuleToggleManager().isEnabled("regras"));
        messages.put("helpEnabled", plugin.getModuleToggleManager() == null || plugin.getModuleToggleManager().isEnabled("ajuda"));
        messages.put("noPermission", plugin.getConfig().getString("messages.no-permission", "Sem permissao."));
        messages.put("commandUnavailable", plugin.tr("general.command_unavailable"));
        messages.put("rulesTitle", plugin.getConfig().getString("texts.regrasTitle", ""));
        messages.put("rulesWikiTitle", plugin.getConfig().getString("texts.regrasWikiTitle", ""));
        messages.put("rulesWikiUrl", plugin.getConfig().getString("texts.regrasWikiUrl", ""));
        messages.put("rules", plugin.getConfig().getStringList("texts.regras"));
        messages.put("helpTitle", plugin.getConfig().getString("texts.ajudaTitle", ""));
        messages.put("helpWikiTitle", plugin.getConfig().getString("texts.ajudaWikiTitle", ""));
        messages.put("helpWikiUrl", plugin.getConfig().getString("texts.ajudaWikiUrl", ""));
        messages.put("help", plugin.getConfig().getStringList("texts.ajuda"));
        return messages;
    }

    /**
     * The bot token itself never enters the snapshot; only "configured" or "missing" does. When
     * the after-hours rule is on, requiredAfterHours is at least 1, so a flag of true with 0 hours
     * reports 1.
     */
    private Map<String, Object> buildDiscord() {
        Map<String, Object> discord = new LinkedHashMap<>();
        String botToken = plugin.getConfig().getString("discordLink.botToken", "");
        boolean botConfigured = isBotTokenConfigured(botToken);
        boolean afterHoursEnabled = plugin.getConfig().getBoolean("discordLink.requiredAfterHoursEnabled", plugin.getConfig().getInt("discordLink.requiredAfterHours", 0) > 0);
        discord.put("moduleEnabled", isModuleEnabled("discord"));
        discord.put("bridgeLoaded", plugin.getDiscordBridgeManager() != null);
        discord.put("gateLoaded", plugin.getDiscordLinkGateManager() != null);
        discord.put("botConfigured", botConfigured);
        discord.put("botTokenStatus", botConfigured ? "configured" : "missing");
        discord.put("forceOnJoin", plugin.getConfig().getBoolean("discordLink.forceOnJoin", false));
        discord.put("useOriginalServerText", plugin.getConfig().getBoolean("discordLink.useOriginalServerText", false));
        discord.put("translateEmbedsToPtBr", plugin.getConfig().getBoolean("discordLink.translateEmbedsToPtBr", true));
        discord.put("requiredAfterHoursEnabled", afterHoursEnabled);
        discord.put("requiredAfterHours", afterHoursEnabled ? Math.max(1, plugin.getConfig().getInt("discordLink.requiredAfterHours", 0)) : 0);
        discord.put("chatChannelId", getChatChannelId());
        discord.put("controlChannelId", getControlChannelId());
        return discord;
    }

    /**
     * Three scalar login settings plus six raw config sections, copied by readConfigSection.
     * applyLogin writes them back key by key.
     */
    private Map<String, Object> buildLogin() {
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("moduleEnabled", isModuleEnabled("login"));
        login.put("ipTrustEnabled", plugin.getConfig().getBoolean("enableIpTrust", false));
        login.put("trustedDurationSeconds", plugin.getConfig().getLong("trustedDurationSeconds", 0L));
        login.put("authNoticeCooldownMillis", plugin.getConfig().getLong("authNoticeCooldownMillis", 2500L));
        login.put("authRouting", readConfigSection("authRouting"));
        login.put("multiAccount", readConfigSection("multiAccount"));
        login.put("modGate", readConfigSection("modGate"));
        login.put("javaResourcePack", readConfigSection("javaResourcePack"));
        login.put("bedrockResourcePack", readConfigSection("bedrockResourcePack"));
        login.put("auraClientPrompt", readConfigSection("auraClientPrompt"));
        return login;
    }

    /**
     * Category rows use lowercase enum names as keys. Items from all categories are flattened into
     * one list, and itemCount is that list's size. Without a shop manager, both lists are empty,
     * and the currency and link fall back to config values.
     */
    private Map<String, Object> buildShop() {
        Map<String, Object> shop = new LinkedHashMap<>();
        ShopManager shopManager = plugin.getShopManager();
        shop.put("moduleEnabled", isModuleEnabled("loja"));
        shop.put("autosaveSeconds", plugin.getConfig().getLong("shop.autosaveSeconds", 15L));
        shop.put("vipDiscordBuyLink", plugin.getConfig().getString("shop.vipDiscordBuyLink", ""));
        shop.put("currencyName", shopManager == null ? plugin.defaultCurrencyName() : shopManager.getCurrencyName());
        shop.put("vipPurchaseLink", shopManager == null ? plugin.getConfig().getString("shop.vipDiscordBuyLink", "") : shopManager.getVipDiscordLink());
        shop.put("loaded", shopManager != null);

        List<Map<String, Object>> categories = new ArrayList<>();
        List<Map<String, Object>> items = new ArrayList<>();
        if (shopManager != null) {
            for (ShopCategory category : ShopCategory.values()) {
                List<ShopItem> categoryItems = shopManager.getItems(category);
                Map<String, Object> categoryMap = new LinkedHashMap<>();
                categoryMap.put("key", category.name().toLowerCase(Locale.ROOT));
                categoryMap.put("title", category.getDisplayName());
                categoryMap.put("count", categoryItems.size());
                categories.add(categoryMap);
                for (ShopItem item : categoryItems) {
                    Map<String, Object> itemMap = new LinkedHashMap<>();
                    itemMap.put("id", item.getId());
                    itemMap.put("category", item.getCategory().name().toLowerCase(Locale.ROOT));
                    itemMap.put("displayName", item.getDisplayName());
                    itemMap.put("material", item.getMaterial().name());
                    itemMap.put("icon", item.getIcon().name());
                    itemMap.put("amount", item.getAmount());
                    itemMap.put("buy", item.getBuyPrice());
                    itemMap.put("sell", item.getSellPrice());
                    itemMap.put("lore", item.getLore());
                    items.add(itemMap);
                }
            }
        }
        shop.put("categories", categories);
        shop.put("items", items);
        shop.put("itemCount", items.size());
        return shop;
    }

    /**
     * Built the same way as the shop: a row per category and a flat item list with the objective,
     * limits and reward of each mission. Without a mission manager, both lists are empty and
     * "loaded" is false.
     */
    private Map<String, Object> buildMissions() {
        Map<String, Object> missions = new LinkedHashMap<>();
        MissionManager missionManager = plugin.getMissionManager();
        missions.put("moduleEnabled", isModuleEnabled("missao"));
        missions.put("autosaveSeconds", plugin.getConfig().getLong("missions.autosaveSeconds", 30L));
        missions.put("repeatCooldownSeconds", plugin.getConfig().getInt("missions.repeatCooldownSeconds", 7200));
        missions.put("loaded", missionManager != null);

        List<Map<String, Object>> categories = new ArrayList<>();
        List<Map<String, Object>> items = new ArrayList<>();
        if (missionManager != null) {
            for (MissionCategory category : MissionCategory.values()) {
                List<MissionDefinition> categoryMissions = missionManager.getMissions(category);
                Map<String, Object> categoryMap = new LinkedHashMap<>();
                categoryMap.put("key", category.name().toLowerCase(Locale.ROOT));
                categoryMap.put("title", category.getDisplayName());
                categoryMap.put("count", categoryMissions.size());
                categories.add(categoryMap);
                for (MissionDefinition mission : categoryMissions) {
                    Map<String, Object> missionMap = new LinkedHashMap<>();
                    missionMap.put("id", mission.getId());
                    missionMap.put("category", mission.getCategory().name().toLowerCase(Locale.ROOT));
                    missionMap.put("displayName", mission.getDisplayName());
                    missionMap.put("objectiveType", mission.getObjectiveType().name());
                    missionMap.put("targetKey", mission.getObjectiveTarget());
                    missionMap.put("targetAmount", mission.getRequiredAmount());
                    missionMap.put("timeLimitSeconds", mission.getTimeLimitSeconds());
                    missionMap.put("repeatCooldownSeconds", mission.getRepeatCooldownSeconds());
                    missionMap.put("rewardMoney", mission.getRewardMoney());
                    missionMap.put("description", mission.getDescriptionLines());
                    items.add(missionMap);
                }
            }
        }
        missions.put("categories", categories);
        missions.put("items", items);
        missions.put("itemCount", items.size());
        return missions;
    }

    /**
     * A loaded ClearLag manager supplies its runtime values, otherwise config values are used.
     * secondsRemaining is 0 when the manager is absent. The two messages always come from config.
     */
    private Map<String, Object> buildClearLag() {
        Map<String, Object> clearLag = new LinkedHashMap<>();
        ClearLagManager clearLagManager = plugin.getClearLagManager();
        clearLag.put("moduleEnabled", isModuleEnabled("clearlag"));
        clearLag.put("enabled", clearLagManager == null ? plugin.getConfig().getBoolean("clearLag.enabled", true) : clearLagManager.isEnabled());
        clearLag.put("intervalSeconds", clearLagManager == null ? plugin.getConfig().getInt("clearLag.intervalSeconds", 600) : clearLagManager.getIntervalSeconds());
        clearLag.put("minItemAgeSeconds", clearLagManager == null ? plugin.getConfig().getInt("clearLag.minItemAgeSeconds", 30) : clearLagManager.getMinItemAgeSeconds());
        clearLag.put("ignoreCustomNamedItems", clearLagManager == null ? plugin.getConfig().getBoolean("clearLag.ignoreCustomNamedItems", true) : clearLagManager.isIgnoringCustomNamedItems());
        clearLag.put("secondsRemaining", clearLagManager == null ? 0 : clearLagManager.getSecondsRemaining());
        clearLag.put("warningSeconds", clearLagManager == null ? plugin.getConfig().getIntegerList("clearLag.warningSeconds") : clearLagManager.getWarningSeconds());
        clearLag.put("targetMaterials", clearLagManager == null ? plugin.getConfig().getStringList("clearLag.targetMaterials") : clearLagManager.getTargetMaterialNames());
        clearLag.put("warningMessage", plugin.getConfig().getString("clearLag.warningMessage", ""));
        clearLag.put("clearedMessage", plugin.getConfig().getString("clearLag.clearedMessage", ""));
        return clearLag;
    }

    /**
     * With no toggle manager, every module counts as enabled.
     */
    private boolean isModuleEnabled(String key) {
        return plugin.getModuleToggleManager() == null || plugin.getModuleToggleManager().isEnabled(key);
    }

    /**
     * A token counts as configured only when it is non-blank after trimming and is not the
     * placeholder string.
     */
    private boolean isBotTokenConfigured(String value) {
        String trimmed = value == null ? "" : value.trim();
        return !trimmed.isBlank() && !placeholderToken.equalsIgnoreCase(trimmed);
    }

    /**
     * Zero, negative or missing ids become an empty string, and the reserved id is hidden until a
     * real token exists. Ids are returned as decimal strings, and applyDiscord parses them back
     * with Long.parseUnsignedLong.
     */
    private String getControlChannelId() {
        long configured = plugin.getConfig().getLong("discordLink.controlChannelId", 0L);
        if (configured <= 0L) {
            return "";
        }
        String token = plugin.getConfig().getString("discordLink.botToken", "");
        // The reserved channel is only reported once a real bot token is set
        if (configured == reservedChannelId && !isBotTokenConfigured(token)) {
            return "";
        }
        return String.valueOf(configured);
    }

    /**
     * A configured id of 0 or less becomes an empty string, so the panel sees the channel as
     * unset.
     */
    private String getChatChannelId() {
        long configured = plugin.getConfig().getLong("discordLink.chatChannelId", 0L);
        return configured <= 0L ? "" : String.valueOf(configured);
    }

    /**
     * Copies a config section's top-level keys, and one level of nested sections, into plain
     * ordered maps for JSON. A missing section gives an empty map.
     */
    private Map<String, Object> readConfigSection(String path) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
        if (section == null) {
            return values;
        }
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection nested) {
                Map<String, Object> nestedValues = new LinkedHashMap<>();
                for (String nestedKey : nested.getKeys(false)) {
                    nestedValues.put(nestedKey, nested.get(nestedKey));
                }
                values.put(key, nestedValues);
            } else {
                values.put(key, value);
            }
        }
        return values;
    }

    /**
     * Builds two parallel lists from the trimmed, non-blank entries: uppercase material names and
     * namespaced lowercase keys. " nether_star " gives "NETHER_STAR" and "minecraft:nether_star".
     * applyBlockedItems reads back only "materials".
     */
    private Map<String, Object> buildBlockedItems() {
        Map<String, Object> blockedItems = new LinkedHashMap<>();
        List<String> materials = new ArrayList<>();
        List<String> vanillaIds = new ArrayList<>();
        for (String material : plugin.getConfig().getStringList("blockedItems.materials")) {
            String normalized = material == null ? "" : material.trim();
            if (normalized.isBlank()) {
                continue;
            }
            materials.add(normalized.toUpperCase(Locale.ROOT));
            vanillaIds.add(toMinecraftKey(normalized));
        }
        blockedItems.put("enabled", plugin.getConfig().getBoolean("blockedItems.enabled", false));
        blockedItems.put("materials", materials);
        blockedItems.put("items", vanillaIds);
        blockedItems.put("notifyPlayer", plugin.getConfig().getBoolean("blockedItems.notifyPlayer", true));
        blockedItems.put("scanEnderChest", plugin.getConfig().getBoolean("blockedItems.scanEnderChest", true));
        return blockedItems;
    }

    /**
     * Applies all 12 compared sections, whatever their diff.
     */
    private List<String> applyAllSections(Map<String, Object> snapshot) {
        return applySections(snapshot, Set.of("modules", "permissions", "prefixVisual", "tags", "vips", "messages", "discord", "login", "clearLag", "shop", "missions", "blockedItems"));
    }

    /**
     * A null or empty snapshot changes nothing, and nothing is saved. Sections run in the fixed
     * order below, whatever order the set iterates in, with shop and missions last. Config is
     * saved once at the end, and online players are then sent a refreshed command list. Must run
     * on the main thread, as applyPendingChanges arranges.
     */
    private List<String> applySections(Map<String, Object> snapshot, Set<String> sections) {
        List<String> changed = new ArrayList<>();
        if (snapshot == null || snapshot.isEmpty()) {
            return changed;
        }
        Set<String> activeSections = sections == null ? Set.of() : sections;

        if (activeSections.contains("modules")) applyModules(snapshot, changed);
        if (activeSections.contains("permissions")) applyPermissions(snapshot, changed);
        if (activeSections.contains("prefixVisual")) applyPrefixVisual(snapshot, changed);
        if (activeSections.contains("tags")) applyTags(snapshot, changed);
        if (activeSections.contains("vips")) applyVips(snapshot, changed);
        if (activeSections.contains("messages")) applyMessages(snapshot, changed);
        if (activeSections.contains("discord")) applyDiscord(snapshot, changed);
        if (activeSections.contains("login")) applyLogin(snapshot, changed);
        if (activeSections.contains("clearLag")) applyClearLag(snapshot, changed);
        if (activeSections.contains("blockedItems")) applyBlockedItems(snapshot, changed);
        if (activeSections.contains("shop")) applyShop(snapshot, changed);
        if (activeSections.contains("missions")) applyMissions(snapshot, changed);
        plugin.saveConfig();
        try {
            // Throwable is caught so a failed command refresh cannot discard the list of changes
            // already applied and saved.
            Bukkit.getOnlinePlayers().forEach(player -> player.updateCommands());
        } catch (Throwable ignored) {
        }
        return changed;
    }

    /**
     * Keys are sanitized before lookup. A missing "enabled" keeps the current state. A module is
     * recorded only when the desired state differs and setEnabled reports success, so an unchanged
     * or refused toggle adds no line.
     */
    private void applyModules(Map<String, Object> snapshot, List<String> changed) {
        if (plugin.getModuleToggleManager() == null) return;
        for (Map<String, Object> module : asMapList(snapshot.get("modules"))) {
            String key = sanitizeModuleKey(asString(module.get("key"), ""));
            if (key.isBlank()) continue;
            boolean enabled = asBoolean(module.get("enabled"), plugin.getModuleToggleManager().isEnabled(key));
            if (enabled != plugin.getModuleToggleManager().isEnabled(key) && plugin.getModuleToggleManager().setEnabled(key, enabled)) {
                changed.add("Modulo " + key + " = " + enabled);
            }
        }
    }

    /**
     * Passes every group map to the permission manager and records the number it returns. An empty
     * or missing list is ignored, so a draft cannot clear all groups this way.
     */
    private void applyPermissions(Map<String, Object> snapshot, List<String> changed) {
        if (plugin.getAuraPermissionManager() == null) return;
        List<Map<String, Object>> groups = asMapList(snapshot.get("permissions"));
        if (groups.isEmpty()) return;
        changed.add("Permissoes: " + plugin.getAuraPermissionManager().applyGroups(groups) + " grupos");
    }

    /**
     * Rows with an unknown target are skipped. A missing template is set to an empty string. Every
     * accepted row is counted, whether or not its template changed.
     */
    private void applyPrefixVisual(Map<String, Object> snapshot, List<String> changed) {
        if (plugin.getPrefixVisualManager() == null) return;
        int count = 0;
        for (Map<String, Object> layout : asMapList(snapshot.get("prefixVisual"))) {
            PrefixVisualManager.Target target = PrefixVisualManager.Target.fromKey(asString(layout.get("target"), ""));
            if (target == null) continue;
            plugin.getPrefixVisualManager().setTemplate(target, asString(layout.get("template"), ""));
            count++;
        }
        if (count > 0) changed.add("Prefix visual: " + count + " layouts");
    }

    /**
     * Built-in tags are skipped, so only custom entries are saved. The label falls back from
     * "label" to "displayName" to the key. The visual text falls back from "visualText" to "glyph"
     * to the label. A tag is counted only when both are non-blank and saveCargo returns a non-null
     * result.
     */
    private void applyTags(Map<String, Object> snapshot, List<String> changed) {
        if (plugin.getCargoManager() == null) return;
        int count = 0;
        for (Map<String, Object> tag : asMapList(snapshot.get("tags"))) {
            if (asBoolean(tag.get("builtIn"), false)) continue;
            String key = sanitizeModuleKey(asString(tag.get("key"), ""));
            String displayName = asString(tag.get("label"), asString(tag.get("displayName"), key));
            String visualText = asString(tag.get("visualText"), asString(tag.get("glyph"), displayName));
            if (!displayName.isBlank() && !visualText.isBlank() && plugin.getCargoManager().saveCargo(key, displayName, visualText) != null) {
                count++;
            }
        }
        if (count > 0) changed.add("Cargos customizados: " + count);
    }

    /**
     * Missing VIPs are created first, then every listed VIP gets its name, aliases and kit
     * settings updated and its kit replaced. VIPs absent from the snapshot are left as they are.
     * Each row with a non-blank key is counted once.
     */
    private void applyVips(Map<String, Object> snapshot, List<String> changed) {
        if (plugin.getVipManager() == null) return;
        int count = 0;
        for (Map<String, Object> vip : asMapList(snapshot.get("vips"))) {
            String key = sanitizeModuleKey(asString(vip.get("key"), ""));
            if (key.isBlank()) continue;
            String displayName = asString(vip.get("displayName"), key);
            if (plugin.getVipManager().getVipByKey(key) == null) {
                plugin.getVipManager().createVip(key, displayName);
            }
            List<String> aliases = asStringList(vip.get("aliases"));
            int kitFortuneLevel = asInt(vip.get("kitFortuneLevel"), 0);
            boolean kitArmor = asBoolean(vip.get("kitArmor"), false);
            plugin.getVipManager().updateVip(key, displayName, aliases, kitFortuneLevel, kitArmor);
            plugin.getVipManager().setVipKit(key, parseKitItems(vip.get("kitItems")));
            count++;
        }
        if (count > 0) changed.add("VIPs: " + count);
    }

    /**
     * Rows with a blank itemKey are dropped. Defaults: amount 1 (values below 1 are raised to 1),
     * enchant mode 0, glint mode -1, and all three flags false.
     */
    private List<VipKitItem> parseKitItems(Object raw) {
        List<VipKitItem> out = new ArrayList<>();
        for (Map<String, Object> item : asMapList(raw)) {
            String itemKey = asString(item.get("itemKey"), "");
            if (itemKey.isBlank()) continue;
            out.add(new VipKitItem(
                itemKey,
                Math.max(1, asInt(item.get("amount"), 1)),
                asIntegerMap(item.get("enchantments")),
                asInt(item.get("enchantMode"), 0),
                asString(item.get("customName"), ""),
                asString(item.get("itemName"), ""),
                asStringList(item.get("lore")),
                asInt(item.get("glintMode"), -1),
                asBoolean(item.get("unbreakable"), false),
                asBoolean(item.get("hideTooltip"), false),
                asBoolean(item.get("keepOnDeath"), false)
            ));
        }
        return out;
    }

    /**
     * Null values are skipped by setConfigValue, so missing titles keep their current text. The
     * rules and help lists are replaced only when their key is present. One "Regras/Ajuda" line is
     * recorded whenever the section is non-empty.
     */
    private void applyMessages(Map<String, Object> snapshot, List<String> changed) {
        Map<String, Object> messages = asStringMap(snapshot.get("messages"));
        if (messages.isEmpty()) return;
        setConfigValue("texts.regrasTitle", messages.get("rulesTitle"));
        setConfigValue("texts.regrasWikiTitle", messages.get("rulesWikiTitle"));
        setConfigValue("texts.regrasWikiUrl", messages.get("rulesWikiUrl"));
        if (messages.containsKey("rules")) plugin.getConfig().set("texts.regras", asStringList(messages.get("rules")));
        setConfigValue("texts.ajudaTitle", messages.get("helpTitle"));
        setConfigValue("texts.ajudaWikiTitle", messages.get("helpWikiTitle"));
        setConfigValue("texts.ajudaWikiUrl", messages.get("helpWikiUrl"));
        if (messages.containsKey("help")) plugin.getConfig().set("texts.ajuda", asStringList(messages.get("help")));
        setConfigValue("messages.no-permission", messages.get("noPermission"));
        changed.add("Regras/Ajuda");
    }

    /**
     * Boolean and number fields go through setConfigValue. Channel ids are parsed as unsigned
     * longs; a blank or unparsable id leaves the stored one unchanged, so an id cannot be cleared
     * from here. The bot token is never written.
     */
    private void applyDiscord(Map<String, Object> snapshot, List<String> changed) {
        Map<String, Object> discord = asStringMap(snapshot.get("discord"));
        if (discord.isEmpty()) return;
        setConfigValue("discordLink.forceOnJoin", discord.get("forceOnJoin"));
        setConfigValue("discordLink.useOriginalServerText", discord.get("useOriginalServerText"));
        setConfigValue("discordLink.translateEmbedsToPtBr", discord.get("translateEmbedsToPtBr"));
        setConfigValue("discordLink.requiredAfterHoursEnabled", discord.get("requiredAfterHoursEnabled"));
        setConfigValue("discordLink.requiredAfterHours", discord.get("requiredAfterHours"));
        String chatChannelId = asString(discord.get("chatChannelId"), "");
        if (!chatChannelId.isBlank()) {
            try {
                plugin.getConfig().set("discordLink.chatChannelId", Long.parseUnsignedLong(chatChannelId));
            } catch (Exception ignored) {
            }
        }
        String controlChannelId = asString(discord.get("controlChannelId"), "");
        if (!controlChannelId.isBlank()) {
            try {
                plugin.getConfig().set("discordLink.controlChannelId", Long.parseUnsignedLong(controlChannelId));
            } catch (Exception ignored) {
            }
        }
        changed.add("Discord");
    }

    /**
     * Scalar fields are set through setConfigValue. Each section is merged key by key through
     * writeConfigSection, so keys missing from the draft keep their config values.
     */
    private void applyLogin(Map<String, Object> snapshot, List<String> changed) {
        Map<String, Object> login = asStringMap(snapshot.get("login"));
        if (login.isEmpty()) return;
        setConfigValue("enableIpTrust", login.get("ipTrustEnabled"));
        setConfigValue("trustedDurationSeconds", login.get("trustedDurationSeconds"));
        setConfigValue("authNoticeCooldownMillis", login.get("authNoticeCooldownMillis"));
        writeConfigSection("authRouting", asStringMap(login.get("authRouting")));
        writeConfigSection("multiAccount", asStringMap(login.get("multiAccount")));
        writeConfigSection("modGate", asStringMap(login.get("modGate")));
        writeConfigSection("javaResourcePack", asStringMap(login.get("javaResourcePack")));
        writeConfigSection("bedrockResourcePack", asStringMap(login.get("bedrockResourcePack")));
        writeConfigSection("auraClientPrompt", asStringMap(login.get("auraClientPrompt")));
        changed.add("Login/AuraClient");
    }

    /**
     * Unlike the scalar fields, the warning and material lists are always overwritten; a missing
     * key writes an empty list. The manager reloads its config right away, before applySections
     * saves the file.
     */
    private void applyClearLag(Map<String, Object> snapshot, List<String> changed) {
        Map<String, Object> clearLag = asStringMap(snapshot.get("clearLag"));
        if (clearLag.isEmpty()) return;
        setConfigValue("clearLag.enabled", clearLag.get("enabled"));
        setConfigValue("clearLag.intervalSeconds", clearLag.get("intervalSeconds"));
        setConfigValue("clearLag.minItemAgeSeconds", clearLag.get("minItemAgeSeconds"));
        setConfigValue("clearLag.ignoreCustomNamedItems", clearLag.get("ignoreCustomNamedItems"));
        plugin.getConfig().set("clearLag.warningSeconds", asIntegerList(clearLag.get("warningSeconds")));
        plugin.getConfig().set("clearLag.targetMaterials", asStringList(clearLag.get("targetMaterials")));
        setConfigValue("clearLag.warningMessage", clearLag.get("warningMessage"));
        setConfigValue("clearLag.clearedMessage", clearLag.get("clearedMessage"));
        if (plugin.getClearLagManager() != null) {
            plugin.getClearLagManager().loadConfig();
        }
        changed.add("ClearLag");
    }

    /**
     * The materials list is always replaced, with an empty list when missing. The blocked-items
     * manager reloads right after.
     */
    private void applyBlockedItems(Map<String, Object> snapshot, List<String> changed) {
        Map<String, Object> blockedItems = asStringMap(snapshot.get("blockedItems"));
        if (blockedItems.isEmpty()) return;
        setConfigValue("blockedItems.enabled", blockedItems.get("enabled"));
        plugin.getConfig().set("blockedItems.materials", asStringList(blockedItems.get("materials")));
        setConfigValue("blockedItems.notifyPlayer", blockedItems.get("notifyPlayer"));
        setConfigValue("blockedItems.scanEnderChest", blockedItems.get("scanEnderChest"));
        if (plugin.getBlockedItemsManager() != null) {
            plugin.getBlockedItemsManager().reload();
        }
        changed.add("Itens bloqueados");
    }

    /**
     * Each item with a usable id is passed to addItem with defaults: category "blocos", material
     * "STONE", icon equal to the material, and prices 0. Afterwards every existing id that was not
     * accepted, case-insensitively, is disabled. A shop of a, b, c with a draft of a and b
     * disables c, and so does a rejected c.
     */
    private void applyShop(Map<String, Object> snapshot, List<String> changed) {
        Map<String, Object> shop = asStringMap(snapshot.get("shop"));
        if (shop.isEmpty() || plugin.getShopManager() == null) return;
        setConfigValue("shop.autosaveSeconds", shop.get("autosaveSeconds"));
        setConfigValue("shop.vipDiscordBuyLink", shop.get("vipDiscordBuyLink"));
        setConfigValue("economy.currencyName", shop.get("currencyName"));
        Set<String> keptIds = new HashSet<>();
        int changedCount = 0;
        for (Map<String, Object> item : asMapList(shop.get("items"))) {
            String id = sanitizeItemId(asString(item.get("id"), ""));
            if (id.isBlank()) continue;
            String error = plugin.getShopManager().addItem(
                id,
                asString(item.get("category"), "blocos"),
                asString(item.get("material"), "STONE"),
                asString(item.get("icon"), asString(item.get("material"), "STONE")),
                asString(item.get("displayName"), id),
                asDouble(item.get("buy"), 0.0D),
                asDouble(item.get("sell"), 0.0D),
                asStringList(item.get("lore"))
            );
            // a non-null result means the item was rejected
            if (error != null) continue;
            keptIds.add(id.toLowerCase(Locale.ROOT));
            changedCount++;
        }
        // Iterates over a copy of the id collection, which disableItem calls may change.
        for (String id : new ArrayList<>(plugin.getShopManager().getItemIds())) {
            if (!keptIds.contains(id.toLowerCase(Locale.ROOT))) {
                plugin.getShopManager().disableItem(id);
            }
        }
        changed.add("Loja: " + changedCount + " produtos");
    }

    /**
     * Follows the shop pattern with clamps: targetAmount at least 1, timeLimitSeconds at least 30
     * (10 becomes 30), and repeatCooldownSeconds at least 0. Missions missing from the draft, or
     * refused by addMission, are disabled.
     */
    private void applyMissions(Map<String, Object> snapshot, List<String> changed) {
        Map<String, Object> missions = asStringMap(snapshot.get("missions"));
        if (missions.isEmpty() || plugin.getMissionManager() == null) return;
        setConfigValue("missions.autosaveSeconds", missions.get("autosaveSeconds"));
        setConfigValue("missions.repeatCooldownSeconds", missions.get("repeatCooldownSeconds"));
        Set<String> keptIds = new HashSet<>();
        int changedCount = 0;
        for (Map<String, Object> item : asMapList(missions.get("items"))) {
            String id = sanitizeItemId(asString(item.get("id"), ""));
            if (id.isBlank()) continue;
            boolean saved = plugin.getMissionManager().addMission(
                id,
                asString(item.get("category"), "mobs"),
                asString(item.get("objectiveType"), "KILL_ENTITY"),
                asString(item.get("targetKey"), "ZOMBIE"),
                asString(item.get("displayName"), id),
                Math.max(1, asInt(item.get("targetAmount"), 1)),
                Math.max(30, asInt(item.get("timeLimitSeconds"), 600)),
                Math.max(0, asInt(item.get("repeatCooldownSeconds"), 7200)),
                asDouble(item.get("rewardMoney"), 0.0D),
                asStringList(item.get("description"))
            );
            if (!saved) continue;
            keptIds.add(id.toLowerCase(Locale.ROOT));
            changedCount++;
        }
        for (String id : new ArrayList<>(plugin.getMissionManager().getMissionIds())) {
            if (!keptIds.contains(id.toLowerCase(Locale.ROOT))) {
                plugin.getMissionManager().disableMission(id);
            }
        }
        changed.add("Missoes: " + changedCount);
    }

    /**
     * Flattens nested maps into dotted paths. basePath "authRouting" with {"enabled": true, "x":
     * {"y": 2}} sets authRouting.enabled and authRouting.x.y. An empty map writes nothing.
     */
    private void writeConfigSection(String basePath, Map<String, Object> values) {
        if (values.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            String path = basePath + "." + entry.getKey();
            if (value instanceof Map<?, ?> map) {
                writeConfigSection(path, (Map<String, Object>) map);
            } else {
                setConfigValue(path, value);
            }
        }
    }

    /**
     * Null values and blank paths are ignored, as are types other than string, boolean, number or
     * list. Numbers are always stored as doubles: 600 becomes 600.0 (through its long value) and
     * 2.5 stays 2.5.
     */
    private void setConfigValue(String path, Object value) {
        if (path == null || path.isBlank() || value == null) return;
        if (value instanceof String strValue) {
            plugin.getConfig().set(path, strValue);
        } else if (value instanceof Boolean boolValue) {
            plugin.getConfig().set(path, boolValue);
        } else if (value instanceof Number numValue) {
            double doubleValue = numValue.doubleValue();
            plugin.getConfig().set(path, Math.floor(doubleValue) == doubleValue ? (double) numValue.longValue() : doubleValue);
        } else if (value instanceof List<?> listValue) {
            plugin.getConfig().set(path, listValue);
        }
    }

    /**
     * Anything that is not a map gives an empty ordered map. Keys are converted with
     * String.valueOf, and null keys are dropped.
     */
    private Map<String, Object> asStringMap(Object value) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (!(value instanceof Map<?, ?> source)) {
            return out;
        }
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (entry.getKey() == null) continue;
            out.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return out;
    }

    /**
     * Non-list input gives an empty list. Elements that are not maps, or are empty maps, are
     * dropped.
     */
    private List<Map<String, Object>> asMapList(Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!(value instanceof List<?> source)) {
            return out;
        }
        for (Object item : source) {
            Map<String, Object> converted = asStringMap(item);
            if (!converted.isEmpty()) {
                out.add(converted);
            }
        }
        return out;
    }

    /**
     * List elements are trimmed and blank ones dropped. A string is split on any line break, so
     * "a\r\n\n b" gives ["a", "b"]. Any other type gives an empty list.
     */
    private List<String> asStringList(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> source) {
            for (Object entry : source) {
                String line = asString(entry, "").trim();
                if (!line.isBlank()) {
                    out.add(line);
                }
            }
            return out;
        }
        if (value instanceof String strValue) {
            for (String line : strValue.split("\\R")) {
                String trimmed = line.trim();
                if (!trimmed.isBlank()) {
                    out.add(trimmed);
                }
            }
        }
        return out;
    }

    /**
     * Unparsable entries become 0 rather than being dropped, so ["60", "x"] gives [60, 0].
     */
    private List<Integer> asIntegerList(Object value) {
        List<Integer> out = new ArrayList<>();
        if (!(value instanceof List<?> source)) {
            return out;
        }
        for (Object entry : source) {
            out.add(asInt(entry, 0));
        }
        return out;
    }

    /**
     * Keys are trimmed and blank keys dropped. Values that cannot be parsed become 0.
     */
    private Map<String, Integer> asIntegerMap(Object value) {
        LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
        if (!(value instanceof Map<?, ?> source)) {
            return out;
        }
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            String key = asString(entry.getKey(), "").trim();
            if (key.isBlank()) {
                continue;
            }
            out.put(key, asInt(entry.getValue(), 0));
        }
        return out;
    }

    /**
     * Besides real booleans, accepts "true/1/on/sim/yes" and "false/0/off/nao/não/no" after
     * trimming and lowercasing. Anything else, or null, returns the fallback.
     */
    private boolean asBoolean(Object value, boolean fallback) {
        if (value instanceof Boolean boolValue) {
            return boolValue;
        }
        if (value == null) {
            return fallback;
        }
        String normalized = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("true") || normalized.equals("1") || normalized.equals("on") || normalized.equals("sim") || normalized.equals("yes")) {
            return true;
        }
        if (normalized.equals("false") || normalized.equals("0") || normalized.equals("off") || normalized.equals("nao") || normalized.equals("não") || normalized.equals("no")) {
            return false;
        }
        return fallback;
    }

    /**
     * Numbers are truncated with intValue, so 2.9 gives 2. Text must be a plain integer: "2.9" or
     * a null value ("null") returns the fallback.
     */
    private int asInt(Object value, int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * A comma is read as the decimal point, so "1,5" gives 1.5. Null or unparsable input returns
     * the fallback.
     */
    private double asDouble(Object value, double fallback) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim().replace(',', '.'));
        } catch (Exception exception) {
            return fallback;
        }
    }

    private String asString(Object value, String fallback) {
        if (value == null) return fallback;
        String stringValue = String.valueOf(value);
        return stringValue == null ? fallback : stringValue;
    }

    /**
     * Lowercases the key, turns hyphens and spaces into underscores, then drops everything outside
     * a-z, 0-9 and underscore. The result is capped at 48 characters. "Kit-Novato VIP!" gives
     * "kit_novato_vip".
     */
    private String sanitizeModuleKey(String value) {
        String normalized = asString(value, "").trim().toLowerCase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_')
            .replaceAll("[^a-z0-9_]", "");
        return normalized.length() > 48 ? normalized.substring(0, 48) : normalized;
    }

    /**
     * Like sanitizeModuleKey, but keeps dots and hyphens and caps the id at 64 characters.
     * "Diamond Sword#2" gives "diamond_sword2".
     */
    private String sanitizeItemId(String value) {
        String normalized = asString(value, "").trim().toLowerCase(Locale.ROOT)
            .replace(' ', '_')
            .replaceAll("[^a-z0-9_.-]", "");
        return normalized.length() > 64 ? normalized.substring(0, 64) : normalized;
    }

    /**
     * Returns the list's size, or 0 for anything that is not a list.
     */
    private int countList(Object value) {
        return value instanceof List<?> list ? list.size() : 0;
    }

    /**
     * Lowercases and turns hyphens into underscores. An entry that already has a namespace is kept
     * as is, and any other entry gets "minecraft:". "mod:thing" stays "mod:thing", and "RED-WOOL"
     * becomes "minecraft:red_wool".
     */
    private String toMinecraftKey(String rawMaterial) {
        String normalized = (rawMaterial == null ? "" : rawMaterial)
            .trim()
            .replace('-', '_')
            .toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return "";
        }
        return normalized.contains(":") ? normalized : "minecraft:" + normalized;
    }

    /**
     * Prefers the configured serverName, then the server MOTD, then the fixed "Minecraft Server".
     */
    private String getServerName() {
        String configured = config.getString("serverName", "").trim();
        if (!configured.isBlank()) {
            return configured;
        }
        String motd = Bukkit.getMotd();
        if (motd != null && !motd.isBlank()) {
            return motd;
        }
        return "Minecraft Server";
    }

    /**
     * A null body is parsed as "{}". Invalid JSON, or JSON that is not an object, gives an empty
     * immutable map. Callers then find no "ok" and treat the response as failed.
     */
    private Map<String, Object> parseJsonMap(String body) {
        try {
            return objectMapper.readValue(body == null ? "{}" : body, new TypeReference<>() {});
        } catch (Exception exception) {
            return Map.of();
        }
    }

    /**
     * Each character is drawn on its own and uniformly from codeAlphabet.
     */
    private String generateLinkCode(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            builder.append(codeAlphabet.charAt(random.nextInt(codeAlphabet.length())));
        }
        return builder.toString();
    }

    /**
     * 32 random bytes encoded as URL-safe Base64 without padding, which always gives 43
     * characters.
     */
    private String generateServerSecret() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Collapses each whitespace run to one space and trims. If the text is longer than maxLength,
     * it keeps maxLength characters and adds "...", so 200 characters cut at 140 become 143.
     */
    private String collapseAndTruncate(String value, int maxLength) {
        String clean = (value == null ? "" : value).replaceAll("\\s+", " ").trim();
        if (clean.length() <= maxLength) {
            return clean;
        }
        return clean.substring(0, maxLength) + "...";
    }
}

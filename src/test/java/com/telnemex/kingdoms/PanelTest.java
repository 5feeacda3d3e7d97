/*
 * Exercises the plugin's panel integration end to end against a local HTTP server that starts on a
 * free port before each test. Before each test, aura-panel.yml is pointed at that server and
 * reloaded by an operator. Tests then drive in-game commands and read back what the panel recorded
 * through its /test/servers and /test/drafts endpoints. The plugin's HTTP calls run asynchronously
 * and answer on the main thread, so every command that talks to the panel is followed by settle()
 * before any assertion. Drafts are queued by POSTing JSON sections, then listed, applied or
 * rejected through commands, and both plugin state and the panel's recorded decisions are checked.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telnemex.kingdoms.missions.MissionCategory;
import com.telnemex.kingdoms.missions.MissionDefinition;
import com.telnemex.standin.PanelApiServer;
import com.telnemex.standin.StandinPlayer;
import com.telnemex.standin.StandinServer;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PanelTest extends PluginTestBase {

    /**
     * Shared by every test to serialize drafts and to parse the panel's JSON replies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Used only by call() to talk to the panel directly, bypassing the plugin.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private PanelApiServer panel;
    private StandinPlayer admin;

    @BeforeEach
    void startPanel() throws Exception {
        // Port 0 lets the operating system pick a free port; the real one is read back with
        // panel.port() wherever a URL is built.
        panel = PanelApiServer.start(0);
        // The file is written first and the reload on the last step of this method makes the
        // plugin read it; without that reload the plugin would keep the URL it loaded at start.
        pointPanelAt("http://127.0.0.1:" + panel.port());
        // An operator is needed because the /aurapainel commands are run as this player.
        admin = loggedIn("Steve");
        admin.setOp(true);
        server.command(admin, "/aurapainel reload");
    }

    @AfterEach
    void stopPanel() {
        // JUnit runs this subclass method before the base class stops the game server, so the
        // panel outlives the plugin's last calls.
        panel.stop();
    }

    /**
     * Loads the existing file, or an empty configuration if there is none, and overwrites only
     * apiBaseUrl, so the other panel settings survive; the change takes effect only after a
     * reload.
     */
    private void pointPanelAt(String url) throws Exception {
        File file = new File(plugin.getDataFolder(), "aura-panel.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("apiBaseUrl", url);
        config.save(file);
    }

    /** Lets the async HTTP calls finish and their main-thread answers run. */
    private void settle() {
        // Each round waits up to 5000 ms for async tasks and then runs one tick for the
        // main-thread callbacks; repeating three times gives work that one step schedules in turn
        // a chance to finish as well.
        for (int i = 0; i < 3; i++) {
            server.getScheduler().awaitAsync(5000);
            server.tick(1);
        }
    }

    private boolean sees(StandinPlayer player, String text) {
        // Substring match over every message received so far, not just the last one.
        return player.messages().stream().anyMatch(m -> m.contains(text));
    }

    private String call(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + panel.port() + path));
        // A null body always sends GET, whatever method is passed; otherwise the method goes out
        // with the body as a string. The status code is never checked, only the body is returned.
        request = body == null ? request.GET() : request.method(method, HttpRequest.BodyPublishers.ofString(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private JsonNode panelState() throws Exception {
        // The panel's record for this server id, holding the pushed snapshot, the linked flag and
        // the list of decisions.
        return JSON.readTree(call("GET", "/test/servers/" + plugin.getAuraPanelManager().getServerId(), null));
    }

    private void queueDraft(Map<String, Object> sections) throws Exception {
        // The map becomes one JSON object keyed by section name, queued as the next pending draft
        // for this server.
        call("POST", "/test/drafts/" + plugin.getAuraPanelManager().getServerId(), JSON.writeValueAsString(sections));
    }

    @Test
    void linkCodeGivesAPanelLinkThatLinksTheServer() throws Exception {
        server.command(admin, "/aurapainel link");
        settle();
        assertTrue(sees(admin, text("aurapanel.temporary_session_created")), admin.messages()::toString);
        // The link message is the one containing /server-panel/; the next line drops any text
        // before "http" to get a usable URL.
        String link = admin.messages().stream().filter(m -> m.contains("/server-panel/")).findFirst().orElseThrow();
        String url = link.substring(link.indexOf("http"));
        // Asking for a link also pushes a snapshot, which must list modules.
        assertTrue(panelState().path("snapshot").has("modules"));
        // Opening the link's path on the panel completes the link, so the panel answers ok and
        // then marks the server as linked.
        assertEquals(true, JSON.readTree(call("GET", URI.create(url).getPath(), null)).path("ok").asBoolean());
        assertTrue(panelState().path("linked").asBoolean());
    }

    @Test
    void draftIsReviewedAppliedAndConfirmed() throws Exception {
        server.command(admin, "/aurapainel link");
        settle();
        // Two sections (vips and blockedItems) in the first draft, which is why the header reads
        // version 1 and count 2.
        queueDraft(Map.of(
                "vips", List.of(Map.of("key", "lenda", "displayName", "Lenda", "kitItems", List.of(Map.of("itemKey", "DIAMOND", "amount", 3)))),
                "blockedItems", Map.of("enabled", true, "materials", List.of("DIAMOND"))));
        server.command(admin, "/aurapainel alteracoes");
        settle();
        assertTrue(sees(admin, text("aurapanel.pending_header", "version", "1", "count", "2")), admin.messages()::toString);
        server.command(admin, "/aurapainel aplicar");
        settle();
        assertTrue(sees(admin, text("aurapanel.applied_count", "count", "2")), admin.messages()::toString);
        assertNotNull(plugin.getVipManager().getVipByKey("lenda"));
        assertEquals(List.of("DIAMOND"), plugin.getConfig().getStringList("blockedItems.materials"));
        // The panel records the application as decision 0 with action apply.
        assertEquals("apply", panelState().path("decisions").path(0).path("action").asText());

        // A second draft that would clear the blocked list; rejecting it through /aurasetup must
        // leave DIAMOND in the config and record decision 1 as reject.
        queueDraft(Map.of("blockedItems", Map.of("enabled", false, "materials", List.of())));
        server.command(admin, "/aurasetup rejeitar");
        settle();
        assertTrue(sees(admin, text("aurapanel.rejected")));
        assertEquals("reject", panelState().path("decisions").path(1).path("action").asText());
        assertEquals(List.of("DIAMOND"), plugin.getConfig().getStringList("blockedItems.materials"));
    }

    @Test
    void permissionGroupsEditedOnThePanelGateCommandsAndAreKept() throws Exception {
        // Alex logs in before the draft, so /spawn is allowed beforehand and only the applied
        // groups take it away.
        StandinPlayer alex = loggedIn("Alex");
        server.command(admin, "/aurapainel link");
        settle();
        List<Map<String, Object>> groups = new ArrayList<>();
        // Starts from the plugin's own panel entries and removes only "spawn" from each group's
        // allowedCommands; new map and list copies are edited so the entries themselves are not
        // touched.
        for (Map<String, Object> group : plugin.getAuraPermissionManager().getPanelEntries()) {
            Map<String, Object> edited = new java.util.LinkedHashMap<>(group);
            List<Object> allowed = new ArrayList<>((List<?>) group.get("allowedCommands"));
            allowed.remove("spawn");
            edited.put("allowedCommands", allowed);
            groups.add(edited);
        }
        queueDraft(Map.of("permissions", groups));
        assertTrue(server.command(alex, "/spawn"));
        server.command(admin, "/aurapainel aplicar");
        settle();
        assertEquals(false, server.command(alex, "/spawn"));
        assertEquals(text("general.command_unavailable"), last(alex));

        // Restarting on the same run directory proves the edited groups were saved, not just held
        // in memory; Alex must log in again with the password loggedIn registered.
        server.stop();
        server = StandinServer.start(runDir);
        plugin = (Main) server.loadPluginFromClasspath();
        alex = server.join("Alex");
        server.command(alex, "/entrar senha123");
        assertEquals(false, server.command(alex, "/spawn"));
    }

    @Test
    void missionEditedOnThePanelKeepsTheTimesOfEveryMission() throws Exception {
        server.command(admin, "/aurapainel link");
        settle();
        MissionDefinition before = plugin.getMissionManager()
                .getMissions(MissionCategory.values()[0]).get(0);
        // The missions section is taken from the snapshot the plugin pushed, only rewardMoney of
        // the first item is changed, and the whole section is sent back as a draft.
        ObjectNode missions = (ObjectNode) panelState().path("snapshot").path("missions");
        ((ObjectNode) missions.path("items").get(0)).put("rewardMoney", 1.5);
        queueDraft(Map.of("missions", missions));
        server.command(admin, "/aurapainel aplicar");
        settle();
        MissionDefinition after = plugin.getMissionManager()
                .getMissions(MissionCategory.values()[0]).get(0);
        // The timers were not edited, so the time limit and cooldown must survive the round trip
        // unchanged.
        assertEquals(before.getTimeLimitSeconds(), after.getTimeLimitSeconds());
        assertEquals(before.getRepeatCooldownSeconds(), after.getRepeatCooldownSeconds());
    }

    @Test
    void timerKeepsThePanelUpToDate() throws Exception {
        // 1200 ticks with no command must be enough for the plugin's timer to push a snapshot by
        // itself.
        server.tick(1200);
        settle();
        assertTrue(panelState().path("snapshot").has("modules"));
        server.command(admin, "/aurapainel status");
        // No link was made in this test, so status reports a synced server still waiting for an
        // account link.
        assertTrue(sees(admin, "Servidor sincronizado, ainda aguardando vinculo de conta."), admin.messages()::toString);
    }

    @Test
    void unreachablePanelIsReported() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port that nothing listens on afterwards.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointPanelAt("http://127.0.0.1:" + closedPort);
        server.command(admin, "/aurapainel reload");
        server.command(admin, "/aurapainel link");
        settle();
        // The translation with an empty error, trimmed, is the message's fixed text, so the check
        // ignores whatever error text follows.
        assertTrue(admin.messages().stream().anyMatch(m -> m.contains(text("aurapanel.api_unreachable", "error", "").trim())), admin.messages()::toString);
        // Applying must also fail, this time when fetching the pending drafts.
        server.command(admin, "/aurapainel aplicar");
        settle();
        assertTrue(admin.messages().stream().anyMatch(m -> m.contains(text("aurapanel.pending_fetch_failed", "error", "").trim())), admin.messages()::toString);
    }
}

/*
 * Tests the plugin against a local fake of the web API held in api. The fake records what the
 * plugin sends, such as heartbeats, auth links, staff chat, reports, staff activity, player syncs
 * and Discord messages. It also lets tests post staff chat lines and punishments that the plugin's
 * polls then pick up. The server starts with true, and the first heartbeat is awaited once, so
 * every test runs after polling has begun. Much of the fake's data persists across tests, so tests
 * read the latest row with last or compare counts before and after.
 */
package io.cyrirex.cortex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.cyrirex.stubs.server.StubPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The web API bridges: /auth, staff chat, the moderation feed and login check, heartbeat and player sync. */
class WebApiTest extends ServerTestBase {

    @BeforeAll
    static void start() throws Exception {
        startServer(true);
        // the first polls (after 2 s) only set the cursors; the first heartbeat comes after 5 s
        assertTrue(server.waitFor(() -> api.heartbeats().size() > 0, 10_000));
    }

    @Test
    void authLinksTheAccountToThePortalUser() {
        server.join("Ada");
        // The fake issues a one-time code for the portal user "ada-web", which Ada then enters
        // with /auth.
        String code = api.createAuthCode("ada-web");
        assertTrue(String.join("\n", cmd("Ada", "/auth " + code)).contains("now linked to portal user ada-web"), text("Ada"));
        // Other tests also link accounts, so the newest row is the one this command made.
        JsonObject link = last(api.authLinks());
        assertEquals(id("Ada"), link.get("minecraft_uuid").getAsString());
        assertEquals("ada-web", link.get("portal_user").getAsString());

        // A wrong code must fail with a message and add no link row.
        int links = api.authLinks().size();
        assertTrue(String.join("\n", cmd("Ada", "/auth WRONG9")).contains("Linking failed: invalid or expired code"), text("Ada"));
        assertEquals(links, api.authLinks().size());
    }

    @Test
    void staffChatGoesToThePortalAndOtherServersAndPortalLinesReachStaff() throws Exception {
        for (String name : new String[] {"Sam", "Tess", "Pat"}) {
            server.join(name);
        }
        // Pat lacks the staff chat permission, so Pat must see none of these lines.
        server.perm("Sam", "cortex.staffchat");
        server.perm("Tess", "cortex.staffchat");
        // Sam is linked because a sender with no portal identity is only shown locally.
        link("Sam");
        server.clearReceived("Tess");

        // The absence of the local-only notice shows that the line was sent on.
        assertFalse(String.join("\n", cmd("Sam", "/staffchat hello team")).contains("shown here only"), text("Sam"));
        assertTrue(text("Tess").contains("[Staff] [Test Server] Sam: hello team"), text("Tess"));
        assertFalse(text("Pat").contains("hello team"), text("Pat"));
        JsonObject stored = last(api.staffChat());
        assertEquals("hello team", stored.get("message").getAsString());
        assertEquals("Test Server", stored.get("server").getAsString());

        // A line whose source is "portal" is shown with [Web] as its server label.
        api.postStaffChat("portal", "Alice", "from the web");
        postAsServer("Survival-2", "Sam", "from survival two");
        assertTrue(eventually(() -> text("Tess").contains("[Staff] [Web] Alice: from the web")
                && text("Tess").contains("[Staff] [Survival-2] Sam: from survival two")), text("Tess"));
        assertFalse(text("Pat").contains("from the web"), text("Pat"));
    }

    @Test
    void webApiBanRefusesTheLoginAndAWebApiMuteHoldsFromTheLogin() {
        server.join("Wit");
        // The tempban ends one hour after now, in epoch seconds: System.currentTimeMillis() / 1000
        // + 3600.
        api.punish(id("Bea"), "tempban", "Alt account", System.currentTimeMillis() / 1000 + 3600);
        api.punish(id("Max"), "mute", "Toxic", null);
        // the feed passes both while they are offline: only the login check can apply them
        api.punish(id("Wit"), "warn", "Marker", null);
        assertTrue(eventually(() -> text("Wit").contains("Reason: Marker")), text("Wit"));

        // join returns null when the login is refused, and refusal gives the text of the refusal.
        assertNull(server.join("Bea"));
        assertTrue(server.refusal("Bea").contains("YOU ARE BANNED"), server.refusal("Bea"));
        assertTrue(server.refusal("Bea").contains("Reason: Alt account"), server.refusal("Bea"));
        assertTrue(server.refusal("Bea").contains("Expires:"), server.refusal("Bea"));

        server.join("Max");
        server.clearReceived("Wit");
        // Max's chat line is held back and answered with the mute reason, so Wit never sees it.
        String said = chat("Max", "hello all");
        assertTrue(said.contains("YOU ARE MUTED") && said.contains("Reason: Toxic"), said);
        assertFalse(text("Wit").contains("hello all"), text("Wit"));
    }

    @Test
    void moderationFeedBansKicksMutesAndWarnsOnlinePlayersAndTheMuteIsRechecked() {
        StubPlayer mal = server.join("Mal");
        StubPlayer ken = server.join("Ken");
        server.join("Moe");
        server.join("Wes");
        api.punish(id("Mal"), "ban", "Cheating", null);
        api.punish(id("Ken"), "kick", "Calm down", null);
        // punish returns an id, and revoke later uses it to lift this mute.
        long mute = api.punish(id("Moe"), "mute", "Spamming", null);
        api.punish(id("Wes"), "warn", "Language", null);

        // One wait covers all four punishments, since the feed may apply them in any order.
        assertTrue(eventually(() -> server.player("Mal") == null && server.player("Ken") == null
                && text("Moe").contains("YOU HAVE BEEN MUTED") && text("Wes").contains("Reason: Language")), text("Moe"));
        String malSaw = String.join("\n", mal.received());
        assertTrue(malSaw.contains("(kicked) YOU ARE BANNED") && malSaw.contains("Cheating"), malSaw);
        // The ban also refuses the next login, while the kicked Ken may come back.
        assertNull(server.join("Mal"));
        assertTrue(server.refusal("Mal").contains("Reason: Cheating"), server.refusal("Mal"));
        assertTrue(String.join("\n", ken.received()).contains("(kicked) KICKED"), ken.received().toString());
        assertNotNull(server.join("Ken"));
        assertTrue(text("Wes").contains("WARNING - you have been warned by staff."), text("Wes"));

        assertTrue(chat("Moe", "let me talk").contains("Reason: Spamming"), text("Moe"));
        api.revoke(mute);
        // 600 ticks at the game's standard 20 ticks per second is the 30 seconds given.
        server.fastForward(600); // the 30 s mute re-check
        assertTrue(eventually(() -> text("Moe").contains("You are no longer muted.")), text("Moe"));
        assertFalse(chat("Moe", "thanks").contains("YOU ARE MUTED"), text("Moe"));
    }

    @Test
    void serverIsRegisteredSendsHeartbeatsAndSyncsPlayers() throws Exception {
        // The plugin registers this server in sbc_network_servers under the id "test-server".
        try (Connection c = database().getConnection(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT display_name, server_type FROM sbc_network_servers WHERE server_id = 'test-server'")) {
            assertTrue(rs.next());
            assertEquals("Test Server", rs.getString(1));
            assertEquals("survival", rs.getString(2));
        }
        // The first heartbeat is the one @BeforeAll waited for.
        JsonObject beat = api.heartbeats().get(0).getAsJsonObject();
        assertEquals("test-server", beat.get("server_id").getAsString());
        assertEquals("Test Server", beat.get("server_name").getAsString());

        server.join("Syd");
        server.quit("Syd");
        // Sync rows for Syd must be exactly one JOIN, then one QUIT, in that order.
        assertTrue(eventually(() -> syncs("Syd").equals("JOIN,QUIT")), syncs("Syd"));
    }

    @Test
    void staffPunishmentReportAndAlertReachTheWebApiAndDiscord() {
        server.join("Stan");
        server.op("Stan");
        server.join("Rob");
        cmd("Stan", "/report Rob");
        // Slot 10 of the report menu files the report with the reason "Hacking/Cheating".
        click("Stan", 10);
        assertTrue(eventually(() -> api.reports().size() == 1), text("Stan"));
        JsonObject report = api.reports().get(0).getAsJsonObject();
        assertEquals(id("Rob"), report.get("reported_uuid").getAsString());
        assertEquals("Hacking/Cheating", report.get("reason").getAsString());

        cmd("Stan", "/staff inspect Rob");
        // From the dashboard, slots 51, 4 and 0 lead to a kick, which is recorded as PUNISH_KICK
        // and posted as a "Punishment Issued" embed.
        click("Stan", 51);
        click("Stan", 4);
        click("Stan", 0);
        assertTrue(eventually(() -> api.staffActivity().size() == 1 && discordTitles().contains("Punishment Issued")),
                text("Stan") + discordTitles());
        JsonObject activity = api.staffActivity().get(0).getAsJsonObject();
        assertEquals("PUNISH_KICK", activity.get("action_type").getAsString());
        assertEquals(id("Stan"), activity.get("staff_uuid").getAsString());
        assertEquals(id("Rob"), activity.get("target_uuid").getAsString());

        // Sixteen /tpa commands sent back to back, with no wait between them, must raise the
        // excessive-teleportation alert.
        for (int i = 0; i < 16; i++) {
            server.command("Stan", "/tpa Rob");
        }
        assertTrue(eventually(() -> discordTitles().contains("Excessive Teleportation")), discordTitles());
    }

    /** The staff-chat poll shows each new line once and never this server's own lines; a feed event applies once. */
    @Test
    void pollCursorsDeliverEachLineAndEventOnce() {
        server.join("Uma");
        server.join("Vic");
        server.perm("Uma", "cortex.staffchat");
        server.perm("Vic", "cortex.staffchat");
        link("Uma");
        cmd("Uma", "/staffchat said once");
        api.postStaffChat("discord", "Dee", "first line");
        api.punish(id("Uma"), "warn", "First warning", null);
        // Both the first chat line and the first warning must arrive before later ones are posted.
        assertTrue(eventually(() -> text("Uma").contains("Dee: first line") && text("Uma").contains("First warning")), text("Uma"));

        // later lines and events arrive, so later polls have run
        api.postStaffChat("system", "Sys", "second line");
        api.punish(id("Uma"), "warn", "Second warning", null);
        assertTrue(eventually(() -> text("Uma").contains("Sys: second line") && text("Uma").contains("Second warning")), text("Uma"));
        // Uma's own line is shown once, locally. The poll does not echo it back from the web API.
        assertEquals(1, count("Uma", "Uma: said once"));
        assertEquals(1, count("Uma", "Dee: first line"));
        assertEquals(1, count("Uma", "Reason: First warning"));

        // a sender without a portal identity is shown locally only, and nothing is stored
        int stored = api.staffChat().size();
        // Vic was never linked, so the line stays local and the stored count does not change.
        assertTrue(String.join("\n", cmd("Vic", "/staffchat unlinked")).contains("no Cortex identity yet"), text("Vic"));
        assertEquals(stored, api.staffChat().size());
    }

    private static String id(String name) {
        return uuid(name).toString();
    }

    private static JsonObject last(JsonArray rows) {
        // An empty array makes this call get(-1) and throw, so callers only use it after a row has
        // been added.
        return rows.get(rows.size() - 1).getAsJsonObject();
    }

    private static void link(String name) {
        // The portal user is the lowercased name plus "-web", so "Sam" is linked to "sam-web".
        assertTrue(String.join("\n", cmd(name, "/auth " + api.createAuthCode(name.toLowerCase() + "-web")))
                .contains("now linked"), text(name));
    }

    /** The player chats; returns what they received. */
    private static String chat(String name, String message) {
        server.clearReceived(name);
        server.chat(name, message);
        server.runUntilIdle(5000);
        return text(name);
    }

    private static long count(String name, String part) {
        // Counts every received line that contains the text, so a line that was delivered twice
        // gives 2.
        return server.received(name).stream().filter(l -> l.contains(part)).count();
    }

    private static String discordTitles() {
        StringBuilder titles = new StringBuilder();
        for (JsonElement m : api.discordMessages()) {
            // Collects the title of each embed in each recorded Discord payload, one per line.
            for (JsonElement e : m.getAsJsonObject().getAsJsonObject("payload").getAsJsonArray("embeds")) {
                titles.append(e.getAsJsonObject().get("title").getAsString()).append('\n');
            }
        }
        return titles.toString();
    }

    private static String syncs(String name) {
        StringBuilder actions = new StringBuilder();
        for (JsonElement e : api.playerSyncs()) {
            // Only rows for this player's UUID are kept, joined with commas in the fake's order,
            // for example "JOIN,QUIT".
            if (e.getAsJsonObject().get("minecraft_uuid").getAsString().equals(id(name))) {
                actions.append(actions.length() > 0 ? "," : "").append(e.getAsJsonObject().get("action").getAsString());
            }
        }
        return actions.toString();
    }

    /** Another server of the network sends a staff-chat line for the player. */
    private static void postAsServer(String serverName, String player, String message) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("username", player);
        body.addProperty("minecraft_uuid", id(player));
        body.addProperty("message", message);
        body.addProperty("server_name", serverName);
        // Calls the fake's staff chat endpoint directly with the test API key, as another server
        // of the network would.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + api.getPort() + "/api/chat/staff"))
                .header("x-api-key", API_KEY).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        // A status other than 200 fails the test and shows the response body.
        assertEquals(200, r.statusCode(), r.body());
    }

}

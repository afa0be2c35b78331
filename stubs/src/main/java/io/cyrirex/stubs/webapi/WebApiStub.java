// Stand-in for the Cortex web API and Discord: an in-memory HTTP server on 127.0.0.1 that answers the
// routes the plugin calls (staff chat, moderation, showcase, shop and vault, backend sync, /auth link),
// keeps every payload posted to a Discord webhook path, and offers open /admin routes to act as the portal.
package io.cyrirex.stubs.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Start with {@code java -cp server.jar io.cyrirex.stubs.webapi.WebApiStub <port> <server-key>}, or from code
 * with {@code new WebApiStub().start(port, key)} (port 0 picks a free one, see {@link #getPort()}).
 */
public final class WebApiStub {

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long CODE_TTL_SECONDS = 600;
    private static final Set<String> BANS = Set.of("ban", "tempban", "ipban");
    private static final Set<String> MUTES = Set.of("mute", "tempmute");

    private static final Gson GSON = new Gson();

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private String key;

    // portal identities: minecraft uuid -> portal user, linked by /auth
    private final Map<String, String> identities = new HashMap<>();
    private final Map<String, JsonObject> codes = new HashMap<>();
    private final List<JsonObject> authLinks = new ArrayList<>();
    // staff chat and moderation (ids start at 1, so cursor 0 means "nothing yet")
    private final List<JsonObject> staffChat = new ArrayList<>();
    private final List<JsonObject> punishments = new ArrayList<>();
    private final List<JsonObject> warnings = new ArrayList<>();
    private long feedSeq;
    // showcase, shop and vault
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Map<String, JsonObject> configs = new HashMap<>();
    private final Map<String, List<JsonObject>> slots = new HashMap<>();
    private final Map<String, Map<String, String>> owned = new HashMap<>(); // uuid -> cosmetic id -> source
    private final Map<String, Set<String>> unsynced = new HashMap<>(); // granted since the last sync
    private final List<JsonObject> vault = new ArrayList<>();
    private long vaultSeq;
    private final Map<String, JsonObject> catalog = new LinkedHashMap<>();
    private final JsonObject rankLimits = new JsonObject();
    // what the plugin sent
    private final List<JsonObject> heartbeats = new ArrayList<>();
    private final List<JsonObject> playerSyncs = new ArrayList<>();
    private final Map<String, Set<String>> online = new LinkedHashMap<>(); // server name -> uuids
    private final List<JsonObject> staffActivity = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> discord = new ArrayList<>();

    public WebApiStub() {
        cosmetic("trail_flame", "Flame Trail", "TRAIL", "Leaves embers where you walk.", 2, "cortex:trail_flame", 250);
        cosmetic("halo_gold", "Golden Halo", "HAT", "A ring of light above your head.", 3, "cortex:halo_gold", 500);
        cosmetic("pet_fox", "Arctic Fox", "PET", "A small fox that follows you around.", 4, "cortex:pet_fox", 1000);
        cosmetic("wings_dragon", "Dragon Wings", "WINGS", "Scaled wings on your back.", 5, "cortex:wings_dragon", 2500);
        cosmetic("aura_frost", "Frost Aura", "AURA", "Snowflakes drift around you.", 1, null, 100);
        limit("default", 3, 2);
        limit("Premium1", 5, 4);
        limit("Premium2", 6, 5);
        limit("Premium3", 8, 6);
        limit("Premium4", 10, 8);
        limit("Premium5", 12, 10);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: WebApiStub <port> <server-key>");
            System.exit(2);
        }
        WebApiStub stub = new WebApiStub().start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Cortex web API stand-in on http://127.0.0.1:" + stub.getPort());
    }

    public WebApiStub start(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // ------------------------------------------------------------------ portal side (also the /admin routes)

    /** Makes a one-time /auth code for a portal user. */
    public synchronized String createAuthCode(String portalUser) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        JsonObject c = new JsonObject();
        c.addProperty("portal_user", portalUser);
        c.addProperty("created_at", now());
        codes.put(code.toString(), c);
        return code.toString();
    }

    /** A staff-chat line from outside the game (origin portal, discord, mobile or system); returns its id. */
    public synchronized long postStaffChat(String origin, String authorLabel, String message) {
        return addChat(origin, null, null, authorLabel, null, message);
    }

    /** Issues a punishment (ban, tempban, ipban, mute, tempmute, kick) or, with type warn, a warning; returns its id. */
    public synchronized long punish(String minecraftUuid, String type, String reason, Long expiresAt) {
        JsonObject p = new JsonObject();
        boolean warn = type.equals("warn");
        List<JsonObject> table = warn ? warnings : punishments;
        p.addProperty("id", table.size() + 1);
        p.addProperty("minecraft_uuid", minecraftUuid);
        p.addProperty("type", type);
        p.addProperty("reason", reason);
        p.addProperty("expires_at", warn ? null : expiresAt);
        p.addProperty("created_at", now());
        p.addProperty("revoked", false);
        p.addProperty("seq", ++feedSeq);
        table.add(p);
        return table.size();
    }

    /** Lifts a punishment; false when there is no such id. */
    public synchronized boolean revoke(long punishmentId) {
        if (punishmentId < 1 || punishmentId > punishments.size()) return false;
        punishments.get((int) punishmentId - 1).addProperty("revoked", true);
        return true;
    }

    public synchronized void setBalance(String minecraftUuid, double coins) {
        balances.put(minecraftUuid, coins);
    }

    public synchronized double getBalance(String minecraftUuid) {
        return balances.getOrDefault(minecraftUuid, 0.0);
    }

    /** Grants a catalog cosmetic; the next cosmetics sync counts it among its new entries. */
    public synchronized boolean grantCosmetic(String minecraftUuid, String cosmeticId) {
        if (!catalog.containsKey(cosmeticId)) return false;
        if (owned.computeIfAbsent(minecraftUuid, u -> new LinkedHashMap<>()).putIfAbsent(cosmeticId, "grant") == null) {
            unsynced.computeIfAbsent(minecraftUuid, u -> new LinkedHashSet<>()).add(cosmeticId);
        }
        return true;
    }

    public synchronized JsonArray staffChat() { return copy(staffChat); }
    public synchronized JsonArray punishments() { return copy(punishments); }
    public synchronized JsonArray warnings() { return copy(warnings); }
    public synchronized JsonArray authLinks() { return copy(authLinks); }
    public synchronized JsonArray heartbeats() { return copy(heartbeats); }
    public synchronized JsonArray playerSyncs() { return copy(playerSyncs); }
    public synchronized JsonArray staffActivity() { return copy(staffActivity); }
    public synchronized JsonArray reports() { return copy(reports); }
    public synchronized JsonArray discordMessages() { return copy(discord); }

    // ------------------------------------------------------------------ routing

    private record Reply(int status, JsonObject body) {}

    private static final class HttpError extends RuntimeException {
        final Reply reply;

        HttpError(int status, JsonObject body) {
            super(null, null, false, false);
            reply = new Reply(status, body);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (path.startsWith("/discord/") && method.equals("POST")) {
                    reply = discord(path, body);
                } else if (path.startsWith("/api/")) {
                    if (!key.equals(ex.getRequestHeaders().getFirst("x-api-key"))) {
                        throw error(401, "invalid api key");
                    }
                    reply = api(method, path.substring(4).split("/"), query, body);
                } else if (path.startsWith("/admin/")) {
                    reply = admin(method, path.substring(6).split("/"), body);
                } else {
                    throw error(404, "not found");
                }
            }
        } catch (HttpError e) {
            reply = e.reply;
        } catch (RuntimeException e) {
            reply = new Reply(400, fail("bad request: " + e));
        }
        ex.getResponseHeaders().set("Connection", "close");
        if (reply.body() == null) {
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            byte[] out = reply.body().toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    /** Segments of the path after /api, e.g. ["", "showcase", "<uuid>", "slots"]. */
    private Reply api(String method, String[] s, Map<String, String> q, String body) {
        String route = method + " " + String.join("/", s);
        int n = s.length;
        if (route.equals("POST /chat/staff")) return chatSend(json(body));
        if (route.equals("GET /chat/staff")) return chatPoll(q);
        if (route.equals("GET /moderation/feed")) return feed(q);
        if (n == 4 && method.equals("GET") && s[1].equals("punish") && s[2].equals("check")) return check(uuid(s[3]));
        if (route.equals("POST /auth/link")) return authLink(json(body));
        if (route.equals("POST /servers/heartbeat")) return heartbeat(json(body));
        if (route.equals("POST /players/sync")) return playerSync(json(body));
        if (route.equals("POST /staff/activity")) return activity(json(body));
        if (route.equals("POST /reports")) return report(json(body));
        if (route.equals("GET /shop/catalog")) return catalogList();
        if (route.equals("POST /shop/buy")) return buy(json(body));
        if (route.equals("GET /showcase/browser")) return browser(q);
        if (route.equals("GET /showcase/rank-limits")) return ok("limits", rankLimits.deepCopy());
        if (n >= 3 && s[1].equals("showcase")) {
            String u = uuid(s[2]);
            String rest = method + " " + String.join("/", java.util.Arrays.copyOfRange(s, 3, n));
            if (rest.equals("GET ")) return showcase(u);
            if (rest.equals("PUT ")) return updateConfig(u, json(body));
            if (rest.equals("POST view")) return view(u);
            if (rest.equals("PUT slots")) return saveSlots(u, json(body));
            if (rest.equals("GET cosmetics")) return cosmetics(u);
            if (rest.equals("POST cosmetics/sync")) return sync(u);
            if (rest.equals("POST items/deposit")) return deposit(u, json(body));
            if (n == 6 && s[3].equals("items") && rest.endsWith("/withdraw") && method.equals("POST")) {
                return withdraw(u, number(s[4]));
            }
        }
        throw error(404, "not found");
    }

    /** Segments of the path after /admin. */
    private Reply admin(String method, String[] s, String body) {
        String route = method + " " + String.join("/", s);
        switch (route) {
            case "POST /chat/staff" -> {
                JsonObject b = json(body);
                String origin = str(b, "origin", "portal");
                String author = str(b, "portal_user", str(b, "author_label", null));
                return ok("id", postStaffChat(origin, author, required(b, "message")));
            }
            case "GET /chat/staff" -> { return ok("messages", staffChat()); }
            case "POST /punishments", "POST /warnings" -> {
                JsonObject b = json(body);
                String type = route.equals("POST /warnings") ? "warn" : required(b, "type");
                if (!type.equals("warn") && !type.equals("kick") && !BANS.contains(type) && !MUTES.contains(type)) {
                    throw error(400, "type must be ban, tempban, ipban, mute, tempmute, kick or warn");
                }
                Long expires = null;
                if (b.has("duration_seconds")) expires = now() + b.get("duration_seconds").getAsLong();
                else if (b.has("expires_at") && !b.get("expires_at").isJsonNull()) expires = b.get("expires_at").getAsLong();
                long id = punish(uuid(required(b, "minecraft_uuid")), type, str(b, "reason", null), expires);
                JsonObject r = result(true, null);
                r.addProperty("id", id);
                r.addProperty("kind", type.equals("warn") ? "warning" : "punishment");
                return new Reply(200, r);
            }
            case "GET /punishments" -> {
                JsonObject d = result(true, null);
                d.add("punishments", punishments());
                d.add("warnings", warnings());
                return new Reply(200, d);
            }
            case "POST /auth/code" -> { return ok("code", createAuthCode(required(json(body), "portal_user"))); }
            case "GET /auth/links" -> { return ok("links", authLinks()); }
            case "POST /balance" -> {
                JsonObject b = json(body);
                String u = uuid(required(b, "minecraft_uuid"));
                setBalance(u, b.get("coins").getAsDouble());
                return ok("coins", getBalance(u));
            }
            case "POST /cosmetics/grant" -> {
                JsonObject b = json(body);
                if (!grantCosmetic(uuid(required(b, "minecraft_uuid")), required(b, "cosmetic_id"))) {
                    throw error(404, "unknown cosmetic");
                }
                return ok("granted", true);
            }
            case "GET /servers" -> {
                Map<String, JsonObject> latest = new LinkedHashMap<>();
                for (JsonObject h : heartbeats) latest.put(h.get("server_id").getAsString(), h);
                return ok("servers", copy(new ArrayList<>(latest.values())));
            }
            case "GET /heartbeats" -> { return ok("heartbeats", heartbeats()); }
            case "GET /players" -> {
                JsonObject on = new JsonObject();
                online.forEach((srv, set) -> {
                    JsonArray a = new JsonArray();
                    set.forEach(u -> a.add(names.get(u)));
                    on.add(srv, a);
                });
                JsonObject d = result(true, null);
                d.add("syncs", playerSyncs());
                d.add("online", on);
                return new Reply(200, d);
            }
            case "GET /staff-activity" -> { return ok("activity", staffActivity()); }
            case "GET /reports" -> { return ok("reports", reports()); }
            case "GET /discord/messages" -> { return ok("messages", discordMessages()); }
            default -> {
                if (s.length == 4 && s[1].equals("punishments") && s[3].equals("revoke") && method.equals("POST")) {
                    if (!revoke(number(s[2]))) throw error(404, "no such punishment");
                    return ok("revoked", true);
                }
                throw error(404, "not found");
            }
        }
    }

    // ------------------------------------------------------------------ staff chat

    private Reply chatSend(JsonObject b) {
        String u = uuid(required(b, "minecraft_uuid"));
        String message = required(b, "message");
        String name = required(b, "username");
        names.put(u, name);
        JsonObject d = new JsonObject();
        if (!identities.containsKey(u)) {
            d.addProperty("stored", false);
        } else {
            d.addProperty("stored", true);
            d.addProperty("id", addChat("ingame", required(b, "server_name"), name, identities.get(u), u, message));
        }
        return new Reply(200, wrap(d));
    }

    private long addChat(String origin, String server, String playerName, String authorLabel, String uuid, String message) {
        JsonObject m = new JsonObject();
        m.addProperty("id", staffChat.size() + 1);
        m.addProperty("origin", origin);
        m.addProperty("server", server);
        m.addProperty("player_name", playerName);
        m.addProperty("author_label", authorLabel);
        m.addProperty("minecraft_uuid", uuid);
        m.addProperty("message", message);
        m.addProperty("created_at", now());
        staffChat.add(m);
        return staffChat.size();
    }

    /** Messages after the cursor, oldest first, without the asking server's own in-game lines. */
    private Reply chatPoll(Map<String, String> q) {
        String srv = q.get("server");
        long after = q.containsKey("after") ? cursor(q.get("after")) : staffChat.size();
        JsonArray out = new JsonArray();
        for (JsonObject m : staffChat) {
            if (m.get("id").getAsLong() <= after) continue;
            if (m.get("origin").getAsString().equals("ingame") && !m.get("server").isJsonNull() && m.get("server").getAsString().equals(srv)) continue;
            out.add(m.deepCopy());
        }
        JsonObject d = new JsonObject();
        d.addProperty("cursor", staffChat.size());
        d.add("messages", out);
        return new Reply(200, wrap(d));
    }

    // ------------------------------------------------------------------ moderation

    private Reply feed(Map<String, String> q) {
        boolean first = !q.containsKey("after") || !q.containsKey("warn_after");
        long after = first ? punishments.size() : cursor(q.get("after"));
        long warnAfter = first ? warnings.size() : cursor(q.get("warn_after"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : punishments) if (p.get("id").getAsLong() > after) rows.add(p);
        for (JsonObject w : warnings) if (w.get("id").getAsLong() > warnAfter) rows.add(w);
        rows.sort((a, b) -> Long.compare(a.get("seq").getAsLong(), b.get("seq").getAsLong()));
        JsonArray events = new JsonArray();
        for (JsonObject r : rows) {
            boolean warn = r.get("type").getAsString().equals("warn");
            JsonObject e = new JsonObject();
            e.add("id", r.get("id"));
            e.addProperty("kind", warn ? "warning" : "punishment");
            e.add("action", r.get("type"));
            e.add("minecraft_uuid", r.get("minecraft_uuid"));
            e.add("reason", r.get("reason"));
            e.add("expires_at", r.get("expires_at"));
            e.add("created_at", r.get("created_at"));
            events.add(e);
        }
        JsonObject cursor = new JsonObject();
        cursor.addProperty("punishments", punishments.size());
        cursor.addProperty("warnings", warnings.size());
        JsonObject d = new JsonObject();
        d.add("cursor", cursor);
        d.add("events", events);
        return new Reply(200, wrap(d));
    }

    /** Active (not revoked, not expired) bans and mutes of one player. */
    private Reply check(String u) {
        boolean banned = false;
        boolean muted = false;
        JsonArray rows = new JsonArray();
        for (JsonObject p : punishments) {
            String type = p.get("type").getAsString();
            if (!p.get("minecraft_uuid").getAsString().equals(u) || p.get("revoked").getAsBoolean()) continue;
            if (!BANS.contains(type) && !MUTES.contains(type)) continue;
            if (!p.get("expires_at").isJsonNull() && p.get("expires_at").getAsLong() <= now()) continue;
            banned |= BANS.contains(type);
            muted |= MUTES.contains(type);
            JsonObject r = new JsonObject();
            r.add("id", p.get("id"));
            r.addProperty("type", type);
            r.add("reason", p.get("reason"));
            r.add("expires_at", p.get("expires_at"));
            rows.add(r);
        }
        JsonObject d = new JsonObject();
        d.addProperty("banned", banned);
        d.addProperty("muted", muted);
        d.add("punishments", rows);
        return new Reply(200, wrap(d));
    }

    // ------------------------------------------------------------------ /auth and the backend client

    private Reply authLink(JsonObject b) {
        String code = str(b, "code", "").trim().toUpperCase();
        String u = uuid(required(b, "minecraft_uuid"));
        String name = required(b, "username");
        JsonObject c = codes.get(code);
        if (c == null || c.has("used_at") || now() - c.get("created_at").getAsLong() > CODE_TTL_SECONDS) {
            throw error(404, "invalid or expired code");
        }
        c.addProperty("used_at", now());
        String portalUser = c.get("portal_user").getAsString();
        identities.put(u, portalUser);
        names.put(u, name);
        JsonObject link = new JsonObject();
        link.addProperty("portal_user", portalUser);
        link.addProperty("minecraft_uuid", u);
        link.addProperty("username", name);
        link.addProperty("code", code);
        link.addProperty("linked_at", now());
        authLinks.add(link);
        return data("portal_user", portalUser);
    }

    private Reply heartbeat(JsonObject b) {
        required(b, "server_id");
        b.addProperty("last_heartbeat", now());
        heartbeats.add(b);
        JsonObject d = new JsonObject();
        d.add("server_id", b.get("server_id"));
        d.add("last_heartbeat", b.get("last_heartbeat"));
        return new Reply(200, wrap(d));
    }

    private Reply playerSync(JsonObject b) {
        String u = uuid(required(b, "minecraft_uuid"));
        String action = required(b, "action");
        if (!action.equals("JOIN") && !action.equals("QUIT")) throw error(400, "action must be JOIN or QUIT");
        String name = required(b, "username");
        String srv = str(b, "server_name", "");
        b.addProperty("received_at", now());
        playerSyncs.add(b);
        names.put(u, name);
        Set<String> set = online.computeIfAbsent(srv, x -> new LinkedHashSet<>());
        if (action.equals("JOIN")) set.add(u); else set.remove(u);
        return data("online", action.equals("JOIN"));
    }

    private Reply activity(JsonObject b) {
        required(b, "action_type");
        uuid(required(b, "target_uuid"));
        return data("id", record(staffActivity, b));
    }

    private Reply report(JsonObject b) {
        uuid(required(b, "reporter_uuid"));
        uuid(required(b, "reported_uuid"));
        b.addProperty("status", "PENDING");
        JsonObject d = new JsonObject();
        d.addProperty("id", record(reports, b));
        d.addProperty("status", "PENDING");
        return new Reply(200, wrap(d));
    }

    private static long record(List<JsonObject> list, JsonObject row) {
        row.addProperty("id", list.size() + 1);
        row.addProperty("received_at", now());
        list.add(row);
        return list.size();
    }

    // ------------------------------------------------------------------ showcase

    private JsonObject config(String u) {
        return configs.computeIfAbsent(u, x -> {
            JsonObject c = new JsonObject();
            c.add("title", JsonNull.INSTANCE);
            c.add("bio", JsonNull.INSTANCE);
            c.addProperty("border_style", "DEFAULT");
            c.addProperty("is_public", 0);
            c.addProperty("views", 0);
            return c;
        });
    }

    private Reply showcase(String u) {
        JsonArray slotArr = new JsonArray();
        for (JsonObject slot : slots.getOrDefault(u, List.of())) {
            JsonObject s = slot.deepCopy();
            if (s.has("cosmetic_id")) {
                JsonObject c = catalog.get(s.get("cosmetic_id").getAsString());
                s.add("cosmetic_name", c.get("display_name"));
                s.add("cosmetic_type", c.get("cosmetic_type"));
                s.add("rarity_tier", c.get("rarity_tier"));
                s.add("items_adder_id", c.get("items_adder_id"));
            }
            if (s.has("vault_item_id")) s.add("item_display", vaultItem(u, s.get("vault_item_id").getAsLong()).get("item_display"));
            slotArr.add(s);
        }
        JsonObject player = new JsonObject();
        player.addProperty("last_known_name", names.get(u));
        player.addProperty("rank", "default");
        player.addProperty("global_level", 0);
        player.addProperty("global_xp", 0);
        player.addProperty("total_playtime", 0);
        player.addProperty("coins", getBalance(u));
        JsonObject sc = new JsonObject();
        sc.add("config", config(u).deepCopy());
        sc.add("slots", slotArr);
        sc.add("player", player);
        return ok("showcase", sc);
    }

    private Reply updateConfig(String u, JsonObject b) {
        JsonObject c = config(u);
        c.add("title", b.has("title") ? b.get("title") : JsonNull.INSTANCE);
        c.add("bio", b.has("bio") ? b.get("bio") : JsonNull.INSTANCE);
        c.addProperty("border_style", str(b, "border_style", "DEFAULT"));
        JsonElement pub = b.get("is_public");
        c.addProperty("is_public", pub != null && (pub.getAsJsonPrimitive().isBoolean() ? pub.getAsBoolean() : pub.getAsInt() == 1) ? 1 : 0);
        return ok("success", true);
    }

    private Reply view(String u) {
        JsonObject c = config(u);
        c.addProperty("views", c.get("views").getAsInt() + 1);
        return ok("views", c.get("views").getAsInt());
    }

    /** Replaces the whole slot list; each slot must point at an owned cosmetic or one of the player's vault items. */
    private Reply saveSlots(String u, JsonObject b) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement el : b.getAsJsonArray("slots")) {
            JsonObject s = el.getAsJsonObject();
            JsonObject slot = new JsonObject();
            slot.addProperty("slot_index", s.get("slot_index").getAsInt());
            String type = s.get("slot_type").getAsString();
            slot.addProperty("slot_type", type);
            if (type.equals("COSMETIC")) {
                String id = required(s, "cosmetic_id");
                if (!owned.getOrDefault(u, Map.of()).containsKey(id)) throw new HttpError(400, result(false, "cosmetic not owned: " + id));
                slot.addProperty("cosmetic_id", id);
            } else if (type.equals("ITEM")) {
                slot.addProperty("vault_item_id", vaultItem(u, s.get("vault_item_id").getAsLong()).get("id").getAsLong());
            } else {
                throw new HttpError(400, result(false, "slot_type must be COSMETIC or ITEM"));
            }
            if (s.has("label")) slot.add("label", s.get("label"));
            list.add(slot);
        }
        slots.put(u, list);
        return ok("success", true);
    }

    private boolean inShowcase(String u, String field, String value) {
        for (JsonObject s : slots.getOrDefault(u, List.of())) {
            if (s.has(field) && s.get(field).getAsString().equals(value)) return true;
        }
        return false;
    }

    private Reply cosmetics(String u) {
        JsonArray out = new JsonArray();
        owned.getOrDefault(u, Map.of()).forEach((id, source) -> {
            JsonObject c = catalog.get(id).deepCopy();
            c.addProperty("source", source);
            c.addProperty("in_showcase", inShowcase(u, "cosmetic_id", id));
            out.add(c);
        });
        return ok("cosmetics", out);
    }

    /** Counts the cosmetics granted since the last sync. */
    private Reply sync(String u) {
        Set<String> fresh = unsynced.remove(u);
        return ok("new_entries", fresh == null ? 0 : fresh.size());
    }

    // ------------------------------------------------------------------ shop

    private void cosmetic(String id, String name, String type, String description, int rarity, String itemsAdderId, double cost) {
        JsonObject c = new JsonObject();
        c.addProperty("cosmetic_id", id);
        c.addProperty("display_name", name);
        c.addProperty("cosmetic_type", type);
        c.addProperty("description", description);
        c.addProperty("rarity_tier", rarity);
        c.addProperty("items_adder_id", itemsAdderId);
        c.addProperty("unlock_cost", cost);
        catalog.put(id, c);
    }

    private void limit(String rank, int cosmeticSlots, int itemSlots) {
        JsonObject l = new JsonObject();
        l.addProperty("cosmetic_slots", cosmeticSlots);
        l.addProperty("item_slots", itemSlots);
        rankLimits.add(rank, l);
    }

    private Reply catalogList() {
        JsonArray out = new JsonArray();
        for (JsonObject c : catalog.values()) {
            JsonObject e = c.deepCopy();
            e.addProperty("is_owned", 0); // the request names no player
            out.add(e);
        }
        return ok("catalog", out);
    }

    private Reply buy(JsonObject b) {
        String u = uuid(required(b, "buyer_uuid"));
        JsonObject c = catalog.get(str(b, "cosmetic_id", ""));
        if (c == null) return new Reply(404, result(false, "Unknown cosmetic"));
        String id = c.get("cosmetic_id").getAsString();
        Map<String, String> mine = owned.computeIfAbsent(u, x -> new LinkedHashMap<>());
        if (mine.containsKey(id)) return new Reply(409, result(false, "Already owned"));
        double price = c.get("unlock_cost").getAsDouble();
        if (getBalance(u) < price) return new Reply(402, result(false, "Insufficient funds"));
        balances.put(u, getBalance(u) - price);
        mine.put(id, "purchase");
        JsonObject r = result(true, "Purchased");
        r.addProperty("price", price);
        r.addProperty("new_balance", getBalance(u));
        r.add("display_name", c.get("display_name"));
        return new Reply(200, r);
    }

    private Reply browser(Map<String, String> q) {
        int page = Math.max(1, (int) number(q.getOrDefault("page", "1")));
        int limit = Math.min(100, Math.max(1, (int) number(q.getOrDefault("limit", "28"))));
        String search = q.getOrDefault("search", "").toLowerCase();
        List<String> found = new ArrayList<>();
        configs.forEach((u, c) -> {
            String name = names.getOrDefault(u, "");
            if (c.get("is_public").getAsInt() == 1 && name.toLowerCase().contains(search)) found.add(u);
        });
        found.sort((a, b) -> configs.get(b).get("views").getAsInt() - configs.get(a).get("views").getAsInt());
        JsonArray profiles = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            String u = found.get(i);
            JsonObject p = new JsonObject();
            p.addProperty("player_uuid", u);
            p.addProperty("last_known_name", names.get(u));
            p.addProperty("rank", "default");
            p.add("title", configs.get(u).get("title"));
            p.add("views", configs.get(u).get("views"));
            profiles.add(p);
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("limit", limit);
        pagination.addProperty("total", found.size());
        pagination.addProperty("totalPages", Math.max(1, (found.size() + limit - 1) / limit));
        JsonObject r = result(true, null);
        r.add("profiles", profiles);
        r.add("pagination", pagination);
        return new Reply(200, r);
    }

    // ------------------------------------------------------------------ vault

    private JsonObject vaultItem(String u, long id) {
        for (JsonObject i : vault) {
            if (i.get("id").getAsLong() == id && i.get("owner").getAsString().equals(u)) return i;
        }
        throw error(404, "not found");
    }

    private Reply deposit(String u, JsonObject b) {
        JsonObject i = new JsonObject();
        i.addProperty("id", ++vaultSeq);
        i.addProperty("owner", u);
        i.addProperty("item_data", required(b, "item_data"));
        i.add("item_display", b.has("item_display") ? b.get("item_display") : JsonNull.INSTANCE);
        i.addProperty("source_server", str(b, "source_server", "unknown"));
        i.addProperty("created_at", now());
        vault.add(i);
        return ok("vault_item_id", vaultSeq);
    }

    /** Hands the item back once: it leaves the vault and any slot showing it. */
    private Reply withdraw(String u, long id) {
        JsonObject i = vaultItem(u, id);
        vault.remove(i);
        slots.getOrDefault(u, new ArrayList<>()).removeIf(s -> s.has("vault_item_id") && s.get("vault_item_id").getAsLong() == id);
        return ok("item_data", i.get("item_data").getAsString());
    }

    // ------------------------------------------------------------------ discord

    /** Keeps each payload as Discord's "Execute Webhook" would take it, and answers 204 like Discord. */
    private Reply discord(String path, String body) {
        JsonObject payload;
        try {
            payload = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return new Reply(400, discordError(50109, "The request body contains invalid JSON."));
        }
        if (!payload.has("content") && !payload.has("embeds")) {
            return new Reply(400, discordError(50006, "Cannot send an empty message"));
        }
        JsonObject m = new JsonObject();
        m.addProperty("path", path);
        m.add("payload", payload);
        record(discord, m);
        // This always answers 204 with no body, even for a request whose query asks Discord to
        // wait, where Discord answers 200 with the created message. Any path under /discord/ is
        // accepted, with no check of the webhook id or token and no limit on content length, where
        // Discord rejects unknown webhooks and content over 2000 characters.
        return new Reply(204, null);
    }

    private static JsonObject discordError(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    // ------------------------------------------------------------------ helpers

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static JsonArray copy(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(o -> a.add(o.deepCopy()));
        return a;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject json(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw error(400, "body must be a JSON object");
        }
    }

    private static String uuid(String s) {
        try {
            return UUID.fromString(s.trim()).toString();
        } catch (RuntimeException e) {
            throw error(400, "invalid uuid: " + s);
        }
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw error(400, "not a number: " + s);
        }
    }

    private static long cursor(String s) {
        long n = number(s);
        if (n < 0) throw error(400, "cursor must be >= 0");
        return n;
    }

    private static String str(JsonObject o, String field, String fallback) {
        JsonElement v = o.get(field);
        return v == null || v.isJsonNull() ? fallback : v.getAsString();
    }

    private static String required(JsonObject o, String field) {
        String v = str(o, field, null);
        if (v == null || v.isBlank()) throw error(400, field + " is required");
        return v;
    }

    private static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        return o;
    }

    private static HttpError error(int status, String error) {
        return new HttpError(status, fail(error));
    }

    /** Top-level shape of the showcase routes: {"success":..,"message":..}. */
    private static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    /** {"success":true,"<field>":value} with no envelope, as the showcase routes answer. */
    private static Reply ok(String field, Object value) {
        JsonObject o = result(true, null);
        o.add(field, value instanceof JsonElement e ? e : GSON.toJsonTree(value));
        return new Reply(200, o);
    }

    private static JsonObject wrap(JsonObject data) {
        JsonObject o = result(true, null);
        o.add("data", data);
        return o;
    }

    /** {"success":true,"data":{"<field>":value}}, the envelope of the bridge routes. */
    private static Reply data(String field, Object value) {
        JsonObject d = new JsonObject();
        d.add(field, value instanceof JsonElement e ? e : GSON.toJsonTree(value));
        return new Reply(200, wrap(d));
    }
}

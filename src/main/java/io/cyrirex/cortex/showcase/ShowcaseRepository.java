/*
 * Wraps a JSON-over-HTTP backend for player showcases, cosmetics, the shop, the item vault, stats,
 * profile browsing and rank limits. Each public method builds a path, and for writes a JSON body.
 * It passes them to requestAsync, which runs doRequest off the calling thread, and then maps the
 * returned JsonObject to a Boolean, a count, an id or a data object. doRequest returns null when
 * the connection yields no response stream, so every mapping treats null as failure or as an empty
 * result. Network and parse errors instead make the future complete exceptionally with a
 * CompletionException. The base URL and API key are read once from the plugin config at
 * construction and used for every request.
 */
package io.cyrirex.cortex.showcase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.cyrirex.cortex.CortexApiConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.plugin.Plugin;

/**
 * Repository for showcase API calls.
 * All public methods return CompletableFuture and run off-thread.
 */
@Singleton
public class ShowcaseRepository {

    private final Plugin plugin;
    private final String baseUrl;
    private final String apiKey;
    private final Gson gson = new GsonBuilder().create();

    @Inject
    public ShowcaseRepository(Plugin plugin) {
        this.plugin = plugin;
        this.baseUrl = CortexApiConfig.baseUrl(plugin.getConfig());
        String rawKey = CortexApiConfig.apiKey(plugin.getConfig());
        // A missing key is replaced by an empty string so apiKey is never null when it is sent as
        // a header. The startup log reports only EMPTY or set, never the key itself.
        this.apiKey = (rawKey != null) ? rawKey : "";
        plugin.getLogger().info("[SHOWCASE] Repository initialized: baseUrl=" + baseUrl + ", apiKey=" + (apiKey.isEmpty() ? "EMPTY" : "set"));
    }

    // ---- Showcase CRUD ----

    public CompletableFuture<ShowcaseData> getShowcase(UUID playerUuid) {
        // A null reply or one without a "showcase" object still yields an empty ShowcaseData for
        // this UUID rather than null, as parseShowcaseData shows.
        return requestAsync("GET", "/api/showcase/" + playerUuid.toString(), null)
                .thenApply(json -> parseShowcaseData(json, playerUuid));
    }

    /**
     * All four fields are sent on every call. The result is true only when the reply holds
     * "success": true, so a reply lacking "success" counts as failure here, unlike the calls that
     * use notRefused.
     */
    public CompletableFuture<Boolean> updateConfig(UUID playerUuid, String title, String bio, String borderStyle, boolean isPublic) {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("bio", bio);
        body.addProperty("border_style", borderStyle);
        body.addProperty("is_public", isPublic);
        return requestAsync("PUT", "/api/showcase/" + playerUuid.toString(), body.toString())
                .thenApply(json -> json != null && json.has("success") && json.get("success").getAsBoolean());
    }

    public CompletableFuture<Boolean> incrementViews(UUID playerUuid) {
        // An empty JSON object is sent rather than null. Any reply that does not say "success":
        // false counts as recorded.
        return requestAsync("POST", "/api/showcase/" + playerUuid.toString() + "/view", "{}")
                .thenApply(this::notRefused);
    }

    public CompletableFuture<Boolean> saveSlots(UUID playerUuid, List<ShowcaseSlot> slots) {
        JsonObject body = new JsonObject();
        JsonArray slotsArray = new JsonArray();
        // Each slot becomes an object with its index and enum name. Cosmetic id, vault id and
        // label are left out when null, so the backend sees absent keys rather than JSON nulls. An
        // empty list sends "slots": [].
        for (ShowcaseSlot slot : slots) {
            JsonObject s = new JsonObject();
            s.addProperty("slot_index", slot.getSlotIndex());
            s.addProperty("slot_type", slot.getSlotType().name());
            if (slot.getCosmeticId() != null) s.addProperty("cosmetic_id", slot.getCosmeticId());
            if (slot.getVaultItemId() != null) s.addProperty("vault_item_id", slot.getVaultItemId());
            if (slot.getLabel() != null) s.addProperty("label", slot.getLabel());
            slotsArray.add(s);
        }
        body.add("slots", slotsArray);
        return requestAsync("PUT", "/api/showcase/" + playerUuid.toString() + "/slots", body.toString())
                .thenApply(json -> json != null && json.has("success") && json.get("success").getAsBoolean());
    }

    public CompletableFuture<Boolean> removeSlot(UUID playerUuid, int slotIndex) {
        // DELETE carries no body; doRequest only writes bodies for POST and PUT.
        return requestAsync("DELETE", "/api/showcase/" + playerUuid + "/slots/" + slotIndex, null)
                .thenApply(this::notRefused);
    }

    // ---- Cosmetics ----

    public CompletableFuture<List<CosmeticEntry>> getCosmetics(UUID playerUuid) {
        return requestAsync("GET", "/api/showcase/" + playerUuid + "/cosmetics", null)
                .thenApply(this::parseCosmeticsList);
    }

    /**
     * Parsing matches parseCosmeticsList except for two things. Here inShowcase is taken from the
     * "is_owned" count and not from "in_showcase", and source is left null.
     */
    public CompletableFuture<List<CosmeticEntry>> getCatalog() {
        return requestAsync("GET", "/api/shop/catalog", null)
                .thenApply(json -> {
                    try {
                        List<CosmeticEntry> list = new ArrayList<>();
                        if (json == null || !json.has("catalog")) return list;
                        for (JsonElement el : json.getAsJsonArray("catalog")) {
                            JsonObject c = el.getAsJsonObject();
                            CosmeticEntry entry = new CosmeticEntry();
                            entry.cosmeticId = getStr(c, "cosmetic_id");
                            entry.displayName = getStr(c, "display_name");
                            entry.cosmeticType = getStr(c, "cosmetic_type");
                            entry.description = getStr(c, "description");
                            // A missing or JSON-null rarity becomes 0.
                            entry.rarityTier = c.has("rarity_tier") && !c.get("rarity_tier").isJsonNull() ? c.get("rarity_tier").getAsInt() : 0;
                            entry.itemsAdderId = getStr(c, "items_adder_id");
                            // The cost is read as a double and cast, which truncates toward zero:
                            // 149.99 becomes 149.
                            entry.unlockCost = c.has("unlock_cost") && !c.get("unlock_cost").isJsonNull() ? (int) c.get("unlock_cost").getAsDouble() : 0;
                            entry.inShowcase = false;
                            // An is_owned of 1 or more sets the flag, 0 clears it, and an absent
                            // or null value leaves it false.
                            if (c.has("is_owned") && !c.get("is_owned").isJsonNull()) entry.inShowcase = c.get("is_owned").getAsInt() > 0;
                            list.add(entry);
                        }
                        return list;
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new CompletionException(e);
                    }
                });
    }

    public CompletableFuture<Integer> syncCosmetics(UUID playerUuid) {
        // Returns the backend's "new_entries" count, or 0 when the reply is null or lacks the
        // field.
        return requestAsync("POST", "/api/showcase/" + playerUuid + "/cosmetics/sync", "{}")
                .thenApply(json -> json != null && json.has("new_entries") ? json.get("new_entries").getAsInt() : 0);
    }

    // ---- Shop ----

    public CompletableFuture<PurchaseResult> purchaseCosmetic(UUID playerUuid, String cosmeticId) {
        JsonObject body = new JsonObject();
        body.addProperty("cosmetic_id", cosmeticId);
        body.addProperty("buyer_uuid", playerUuid.toString());
        return requestAsync("POST", "/api/shop/buy", body.toString())
                .thenApply(json -> {
                    // A null reply becomes a failed result with zero amounts instead of an
                    // exception. Missing fields below fall back to false, "Unknown result", 0 and
                    // a null display name.
                    if (json == null) return new PurchaseResult(false, "Backend unreachable", 0, 0, null);
                    boolean success = json.has("success") && json.get("success").getAsBoolean();
                    String message = json.has("message") ? json.get("message").getAsString() : "Unknown result";
                    double price = json.has("price") ? json.get("price").getAsDouble() : 0;
                    double newBalance = json.has("new_balance") ? json.get("new_balance").getAsDouble() : 0;
                    String displayName = json.has("display_name") ? json.get("display_name").getAsString() : null;
                    return new PurchaseResult(success, message, price, newBalance, displayName);
                });
    }

    // ---- Vault ----

    public CompletableFuture<List<VaultItem>> getVaultItems(UUID playerUuid) {
        // Each VaultItem's owner is set from the requested UUID, not from the reply.
        return requestAsync("GET", "/api/showcase/" + playerUuid + "/items", null)
                .thenApply(json -> parseVaultItems(json, playerUuid.toString()));
    }

    /**
     * The display object is embedded as nested JSON, not as a string. The result is the new vault
     * id, or -1 when the reply is null or has no "vault_item_id".
     */
    public CompletableFuture<Integer> depositItem(UUID playerUuid, String itemDataBase64, JsonObject itemDisplay, String sourceServer) {
        JsonObject body = new JsonObject();
        body.addProperty("item_data", itemDataBase64);
        body.add("item_display", itemDisplay);
        body.addProperty("source_server", sourceServer);
        return requestAsync("POST", "/api/showcase/" + playerUuid + "/items/deposit", body.toString())
                .thenApply(json -> json != null && json.has("vault_item_id") ? json.get("vault_item_id").getAsInt() : -1);
    }

    public CompletableFuture<String> withdrawItem(UUID playerUuid, int vaultItemId) {
        // Returns the stored "item_data" string, or null when the reply is null or lacks it.
        return requestAsync("POST", "/api/showcase/" + playerUuid + "/items/" + vaultItemId + "/withdraw", "{}")
                .thenApply(json -> json != null && json.has("item_data") ? json.get("item_data").getAsString() : null);
    }

    // ---- Stats ----

    public CompletableFuture<Boolean> pushStats(UUID playerUuid, List<StatEntry> stats) {
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        // Each stat becomes {category, key, value}. An empty list sends "stats": [].
        for (StatEntry s : stats) {
            JsonObject entry = new JsonObject();
            entry.addProperty("category", s.category);
            entry.addProperty("key", s.key);
            entry.addProperty("value", s.value);
            arr.add(entry);
        }
        body.add("stats", arr);
        return requestAsync("POST", "/api/showcase/" + playerUuid + "/stats", body.toString())
                .thenApply(this::notRefused);
    }

    // ---- Browser ----

    public CompletableFuture<JsonObject> browseProfiles(int page, int limit, String search) {
        // page and limit are inserted unchecked. search is URL-encoded as UTF-8, so spaces or '&'
        // cannot split the query, and it is omitted when null or empty. The raw reply, possibly
        // null, is passed through.
        String path = "/api/showcase/browser?page=" + page + "&limit=" + limit;
        if (search != null && !search.isEmpty()) path += "&search=" + URLEncoder.encode(search, StandardCharsets.UTF_8);
        return requestAsync("GET", path, null);
    }

    // ---- Rank Limits ----

    public CompletableFuture<Map<String, int[]>> getRankLimits() {
        // Builds rank name -> {cosmetic_slots, item_slots}, with index 0 for cosmetic and index 1
        // for item, the layout ShowcaseService reads. A rank missing either field throws and fails
        // the whole future. A null reply or one without "limits" gives an empty map.
        return requestAsync("GET", "/api/showcase/rank-limits", null)
                .thenApply(json -> {
                    Map<String, int[]> limits = new HashMap<>();
                    if (json != null && json.has("limits")) {
                        JsonObject ranks = json.getAsJsonObject("limits");
                        for (String key : ranks.keySet()) {
                            JsonObject rank = ranks.getAsJsonObject(key);
                            limits.put(key, new int[]{
                                rank.get("cosmetic_slots").getAsInt(),
                                rank.get("item_slots").getAsInt()
                            });
                        }
                    }
                    return limits;
                });
    }

    // ---- Internal HTTP ----

    private CompletableFuture<JsonObject> requestAsync(String method, String path, String body) {
        // supplyAsync without an executor runs doRequest on the common ForkJoin pool. Any
        // exception, including a JSON parse failure, is logged with method and full URL, then
        // wrapped so the caller's future completes exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return doRequest(method, path, body);
            } catch (Exception e) {
                plugin.getLogger().severe("[SHOWCASE] API request FAILED: " + method + " " + baseUrl + path + " -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
                throw new CompletionException(e);
            }
        });
    }

    private JsonObject doRequest(String method, String path, String body) throws IOException {
        String fullUrl = baseUrl + path;
        plugin.getLogger().info("[SHOWCASE-HTTP] " + method + " " + fullUrl);
        // A new connection is opened per call, with a 5 s connect timeout and a 10 s read timeout.
        HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("x-api-key", apiKey);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);

        // A body is written only for POST or PUT with a non-null body. setDoOutput must be set
        // before getOutputStream is requested.
        if (body != null && (method.equals("POST") || method.equals("PUT"))) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }

        // getResponseCode sends the request and waits. Non-2xx replies are read from the error
        // stream and parsed the same way, so an error body like {"success": false} reaches the
        // mappers as a normal object. Only a missing stream yields null.
        int code = conn.getResponseCode();
        plugin.getLogger().info("[SHOWCASE-HTTP] Response: " + code + " from " + fullUrl);
        InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        if (is == null) {
            plugin.getLogger().warning("[SHOWCASE-HTTP] Null response stream for " + fullUrl);
            return null;
        }
        String response;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            response = sb.toString();
        }
        plugin.getLogger().info("[SHOWCASE-HTTP] Parsed " + response.length() + " chars from " + path);
        // The body must be a JSON object; an array or non-JSON text throws here, failing the
        // request's future.
        return JsonParser.parseString(response).getAsJsonObject();
    }

    // ---- JSON Parsers ----

    private ShowcaseData parseShowcaseData(JsonObject json, UUID uuid) {
        // No "showcase" object means an empty ShowcaseData rather than null.
        if (json == null || !json.has("showcase")) return new ShowcaseData(uuid);

        JsonObject sc = json.getAsJsonObject("showcase");
        ShowcaseData data = new ShowcaseData(uuid);

        if (sc.has("config")) {
            JsonObject cfg = sc.getAsJsonObject("config");
            data.setTitle(getStr(cfg, "title"));
            data.setBio(getStr(cfg, "bio"));
            // A missing border style becomes "DEFAULT"; title and bio stay null.
            data.setBorderStyle(getStr(cfg, "border_style", "DEFAULT"));
            // Only an integer 1 marks the showcase public, and an absent field means private.
            data.setPublic(cfg.has("is_public") && cfg.get("is_public").getAsInt() == 1);
            data.setViews(cfg.has("views") ? cfg.get("views").getAsInt() : 0);
        }

        if (sc.has("slots") && sc.get("slots").isJsonArray()) {
            for (JsonElement el : sc.getAsJsonArray("slots")) {
                JsonObject s = el.getAsJsonObject();
                // slot_type and slot_index are required. An unknown type name makes valueOf throw,
                // which fails the whole fetch.
                ShowcaseSlot.SlotType type = ShowcaseSlot.SlotType.valueOf(s.get("slot_type").getAsString());
                ShowcaseSlot slot = new ShowcaseSlot(s.get("slot_index").getAsInt(), type);
                slot.setCosmeticId(getStr(s, "cosmetic_id"));
                if (s.has("vault_item_id") && !s.get("vault_item_id").isJsonNull()) slot.setVaultItemId(s.get("vault_item_id").getAsInt());
                slot.setLabel(getStr(s, "label"));

                // Resolved cosmetic data
                slot.setCosmeticName(getStr(s, "cosmetic_name"));
                slot.setCosmeticType(getStr(s, "cosmetic_type"));
                slot.setRarityTier(s.has("rarity_tier") && !s.get("rarity_tier").isJsonNull() ? s.get("rarity_tier").getAsInt() : 0);
                slot.setItemsAdderId(getStr(s, "items_adder_id"));

                // Vault item display
                if (s.has("item_display") && !s.get("item_display").isJsonNull()) {
                    // The display object is kept as its raw JSON text.
                    slot.setItemDisplayJson(s.get("item_display").toString());
                }
                data.getSlots().add(slot);
            }
        }

        // Stats are nested as category -> key -> number, each read as a double.
        if (sc.has("stats") && sc.get("stats").isJsonObject()) {
            for (String category : sc.getAsJsonObject("stats").keySet()) {
                Map<String, Double> catStats = new HashMap<>();
                JsonObject cObj = sc.getAsJsonObject("stats").getAsJsonObject(category);
                for (String key : cObj.keySet()) {
                    catStats.put(key, cObj.get(key).getAsDouble());
                }
                data.getStats().put(category, catStats);
            }
        }

        if (sc.has("player") && sc.get("player").isJsonObject()) {
            JsonObject p = sc.getAsJsonObject("player");
            data.setPlayerName(getStr(p, "last_known_name"));
            data.setRank(getStr(p, "rank"));
            data.setGlobalLevel(p.has("global_level") && !p.get("global_level").isJsonNull() ? p.get("global_level").getAsInt() : 0);
            // XP and playtime are read as longs, and any absent or null player field becomes zero.
            data.setGlobalXp(p.has("global_xp") && !p.get("global_xp").isJsonNull() ? p.get("global_xp").getAsLong() : 0);
            data.setTotalPlaytime(p.has("total_playtime") && !p.get("total_playtime").isJsonNull() ? p.get("total_playtime").getAsLong() : 0);
            data.setCoins(p.has("coins") && !p.get("coins").isJsonNull() ? p.get("coins").getAsDouble() : 0.0);
        }

        return data;
    }

    /**
     * Parses the "cosmetics" array. A null reply or missing key gives an empty list, and any
     * element error is printed and rethrown so the future fails.
     */
    private List<CosmeticEntry> parseCosmeticsList(JsonObject json) {
        try {
            List<CosmeticEntry> list = new ArrayList<>();
            if (json == null || !json.has("cosmetics")) return list;
            for (JsonElement el : json.getAsJsonArray("cosmetics")) {
                JsonObject c = el.getAsJsonObject();
                CosmeticEntry entry = new CosmeticEntry();
                entry.cosmeticId = getStr(c, "cosmetic_id");
                entry.displayName = getStr(c, "display_name");
                entry.cosmeticType = getStr(c, "cosmetic_type");
                entry.description = getStr(c, "description");
                entry.rarityTier = c.has("rarity_tier") && !c.get("rarity_tier").isJsonNull() ? c.get("rarity_tier").getAsInt() : 0;
                entry.itemsAdderId = getStr(c, "items_adder_id");
                entry.unlockCost = c.has("unlock_cost") && !c.get("unlock_cost").isJsonNull() ? (int) c.get("unlock_cost").getAsDouble() : 0;
                entry.source = getStr(c, "source");
                // in_showcase is read as a JSON boolean, and absent or null means false.
                entry.inShowcase = c.has("in_showcase") && !c.get("in_showcase").isJsonNull() ? c.get("in_showcase").getAsBoolean() : false;
                list.add(entry);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CompletionException(e);
        }
    }

    /**
     * Each item needs a numeric "id". Display JSON is stored as text, and an absent "in_showcase"
     * means false.
     */
    private List<VaultItem> parseVaultItems(JsonObject json, String playerUuid) {
        List<VaultItem> list = new ArrayList<>();
        if (json == null || !json.has("items")) return list;
        for (JsonElement el : json.getAsJsonArray("items")) {
            JsonObject i = el.getAsJsonObject();
            VaultItem item = new VaultItem(i.get("id").getAsInt(), playerUuid);
            if (i.has("item_display") && !i.get("item_display").isJsonNull()) {
                item.setItemDisplayJson(i.get("item_display").toString());
            }
            item.setSourceServer(getStr(i, "source_server"));
            item.setInShowcase(i.has("in_showcase") && i.get("in_showcase").getAsBoolean());
            list.add(item);
        }
        return list;
    }

    /** An answer came and does not say "success": false (a body without it counts as success). */
    private boolean notRefused(JsonObject json) {
        // For example, {} gives true, {"success": false} gives false, and a null reply gives
        // false.
        return json != null && (!json.has("success") || json.get("success").getAsBoolean());
    }

    private String getStr(JsonObject obj, String key) { return getStr(obj, key, null); }
    /**
     * Absent keys and JSON nulls return defaultVal. Numeric values come back as text, so 5 becomes
     * "5".
     */
    private String getStr(JsonObject obj, String key, String defaultVal) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : defaultVal;
    }

    // ---- Nested Data Classes ----

    public static class CosmeticEntry {
        /**
         * Mutable holder filled field by field by the two cosmetic parsers.
         */
        public String cosmeticId, displayName, cosmeticType, description, itemsAdderId, source;
        public int rarityTier, unlockCost;
        public boolean inShowcase;
    }

    /**
     * Immutable outcome of a shop purchase. price and newBalance are 0 when the backend omits
     * them.
     */
    public static class PurchaseResult {
        public final boolean success;
        public final String message, displayName;
        public final double price, newBalance;
        public PurchaseResult(boolean success, String message, double price, double newBalance, String displayName) {
            this.success = success; this.message = message; this.price = price; this.newBalance = newBalance; this.displayName = displayName;
        }
    }

    /**
     * One statistic value under a category and key, as serialized by pushStats.
     */
    public static class StatEntry {
        public final String category, key;
        public final double value;
        public StatEntry(String category, String key, double value) {
            this.category = category; this.key = key; this.value = value;
        }
    }
}

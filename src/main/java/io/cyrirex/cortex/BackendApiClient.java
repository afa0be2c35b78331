/*
 * Sends server, player, staff and report events to the Cortex web API as JSON POSTs. Each public
 * post method builds a Gson body on the caller's thread and hands the serialized string to
 * post(String, JsonObject). That method queues it on a single daemon executor, and send then
 * performs the HTTP call through the static post(url, key, json). If the base URL or key is
 * missing, nothing is queued. The failing flag is touched only on the executor thread, so it needs
 * no locking. The static post and the Response record are shared with the Discord webhook sender.
 */
package io.cyrirex.cortex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Pushes server, player, staff and report events to the Cortex web API.
 *
 * <p>Every call is fire-and-forget: requests run one at a time on a daemon
 * thread (keeping JOIN/QUIT order), never block the caller and never throw.
 * Without {@code cortex.api-url} / {@code cortex.server-key} nothing is sent.
 * Failures are logged once per outage.
 */
public class BackendApiClient {

    /** Short timeouts so a dead Cortex never holds the queue for long. */
    private static final int TIMEOUT_MS = 5_000;

    private final Logger logger;
    private final String baseUrl;
    private final String apiKey;
    private final String ownServerName;
    /**
     * One worker thread runs queued requests strictly in submission order, so a QUIT sync can
     * never overtake the JOIN before it. The daemon flag keeps a backlog from holding the JVM open
     * at shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Cortex-BackendApi");
        t.setDaemon(true);
        return t;
    });

    /** True after a failed request so recovery is logged exactly once (executor thread only). */
    private boolean failing = false;

    public BackendApiClient(Plugin plugin) {
        this.logger = plugin.getLogger();
        this.baseUrl = CortexApiConfig.baseUrl(plugin.getConfig());
        this.apiKey = CortexApiConfig.apiKey(plugin.getConfig());
        // Only postStaffActivity uses this name; the other posts take a server name from the
        // caller.
        this.ownServerName = plugin.getConfig().getString("server-name", "Test Server");
        if (!isConfigured()) {
            logger.warning("[Backend] cortex.api-url / cortex.server-key not configured "
                    + "— heartbeat, player sync, staff activity and reports are not sent to Cortex.");
        }
    }

    /**
     * Both values come from CortexApiConfig, which turns blank settings into null, so a blank key
     * counts as unconfigured too.
     */
    public boolean isConfigured() {
        return baseUrl != null && apiKey != null;
    }

    public void postHeartbeat(String serverId, String serverName, String serverType, double tps,
                              int players, int maxPlayers, long usedMemoryMb, long maxMemoryMb) {
        JsonObject body = new JsonObject();
        body.addProperty("server_id", serverId);
        body.addProperty("server_name", serverName);
        body.addProperty("server_type", serverType);
        body.addProperty("tps", tps);
        body.addProperty("players", players);
        body.addProperty("max_players", maxPlayers);
        body.addProperty("memory_used_mb", usedMemoryMb);
        body.addProperty("memory_max_mb", maxMemoryMb);
        post("/api/servers/heartbeat", body);
    }

    public void postPlayerSync(UUID uuid, String name, String action, String ip, String serverName) {
        JsonObject body = new JsonObject();
        body.addProperty("minecraft_uuid", str(uuid));
        body.addProperty("username", name);
        body.addProperty("action", action);
        body.addProperty("ip", ip);
        body.addProperty("server_name", serverName);
        post("/api/players/sync", body);
    }

    public void postStaffActivity(UUID staffUuid, String actionType, UUID targetUuid, String details) {
        JsonObject body = new JsonObject();
        body.addProperty("staff_uuid", str(staffUuid));
        body.addProperty("action_type", actionType);
        body.addProperty("target_uuid", str(targetUuid));
        body.addProperty("details", details);
        body.addProperty("server_name", ownServerName);
        post("/api/staff/activity", body);
    }

    public void postReport(UUID reporterUuid, String reporterName, UUID reportedUuid, String reportedName,
                           String reason, String forensicEvidence, double x, double y, double z,
                           String serverName) {
        JsonObject body = new JsonObject();
        body.addProperty("reporter_uuid", str(reporterUuid));
        body.addProperty("reporter_name", reporterName);
        body.addProperty("reported_uuid", str(reportedUuid));
        body.addProperty("reported_name", reportedName);
        body.addProperty("reason", reason);
        // forensicEvidence must be well-formed JSON text. It is parsed here, on the calling thread
        // before anything is queued, so it is sent as a nested JSON value rather than a quoted
        // string.
        body.add("forensic_evidence", JsonParser.parseString(forensicEvidence));
        body.addProperty("location_x", x);
        body.addProperty("location_y", y);
        body.addProperty("location_z", z);
        body.addProperty("server_name", serverName);
        post("/api/reports", body);
    }

    /**
     * Keeps a missing UUID as null instead of calling toString on it.
     */
    private static String str(UUID uuid) {
        return uuid != null ? uuid.toString() : null;
    }

    /** Queues a POST; returns at once and never throws. */
    private void post(String path, JsonObject body) {
        if (!isConfigured()) {
            return;
        }
        try {
            // Serializing before queueing means the worker captures only an immutable string, not
            // the mutable JsonObject.
            String json = body.toString();
            // If the executor refuses the task, for example after shutdown, the exception lands in
            // the catch below and the event is dropped.
            executor.execute(() -> send(path, json));
        } catch (Exception e) {
            logger.fine("[Backend] Request to " + path + " not queued: " + e.getMessage());
        }
    }

    private void send(String path, String json) {
        try {
            Response r = post(baseUrl + path, apiKey, json);
            // Any status outside 200 to 299 is turned into an exception so it follows the same
            // once-per-outage logging as network errors.
            if (r.status() < 200 || r.status() >= 300) {
                throw new IOException("HTTP " + r.status() + " from " + path);
            }
            // The first success after a failure logs recovery once and resets the flag.
            if (failing) {
                failing = false;
                logger.info("[Backend] Cortex API reachable again.");
            }
        } catch (Exception e) {
            // Warn once per outage.
            if (!failing) {
                failing = true;
                logger.warning("[Backend] Cortex API request failed: " + e.getMessage());
            }
        }
    }

    /** POSTs JSON to the URL, with the x-api-key header when a key is given; also used for /auth and the Discord webhook. */
    public static Response post(String url, String apiKey, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // A null key, as the Discord sender passes, sends no x-api-key header.
            if (apiKey != null) {
                conn.setRequestProperty("x-api-key", apiKey);
            }
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "Cortex-Plugin");
            // The connect and read timeouts each cap waiting at five seconds, so one dead endpoint
            // delays the queue by at most a few seconds per request.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Error responses (400 and up) are read from the error stream, which may be null,
            // giving an empty body.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Response(status, body);
        } finally {
            // Disconnect runs even when writing or reading throws, releasing the connection before
            // the exception propagates.
            conn.disconnect();
        }
    }

    /**
     * Status code and response body text, returned to callers that check the result.
     */
    public record Response(int status, String body) {}
}

package io.cyrirex.cortex.staffchat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.cyrirex.cortex.CortexApiConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Two-way staff-chat tunnel between this server and the Cortex API.
 *
 * <ul>
 *   <li><b>Outbound</b> — everything a staff member types is posted to Cortex.</li>
 *   <li><b>Inbound</b> — the server polls Cortex for staff messages and renders
 *       them for staff members here.</li>
 * </ul>
 *
 * <p>Outbound messages are always echoed to this server's staff, so a Cortex
 * outage never drops them locally. Poll failures are logged once per outage
 * and the poller keeps retrying.
 */
public final class StaffChatBridge {

    /** Permission granting read + write access to the staff chat. */
    public static final String PERMISSION = "cortex.staffchat";

    /** Poll every 2 seconds. */
    private static final long POLL_TICKS = 40L;
    /** Short timeouts so a dead Cortex never stalls a request for long. */
    private static final int TIMEOUT_MS = 5_000;

    private final Plugin plugin;
    private final Logger logger;
    private final String baseUrl;
    private final String apiKey;
    private final String serverName;

    /**
     * The async timer fires every 40 ticks whether or not the last poll has finished, and a
     * request can take up to 10 seconds. This flag lets only one poll run at a time.
     */
    private final AtomicBoolean polling = new AtomicBoolean(false);
    private BukkitTask task;
    /** Pagination cursor; -1 until the first successful poll primes it. */
    private long cursor = -1L;
    /** True after a poll failure so recovery is logged exactly once. */
    private boolean failing = false;

    public StaffChatBridge(Plugin plugin, String serverName) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.baseUrl = CortexApiConfig.baseUrl(plugin.getConfig());
        this.apiKey = CortexApiConfig.apiKey(plugin.getConfig());
        this.serverName = serverName;
    }

    public boolean isConfigured() {
        return baseUrl != null && apiKey != null;
    }

    /** Starts the repeating poller. No-op (logged once) without configuration. */
    public void start() {
        if (!isConfigured()) {
            logger.warning("[StaffChat] cortex.api-url / cortex.server-key not configured "
                    + "— staff chat bridge disabled.");
            return;
        }
        // Polling runs off the main thread so HTTP calls never block the game tick. The first poll
        // waits one full period.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin, this::poll, POLL_TICKS, POLL_TICKS);
        logger.info("[StaffChat] Bridge active: " + baseUrl + " as '" + serverName + "'");
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Sends an in-game staff message: posted to Cortex, with instant local echo
     * on this server. If delivery to Cortex fails the message still reaches
     * every staff member here and the sender is told.
     */
    public void send(Player sender, String message) {
        // Instant local echo before the round trip to Cortex.
        deliver(List.of(format(serverName, sender.getName(), message)));

        // The local echo above has already run, so a failure below never loses the message for
        // staff on this server.
        JsonObject body = new JsonObject();
        body.addProperty("username", sender.getName());
        body.addProperty("minecraft_uuid", sender.getUniqueId().toString());
        body.addProperty("message", message);
        body.addProperty("server_name", serverName);

        // The request runs asynchronously. The sender is told about a failure back on the main
        // thread, only if they are still online.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String problem;
            try {
                Response r = request("POST", "/api/chat/staff", body.toString());
                if (r.status() != 200) {
                    problem = "Cortex answered HTTP " + r.status() + ".";
                } else if (JsonParser.parseString(r.body()).getAsJsonObject()
                        .getAsJsonObject("data").get("stored").getAsBoolean()) {
                    return;
                } else {
                    problem = "your Minecraft account has no Cortex identity yet.";
                }
            } catch (Exception e) {
                problem = "Cortex is unreachable (" + e.getMessage() + ").";
            }
            String text = ChatColor.RED + "Staff chat: shown here only — " + problem;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (sender.isOnline()) {
                    sender.sendMessage(text);
                }
            });
        });
    }

    /** Async poll → render new messages on the main thread. */
    private void poll() {
        if (!polling.compareAndSet(false, true)) {
            return; // previous poll still in flight
        }
        try {
            String path = "/api/chat/staff?server="
                    + URLEncoder.encode(serverName, StandardCharsets.UTF_8)
                    + (cursor >= 0L ? "&after=" + cursor : "");
            Response r = request("GET", path, null);
            if (r.status() != 200) {
                throw new IOException("HTTP " + r.status());
            }
            JsonObject data = JsonParser.parseString(r.body()).getAsJsonObject()
                    .getAsJsonObject("data");
            // The first successful poll only takes the cursor. Messages that existed before it are
            // skipped, not replayed.
            boolean first = cursor < 0L;
            cursor = data.get("cursor").getAsLong();
            if (!first) {
                List<String> lines = new ArrayList<>();
                for (JsonElement el : data.getAsJsonArray("messages")) {
                    JsonObject m = el.getAsJsonObject();
                    lines.add(format(
                            source(m),
                            text(m, "player_name", text(m, "author_label", "?")),
                            text(m, "message", "")));
                }
                if (!lines.isEmpty()) {
                    // Player messaging is handed back to the main thread. The list is not changed
                    // after this point.
                    Bukkit.getScheduler().runTask(plugin, () -> deliver(lines));
                }
            }
            if (failing) {
                failing = false;
                logger.info("[StaffChat] Cortex API reachable again.");
            }
        } catch (Exception e) {
            // Warn once per outage, keep polling.
            if (!failing) {
                failing = true;
                logger.warning("[StaffChat] Poll failed, retrying every 2s: " + e.getMessage());
            }
        } finally {
            // The flag is released even when the poll throws, so the next tick can try again.
            polling.set(false);
        }
    }

    /** Renders lines to every staff member online + server log. */
    private void deliver(List<String> lines) {
        for (String line : lines) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission(PERMISSION)) {
                    p.sendMessage(line);
                }
            }
            // Every line also goes to the server log with colour codes removed.
            logger.info(ChatColor.stripColor(line));
        }
    }

    /** Maps a canonical origin (+ optional server) to a display source. */
    private static String source(JsonObject m) {
        String origin = text(m, "origin", "");
        return switch (origin) {
            // In-game messages show their server name, falling back to "Game".
            case "ingame" -> text(m, "server", "Game");
            case "portal" -> "Web";
            case "discord" -> "Discord";
            case "mobile" -> "Mobile";
            case "system" -> "System";
            // Unknown origins are shown as given, and a missing origin is shown as "?".
            default -> origin.isEmpty() ? "?" : origin;
        };
    }

    /** Single render path for both outbound echo and inbound messages. */
    private static String format(String source, String name, String message) {
        return ChatColor.DARK_AQUA + "[Staff] " + ChatColor.GRAY + "[" + clean(source) + "] "
                + ChatColor.AQUA + clean(name) + ChatColor.GRAY + ": "
                + ChatColor.WHITE + clean(message);
    }

    /** Strips colour codes to avoid crafting injection via names/messages. */
    private static String clean(String s) {
        // stripColor removes full colour codes, and the replace removes any lone § left behind,
        // e.g. a trailing one.
        return ChatColor.stripColor(s).replace("§", "");
    }

    private static String text(JsonObject m, String key, String fallback) {
        JsonElement v = m.get(key);
        // A missing key or JSON null gives the fallback. An object or array value throws, which
        // poll counts as a failed poll.
        return v == null || v.isJsonNull() ? fallback : v.getAsString();
    }

    private Response request(String method, String path, String json) throws IOException {
        // The path is appended directly to baseUrl, so the query is built and encoded by the
        // caller.
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("x-api-key", apiKey);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (json != null) {
                byte[] body = json.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }
            int status = conn.getResponseCode();
            // Replies of 400 and above arrive on the error stream, which can be null; the body is
            // then empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Response(status, body);
        } finally {
            // The connection is disconnected on every path, including when reading the body
            // throws.
            conn.disconnect();
        }
    }

    private record Response(int status, String body) {}
}

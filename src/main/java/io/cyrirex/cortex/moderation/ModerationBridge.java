package io.cyrirex.cortex.moderation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.cyrirex.cortex.CortexApiConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Mirrors Cortex's server-key moderation API into the Paper player lifecycle:
 * bans screen at login, issued bans/kicks/mutes apply without a relog, and
 * warnings reach online players as chat notices.
 *
 * <p>Mutes are held as UUID + expiry with BARE reason text. Only BAN has a
 * gate-able login moment, so mutes are fetched opportunistically (login + feed
 * + re-verify). Failure direction: feed/re-verify errors keep current state
 * (retry 2s / next cycle); the login ban check fails OPEN (retry the next login).
 */
@Singleton
public final class ModerationBridge {

    private static final long POLL_TICKS = 40L; // 2s feed cadence
    private static final long REVERIFY_TICKS = 600L; // 30s mute re-check cadence
    /**
     * This is shorter than TIMEOUT_MS because checkLogin blocks the login while it waits.
     */
    private static final int LOGIN_TIMEOUT_MS = 3000;
    private static final int TIMEOUT_MS = 5000;
    private static final long PENDING_TTL_MS = 60_000L;

    /** Dates are shown in UTC. */
    private static final DateTimeFormatter DATE_FMT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC);
    private static final LegacyComponentSerializer LEGACY =
        LegacyComponentSerializer.legacySection();

    /** An active mute. {@code reason} is BARE text. */
    public record Mute(String reason, Long expiresAt, long recordedAt) {
        public Mute(String reason, Long expiresAt) {
            this(reason, expiresAt, System.currentTimeMillis());
        }

        public boolean isExpired() {
            // expiresAt is in epoch-seconds, so it is scaled to millis before comparing. A null
            // expiry means the mute is permanent and never expires. For example, expiresAt
            // 1700000000 expires once the clock reaches 1700000000000 ms.
            return expiresAt != null && expiresAt * 1000L <= System.currentTimeMillis();
        }
    }

    /** One entry of the moderation feed. */
    private record Event(String kind, String action, UUID uuid, String reason, Long expiresAt) {}

    /** Result of a punishment check: ban state, BARE ban reason, expiry epoch-seconds and the active mute. */
    private record Check(boolean banned, String banReason, Long banExpiresAt, Mute mute) {}

    private record Response(int status, String body) {}

    private final Plugin plugin;
    private final Logger logger;
    private final String baseUrl;
    private final String apiKey;
    private final Map<UUID, Mute> mutes = new ConcurrentHashMap<>();
    /** Login-fetched mutes waiting for the player's join to complete. */
    private final Map<UUID, Mute> pendingMutes = new ConcurrentHashMap<>();
    private final AtomicBoolean polling = new AtomicBoolean(false);
    private final AtomicBoolean verifying = new AtomicBoolean(false);
    private final AtomicBoolean checkFailing = new AtomicBoolean(false);

    private boolean feedFailing = false; // poll-task only
    private BukkitTask pollTask;
    private BukkitTask verifyTask;
    private long punishmentCursor = -1L; // poll-task only
    private long warningCursor = -1L;

    @Inject
    public ModerationBridge(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.baseUrl = CortexApiConfig.baseUrl(plugin.getConfig());
        this.apiKey = CortexApiConfig.apiKey(plugin.getConfig());
    }

    public boolean isConfigured() {
        return baseUrl != null && apiKey != null;
    }

    public void start() {
        if (!isConfigured()) {
            logger.warning("[Moderation] cortex.api-url / cortex.server-key not "
                + "configured — API-issued bans, mutes, kicks and warnings are "
                + "NOT enforced on this server.");
            return;
        }
        pollTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin, this::poll, POLL_TICKS, POLL_TICKS);
        // Re-verify is scheduled on the main thread so it can read online players. The HTTP work
        // is then handed off to an async task.
        verifyTask = Bukkit.getScheduler().runTaskTimer(
            plugin, this::scheduleReverify, REVERIFY_TICKS, REVERIFY_TICKS);
        logger.info("[Moderation] Enforcing Cortex moderation actions from " + baseUrl);
    }

    public void stop() {
        if (pollTask != null) { pollTask.cancel(); pollTask = null; }
        if (verifyTask != null) { verifyTask.cancel(); verifyTask = null; }
        // The cursors are left as they are, so a later start() resumes the feed from where it
        // stopped rather than skipping one page.
        mutes.clear();
        pendingMutes.clear();
    }

    /**
     * Login gate — BLOCKING. Returns the ban screen (a ready component) to
     * disallow, or null to allow. A Cortex mute found here is stashed for
     * {@link #applyPendingMute} to activate once the join completes.
     */
    public Component checkLogin(UUID uuid) {
        if (!isConfigured()) return null;
        Check check;
        try {
            check = check(uuid, LOGIN_TIMEOUT_MS);
        } catch (Exception e) {
            // Ban state unknowable: allow the login; the next login re-checks.
            if (checkFailing.compareAndSet(false, true)) {
                logger.warning("[Moderation] Login check failed, allowing "
                    + "logins without API ban/mute checks until it recovers: " + e.getMessage());
            }
            // The login check fails open. No mute is stashed for this join.
            return null;
        }
        recovered();

        if (check.mute() != null) {
            // At most one stash is kept per UUID, and a newer login check overwrites it.
            pendingMutes.put(uuid, check.mute());
        } else {
            // No active mute: drop any stale stash.
            pendingMutes.remove(uuid);
        }
        // The ban reason was already cleaned in check(), so banScreen only formats it.
        return check.banned() ? LEGACY.deserialize(banScreen(check.banReason(), check.banExpiresAt())) : null;
    }

    /** Activate a stashed login mute that survived the ban gate. */
    public void applyPendingMute(UUID uuid) {
        Mute mute = pendingMutes.remove(uuid);
        // This overwrites any mute already held for the player.
        if (mute != null) mutes.put(uuid, mute);
    }

    public void clearMute(UUID uuid) {
        mutes.remove(uuid);
    }

    public boolean isMuted(UUID uuid) {
        return getMute(uuid) != null;
    }

    /** The active (non-expired) mute or null; an elapsed timer self-clears. */
    public Mute getMute(UUID uuid) {
        Mute mute = mutes.get(uuid);
        if (mute == null) return null;
        if (mute.isExpired()) {
            // This is a conditional remove, so a mute put in concurrently by the feed or re-verify
            // survives.
            mutes.remove(uuid, mute);
            return null;
        }
        return mute;
    }

    // ------------------------------------------------------------- feed poll

    private void poll() {
        // The feed timeout (5s) is longer than the poll cadence (2s), so async runs could overlap.
        // This guard drops a tick while a previous poll is still in flight.
        if (!polling.compareAndSet(false, true)) return;
        try {
            // Both cursors are only ever set together after a page parses, so either one being
            // unset means no page has been taken yet.
            boolean first = punishmentCursor < 0 || warningCursor < 0;
            String path = "/api/moderation/feed"
                + (first ? "" : "?after=" + punishmentCursor + "&warn_after=" + warningCursor);
            Response r = request(path, TIMEOUT_MS);
            if (r.status() == 404) {
                throw new IOException("HTTP 404 — this Cortex API has no "
                    + "moderation feed yet; punishments issued while a player "
                    + "is online will only apply at their next login");
            }
            if (r.status() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + r.status());
            }
            // A missing "data" or "cursor" object throws here. The catch then keeps both cursors
            // unchanged.
            JsonObject data = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("data");
            JsonObject cursor = data.getAsJsonObject("cursor");
            long nextPunishments = cursor.get("punishments").getAsLong();
            long nextWarnings = cursor.get("warnings").getAsLong();

            // The first poll only establishes the cursors; its events are skipped.
            List<Event> events = new ArrayList<>();
            JsonElement arr = data.get("events");
            if (!first && arr != null && arr.isJsonArray()) {
                // Rows that are not objects or that lack a valid UUID are skipped, but the page
                // still advances the cursors.
                for (JsonElement el : arr.getAsJsonArray()) {
                    Event ev = parseEvent(el);
                    if (ev != null) events.add(ev);
                }
            }

            // Advance only once the whole page parsed — otherwise the failure
            // path refetches the same window.
            punishmentCursor = nextPunishments;
            warningCursor = nextWarnings;

            if (!events.isEmpty()) {
                // Player lookups and kicks run on the main thread. Events are applied there in
                // feed order.
                Bukkit.getScheduler().runTask(plugin, () -> events.forEach(this::apply));
            }
            if (feedFailing) {
                feedFailing = false;
                logger.info("[Moderation] Moderation feed reachable again.");
            }
        } catch (Exception e) {
            if (!feedFailing) {
                feedFailing = true;
                logger.warning("[Moderation] Feed poll failed, retrying every 2s: " + e.getMessage());
            }
        } finally {
            polling.set(false);
        }
    }

    /** Null for rows without a valid MC UUID. */
    private static Event parseEvent(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        String mc = text(o, "minecraft_uuid", null);
        if (mc == null) return null;
        UUID uuid;
        try {
            // Surrounding whitespace is trimmed before parsing. A malformed UUID drops the row
            // instead of failing the page.
            uuid = UUID.fromString(mc.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new Event(text(o, "kind", ""), text(o, "action", ""), uuid,
            text(o, "reason", null), seconds(o, "expires_at"));
    }

    /** Act on one feed event for an online player; other actions are ignored. */
    private void apply(Event ev) {
        Player player = Bukkit.getPlayer(ev.uuid());
        // Events for offline players are dropped. Their punishment is picked up by checkLogin at
        // the next login.
        if (player == null) return;
        String reason = clean(ev.reason());

        if ("punishment".equals(ev.kind())) {
            switch (ev.action()) {
                case "ban", "tempban", "ipban" -> {
                    logger.info("[Moderation] Kicking " + player.getName() + ": "
                        + ev.action() + " issued via Cortex.");
                    player.kick(LEGACY.deserialize(banScreen(reason, ev.expiresAt())));
                }
                case "kick" -> {
                    logger.info("[Moderation] Kicking " + player.getName() + ": kick issued via Cortex.");
                    player.kick(LEGACY.deserialize("§c§lKICKED\n\n§7Reason: §f" + reason));
                }
                case "mute", "tempmute" -> {
                    Mute mute = new Mute(reason, ev.expiresAt());
                    // A mute that has already elapsed when it arrives is ignored silently.
                    if (mute.isExpired()) return;
                    mutes.put(player.getUniqueId(), mute);
                    logger.info("[Moderation] " + player.getName() + " muted via Cortex.");
                    player.sendMessage("§c§lYOU HAVE BEEN MUTED");
                    player.sendMessage("§7Reason: §f" + reason);
                    player.sendMessage(expiryLine(mute.expiresAt(), "mute"));
                }
                default -> { /* other punishment kinds stop here */ }
            }
        } else if ("warning".equals(ev.kind()) && "warn".equals(ev.action())) {
            logger.info("[Moderation] " + player.getName() + " warned via Cortex.");
            player.sendMessage("");
            player.sendMessage("§6§lWARNING §7- you have been warned by staff.");
            player.sendMessage("§7Reason: §f" + reason);
            player.sendMessage("§7Further violations may lead to a mute or ban.");
            player.sendMessage("");
        }
    }

    // ---------------------------------------------------------- mute re-check

    private void scheduleReverify() {
        long now = System.currentTimeMillis();
        // This drops stashes whose login never reached applyPendingMute within 60s, so a later
        // join cannot activate an old result.
        pendingMutes.entrySet().removeIf(e -> now - e.getValue().recordedAt() > PENDING_TTL_MS);

        List<UUID> targets = new ArrayList<>();
        for (UUID uuid : mutes.keySet()) {
            if (Bukkit.getPlayer(uuid) != null) targets.add(uuid);
            else mutes.remove(uuid); // offline: the login check re-establishes it
        }
        // Targets are gathered here on the main thread because Bukkit.getPlayer is used. A
        // re-check that is still running causes this cycle to be skipped.
        if (targets.isEmpty() || !verifying.compareAndSet(false, true)) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                reverify(targets);
            } finally {
                verifying.set(false);
            }
        });
    }

    /** Confirm each mute against the API; a lifted mute is removed and announced. */
    private void reverify(List<UUID> targets) {
        for (UUID uuid : targets) {
            Mute before = mutes.get(uuid);
            if (before == null) continue;
            Mute after;
            if (before.isExpired()) {
                after = null; // skip the request
            } else {
                try {
                    after = check(uuid, TIMEOUT_MS).mute();
                } catch (Exception e) {
                    if (checkFailing.compareAndSet(false, true)) {
                        logger.warning("[Moderation] Mute re-check failed, keeping current "
                            + "mutes until it recovers: " + e.getMessage());
                    }
                    // The first failure ends the whole pass. Every remaining mute is kept as it is
                    // until the next cycle.
                    return;
                }
                recovered();
            }
            if (after != null) {
                // Take the fresh reason/expiry; the CAS keeps a concurrent feed mute.
                mutes.replace(uuid, before, after);
            } else if (mutes.remove(uuid, before)) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null) player.sendMessage("§a§lYou are no longer muted.");
                });
            }
        }
    }

    // ------------------------------------------- server-key punishment-check API

    /**
     * GET /api/punish/check/{uuid}. Per type, the LONGEST record wins
     * (permanent beats any timestamp), so a short temp record cannot hide a
     * permanent one.
     */
    private Check check(UUID uuid, int timeoutMs) throws IOException {
        Response r = request("/api/punish/check/" + uuid, timeoutMs);
        if (r.status() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + r.status());
        JsonObject data = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("data");
        // The banned/muted flags decide the state. The rows only supply the reason and expiry, and
        // a missing or null flag counts as false.
        boolean banned = data.has("banned") && !data.get("banned").isJsonNull() && data.get("banned").getAsBoolean();
        boolean muted = data.has("muted") && !data.get("muted").isJsonNull() && data.get("muted").getAsBoolean();

        JsonObject ban = null;
        JsonObject mute = null;
        JsonElement rows = data.get("punishments");
        if (rows != null && rows.isJsonArray()) {
            for (JsonElement el : rows.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject p = el.getAsJsonObject();
                switch (text(p, "type", "")) {
                    case "ban", "tempban", "ipban" -> ban = longest(ban, p);
                    case "mute", "tempmute" -> mute = longest(mute, p);
                    default -> { /* other types are ignored */ }
                }
            }
        }

        String banReason = ban == null ? null : clean(text(ban, "reason", null));
        Long banExpiresAt = ban == null ? null : seconds(ban, "expires_at");
        // If muted is true but no mute row came back, the result is a permanent mute with "No
        // reason given".
        Mute m = !muted ? null
            : mute == null ? new Mute(clean(null), null)
            : new Mute(clean(text(mute, "reason", null)), seconds(mute, "expires_at"));
        // A ban with no row or a blank reason still gets the "No reason given" text.
        return new Check(banned, banReason == null ? clean(null) : banReason, banExpiresAt, m);
    }

    /** The row with the later expiry; permanent (null) beats any timestamp. */
    private static JsonObject longest(JsonObject current, JsonObject candidate) {
        if (current == null) return candidate;
        Long currentExpiry = seconds(current, "expires_at");
        Long candidateExpiry = seconds(candidate, "expires_at");
        // A permanent current row is kept. Otherwise a permanent or strictly later candidate wins.
        // For example, current 1000 vs candidate 2000 gives the candidate, and on a tie the
        // current row stays.
        if (currentExpiry == null) return current;
        return candidateExpiry == null || candidateExpiry > currentExpiry ? candidate : current;
    }

    private void recovered() {
        if (checkFailing.compareAndSet(true, false)) {
            logger.info("[Moderation] Punishment check reachable again.");
        }
    }

    // --------------------------------------------------------- http + formatting

    private Response request(String path, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("x-api-key", apiKey);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            int status = conn.getResponseCode();
            // HttpURLConnection serves 4xx/5xx bodies only through getErrorStream, which may be
            // null. That case yields an empty body.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Response(status, body);
        } finally {
            // The connection is released even when reading the body throws.
            conn.disconnect();
        }
    }

    /** Ban disconnect message. */
    public static String banScreen(String reason, Long expiresAt) {
        return "§4§lYOU ARE BANNED\n\n§7Reason: §f" + clean(reason) + "\n"
            + (expiresAt != null
                ? "§7Expires: §f" + formatDate(expiresAt)
                : "§cThis ban is permanent");
    }

    /** "Expires: 2026-05-12 09:00 UTC" or "This {what} is permanent" (expiresAt in epoch-seconds). */
    public static String expiryLine(Long expiresAt, String what) {
        return expiresAt != null
            ? "§7Expires: §f" + formatDate(expiresAt)
            : "§cThis " + what + " is permanent";
    }

    private static String formatDate(long epochSeconds) {
        return DATE_FMT.format(Instant.ofEpochSecond(epochSeconds));
    }

    /**
     * Display form of a reason: legacy colour codes removed, blank becomes
     * "No reason given".
     */
    private static String clean(String s) {
        if (s == null || s.isBlank()) return "No reason given";
        // stripColor removes colour codes; the bare-glyph strip catches any
        // section signs it leaves behind.
        String stripped = ChatColor.stripColor(s);
        // The fallback to the raw text covers a null result from stripColor. The final replace
        // removes any lone section signs still left.
        return (stripped == null ? s : stripped).replace("§", "");
    }

    private static String text(JsonObject o, String key, String fallback) {
        JsonElement v = o.get(key);
        // Non-string values come back through getAsString. Arrays or objects throw, which fails
        // the surrounding parse.
        return v == null || v.isJsonNull() ? fallback : v.getAsString();
    }

    private static Long seconds(JsonObject o, String key) {
        JsonElement v = o.get(key);
        if (v == null || v.isJsonNull()) return null;
        try {
            // A non-numeric expiry makes getAsLong throw, and it is returned as null. Callers then
            // treat that row as permanent.
            return v.getAsLong();
        } catch (RuntimeException e) {
            return null;
        }
    }
}

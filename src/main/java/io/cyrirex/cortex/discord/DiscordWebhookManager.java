/*
 * Sends embed messages to a Discord webhook. sendEmbed builds the JSON payload on the caller's
 * thread and queues the string on a single daemon thread. There, send posts it through
 * BackendApiClient.post with no API key and treats any non-2xx status as a failure. The failing
 * flag, touched only by that thread, limits logging to one warning per outage and one recovery
 * notice.
 */
package io.cyrirex.cortex.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.cyrirex.cortex.BackendApiClient;

import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Posts embeds to the Discord webhook in {@code discord.webhook-url}.
 *
 * <p>Sending is asynchronous (one daemon thread), never throws, and does
 * nothing when no webhook URL is configured. Failures are logged once per
 * outage.
 */
public class DiscordWebhookManager {


    private final Logger logger;
    private final String webhookUrl;
    /**
     * A single worker keeps embeds in the order they were sent, and the daemon flag lets the JVM
     * exit with posts still queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Cortex-DiscordWebhook");
        t.setDaemon(true);
        return t;
    });

    /** True after a failed post so recovery is logged exactly once (executor thread only). */
    private boolean failing = false;

    public DiscordWebhookManager(Plugin plugin) {
        this.logger = plugin.getLogger();
        String url = plugin.getConfig().getString("discord.webhook-url");
        // A blank or missing setting disables sending; otherwise the URL is trimmed.
        this.webhookUrl = url == null || url.isBlank() ? null : url.trim();
        if (webhookUrl == null) {
            logger.info("[Discord] discord.webhook-url not configured — Discord notifications disabled.");
        }
    }

    /**
     * Returns at once; any error while building or queueing is logged at fine level and the embed
     * is dropped.
     */
    public void sendEmbed(String title, String description, int color, String footer) {
        if (webhookUrl == null) {
            return;
        }
        try {
            JsonObject embed = new JsonObject();
            embed.addProperty("title", title);
            // Some callers write a literal backslash-n for a line break.
            embed.addProperty("description", description == null ? null : description.replace("\\n", "\n"));
            embed.addProperty("color", color);
            JsonObject footerObj = new JsonObject();
            footerObj.addProperty("text", footer);
            embed.add("footer", footerObj);
            // Instant.toString yields an ISO-8601 UTC timestamp, which embeds accept for their
            // timestamp field.
            embed.addProperty("timestamp", Instant.now().toString());

            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            JsonObject payload = new JsonObject();
            // The embed is wrapped in an "embeds" array, so one call sends exactly one embed.
            payload.add("embeds", embeds);

            String json = payload.toString();
            executor.execute(() -> send(json));
        } catch (Exception e) {
            logger.fine("[Discord] Embed not queued: " + e.getMessage());
        }
    }

    private void send(String json) {
        try {
            // Passing null as the key sends no x-api-key header to the webhook.
            BackendApiClient.Response r = BackendApiClient.post(webhookUrl, null, json);
            if (r.status() < 200 || r.status() >= 300) {
                // The response body is kept in the message so the one warning shows the reason the
                // post was refused.
                throw new IOException("HTTP " + r.status() + " " + r.body());
            }
            if (failing) {
                failing = false;
                logger.info("[Discord] Webhook reachable again.");
            }
        } catch (Exception e) {
            if (!failing) {
                failing = true;
                logger.warning("[Discord] Webhook post failed: " + e.getMessage());
            }
        }
    }
}

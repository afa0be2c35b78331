package io.cyrirex.cortex;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads the Cortex web API settings from config.yml.
 *
 * <ul>
 *   <li>{@code cortex.api-url} — base URL, returned without trailing slashes.</li>
 *   <li>{@code cortex.server-key} — sent as the {@code x-api-key} header.</li>
 * </ul>
 *
 * Both return {@code null} when the key is missing or blank, which callers
 * treat as "not configured".
 */
public final class CortexApiConfig {

    private CortexApiConfig() {
    }

    public static String baseUrl(FileConfiguration config) {
        String url = value(config, "cortex.api-url");
        if (url == null) {
            return null;
        }
        url = url.replaceAll("/+$", "");
        return url.isEmpty() ? null : url;
    }

    public static String apiKey(FileConfiguration config) {
        return value(config, "cortex.server-key");
    }

    private static String value(FileConfiguration config, String key) {
        String s = config.getString(key);
        if (s == null || s.isBlank()) {
            return null;
        }
        return s.trim();
    }
}

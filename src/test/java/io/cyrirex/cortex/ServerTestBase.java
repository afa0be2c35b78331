package io.cyrirex.cortex;

import io.cyrirex.cortex.database.DatabaseManager;
import io.cyrirex.stubs.server.StubServer;
import io.cyrirex.stubs.webapi.WebApiStub;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts Cortex in the stand-in Paper server, one server a test class, on a fresh H2 database;
 * optionally with the web API stand-in, its key and the Discord webhook pointed at it.
 */
public abstract class ServerTestBase {

    /**
     * The web API stub is started with this key, and the plugin config sends it; both must match.
     */
    protected static final String API_KEY = "test-key";
    protected static StubServer server;
    protected static WebApiStub api;

    protected static void startServer(boolean withWebApi) throws IOException {
        // A new temporary directory for each test class, so no stored data carries over between
        // classes.
        File db = Files.createTempDirectory("cortex-db").toFile();
        if (withWebApi) {
            // Port 0 lets the stub take a free port; getPort reads it back for the config.
            api = new WebApiStub().start(0, API_KEY);
        }
        // Writes config.yml into the plugin's data folder: the bundled defaults plus these
        // overrides.
        server = StubServer.start(new File("."), dataFolder -> {
            try (InputStreamReader defaults = new InputStreamReader(
                    ServerTestBase.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(defaults);
                config.set("database.h2.path", new File(db, "cortex").getAbsolutePath());
                // The API URL, key and webhook are set only when the web API stub exists.
                if (api != null) {
                    String url = "http://127.0.0.1:" + api.getPort();
                    config.set("cortex.api-url", url);
                    config.set("cortex.server-key", API_KEY);
                    config.set("discord.webhook-url", url + "/discord/webhook");
                }
                dataFolder.mkdirs();
                config.save(new File(dataFolder, "config.yml"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
        }
        if (api != null) {
            api.stop();
        }
    }

    /** The player runs the command line; returns what they received, once the work it started is done. */
    protected static List<String> cmd(String player, String line) {
        // Cleared first, so the result holds only what this command caused.
        server.clearReceived(player);
        server.command(player, line);
        server.runUntilIdle(5000);
        return server.received(player);
    }

    /** The player clicks the slot of the open inventory; returns what they received. */
    protected static List<String> click(String player, int slot) {
        server.clearReceived(player);
        server.click(player, slot);
        server.runUntilIdle(5000);
        return server.received(player);
    }

    /** Waits up to five seconds for the condition. */
    protected static boolean eventually(BooleanSupplier condition) {
        return server.waitFor(condition, 15000);
    }

    /** Everything the player received, as one text. */
    protected static String text(String player) {
        return String.join("\n", server.received(player));
    }

    /** Runs the query on the plugin's own database (DatabaseManager); one column-name → value map per row. */
    protected static List<java.util.Map<String, Object>> rows(String sql, Object... args) {
        try {
            try (java.sql.Connection c = database().getConnection();
                 java.sql.PreparedStatement st = c.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    st.setObject(i + 1, args[i]);
                }
                List<java.util.Map<String, Object>> result = new java.util.ArrayList<>();
                // execute returns false for statements without a result set; an empty list is then
                // returned.
                if (st.execute()) {
                    java.sql.ResultSet rs = st.getResultSet();
                    while (rs.next()) {
                        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
                        for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
                            // Labels are lowercased because H2 reports unquoted identifiers in
                            // upper case, while the tests look up keys like "status".
                            row.put(rs.getMetaData().getColumnLabel(col).toLowerCase(), rs.getObject(col));
                        }
                        result.add(row);
                    }
                }
                return result;
            }
        } catch (ReflectiveOperationException | java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The UUID the stand-in server gives the player of that name (offline mode). */
    protected static UUID uuid(String name) {
        // A type-3 UUID of "OfflinePlayer:" + name, the same one Bukkit derives in offline mode.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The plugin's DatabaseManager. */
    protected static DatabaseManager database() throws ReflectiveOperationException {
        return fieldOf(server.getPlugin(), "databaseManager");
    }

    /** The service a command's executor holds in the named field. */
    protected static <T> T serviceOf(String command, String fieldName) throws ReflectiveOperationException {
        return fieldOf(server.getPluginCommand(command).getExecutor(), fieldName);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fieldOf(Object owner, String fieldName) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the runtime class itself; a renamed field
        // fails here with NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}

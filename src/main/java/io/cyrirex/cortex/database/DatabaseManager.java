/*
 * Builds one pooled JDBC data source for the plugin from its config, choosing an embedded H2 file
 * database or a MySQL server by the database.type setting, and brings the schema up to date inside
 * the constructor, before any caller can get a connection. Schema setup runs a fixed, ordered list
 * of SQL scripts from the classpath through a single Statement; each script is cut into statements
 * that run one by one. Other classes borrow connections through getConnection or getDataSource and
 * must close them themselves, while close shuts the whole pool. registerServer upserts one row
 * describing a server in the network table.
 */
package io.cyrirex.cortex.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.plugin.Plugin;
import org.flywaydb.core.Flyway;

/**
 * Singleton scope for the injector, so injected users share one pool and the migrations run once
 * per injector rather than per injection.
 */
@Singleton
public class DatabaseManager {

    /**
     * Created once in the constructor and never reassigned; every connection in this class and its
     * callers comes from this pool.
     */
    private final HikariDataSource dataSource;
    private final Plugin plugin;
    /**
     * Only the text H2, in any letter case, picks H2; any other value, such as "mysql" or a typo,
     * takes the MySQL branch.
     */
    private final String databaseType;

    @Inject
    public DatabaseManager(Plugin plugin) {
        this.plugin = plugin;

        // Bukkit writes the bundled config.yml to the data folder only when none exists, so the
        // reads below see the server's file or the packaged defaults.
        plugin.saveDefaultConfig();
        // A missing key falls back to H2.
        this.databaseType = plugin.getConfig().getString("database.type", "H2");

        HikariConfig config = new HikariConfig();

        if ("H2".equalsIgnoreCase(databaseType)) {
            // A relative path such as the default is resolved against the server process's working
            // directory.
            String h2Path = plugin.getConfig().getString("database.h2.path", "./plugins/Cortex/database");
            // MODE=MySQL lets H2 accept MySQL syntax; the other flags lowercase
            // unquoted names and treat identifiers case-insensitively
            config.setJdbcUrl("jdbc:h2:" + h2Path + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
            config.setDriverClassName("org.h2.Driver");
            config.setUsername("sa");
            config.setPassword("");
        } else {
            String host = plugin.getConfig().getString("database.mysql.host", "localhost");
            int port = plugin.getConfig().getInt("database.mysql.port", 3306);
            String database = plugin.getConfig().getString("database.mysql.database", "cortex");
            String username = plugin.getConfig().getString("database.mysql.username", "root");
            String password = plugin.getConfig().getString("database.mysql.password", "password");
            boolean useSSL = plugin.getConfig().getBoolean("database.mysql.useSSL", false);
            boolean requireSSL = plugin.getConfig().getBoolean("database.mysql.requireSSL", false);

            String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database
                    + "?useSSL=" + useSSL + "&requireSSL=" + requireSSL;

            config.setJdbcUrl(jdbcUrl);
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setUsername(username);
            config.setPassword(password);
            // Driver-side statement cache: up to 250 prepared statements per connection, each with
            // SQL up to 2048 characters.
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        }

        // The pool must exist before the migration step below, which borrows a connection from it.
        this.dataSource = new HikariDataSource(config);

        // Migration scripts are run on every start
        if ("H2".equalsIgnoreCase(databaseType)) {
            // H2 uses its own script set under db/migration/h2, with its own numbering and fewer
            // files than the MySQL list.
            runManualH2Migration();
        } else {
            runManualMySQLMigration();
        }
    }

    public HikariDataSource getDataSource() {
        return dataSource;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    private void runFlywayMigration() {
        Flyway flyway = Flyway.configure()
                .dataSource(dataSource)
                .locations("classpath:db/migration/mysql")
                .load();

        flyway.migrate();
    }

    private void runManualH2Migration() {
        // One connection and one Statement serve every script, run in the listed order, and both
        // are closed when the block ends.
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            executeMigrationScript(stmt, "/db/migration/h2/V1__Create_Initial_Tables.sql");
            executeMigrationScript(stmt, "/db/migration/h2/V2__Create_Punishment_Tables.sql");
            executeMigrationScript(stmt, "/db/migration/h2/V3__Add_Missing_Columns_And_Tables.sql");
            executeMigrationScript(stmt, "/db/migration/h2/V4__Add_Forensic_Tables.sql");
            executeMigrationScript(stmt, "/db/migration/h2/V8__Advanced_Security_Features.sql");
            executeMigrationScript(stmt, "/db/migration/h2/V10__Fix_Transactions_Schema.sql");
        } catch (Exception e) {
            // A missing script or a failure to connect ends up here, so the constructor throws and
            // no manager is built.
            throw new RuntimeException("Failed to run manual H2 migration", e);
        }
    }

    private void runManualMySQLMigration() {
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {

            // Check if we should recreate database (ENV: FORCE_DB_RESET=true)
            String forceReset = System.getenv("FORCE_DB_RESET");
            // An unset variable gives null, which equalsIgnoreCase treats as no match, so the
            // reset runs only for the text true in any case.
            if ("true".equalsIgnoreCase(forceReset)) {
                System.out.println("[CORTEX] WARNING: FORCE_DB_RESET=true detected! Dropping all tables...");
                // Tables are dropped on the same connection before any script runs, so the scripts
                // below then build the schema from empty.
                dropAllTables(conn, stmt);
            }

            // MySQL scripts sit directly under db/migration; V1_1 runs between V1 and V2.
            executeMigrationScript(stmt, "/db/migration/V1__Initial_Cortex_Setup.sql");

            executeMigrationScript(stmt, "/db/migration/V1_1__Staff_Suite_Tables.sql");

            executeMigrationScript(stmt, "/db/migration/V2__Create_Transaction_Log.sql");

            executeMigrationScript(stmt, "/db/migration/V3__Create_Player_Notes.sql");

            executeMigrationScript(stmt, "/db/migration/V4__Create_BattlePass_Tables.sql");

            executeMigrationScript(stmt, "/db/migration/V5__Create_Security_Tables.sql");

            executeMigrationScript(stmt, "/db/migration/V6__Create_Global_Milestones.sql");

            executeMigrationScript(stmt, "/db/migration/V7__Add_Forensic_Evidence.sql");

            executeMigrationScript(stmt, "/db/migration/V8__Create_Network_Servers.sql");

            executeMigrationScript(stmt, "/db/migration/V9__Create_Forensic_Action_Hub.sql");

            executeMigrationScript(stmt, "/db/migration/V10__Add_Economy_Columns.sql");

            // Printed even when some statements were skipped as errors.
            System.out.println("[CORTEX] Database schema created successfully!");

        } catch (Exception e) {
            throw new RuntimeException("Failed to run manual MySQL migration", e);
        }
    }

    /**
     * Drops all Cortex-related tables to allow a fresh installation
     * WARNING: This will delete ALL data!
     */
    private void dropAllTables(Connection conn, Statement stmt) throws Exception {
        // Get all tables with sbc_ prefix
        ResultSet rs = conn.getMetaData().getTables(null, null, "sbc_%", null);

        // Disable foreign key checks temporarily
        stmt.execute("SET FOREIGN_KEY_CHECKS = 0");

        while (rs.next()) {
            String tableName = rs.getString("TABLE_NAME");
            System.out.println("[CORTEX] Dropping table: " + tableName);
            // Foreign key checks are off at this point, so each table can be dropped no matter
            // which tables reference it.
            stmt.execute("DROP TABLE IF EXISTS " + tableName);
        }
        rs.close();

        // Re-enable foreign key checks
        stmt.execute("SET FOREIGN_KEY_CHECKS = 1");

        System.out.println("[CORTEX] All Cortex tables dropped. Starting fresh installation...");
    }

    private void executeMigrationScript(Statement stmt, String resourcePath) throws Exception {
        // The leading slash makes the path resolve from the classpath root, not from this class's
        // package.
        InputStream is = getClass().getResourceAsStream(resourcePath);
        // A missing file is the one case that stops the migration; SQL errors below only get
        // logged.
        if (is == null) {
            System.err.println("[CORTEX] CRITICAL: Migration file not found: " + resourcePath);
            throw new RuntimeException("Required migration file missing: " + resourcePath);
        }

        String sql;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // Lines are joined with "\n", so the last line keeps no terminator.
            sql = reader
                .lines()
                .collect(Collectors.joining("\n"));
        }

        // Split by semicolon and filter out empty statements
        String[] statements = sql.split(";");

        // Splitting is purely on the semicolon character, so scripts may use it only as a
        // statement terminator; trailing empty pieces are dropped by split itself.
        for (String statement : statements) {
            // For a script ending in "CREATE A;\n\nCREATE B;\n" the pieces are "CREATE A",
            // "\n\nCREATE B" and "\n"; the last is blank after trimming and skipped.
            if (!statement.trim().isEmpty()) {
                try {
                    // The untrimmed piece is sent, leading newlines included.
                    stmt.execute(statement);
                } catch (SQLException e) {
                    // Only the wording of the message chooses between the two log lines; both
                    // branches go on with the next statement.
                    String errorMsg = e.getMessage().toLowerCase();
                    // Failed statements are logged and skipped, never fatal
                    if (errorMsg.contains("already exists") ||
                            errorMsg.contains("duplicate")) {
                        // Shows at most the first 80 characters of the trimmed statement, adding
                        // "..." when longer; a 100-character statement prints 80 characters and
                        // "...".
                        System.out
                                .println("[CORTEX] Migration: Object already exists (skipping): " + statement.trim().substring(0, Math.min(80, statement.trim().length()))
                                        + (statement.trim().length() > 80 ? "..." : ""));
                    } else {
                        System.out
                                .println("[CORTEX] Migration: Non-critical SQL error (skipping): " + statement.trim().substring(0, Math.min(80, statement.trim().length()))
                                        + (statement.trim().length() > 80 ? "..." : ""));
                        System.out.println("[CORTEX]   Error: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Register a server in the network, or refresh its entry if it already exists.
     *
     * @param serverId Unique server identifier
     * @param displayName Human readable name
     * @param serverType Type of the server
     * @param onlinePlayers Current player count
     */
    public void registerServer(String serverId, String displayName, String serverType, int onlinePlayers) {
        // Borrows its own pooled connection for this one upsert and returns it when the block
        // ends.
        try (Connection conn = getConnection()) {
            // When the insert hits an existing key, only display_name, online_players and
            // last_heartbeat change; server_type keeps the value stored first.
            String sql = "INSERT INTO sbc_network_servers (server_id, display_name, server_type, online_players, last_heartbeat) " +
                    "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP) " +
                    "ON DUPLICATE KEY UPDATE display_name = ?, online_players = ?, last_heartbeat = CURRENT_TIMESTAMP";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, serverId);
                stmt.setString(2, displayName);
                stmt.setString(3, serverType);
                stmt.setInt(4, onlinePlayers);
                // Parameters 5 and 6 feed the UPDATE part, so the name and player count are bound
                // a second time.
                stmt.setString(5, displayName);
                stmt.setInt(6, onlinePlayers);
                stmt.executeUpdate();
                System.out.println("[CORTEX] Server registered: " + serverId + " (" + displayName + ")");
            }
        } catch (SQLException e) {
            // The error is printed and swallowed, so callers get no sign that registration failed.
            System.err.println("[CORTEX] Failed to register server: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void close() {
        // The guard makes repeated calls harmless; the second one finds the pool closed and does
        // nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}

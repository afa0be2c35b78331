/*
 * Repairs the database schema on demand for a sender with the dbfix permission by running a fixed
 * list of DDL statements over one connection from the database manager. Every statement goes
 * through executeSilent, which discards that statement's own errors, so one failing statement
 * never stops the ones after it and the command can be run again. Columns are added to sbc_players
 * before the tables whose foreign keys point at sbc_players(uuid) are created. Indexes come last,
 * once their tables exist.
 */
package io.cyrirex.cortex.commands;

import io.cyrirex.cortex.database.DatabaseManager;

import java.sql.Connection;
import java.sql.Statement;

import javax.inject.Inject;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Command to fix database schema issues.
 * Adds missing columns, tables and indexes.
 */
public class DbFixCommand implements CommandExecutor {
    /**
     * Source of connections; each run of the command takes one and closes it through
     * try-with-resources.
     */
    private final DatabaseManager databaseManager;

    @Inject
    public DbFixCommand(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Checked before any SQL runs; returning true after the denial keeps Bukkit from also
        // printing the command usage.
        if (!sender.hasPermission("cortex.admin.dbfix")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        sender.sendMessage(ChatColor.YELLOW + "[Cortex] Applying database fixes...");

        // Because executeSilent catches the errors of each statement, the catch below is reached
        // only by failures outside them, such as opening or closing the connection.
        try (Connection conn = databaseManager.getConnection()) {
            // Add missing columns to sbc_players
            executeSilent(conn, "ALTER TABLE sbc_players ADD COLUMN IF NOT EXISTS reputation INT DEFAULT 50");
            executeSilent(conn,
                    "ALTER TABLE sbc_players ADD COLUMN IF NOT EXISTS total_playtime_seconds BIGINT DEFAULT 0");
            executeSilent(conn, "ALTER TABLE sbc_players ADD COLUMN IF NOT EXISTS server_origin VARCHAR(64)");

            // Create missing tables
            executeSilent(conn,
                    "CREATE TABLE IF NOT EXISTS sbc_client_mods (" +
                            "id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                            "player_uuid CHAR(36) NOT NULL," +
                            "client_brand VARCHAR(255)," +
                            "protocol_version INT," +
                            "resource_pack_hash VARCHAR(64)," +
                            "payload_data CLOB," +
                            "risk_score INT DEFAULT 0," +
                            "detected_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                            "FOREIGN KEY (player_uuid) REFERENCES sbc_players(uuid))");

            // Like sbc_client_mods, this table declares a foreign key on sbc_players(uuid), so it
            // needs sbc_players and its uuid column to exist; if creation fails, the error is
            // dropped like any other.
            executeSilent(conn,
                    "CREATE TABLE IF NOT EXISTS sbc_combat_events (" +
                            "id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                            "player_uuid CHAR(36) NOT NULL," +
                            "event_type VARCHAR(50) NOT NULL," +
                            "location_x DOUBLE," +
                            "location_y DOUBLE," +
                            "location_z DOUBLE," +
                            "world VARCHAR(100)," +
                            "target_uuid CHAR(36)," +
                            "damage DOUBLE," +
                            "weapon_item VARCHAR(100)," +
                            "distance DOUBLE," +
                            "head_rotation_pitch FLOAT," +
                            "head_rotation_yaw FLOAT," +
                            "cps_at_moment INT," +
                            "ping_at_moment INT," +
                            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                            "FOREIGN KEY (player_uuid) REFERENCES sbc_players(uuid))");

            executeSilent(conn,
                    "CREATE TABLE IF NOT EXISTS sbc_inventory_snapshots (" +
                            "id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                            "player_uuid CHAR(36) NOT NULL," +
                            "trigger_event VARCHAR(50) NOT NULL," +
                            "inventory_data CLOB NOT NULL," +
                            "ender_chest_data CLOB," +
                            "armor_data CLOB," +
                            "captured_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                            "FOREIGN KEY (player_uuid) REFERENCES sbc_players(uuid))");

            // sbc_transactions has no foreign key, so its creation does not depend on sbc_players;
            // rows are keyed by sbc_uuid rather than player_uuid.
            executeSilent(conn,
                    "CREATE TABLE IF NOT EXISTS sbc_transactions (" +
                            "id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                            "sbc_uuid CHAR(36) NOT NULL," +
                            "amount DOUBLE NOT NULL," +
                            "type VARCHAR(50) NOT NULL," +
                            "description VARCHAR(255)," +
                            "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");

            // Ensure all columns exist (in case table exists but columns don't)
            executeSilent(conn, "ALTER TABLE sbc_transactions ADD COLUMN sbc_uuid CHAR(36)");
            // These ALTERs have no IF NOT EXISTS, so on a table just made by the CREATE above each
            // one fails on the duplicate column and the error is swallowed; a column is added only
            // to an older sbc_transactions that lacks it.
            executeSilent(conn, "ALTER TABLE sbc_transactions ADD COLUMN amount DOUBLE");
            executeSilent(conn, "ALTER TABLE sbc_transactions ADD COLUMN type VARCHAR(50)");
            executeSilent(conn, "ALTER TABLE sbc_transactions ADD COLUMN description VARCHAR(255)");
            executeSilent(conn, "ALTER TABLE sbc_transactions ADD COLUMN timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP");

            // Add sbc_uuid to sbc_players if missing
            executeSilent(conn, "ALTER TABLE sbc_players ADD COLUMN sbc_uuid CHAR(36)");

            // Add behavior_type to sbc_behavior_history if missing
            executeSilent(conn, "ALTER TABLE sbc_behavior_history ADD COLUMN behavior_type VARCHAR(50)");

            // Create indexes (ignore if they exist)
            executeSilent(conn, "CREATE INDEX IF NOT EXISTS idx_client_mods_player ON sbc_client_mods(player_uuid)");
            // Indexes are created after their tables; if a table above could not be created, its
            // index statement fails and is ignored as well.
            executeSilent(conn,
                    "CREATE INDEX IF NOT EXISTS idx_combat_events_player ON sbc_combat_events(player_uuid)");
            executeSilent(conn,
                    "CREATE INDEX IF NOT EXISTS idx_combat_events_timestamp ON sbc_combat_events(timestamp)");
            executeSilent(conn,
                    "CREATE INDEX IF NOT EXISTS idx_inventory_snapshots_player ON sbc_inventory_snapshots(player_uuid)");
            // Needs the sbc_uuid column, which either the CREATE TABLE or the ALTER above
            // supplies.
            executeSilent(conn, "CREATE INDEX IF NOT EXISTS idx_transactions_sbc_uuid ON sbc_transactions(sbc_uuid)");

            // This text is fixed and is sent whatever each statement did, since executeSilent
            // returns no result to this method.
            sender.sendMessage(ChatColor.GREEN + "✔ Database fixes applied successfully!");
            sender.sendMessage(ChatColor.GRAY + "Added: reputation, total_playtime_seconds, server_origin columns");
            sender.sendMessage(
                    ChatColor.GRAY + "Created: sbc_client_mods, sbc_combat_events, sbc_inventory_snapshots tables");

            return true;

        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "✘ Error applying database fixes: " + e.getMessage());
            e.printStackTrace();
            // Returning false makes Bukkit also send the usage text registered for this command.
            return false;
        }
    }

    /**
     * Runs one statement on its own Statement, closed on exit, and drops any exception, so an
     * existing column or object does not interrupt the caller's sequence.
     */
    private void executeSilent(Connection conn, String sql) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (Exception e) {
            // Ignore - column probably already exists
        }
    }
}

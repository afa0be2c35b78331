/*
 * Reads and writes player rows and staff notes through JDBC, taking a connection from
 * DatabaseManager for each call and closing it with try-with-resources. On write the IP goes
 * through CryptoService twice: once encrypted so it can be decrypted later, and once hashed so
 * getAlts can match rows by equal hash. createOrUpdateProfile is the only method that throws
 * SQLException. The others log a warning and return a neutral value on failure: an empty list,
 * null, zero, Unknown, or the MC UUID. Every call blocks on the database, and the playtime update
 * from quit is scheduled on a worker thread.
 */
package io.cyrirex.cortex.player;

import io.cyrirex.cortex.database.DatabaseManager;
import io.cyrirex.cortex.security.CryptoService;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Player profiles (sbc_players) and staff notes (sbc_player_notes).
 *
 * <p>The last IP is stored encrypted ({@code last_ip_enc}) next to a keyed
 * hash ({@code last_ip_hash}) so accounts sharing an IP can be matched
 * without decrypting every row.
 */
public class PlayerRepository {

    private static final Logger LOGGER = Logger.getLogger(PlayerRepository.class.getName());
    /** Identity recorded for notes written by the system (no staff member). */
    private static final UUID SYSTEM_UUID = UUID.nameUUIDFromBytes("SYSTEM".getBytes(StandardCharsets.UTF_8));

    private final DatabaseManager databaseManager;
    private final CryptoService cryptoService;

    @Inject
    public PlayerRepository(DatabaseManager databaseManager, CryptoService cryptoService) {
        this.databaseManager = databaseManager;
        this.cryptoService = cryptoService;
    }

    /**
     * Creates the profile on first login or refreshes name, IP and last seen.
     * An unlinked player's SBC UUID is their MC UUID.
     */
    public void createOrUpdateProfile(UUID uuid, String name, String ip) throws SQLException {
        // An absent or empty IP stores NULL in both IP columns rather than encrypting or hashing
        // an empty string.
        byte[] ipEnc = ip != null && !ip.isEmpty() ? cryptoService.encrypt(ip) : null;
        String ipHash = ip != null && !ip.isEmpty() ? cryptoService.hash(ip) : null;

        // A new row gets the MC UUID as sbc_uuid. When the insert hits an existing key, name, IP
        // columns and last_seen are refreshed, first_join is left as it was, and sbc_uuid is
        // filled only if it is NULL, so a linked value survives.
        String sql = "INSERT INTO sbc_players (uuid, sbc_uuid, last_known_name, last_ip_enc, last_ip_hash, first_join, last_seen) "
                + "VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP) "
                + "ON DUPLICATE KEY UPDATE last_known_name = ?, last_ip_enc = ?, last_ip_hash = ?, "
                + "last_seen = CURRENT_TIMESTAMP, sbc_uuid = COALESCE(sbc_uuid, ?)";

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Placeholders 6 to 8 repeat 3 to 5 for the UPDATE part, and 9 is the COALESCE
            // fallback. The bind order must follow the placeholders in the SQL exactly.
            stmt.setString(1, uuid.toString());
            stmt.setString(2, uuid.toString());
            stmt.setString(3, name);
            stmt.setBytes(4, ipEnc);
            stmt.setString(5, ipHash);
            stmt.setString(6, name);
            stmt.setBytes(7, ipEnc);
            stmt.setString(8, ipHash);
            stmt.setString(9, uuid.toString());
            stmt.executeUpdate();
        }
    }

    /** The player's SBC UUID: the linked one, or the MC UUID when none is linked. */
    public String getSbcUuid(UUID mcUuid) {
        // Falls back to the MC UUID string when there is no row, when sbc_uuid is NULL or empty,
        // or when the query fails, so callers always get a non-null value.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT sbc_uuid FROM sbc_players WHERE uuid = ?")) {
            stmt.setString(1, mcUuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String linked = rs.getString("sbc_uuid");
                    if (linked != null && !linked.isEmpty()) {
                        return linked;
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to load SBC UUID for " + mcUuid, e);
        }
        return mcUuid.toString();
    }

    /** Decrypted last known IP, or null. */
    public String getLastIp(UUID uuid) {
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT last_ip_enc FROM sbc_players WHERE uuid = ?")) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    byte[] enc = rs.getBytes("last_ip_enc");
                    // A row with no stored IP gives null. Decryption errors are caught by the
                    // broad catch below and also give null.
                    return enc != null ? cryptoService.decrypt(enc) : null;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to load last IP for " + uuid, e);
        }
        return null;
    }

    /** Names of every account whose last IP is {@code ip}. */
    public List<String> getAlts(String ip) {
        List<String> names = new ArrayList<>();
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT last_known_name FROM sbc_players WHERE last_ip_hash = ?")) {
            // The given IP is hashed the same way as on write, so only an exactly equal string
            // matches. The owner of that IP is in the list too if their row holds it, and the list
            // is empty on failure.
            stmt.setString(1, cryptoService.hash(ip));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("last_known_name");
                    if (name != null) {
                        names.add(name);
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to look up alts", e);
        }
        return names;
    }

    public long getPlaytimeSeconds(UUID uuid) {
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT total_playtime_seconds FROM sbc_players WHERE uuid = ?")) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // getLong reads SQL NULL as 0, so a NULL total, a missing row and a failure
                    // all give 0.
                    return rs.getLong("total_playtime_seconds");
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to load playtime for " + uuid, e);
        }
        return 0L;
    }

    /** Adds a finished session to the total playtime and marks the player as last seen now. */
    public void addPlaytime(UUID uuid, long seconds) {
        // COALESCE counts a NULL total as 0 before adding, so NULL + 125 stores 125. A uuid with
        // no row updates nothing and raises no error.
        String sql = "UPDATE sbc_players SET total_playtime_seconds = COALESCE(total_playtime_seconds, 0) + ?, "
                + "last_seen = CURRENT_TIMESTAMP WHERE uuid = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, seconds);
            stmt.setString(2, uuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to update playtime for " + uuid, e);
        }
    }

    public String getLastSeenFormatted(UUID uuid) {
        Timestamp lastSeen = getTimestamp(uuid, "last_seen");
        // Shows Unknown when there is no row, no value or a failed query. The format uses the
        // JVM's default time zone.
        return lastSeen != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(lastSeen) : "Unknown";
    }

    /** First join date, or null when unknown. */
    public String getJoinDate(UUID uuid) {
        Timestamp firstJoin = getTimestamp(uuid, "first_join");
        return firstJoin != null ? new SimpleDateFormat("yyyy-MM-dd").format(firstJoin) : null;
    }

    private Timestamp getTimestamp(UUID uuid, String column) {
        // The column name is put into the SQL text rather than bound, so it must be one of the
        // fixed names passed by the two callers above.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT " + column + " FROM sbc_players WHERE uuid = ?")) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getTimestamp(column);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to load " + column + " for " + uuid, e);
        }
        return null;
    }

    /** Players not online now, most recently seen first. */
    public List<PlayerData> getOfflinePlayers(int limit, int offset) {
        // Excludes every UUID that is online now, then pages with LIMIT and OFFSET; for example,
        // limit 45 with offset 90 gives the third page of 45.
        List<PlayerData> players = new ArrayList<>();
        List<String> online = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            online.add(p.getUniqueId().toString());
        }

        StringBuilder sql = new StringBuilder("SELECT uuid, last_known_name, last_seen FROM sbc_players");
        if (!online.isEmpty()) {
            // Adds one placeholder per online player, so three online players give NOT IN (?,?,?).
            // With nobody online the WHERE clause is left out, because an empty NOT IN list is not
            // valid SQL.
            sql.append(" WHERE uuid NOT IN (").append("?,".repeat(online.size() - 1)).append("?)");
        }
        sql.append(" ORDER BY last_seen DESC LIMIT ? OFFSET ?");

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            // Binding follows the SQL order: the online UUIDs first, then limit, then offset.
            int i = 1;
            for (String uuid : online) {
                stmt.setString(i++, uuid);
            }
            stmt.setInt(i++, limit);
            stmt.setInt(i, offset);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    PlayerData data = new PlayerData();
                    data.uuid = UUID.fromString(rs.getString("uuid"));
                    data.name = rs.getString("last_known_name");
                    data.lastSeen = rs.getTimestamp("last_seen");
                    players.add(data);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to load offline players", e);
        }
        return players;
    }

    /** Notes about a player, newest first. */
    public List<NoteData> getNotes(UUID playerUuid) {
        List<NoteData> notes = new ArrayList<>();
        String sql = "SELECT id, staff_uuid, note_text, created_at FROM sbc_player_notes "
                + "WHERE player_uuid = ? ORDER BY created_at DESC, id DESC";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    NoteData note = new NoteData();
                    note.id = rs.getLong("id");
                    String staff = rs.getString("staff_uuid");
                    // A NULL staff_uuid, as addNote writes for a null staff, reads back as
                    // SYSTEM_UUID. A NULL created_at becomes 0.
                    note.staffUuid = staff != null ? UUID.fromString(staff) : SYSTEM_UUID;
                    Timestamp created = rs.getTimestamp("created_at");
                    note.timestamp = created != null ? created.getTime() : 0L;
                    note.note = rs.getString("note_text");
                    notes.add(note);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to load notes for " + playerUuid, e);
        }
        return notes;
    }

    public void addNote(UUID target, UUID staff, String note) {
        // Every note is stored with type STAFF_NOTE. A null staff is stored as NULL and reads back
        // as SYSTEM_UUID in getNotes.
        String sql = "INSERT INTO sbc_player_notes (player_uuid, staff_uuid, note_type, note_text) VALUES (?, ?, ?, ?)";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, target.toString());
            stmt.setString(2, staff != null ? staff.toString() : null);
            stmt.setString(3, "STAFF_NOTE");
            stmt.setString(4, note);
            stmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to add note for " + target, e);
        }
    }

    /**
     * Plain mutable holders that the queries above fill row by row.
     */
    public static class PlayerData {
        public UUID uuid;
        public String name;
        public Timestamp lastSeen;
    }

    public static class NoteData {
        public long id;
        public UUID staffUuid;
        public long timestamp;
        public String note;
    }
}

/*
 * Reads and writes player coin balances, looks players up, and records coin movements, always on a
 * Connection the caller supplies, so several calls can share one transaction that the caller
 * opens, commits and closes. Balance and history calls first map a player's uuid to the linked
 * sbc_uuid through getSbcUuid, then match rows on that value or on the raw uuid.
 * getBalanceForUpdate locks the matching row so that a caller can compute a new amount and write
 * it back with updateBalance. A movement is recorded either as one row in sbc_transactions or,
 * through insertLedgerEntry, as a header row plus a debit and a credit line.
 */
package io.cyrirex.cortex.economy;

import io.cyrirex.cortex.database.DatabaseManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import javax.inject.Inject;

public class EconomyRepository {

    private static final Logger LOGGER = Logger.getLogger(EconomyRepository.class.getName());

    private final DatabaseManager databaseManager;

    @Inject
    public EconomyRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Both sides are lowered, so the name matches in any case; if several rows share a name, LIMIT
     * 1 returns one of them with no defined order, and no match returns null.
     */
    public PlayerInfo resolvePlayerByName(Connection conn, String playerName) throws SQLException {
        String sql = "SELECT uuid, sbc_uuid, last_known_name FROM sbc_players WHERE LOWER(last_known_name) = LOWER(?) LIMIT 1";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    String sbcUuid = rs.getString("sbc_uuid");
                    String name = rs.getString("last_known_name");
                    // sbcUuid falls back to the plain uuid, so it is non-null; a malformed stored
                    // uuid makes UUID.fromString throw IllegalArgumentException.
                    return new PlayerInfo(UUID.fromString(uuidStr), sbcUuid != null ? sbcUuid : uuidStr, name);
                }
            }
        }
        return null;
    }

    public PlayerInfo resolvePlayerByUuid(Connection conn, String uuidInput) throws SQLException {
        // A null input throws NullPointerException here.
        String normalized = uuidInput.trim();

        // A 32-character string without dashes is regrouped 8-4-4-4-12, e.g.
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef; any other
        // input is used as trimmed, with no hex check.
        if (normalized.length() == 32 && !normalized.contains("-")) {
            normalized = normalized.substring(0, 8) + "-" + normalized.substring(8, 12) + "-" + normalized.substring(12, 16) + "-" + normalized.substring(16, 20) + "-" + normalized.substring(20);
        }

        // Matching either column lets a linked id or the player's own uuid find the same row.
        String sql = "SELECT uuid, sbc_uuid, last_known_name FROM sbc_players WHERE sbc_uuid = ? OR uuid = ? LIMIT 1";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, normalized);
            stmt.setString(2, normalized);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String uuidStr = rs.getString("uuid");
                    String sbcUuid = rs.getString("sbc_uuid");
                    String name = rs.getString("last_known_name");
                    // With no stored name, the uuid text is used as the name, so both strings in
                    // the result are non-null.
                    return new PlayerInfo(UUID.fromString(uuidStr), sbcUuid != null ? sbcUuid : uuidStr,
                            name != null ? name : uuidStr);
                }
            }
        }
        return null;
    }

    /**
     * Immutable result of the two resolvers; uuid is the raw player id and sbcUuid the linked id,
     * or the raw id as text when none is linked.
     */
    public static class PlayerInfo {
        public final UUID uuid;
        public final String sbcUuid;
        public final String name;

        public PlayerInfo(UUID uuid, String sbcUuid, String name) {
            this.uuid = uuid;
            this.sbcUuid = sbcUuid;
            this.name = name;
        }
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public void createAccountIfNotExists(Connection conn, UUID uuid) throws SQLException {
    }

    // Returns the linked sbc_uuid, or the given UUID when none is linked
    public String getSbcUuid(Connection conn, String mcUuid) throws SQLException {
        // An empty sbc_uuid counts as unlinked just like NULL or no row; if several rows share the
        // uuid, only the first is read.
        String sql = "SELECT sbc_uuid FROM sbc_players WHERE uuid = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, mcUuid);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String linkedUuid = rs.getString("sbc_uuid");
                    if (linkedUuid != null && !linkedUuid.isEmpty()) {
                        return linkedUuid;
                    }
                }
            }
        }
        return mcUuid;
    }

    public BigDecimal getBalance(Connection conn, UUID uuid) throws SQLException {
        // Looking up the linked id first lets the balance be found on the linked row as well as on
        // the player's own row.
        String resolvedUuid = getSbcUuid(conn, uuid.toString());

        String sql = "SELECT coins FROM sbc_players WHERE sbc_uuid = ? OR uuid = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, resolvedUuid);
            stmt.setString(2, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // When the two conditions match different rows, only the first row returned is
                    // read; NULL coins come back as null.
                    return rs.getBigDecimal("coins");
                }
                // An unknown player reads as a zero balance instead of an error.
                return BigDecimal.ZERO;
            }
        }
    }

    public BigDecimal getBalanceForUpdate(Connection conn, UUID uuid) throws SQLException {
        String resolvedUuid = getSbcUuid(conn, uuid.toString());

        // FOR UPDATE holds the row lock until the caller's transaction ends, so a read followed by
        // updateBalance sees no change in between; it needs auto-commit off to span both calls.
        String sql = "SELECT coins FROM sbc_players WHERE sbc_uuid = ? OR uuid = ? FOR UPDATE";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, resolvedUuid);
            stmt.setString(2, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getBigDecimal("coins");
                }
                return BigDecimal.ZERO;
            }
        }
    }

    public boolean updateBalance(Connection conn, UUID uuid, BigDecimal newBalance) throws SQLException {
        String resolvedUuid = getSbcUuid(conn, uuid.toString());

        // Every row matching either id gets the new amount; false means no row matched and nothing
        // was created.
        String sql = "UPDATE sbc_players SET coins = ? WHERE sbc_uuid = ? OR uuid = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setBigDecimal(1, newBalance);
            stmt.setString(2, resolvedUuid);
            stmt.setString(3, uuid.toString());
            return stmt.executeUpdate() > 0;
        }
    }

    public void insertTransaction(Connection conn, String sbcUuid, String fromIdentity, BigDecimal amount,
                                  String type, String description) throws SQLException {

        String fullDescription = description;
        // With description "Reward", fromIdentity "abc" and sbcUuid "xyz" the stored text is
        // "Reward (by: abc)"; null, the account's own id or SYSTEM leave it unchanged.
        if (fromIdentity != null && !fromIdentity.equals(sbcUuid) && !fromIdentity.equals("SYSTEM")) {
            fullDescription = description + " (by: " + fromIdentity + ")";
        }

        // fromIdentity has no column of its own and survives only inside the description.
        String sql = "INSERT INTO sbc_transactions (sbc_uuid, type, amount, description) VALUES (?, ?, ?, ?)";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, sbcUuid);
            stmt.setString(2, type);
            stmt.setBigDecimal(3, amount);
            stmt.setString(4, fullDescription);
            stmt.executeUpdate();
        }
    }

    public void insertTransaction(Connection conn, String sbcUuid, BigDecimal amount,
                                  String type, String description) throws SQLException {
        // SYSTEM as the source keeps the description free of a "(by: ...)" suffix.
        insertTransaction(conn, sbcUuid, "SYSTEM", amount, type, description);
    }

    // Records one coin movement in the ledger: a DEBIT (negative) row for the paying account and a CREDIT row for the
    // receiving one; either account may be null where coins are created or taken
    public void insertLedgerEntry(Connection conn, String initiator, UUID debitAccount, UUID creditAccount,
                                  BigDecimal amount, String description) throws SQLException {
        long transactionId;
        String sql = "INSERT INTO sbc_economy_transactions (initiator_uuid, description) VALUES (?, ?)";
        // The header row goes in first so its generated id can tie both ledger lines to it.
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, initiator);
            stmt.setString(2, description);
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                keys.next();
                transactionId = keys.getLong(1);
            }
        }

        // Array position decides the entry: moving 50 from A to B writes DEBIT -50 for A and
        // CREDIT 50 for B, and a null debit account leaves only B's CREDIT 50 line.
        UUID[] accounts = {debitAccount, creditAccount};
        sql = "INSERT INTO sbc_economy_ledger (transaction_id, account_uuid, entry_type, amount) VALUES (?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i] == null) continue;
                // The one prepared statement is reused, with all four parameters bound again for
                // each line.
                stmt.setLong(1, transactionId);
                stmt.setString(2, accounts[i].toString());
                stmt.setString(3, i == 0 ? "DEBIT" : "CREDIT");
                stmt.setBigDecimal(4, i == 0 ? amount.negate() : amount);
                stmt.executeUpdate();
            }
        }
    }

    public LinkedHashMap<String, BigDecimal> getTopBalances(Connection conn, int limit) throws SQLException {
        // Insertion order keeps the rows in descending coin order; keyed by display name, two
        // players with the same name merge into one entry holding the lower balance at the higher
        // one's position.
        LinkedHashMap<String, BigDecimal> topBalances = new LinkedHashMap<>();

        String sql = "SELECT uuid, coins, last_known_name FROM sbc_players ORDER BY coins DESC LIMIT ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, limit);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                String uuidStr = rs.getString("uuid");
                BigDecimal balance = rs.getBigDecimal("coins");
                String name = rs.getString("last_known_name");

                // A missing or empty name shows as the first 8 characters of the uuid plus "...",
                // e.g. 01234567....
                String displayName = (name != null && !name.isEmpty()) ? name : uuidStr.substring(0, 8) + "...";
                topBalances.put(displayName, balance);
            }
        }

        return topBalances;
    }

    public List<TransactionRecord> getTransactionHistory(Connection conn, UUID uuid, int limit) throws SQLException {
        List<TransactionRecord> history = new ArrayList<>();

        // History is read by the resolved id alone, the same value callers pass to
        // insertTransaction as sbcUuid.
        String resolvedUuid = getSbcUuid(conn, uuid.toString());

        // The alias lets the code read the type column under the name entry_type; newest rows come
        // first by descending id.
        String sql = "SELECT id, type as entry_type, amount, description, created_at " +
                "FROM sbc_transactions WHERE sbc_uuid = ? ORDER BY id DESC LIMIT ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, resolvedUuid);
            stmt.setInt(2, limit);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                // created_at must be non-null, since toInstant is called on it directly.
                history.add(new TransactionRecord(
                        rs.getLong("id"),
                        rs.getString("entry_type"),
                        rs.getBigDecimal("amount"),
                        rs.getString("description"),
                        rs.getTimestamp("created_at").toInstant()
                ));
            }
        }

        return history;
    }
}

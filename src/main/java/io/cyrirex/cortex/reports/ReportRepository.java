/*
 * Stores and reads player reports in the sbc_reports table over JDBC, running each query on a
 * background thread through CompletableFuture.supplyAsync so callers only wait on the database if
 * they join the future. Each public method takes a connection from the injected DatabaseManager
 * and closes it with try-with-resources. Every read turns each matched row into a string-keyed map
 * through mapResultSet, so all read methods return rows with the same keys. SQL errors are printed
 * and turned into a sentinel result instead of failing the future: -1 for inserts, an empty or
 * partly filled list for queries, false for updates and null for a single lookup.
 */
package io.cyrirex.cortex.reports;

import io.cyrirex.cortex.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReportRepository {
    
    /**
     * Supplies one connection per call, and each method closes that connection when its try block
     * ends.
     */
    private final DatabaseManager databaseManager;
    
    @Inject
    public ReportRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }
    
    /**
     * Inserts one report and completes with its generated id. The reason text goes into the
     * description column, reason_category is always written as the literal OTHER, status starts as
     * PENDING, and created_at comes from the database clock.
     */
    public CompletableFuture<Long> createReport(UUID reporterUuid, String reporterName, UUID reportedUuid, String reportedName, 
                                               String reason, String world, double x, double y, double z, String serverName, String forensicEvidence) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "INSERT INTO sbc_reports (reporter_uuid, reporter_name, target_uuid, reported_name, reason_category, " +
                            "description, world, location_x, location_y, location_z, server_name, forensic_evidence, status, created_at) " +
                            "VALUES (?, ?, ?, ?, 'OTHER', ?, ?, ?, ?, ?, ?, ?, 'PENDING', CURRENT_TIMESTAMP)";
                // RETURN_GENERATED_KEYS lets getGeneratedKeys below return the auto-assigned id;
                // without it there may be no key row, and the method would end with -1 even though
                // the row was inserted.
                try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    // UUIDs are stored in their 36-character string form, which mapResultSet
                    // parses back with UUID.fromString; a null UUID throws here, outside the
                    // SQLException handler, so the future completes exceptionally.
                    stmt.setString(1, reporterUuid.toString());
                    stmt.setString(2, reporterName);
                    stmt.setString(3, reportedUuid.toString());
                    stmt.setString(4, reportedName);
                    stmt.setString(5, reason);
                    stmt.setString(6, world);
                    stmt.setDouble(7, x);
                    stmt.setDouble(8, y);
                    stmt.setDouble(9, z);
                    stmt.setString(10, serverName);
                    stmt.setString(11, forensicEvidence);
                    
                    stmt.executeUpdate();
                    
                    ResultSet rs = stmt.getGeneratedKeys();
                    // If the driver returns no key row, execution falls through to the -1 result,
                    // the same as a failure.
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                }
            } catch (SQLException e) {
                // The exception is swallowed after printing, so the future still completes
                // normally with the -1 below.
                e.printStackTrace();
            }
            // -1 is the failure sentinel, and ReportService treats any id not greater than zero as
            // a failed submission.
            return -1L;
        });
    }
    
    /**
     * Completes with every report filed against the given player, newest first; a player with no
     * reports yields an empty list.
     */
    public CompletableFuture<List<Map<String, Object>>> getReportsByTarget(UUID reportedUuid) {
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, Object>> reports = new ArrayList<>();
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT * FROM sbc_reports WHERE target_uuid = ? ORDER BY created_at DESC";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, reportedUuid.toString());
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        reports.add(mapResultSet(rs));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return reports;
        });
    }
    
    /**
     * Same shape as getReportsByTarget, but matches on who filed the report.
     */
    public CompletableFuture<List<Map<String, Object>>> getReportsByReporter(UUID reporterUuid) {
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, Object>> reports = new ArrayList<>();
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT * FROM sbc_reports WHERE reporter_uuid = ? ORDER BY created_at DESC";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, reporterUuid.toString());
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        reports.add(mapResultSet(rs));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return reports;
        });
    }

    public CompletableFuture<List<Map<String, Object>>> getActiveReports() {
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, Object>> reports = new ArrayList<>();
            try (Connection conn = databaseManager.getConnection()) {
                // PENDING and OPEN both count as active, listed oldest first so the
                // longest-waiting report comes first; ReportService uses the size of this list for
                // its cached count.
                String sql = "SELECT * FROM sbc_reports WHERE status = 'PENDING' OR status = 'OPEN' ORDER BY created_at ASC";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        reports.add(mapResultSet(rs));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return reports;
        });
    }
    
    public CompletableFuture<List<Map<String, Object>>> getAllReports() {
        return CompletableFuture.supplyAsync(() -> {
            List<Map<String, Object>> reports = new ArrayList<>();
            try (Connection conn = databaseManager.getConnection()) {
                // Reads the whole table with no limit, newest first.
                String sql = "SELECT * FROM sbc_reports ORDER BY created_at DESC";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        reports.add(mapResultSet(rs));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return reports;
        });
    }
    
    public CompletableFuture<Boolean> updateStatus(long reportId, String status, UUID staffUuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // Status, staff and resolved_at are written together in one statement. For
                // example, moving a report back to OPEN sets resolved_at to NULL and removes an
                // earlier resolution time.
                String sql = "UPDATE sbc_reports SET status = ?, staff_uuid = ?, resolved_at = ? WHERE id = ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, status);
                    // A null staffUuid writes SQL NULL into staff_uuid.
                    stmt.setString(2, staffUuid != null ? staffUuid.toString() : null);
                    // Only RESOLVED or DISMISSED get the current time as resolved_at; every other
                    // status writes NULL.
                    stmt.setTimestamp(3, "RESOLVED".equals(status) || "DISMISSED".equals(status) ? new Timestamp(System.currentTimeMillis()) : null);
                    stmt.setLong(4, reportId);
                    
                    // True when at least one row matched the id; an unknown id gives false, the
                    // same as an SQL error.
                    return stmt.executeUpdate() > 0;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        });
    }
    
    /**
     * Completes with the single matching row, or null both when no row exists and when the query
     * fails, so callers cannot tell the two cases apart.
     */
    public CompletableFuture<Map<String, Object>> getReportById(long reportId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                String sql = "SELECT * FROM sbc_reports WHERE id = ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setLong(1, reportId);
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        return mapResultSet(rs);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        });
    }
    
    /**
     * Converts the row under the cursor into a map keyed by column name, so the caller must
     * already have advanced the cursor with rs.next(). Numeric columns become boxed Long or Double
     * values and timestamps become epoch milliseconds.
     */
    private Map<String, Object> mapResultSet(ResultSet rs) throws SQLException {
        Map<String, Object> report = new HashMap<>();
        report.put("id", rs.getLong("id"));
        // Both UUID columns must hold valid non-null UUID strings, or UUID.fromString throws;
        // unlike these, staff_uuid below stays a plain, possibly null, string.
        report.put("target_uuid", UUID.fromString(rs.getString("target_uuid")));
        report.put("reporter_uuid", UUID.fromString(rs.getString("reporter_uuid")));
        report.put("reporter_name", rs.getString("reporter_name"));
        report.put("reported_name", rs.getString("reported_name"));
        report.put("reason_category", rs.getString("reason_category"));
        report.put("description", rs.getString("description"));
        report.put("status", rs.getString("status"));
        // createReport always fills created_at, and this line relies on it being non-null because
        // getTime is called directly.
        report.put("created_at", rs.getTimestamp("created_at").getTime());
        report.put("world", rs.getString("world"));
        report.put("location_x", rs.getDouble("location_x"));
        report.put("location_y", rs.getDouble("location_y"));
        report.put("location_z", rs.getDouble("location_z"));
        report.put("server_name", rs.getString("server_name"));
        
        report.put("staff_uuid", rs.getString("staff_uuid"));
        
        // resolved_at stays NULL until updateStatus records RESOLVED or DISMISSED, so it is
        // checked before conversion and put in the map as null otherwise.
        Timestamp resolvedAt = rs.getTimestamp("resolved_at");
        report.put("resolved_at", resolvedAt != null ? resolvedAt.getTime() : null);
        
        report.put("notes", rs.getString("notes"));
        
        // Holds the serialized chat history string passed to createReport, returned exactly as
        // stored.
        report.put("forensic_evidence", rs.getString("forensic_evidence"));
        
        return report;
    }
}

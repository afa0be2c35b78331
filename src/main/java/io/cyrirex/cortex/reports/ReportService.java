/*
 * Coordinates player reports between in-game callers, ReportRepository, online staff and the
 * backend client. A new report captures the reported player's world and coordinates plus a
 * serialized slice of their recent chat and saves them. Only after a positive id comes back is the
 * report announced to staff, the cached active count refreshed and the report forwarded to the
 * backend. Reads pass straight through to the repository, and status changes refresh the count
 * only when they succeed. The active count is kept in an AtomicInteger because refreshes finish on
 * background threads while getCachedActiveReportCount can be read from any thread.
 */
package io.cyrirex.cortex.reports;

import io.cyrirex.cortex.BackendApiClient;
import io.cyrirex.cortex.config.ConfigManager;
import io.cyrirex.cortex.forensics.ChatHistoryCache;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

@Singleton
public class ReportService {
    
    private final ReportRepository reportRepository;
    /**
     * Holds the number of PENDING or OPEN reports. It starts at 0 and only changes when a refresh
     * query completes, so it can briefly lag behind the database after any change.
     */
    private final AtomicInteger activeReportCount = new AtomicInteger(0);
    private final Plugin plugin;
    private final ChatHistoryCache chatHistoryCache;
    private final ConfigManager configManager;
    private final BackendApiClient backendApiClient;
    
    @Inject
    public ReportService(ReportRepository reportRepository, Plugin plugin, ChatHistoryCache chatHistoryCache, ConfigManager configManager, BackendApiClient backendApiClient) {
        this.reportRepository = reportRepository;
        this.plugin = plugin;
        this.chatHistoryCache = chatHistoryCache;
        this.configManager = configManager;
        this.backendApiClient = backendApiClient;
        // Starts the first count load during construction; the count reads 0 until that query
        // finishes.
        refreshReportCount();
    }
    
    /**
     * The result is not awaited. If the query fails, the repository hands back an empty list,
     * which sets the count to 0.
     */
    private void refreshReportCount() {
        getActiveReports().thenAccept(reports -> 
            activeReportCount.set(reports.size())
        );
    }
    
    public int getCachedActiveReportCount() {
        return activeReportCount.get();
    }
    
    /**
     * Captures UUIDs, names, location and server name before any asynchronous work, so the saved
     * report and the backend copy share the same snapshot.
     */
    public void submitReport(Player reporter, Player reported, String reason) {
        UUID reporterUuid = reporter.getUniqueId();
        String reporterName = reporter.getName();
        UUID reportedUuid = reported.getUniqueId();
        String reportedName = reported.getName();

        // The location recorded is the reported player's, taken at the moment of submission, not
        // the reporter's.
        String world = reported.getWorld().getName();
        double x = reported.getLocation().getX();
        double y = reported.getLocation().getY();
        double z = reported.getLocation().getZ();
        String serverName = configManager.getServerName();
        
        // Get forensic evidence from chat history (last 20 messages)
        String forensicEvidence = chatHistoryCache.serializeForReport(reportedUuid, 20);
        
        reportRepository.createReport(reporterUuid, reporterName, reportedUuid, reportedName, reason, world, x, y, z, serverName, forensicEvidence)
                        .thenAccept(reportId -> {
            // Any id of zero or less, including the repository's -1 failure value, is reported
            // back as a failure and skips the staff alert, count refresh and backend forwarding.
            if (reportId > 0) {
                reporter.sendMessage(ChatColor.GREEN + "Report submitted successfully! ID: #" + reportId);
                notifyStaff(reporterUuid, reporterName, reportedUuid, reportedName, reason, serverName, reportId);
                refreshReportCount();
                // Also forward to the backend with the pre-captured location
                if (backendApiClient != null) {
                    // This call sits inside the success branch, so a report is forwarded only
                    // after its local insert has produced an id.
                    backendApiClient.postReport(reporterUuid, reporterName, reportedUuid, reportedName, reason, forensicEvidence,
                                                x, y, z, serverName);
                }
            } else {
                reporter.sendMessage(ChatColor.RED + "Failed to submit report. Please try again.");
            }
        });
    }
    
    /**
     * Runs the same save, staff alert, count refresh and backend forwarding as submitReport,
     * taking the reporter, target and location as plain values instead of Player objects. It sends
     * no message to a reporter and hands the id back to the caller.
     */
    public CompletableFuture<Long> createReport(UUID reporterUuid, String reporterName, UUID reportedUuid, String reportedName, 
                                               String reason, String world, double x, double y, double z, String serverOrigin) {
        // Get forensic evidence from chat history
        String forensicEvidence = chatHistoryCache.serializeForReport(reportedUuid, 20);
        
        return reportRepository.createReport(reporterUuid, reporterName, reportedUuid, reportedName, reason, world, x, y, z, serverOrigin, forensicEvidence)
                              .thenApply(reportId -> {
            if (reportId > 0) {
                notifyStaff(reporterUuid, reporterName, reportedUuid, reportedName, reason, serverOrigin, reportId);
                refreshReportCount();
                // Forward to the backend with the pre-captured location
                if (backendApiClient != null) {
                    backendApiClient.postReport(reporterUuid, reporterName, reportedUuid, reportedName, reason, forensicEvidence,
                                                x, y, z, serverOrigin);
                }
            }
            // The id is passed through unchanged, so callers see -1 on failure just as the
            // repository reports it.
            return reportId;
        });
    }
    
    public CompletableFuture<List<Map<String, Object>>> getReportsByTarget(UUID reportedUuid) {
        return reportRepository.getReportsByTarget(reportedUuid);
    }
    
    /**
     * Counts every report ever filed against the player, whatever its status, by loading the full
     * list and taking its size.
     */
    public CompletableFuture<Integer> getPlayerReportCount(UUID reportedUuid) {
        return reportRepository.getReportsByTarget(reportedUuid)
                              .thenApply(List::size);
    }
    
    public CompletableFuture<List<Map<String, Object>>> getReportsByReporter(UUID reporterUuid) {
        return reportRepository.getReportsByReporter(reporterUuid);
    }
    
    public CompletableFuture<List<Map<String, Object>>> getActiveReports() {
        return reportRepository.getActiveReports();
    }
    
    public CompletableFuture<List<Map<String, Object>>> getAllReports() {
        return reportRepository.getAllReports();
    }
    
    public CompletableFuture<Boolean> updateStatus(long reportId, String status, UUID staffUuid) {
        return reportRepository.updateStatus(reportId, status, staffUuid)
                              .thenApply(success -> {
            // A recount follows only a successful update, since a status change can move a report
            // into or out of the active set.
            if (success) {
                refreshReportCount();
            }
            return success;
        });
    }
    
    public CompletableFuture<Map<String, Object>> getReportById(long reportId) {
        return reportRepository.getReportById(reportId);
    }
    
    /**
     * The given names are fallbacks; the live name of whichever player is online wins. For
     * example, if the reported player is offline, givenReportedName is shown.
     */
    private void notifyStaff(UUID reporterUuid, String givenReporterName, UUID reportedUuid, String givenReportedName,
                             String reason, String serverOrigin, long reportId) {
        // Moves onto the server's main thread through the scheduler, because this runs from a
        // database completion callback and Bukkit player lookups and online-player iteration
        // belong on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player reporter = Bukkit.getPlayer(reporterUuid);
            Player target = Bukkit.getPlayer(reportedUuid);

            String reporterName = reporter != null ? reporter.getName() : givenReporterName;
            String targetName = target != null ? target.getName() : givenReportedName;

            String message = ChatColor.RED + "" + ChatColor.BOLD + "[REPORT] " +
                           ChatColor.YELLOW + reporterName + ChatColor.GRAY + " reported " +
                           ChatColor.RED + targetName + ChatColor.GRAY + " for: " +
                           ChatColor.WHITE + reason + ChatColor.GRAY + " (" + serverOrigin + ")" +
                           ChatColor.DARK_GRAY + " (#" + reportId + ")";

            for (Player staff : Bukkit.getOnlinePlayers()) {
                // Only players holding cortex.staff.reports get the alert and the follow-up hint
                // about /staff.
                if (staff.hasPermission("cortex.staff.reports")) {
                    staff.sendMessage(message);
                    staff.sendMessage(ChatColor.GRAY + "Use " + ChatColor.AQUA + "/staff" + ChatColor.GRAY + " to view active reports");
                }
            }
        });
    }
}

/*
 * Builds a compact staff-mode sidebar with online and staff counts, cached active reports, a
 * warnings line and the one-minute TPS, on a fresh Scoreboard each call. Lines are written
 * directly as score entries, so each text must be unique on the board. Players not in staff mode
 * get the main scoreboard back.
 */
package io.cyrirex.cortex.staff;

import io.cyrirex.cortex.reports.ReportService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Clean, modern staff scoreboard
 */
@Singleton
public class StaffScoreboardManager {

    private final StaffModeManager staffModeManager;
    private final ReportService reportService;

    @Inject
    public StaffScoreboardManager(StaffModeManager staffModeManager, ReportService reportService) {
        this.staffModeManager = staffModeManager;
        this.reportService = reportService;
    }

    public void updateScoreboard(Player player) {
        if (!staffModeManager.isStaffMode(player.getUniqueId())) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            return;
        }

        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective obj = board.registerNewObjective("CortexStaff", "dummy", ChatColor.DARK_GREEN + "" + ChatColor.BOLD + "STAFF PANEL");
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);

        // Counts all online players, staff or not.
        int onlineCount = Bukkit.getOnlinePlayers().size();
        createScore(obj, ChatColor.GRAY + "Online: " + ChatColor.GREEN + onlineCount, 10);

        long staffCount = Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("cortex.staff"))
                .count();
        createScore(obj, ChatColor.GRAY + "Staff: " + ChatColor.AQUA + staffCount, 9);

        createScore(obj, " ", 8);

        // Reports
        int activeReports = reportService.getCachedActiveReportCount();
        createScore(obj, ChatColor.RED + "Reports: " + ChatColor.WHITE + activeReports, 7);

        // Warnings
        createScore(obj, ChatColor.YELLOW + "Warnings: " + ChatColor.WHITE + "0", 6);

        createScore(obj, "  ", 5);

        // Server
        double tps = Bukkit.getTPS()[0];
        // Green above 18 TPS and red at 18 or below; getTPS is Paper's, and index 0 is the
        // one-minute average.
        createScore(obj, ChatColor.GRAY + "TPS: " + (tps > 18 ? ChatColor.GREEN : ChatColor.RED) + String.format("%.1f", tps), 4);

        player.setScoreboard(board);
    }

    private void createScore(Objective obj, String text, int score) {
        // The text itself is the entry, so two identical lines would merge into one; that is why
        // the two blank spacers use one and two spaces.
        obj.getScore(text).setScore(score);
    }
}

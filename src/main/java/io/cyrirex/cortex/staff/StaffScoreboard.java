/*
 * Builds a sidebar for a player in staff mode, reading TPS, JVM memory, the permission-based staff
 * count and the cached active report count on every call to updateScoreboard. Each call creates a
 * fresh Scoreboard, so nothing carries over between updates and callers must call it again to
 * refresh. setScore turns each line into a team prefix on an otherwise invisible colour-code
 * entry, counting scores down from 15. Players outside staff mode are put back on the server's
 * main scoreboard.
 */
package io.cyrirex.cortex.staff;

import io.cyrirex.cortex.forensics.ForensicTracker;
import io.cyrirex.cortex.reports.ReportService;
import io.cyrirex.cortex.util.ColorUtil;

import java.lang.management.ManagementFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Staff-focused scoreboard showing server stats, staff online, reports, and alerts. Provides real-time overview for staff members.
 */
@Singleton
public class StaffScoreboard {
    private final StaffModeManager staffModeManager;
    private final ReportService reportService;
    private final ForensicTracker forensicTracker;

    @Inject
    public StaffScoreboard(StaffModeManager staffModeManager,
                           ReportService reportService,
                           ForensicTracker forensicTracker) {
        this.staffModeManager = staffModeManager;
        this.reportService = reportService;
        this.forensicTracker = forensicTracker;
    }

    /**
     * Update scoreboard for staff member in staff mode.
     */
    public void updateScoreboard(Player player) {
        // Checked before anything is built, so a player who has left staff mode gets the shared
        // main scoreboard back on the next update.
        if (!staffModeManager.isStaffMode(player.getUniqueId())) {
            // Not in staff mode - show normal scoreboard
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            return;
        }

        // Create staff scoreboard
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // A new board per call matters because setScore registers teams by name, and Bukkit's
        // registerNewTeam rejects a name already registered on the same board.
        Scoreboard board = manager.getNewScoreboard();

        Objective obj = board.registerNewObjective(
                "CortexStaff",
                "dummy",
                ColorUtil.cortexScoreboardTitle("C T X   S T A F F")
        );
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);

        // The sidebar sorts by score descending, so starting at 15 and decrementing keeps the
        // lines in source order; the fourteen lines here use scores 15 down to 2.
        int line = 15;

        // Section: Server Stats (gradient header)
        line = setScore(obj, " ", line);
        line = setScore(obj, ColorUtil.gradient("\u2699 Server Health"), line);
        double tps = getServerTPS();
        ChatColor tpsColor = ColorUtil.getTpsColor(tps);
        line = setScore(obj, ChatColor.DARK_GRAY + "TPS: " + tpsColor + String.format("%.1f", tps), line);
        // Memory usage
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        long usedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;
        // Both values are whole megabytes after integer division; for example, 3072 MB used of
        // 4096 MB gives 75.0 and shows green, while anything above 80 shows red.
        double memoryPercent = (double) usedMemory / maxMemory * 100;
        ChatColor memColor = memoryPercent > 80 ? ChatColor.RED : ChatColor.GREEN;
        line = setScore(obj, ChatColor.DARK_GRAY + "RAM: " + memColor + usedMemory + "MB/" + maxMemory + "MB", line);

        // Section: Staff Online (gradient header)
        line = setScore(obj, "  ", line);
        // Counts every online player holding cortex.staff, whether or not they are in staff mode.
        int staffCount = (int) Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("cortex.staff"))
                .count();
        line = setScore(obj, ColorUtil.gradient("\uD83D\uDC65 Staff Online"), line);
        line = setScore(obj, ChatColor.DARK_GRAY + "Count: " + ChatColor.AQUA + staffCount, line);

        // Section: Alerts (warning gradient header)
        line = setScore(obj, "   ", line);
        line = setScore(obj, ColorUtil.warning("\u26A0 Forensic Intel"), line);
        int activeReports = reportService.getCachedActiveReportCount();
        ChatColor reportColor = activeReports > 0 ? ChatColor.RED : ChatColor.GREEN;
        line = setScore(obj, ChatColor.DARK_GRAY + "Reports: " + reportColor + activeReports, line);
        line = setScore(obj, ChatColor.DARK_GRAY + "CPS Alerts: " + ChatColor.YELLOW + "0", line);
        line = setScore(obj, ChatColor.DARK_GRAY + "Threats: " + ChatColor.YELLOW + "0", line);

        // Footer
        line = setScore(obj, "    ", line);
        line = setScore(obj, ChatColor.DARK_GRAY + "Powered by Cortex", line);

        player.setScoreboard(board);
    }

    /**
     * Set score line through a team prefix, using a unique colour-code entry per line so duplicate texts are allowed.
     */
    private int setScore(Objective obj, String text, int score) {
        // Team names take the form line followed by the score, and they stay unique within one
        // board because each call lowers the score.
        Team team = obj.getScoreboard().registerNewTeam("line" + score);
        // A colour-code string renders as nothing, so only the team prefix is visible. Score 15
        // picks the sixteenth ChatColor constant, and distinct scores give distinct entries while
        // scores stay below the number of constants.
        String entry = ChatColor.values()[score % ChatColor.values().length].toString();
        team.addEntry(entry);
        team.setPrefix(text);
        obj.getScore(entry).setScore(score);
        // Returning the next lower score lets callers chain line = setScore(...).
        return score - 1;
    }

    /**
     * Get current server TPS.
     */
    private double getServerTPS() {
        // Index 0 of Paper's TPS array is the one-minute average; any Exception falls back to a
        // nominal 20.0.
        try {
            // Paper API method
            return Bukkit.getTPS()[0];
        } catch (Exception e) {
            return 20.0;
        }
    }

    /**
     * Get server uptime in seconds.
     */
    private long getServerUptimeSeconds() {
        // The MXBean reports JVM uptime in milliseconds, and integer division truncates it to
        // whole seconds.
        return ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
    }

    /**
     * Format uptime for display.
     */
    private String formatUptime(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;

        // For example, 90000 s is 25 h and shows as 1d 1h, while exactly 24 h shows as 24h 0m
        // because the test is strictly greater.
        if (hours > 24) {
            long days = hours / 24;
            return days + "d " + (hours % 24) + "h";
        } else {
            return hours + "h " + minutes + "m";
        }
    }

    /**
     * Get threat level text with color
     */
    private String getThreatLevelText(int count) {
        // The bands are 0 for None, 1 to 3 for Low, 4 to 7 for Medium and 8 or more for High; a
        // negative count also falls into Low.
        if (count == 0) {
            return ChatColor.GREEN + "None";
        } else if (count <= 3) {
            return ChatColor.YELLOW + "Low";
        } else if (count <= 7) {
            return ChatColor.GOLD + "Medium";
        } else {
            return ChatColor.RED + "High";
        }
    }
}

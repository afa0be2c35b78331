/*
 * Builds colored chat strings. Most helpers pass text through gradient, which gives each non-space
 * character its own RGB color blended between two endpoints, with preset color pairs for warning,
 * success, error, premium and info text. rainbow colors text in seven fixed bands. The remaining
 * helpers wrap named colors and '&' code translation, or pick a color by threshold for health and
 * TPS.
 */
package io.cyrirex.cortex.util;

import java.awt.Color;

import net.md_5.bungee.api.ChatColor;

public class ColorUtil {
    private static final Color CORTEX_DARK_GREEN = new Color(0, 100, 0);
    private static final Color CORTEX_LIME_GREEN = new Color(50, 205, 50);
    private static final Color CORTEX_GOLD = new Color(255, 215, 0);
    private static final Color CORTEX_ORANGE = new Color(255, 140, 0);

    public static String gradient(String text) {
        return gradient(text, CORTEX_DARK_GREEN, CORTEX_LIME_GREEN);
    }

    /**
     * The ratio is position divided by (length − 1), counted over the whole string, so the first
     * character gets start and the last gets end. With the default greens and length 5, i = 2
     * gives ratio 0.5, so r = 25, g = 100 + 0.5·105 = 152 after truncation, and b = 25.
     */
    public static String gradient(String text, Color start, Color end) {
        StringBuilder result = new StringBuilder();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // Spaces get no color code of their own, but they still take a position in the ratio,
            // so the colors stay evenly spread over the full string.
            if (c == ' ') {
                result.append(' ');
                continue;
            }
            // A one-character string would divide by zero here, so it takes the start color.
            double ratio = length > 1 ? (double) i / (length - 1) : 0.0;
            int r = (int) (start.getRed() + ratio * (end.getRed() - start.getRed()));
            int g = (int) (start.getGreen() + ratio * (end.getGreen() - start.getGreen()));
            int b = (int) (start.getBlue() + ratio * (end.getBlue() - start.getBlue()));
            result.append(ChatColor.of(new Color(r, g, b))).append(c);
        }
        return result.toString();
    }

    public static String cortexStaffTitle(String text) {
        return gradient("" + text + "");
    }

    /**
     * Drops existing spaces and puts one after each remaining character, then trims the trailing
     * one, so "AB C" becomes "A B C" before the gradient runs.
     */
    public static String cortexScoreboardTitle(String text) {
        StringBuilder spaced = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == ' ') continue;
            spaced.append(c).append(' ');
        }
        return gradient(spaced.toString().trim());
    }

    public static String warning(String text) {
        return gradient(text, new Color(220, 20, 60), CORTEX_ORANGE);
    }

    public static String success(String text) {
        return gradient(text, CORTEX_LIME_GREEN, CORTEX_DARK_GREEN);
    }

    public static String error(String text) {
        return gradient(text, new Color(139, 0, 0), new Color(220, 20, 60));
    }

    public static String premium(String text) {
        return gradient(text, CORTEX_GOLD, CORTEX_ORANGE);
    }

    public static String translateLegacy(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static String loreLine(String label, String value) {
        return "" + ChatColor.DARK_GRAY + label + ": " + ChatColor.GREEN + value;
    }

    public static String separator() {
        return "" + ChatColor.DARK_GRAY + "▬▬▬▬▬▬▬▬▬▬▬▬▬▬";
    }

    public static String cortexPrefix() {
        return gradient("CORTEX") + ChatColor.DARK_GRAY + "" + ChatColor.GRAY;
    }

    public static String staffPrefix() {
        return gradient("⚡ STAFF") + ChatColor.DARK_GRAY + "" + ChatColor.GRAY;
    }

    public static String forensicPrefix() {
        return warning("⚠ ALERT") + ChatColor.DARK_GRAY + "" + ChatColor.YELLOW;
    }

    public static String stripColor(String text) {
        return ChatColor.stripColor(text);
    }

    public static String progressBar(double percentage, int length) {
        // The filled width truncates: 37.5% at length 20 gives 7.5, cast to 7, leaving 13 empty.
        // Input outside 0–100 can make a count negative, which the Math.max calls clamp to zero.
        int filled = (int) ((percentage / 100.0) * length);
        int empty = length - filled;

        StringBuilder bar = new StringBuilder();
        bar.append(ChatColor.GREEN).append("[");
        bar.append(ChatColor.GREEN).append("".repeat(Math.max(0, filled)));
        bar.append(ChatColor.DARK_GRAY).append("".repeat(Math.max(0, empty)));
        bar.append(ChatColor.GREEN).append("]");
        bar.append(ChatColor.WHITE).append(" ").append(String.format("", percentage));
        return bar.toString();
    }

    /**
     * The thresholds are strict, so exactly 75% is yellow and exactly 25% is red. With max 0, a
     * current of 0 yields NaN, which fails every comparison and gives RED. A positive current
     * yields Infinity, which gives GREEN.
     */
    public static ChatColor getHealthColor(double current, double max) {
        double percentage = (current / max) * 100.0;
        if (percentage > 75) return ChatColor.GREEN;
        if (percentage > 50) return ChatColor.YELLOW;
        if (percentage > 25) return ChatColor.GOLD;
        return ChatColor.RED;
    }

    public static ChatColor getTpsColor(double tps) {
        if (tps >= 19.0) return ChatColor.GREEN;
        if (tps >= 18.0) return ChatColor.YELLOW;
        if (tps >= 15.0) return ChatColor.GOLD;
        return ChatColor.RED;
    }

    public static String info(String text) {
        return gradient(text, new Color(0, 191, 255), new Color(30, 144, 255));
    }

    public static String parse(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static String rainbow(String text) {
        Color[] rainbow = {
                new Color(255, 0, 0),
                new Color(255, 127, 0),
                new Color(255, 255, 0),
                new Color(0, 255, 0),
                new Color(0, 0, 255),
                new Color(75, 0, 130),
                new Color(148, 0, 211)
        };

        StringBuilder result = new StringBuilder();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                result.append(' ');
                continue;
            }
            // Splits the string by position into seven equal bands. Because i stays below length,
            // the index tops out at 6. A string shorter than seven characters skips some colors:
            // with 3 characters the indexes are 0, 2 and 4.
            int colorIndex = (i * rainbow.length) / length;
            result.append(ChatColor.of(rainbow[colorIndex])).append(c);
        }
        return result.toString();
    }
}

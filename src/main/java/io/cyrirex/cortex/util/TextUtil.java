/*
 * Restyles plain text for in-game displays using legacy ChatColor codes. Letters are swapped for
 * Unicode look-alikes through parallel lookup tables, and titles and labels are built from the
 * restyled text plus color and bold codes. createBar draws every bar; the TPS and RAM helpers feed
 * it a filled count and a color chosen by thresholds.
 */
package io.cyrirex.cortex.util;

import org.bukkit.ChatColor;

public class TextUtil {
    /**
     * The tables are parallel: the character at position n of a styled table replaces the
     * character at position n of its plain table, so each pair must keep the same length and
     * order.
     */
    private static final String FULLWIDTH_CHARS = "ＡＢＣＤＥＦＧＨＩＪＫＬＭＮＯＰＱＲＳＴＵＶＷＸＹＺ";
    private static final String NORMAL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String SMALLCAPS_LOWER = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";
    private static final String SMALLCAPS_UPPER = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";
    private static final String NORMAL_LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String NORMAL_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static final String BLOCK_SOLID = "█";
    public static final String BLOCK_FADE_1 = "▓";
    public static final String BLOCK_FADE_2 = "▒";
    public static final String BLOCK_FADE_3 = "░";
    public static final String ARROW_HEAVY = "➜";
    public static final String WARNING_ICON = "⚠";
    public static final String CHECK_ICON = "✔";
    public static final String X_ICON = "✘";
    public static final String LIGHTNING = "⚡";
    public static final String SEPARATOR = "▬";

    public static final String BOLD = ChatColor.BOLD.toString();

    public static String toFullwidth(String text) {
        // Null and empty input are returned as given.
        if (text == null || text.isEmpty()) return text;
        StringBuilder result = new StringBuilder();
        // Uppercasing first lets lowercase letters map too, since only the uppercase table is
        // searched.
        text = text.toUpperCase();
        for (char c : text.toCharArray()) {
            int index = NORMAL_CHARS.indexOf(c);
            if (index != -1) {
                result.append(FULLWIDTH_CHARS.charAt(index));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    public static String toSmallCaps(String text) {
        if (text == null || text.isEmpty()) return text;
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            // The lowercase table is checked first. Characters outside a–z and A–Z, such as digits
            // and punctuation, pass through unchanged.
            int lowerIndex = NORMAL_LOWER.indexOf(c);
            int upperIndex = NORMAL_UPPER.indexOf(c);
            if (lowerIndex != -1) {
                result.append(SMALLCAPS_LOWER.charAt(lowerIndex));
            } else if (upperIndex != -1) {
                result.append(SMALLCAPS_UPPER.charAt(upperIndex));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    public static String toDataValue(String value) {
        return BOLD + value;
    }

    public static String createBar(int filled, int total, ChatColor filledColor, ChatColor emptyColor) {
        StringBuilder bar = new StringBuilder();
        // Positions below filled take filledColor and the rest take emptyColor. A filled count
        // above total fills the whole bar, and a negative one leaves it all empty.
        for (int i = 0; i < total; i++) {
            if (i < filled) {
                bar.append(filledColor).append("");
            } else {
                bar.append(emptyColor).append("");
            }
        }
        return bar.toString();
    }

    public static String createTpsBar(double tps) {
        // Rounding sets the fill against a fixed 20 slots: 18.6 rounds to 19 filled blocks, but it
        // is below 19, so the bar shows yellow.
        int blocks = (int) Math.round(tps);
        ChatColor color;
        if (tps >= 19) {
            color = ChatColor.GREEN;
        } else if (tps >= 17) {
            color = ChatColor.YELLOW;
        } else {
            color = ChatColor.RED;
        }
        return createBar(blocks, 20, color, ChatColor.DARK_GRAY);
    }

    public static String createRamBar(long usedMB, long maxMB) {
        // Integer math truncates twice: 850 of 1000 MB gives 85%, then 8 of 10 slots, and the bar
        // is red because 85 is not below 85. A maxMB of 0 throws ArithmeticException.
        int percentage = (int) ((usedMB * 100) / maxMB);
        int filled = percentage / 10;
        ChatColor color;
        if (percentage < 70) {
            color = ChatColor.GREEN;
        } else if (percentage < 85) {
            color = ChatColor.YELLOW;
        } else {
            color = ChatColor.RED;
        }
        return createBar(filled, 10, color, ChatColor.DARK_GRAY);
    }

    public static String separator(int length, ChatColor color) {
        return color + "".repeat(length);
    }

    public static String boxedTitle(String text, ChatColor color, ChatColor textColor) {
        // The text is shown fullwidth and bold in textColor, with color codes placed before and
        // after it.
        return "" + color + "" + textColor + BOLD + toFullwidth(text) + " " + color + "";
    }

    public static String gradientBorder(String text, ChatColor edgeColor, ChatColor textColor) {
        return edgeColor + "" + textColor + BOLD + toFullwidth(text) + " " + edgeColor + "";
    }

    public static String labeledValue(String label, String value, ChatColor labelColor, ChatColor valueColor) {
        // The label is turned into small caps in labelColor, and the value is appended unchanged
        // in valueColor.
        return labelColor + toSmallCaps(label) + "" + valueColor + value;
    }
}

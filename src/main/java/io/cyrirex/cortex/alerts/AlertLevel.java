/*
 * Ranks alert severity, each level carrying the RGB colour int that AlertService passes to the
 * Discord embed.
 */
package io.cyrirex.cortex.alerts;

public enum AlertLevel {
    LOW(0x95A5A6),
    MEDIUM(0xF39C12),
    HIGH(0xE74C3C),
    CRITICAL(0x9B59B6);
    
    private final int discordColor;
    
    AlertLevel(int discordColor) {
        this.discordColor = discordColor;
    }
    
    public int getDiscordColor() {
        return discordColor;
    }
}

/*
 * Alert categories, each holding a fixed emoji string that getEmoji returns to callers.
 */
package io.cyrirex.cortex.alerts;

public enum AlertType {
    LAG("⚠"),
    ECONOMY("💰"),
    ABUSE("🚫"),
    CHEAT("🛡");
    
    private final String emoji;
    
    AlertType(String emoji) {
        this.emoji = emoji;
    }
    
    public String getEmoji() {
        return emoji;
    }
}

/*
 * Holds one Global Milestone lock attached to a reward: a lock type, a target metric and the tier
 * it governs, all fixed at construction. isTierLocked compares unlocksTier with the requested tier
 * and checks whether the player has getMilestoneKey.
 */
package io.cyrirex.cortex.battlepass;

/**
 * Global Milestone Configuration
 * Defines what milestone type and metric need to be met
 */
public class GlobalMilestoneConfig {
    
    private final String modeLockType;
    private final String targetMetric;
    private final int unlocksTier;
    
    public GlobalMilestoneConfig(String modeLockType, String targetMetric, int unlocksTier) {
        this.modeLockType = modeLockType;
        this.targetMetric = targetMetric;
        this.unlocksTier = unlocksTier;
    }
    
    public String getModeLockType() {
        return modeLockType;
    }
    
    public String getTargetMetric() {
        return targetMetric;
    }
    
    public int getUnlocksTier() {
        return unlocksTier;
    }
    
    /**
     * Joins type and metric with a colon, so "A" and "B" give "A:B"; isTierLocked passes this key
     * to the repository.
     */
    public String getMilestoneKey() {
        return modeLockType + ":" + targetMetric;
    }
}

/*
 * Describes one Battle Pass reward: how it is shown, what it grants and an optional Global
 * Milestone lock, all set once in the constructor. The type decides which payload fields
 * executeReward reads: amount for COINS, material and itemAmount for ITEM, and command for
 * COMMAND, while PERMISSION only triggers a notice there.
 */
package io.cyrirex.cortex.battlepass;

import java.util.List;

import org.bukkit.Material;

/**
 * Reward Configuration
 * Defines what a player receives upon reaching a tier
 */
public class RewardConfig {
    
    /**
     * Chooses the branch executeReward takes; the constructor does not check that the matching
     * payload fields are filled.
     */
    private final RewardType type;
    private final int tier;
    
    // Display
    private final String displayName;
    private final Material displayMaterial;
    private final List<String> lore;
    
    // Reward data (varies by type)
    private final double amount; // For COINS
    private final Material material; // For ITEM
    private final int itemAmount; // For ITEM
    private final String command; // For COMMAND
    private final String permission; // For PERMISSION
    
    // Global Milestone lock
    private final GlobalMilestoneConfig milestone;
    
    public RewardConfig(RewardType type, int tier, String displayName, Material displayMaterial, 
                       List<String> lore, double amount, Material material, int itemAmount,
                       String command, String permission, GlobalMilestoneConfig milestone) {
        this.type = type;
        this.tier = tier;
        this.displayName = displayName;
        // A missing display material falls back to PAPER, so getDisplayMaterial never returns
        // null.
        this.displayMaterial = displayMaterial != null ? displayMaterial : Material.PAPER;
        // The list reference is stored as given, so getLore returns that same list.
        this.lore = lore;
        this.amount = amount;
        this.material = material;
        this.itemAmount = itemAmount;
        this.command = command;
        this.permission = permission;
        // milestone may be null, and isTierLocked skips rewards that have none.
        this.milestone = milestone;
    }
    
    /**
     * executeReward has a case for each of these four values.
     */
    public enum RewardType {
        COINS,
        ITEM,
        COMMAND,
        PERMISSION
    }
    
    public RewardType getType() {
        return type;
    }
    
    public int getTier() {
        return tier;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public Material getDisplayMaterial() {
        return displayMaterial;
    }
    
    public List<String> getLore() {
        return lore;
    }
    
    public double getAmount() {
        return amount;
    }
    
    public Material getMaterial() {
        return material;
    }
    
    public int getItemAmount() {
        return itemAmount;
    }
    
    public String getCommand() {
        return command;
    }
    
    public String getPermission() {
        return permission;
    }
    
    public GlobalMilestoneConfig getMilestone() {
        return milestone;
    }
}

/*
 * Holds the data for one numbered showcase slot. The index and slot type are fixed when the slot
 * is built. Two groups of mutable fields follow: cosmetic data and vault-item data. Nothing in the
 * class links the type to a group, so either group can be filled whatever the type, and any field
 * never set stays null or zero.
 */
package io.cyrirex.cortex.showcase;

public class ShowcaseSlot {

    /**
     * Selects which field group a slot is meant to show: COSMETIC uses the cosmetic fields, ITEM
     * the vault-item fields.
     */
    public enum SlotType {
        COSMETIC, ITEM
    }

    private final int slotIndex;
    private final SlotType slotType;

    // Cosmetic data
    private String cosmeticId;
    private String label;
    private String cosmeticName;
    private String cosmeticType;
    /**
     * A plain int, so an unset tier reads as 0 and cannot be told apart from a tier that was set
     * to 0.
     */
    private int rarityTier;

    // Item data
    private Integer vaultItemId;
    /**
     * The item-data fields start as null, and vaultItemId is a boxed Integer, so a slot with no
     * item returns null from every item getter.
     */
    private String itemsAdderId;
    private String itemDisplayJson;

    /**
     * Only the index and type are required; all other data is added through the setters
     * afterwards.
     */
    public ShowcaseSlot(int slotIndex, SlotType slotType) {
        this.slotIndex = slotIndex;
        this.slotType = slotType;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public SlotType getSlotType() {
        return slotType;
    }

    public String getCosmeticId() {
        return cosmeticId;
    }

    public void setCosmeticId(String cosmeticId) {
        this.cosmeticId = cosmeticId;
    }

    public Integer getVaultItemId() {
        return vaultItemId;
    }

    public void setVaultItemId(Integer vaultItemId) {
        this.vaultItemId = vaultItemId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCosmeticName() {
        return cosmeticName;
    }

    public void setCosmeticName(String cosmeticName) {
        this.cosmeticName = cosmeticName;
    }

    public String getCosmeticType() {
        return cosmeticType;
    }

    public void setCosmeticType(String cosmeticType) {
        this.cosmeticType = cosmeticType;
    }

    public int getRarityTier() {
        return rarityTier;
    }

    public void setRarityTier(int rarityTier) {
        this.rarityTier = rarityTier;
    }

    public String getItemsAdderId() {
        return itemsAdderId;
    }

    public void setItemsAdderId(String itemsAdderId) {
        this.itemsAdderId = itemsAdderId;
    }

    public String getItemDisplayJson() {
        return itemDisplayJson;
    }

    public void setItemDisplayJson(String itemDisplayJson) {
        this.itemDisplayJson = itemDisplayJson;
    }
}

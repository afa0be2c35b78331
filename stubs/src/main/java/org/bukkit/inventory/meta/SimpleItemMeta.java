// Stand-in for the Paper API: the one concrete item meta behind every ItemStack (not Paper API).
package org.bukkit.inventory.meta;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.SimplePersistentDataContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Every stack's meta is this one class, so any item's meta is a SkullMeta and can hold an owning
 * player; in Paper only a player head's meta is a SkullMeta.
 */
public class SimpleItemMeta implements SkullMeta, Serializable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private UUID ownerId;
    private SimplePersistentDataContainer container = new SimplePersistentDataContainer();

    /** True when nothing is set. */
    public boolean isBlank() {
        return displayName == null && lore == null && customModelData == null && ownerId == null
                && container.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    /** Enchantments are not modelled, so no item has any. */
    @Override
    public boolean hasEnchants() {
        return false;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        return ownerId == null ? null : Bukkit.getOfflinePlayer(ownerId);
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.ownerId = owner == null ? null : owner.getUniqueId();
        return true;
    }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta copy = (SimpleItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SimpleItemMeta o && Objects.equals(displayName, o.displayName)
                && Objects.equals(lore, o.lore) && Objects.equals(customModelData, o.customModelData)
                && Objects.equals(ownerId, o.ownerId) && container.equals(o.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, ownerId, container);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", model=" + customModelData + ", owner=" + ownerId
                + ", data=" + container + "}";
    }
}

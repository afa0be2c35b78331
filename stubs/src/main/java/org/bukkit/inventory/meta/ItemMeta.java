// Stand-in for the Paper API: an item's extra data (name, lore, tags).
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataContainer;

import java.util.List;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore, or null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasEnchants();

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}

// Stand-in for Paper 1.21's org.bukkit.inventory.Inventory (Paper's API is not served by any
// registry here); only the members that are called.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();

    InventoryType getType();
}

// Stand-in for Paper 1.21's org.bukkit.inventory.InventoryView (Paper's API is not served by any
// registry here); only the member that is called.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}

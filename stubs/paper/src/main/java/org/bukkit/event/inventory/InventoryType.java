// Stand-in for Paper 1.21's org.bukkit.event.inventory.InventoryType (Paper's API is not served by
// any registry here); only the constants that are used.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    ANVIL
}

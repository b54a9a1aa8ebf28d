// Stand-in for Paper 1.21's org.bukkit.inventory.AnvilInventory (Paper's API is not served by any
// registry here); only the member that is called.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    String getRenameText();
}

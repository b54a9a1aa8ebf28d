// Stand-in for Paper 1.21's org.bukkit.persistence.PersistentDataHolder (Paper's API is not served
// by any registry here); only the member that is called.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}

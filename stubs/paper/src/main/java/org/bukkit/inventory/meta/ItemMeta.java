// Stand-in for Paper 1.21's org.bukkit.inventory.meta.ItemMeta (Paper's API is not served by any
// registry here); only the members that are called.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    void displayName(Component displayName);

    Component displayName();

    void lore(List<? extends Component> lore);

    List<Component> lore();

    ItemMeta clone();
}

// Stand-in for Paper's API: fired when a player clicks a slot of an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, ClickType click) {
        super(view, who);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The item in the clicked slot of the top inventory; null for other slots. */
    public ItemStack getCurrentItem() {
        return rawSlot >= 0 && rawSlot < getInventory().getSize() ? getInventory().getItem(rawSlot) : null;
    }

    public boolean isLeftClick() {
        return click == ClickType.LEFT || click == ClickType.SHIFT_LEFT;
    }

    public boolean isRightClick() {
        return click == ClickType.RIGHT;
    }
}

// Stand-in for Paper's API: a player's action in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity who;
    private boolean cancelled;

    public InventoryInteractEvent(InventoryView transaction, HumanEntity who) {
        super(transaction);
        this.who = who;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Keeps a plain flag, whereas Bukkit stores a cancelled event as a DENY result.
     */
    @Override
    public void setCancelled(boolean toCancel) {
        this.cancelled = toCancel;
    }
}

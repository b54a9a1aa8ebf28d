// Stand-in for Paper's API: fired when a player edits or signs a book.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    private final BookMeta newBookMeta;

    public PlayerEditBookEvent(Player who, BookMeta newBookMeta) {
        super(who);
        this.newBookMeta = newBookMeta;
    }

    /**
     * Gives the held meta itself, whereas Bukkit hands out a copy.
     */
    public BookMeta getNewBookMeta() {
        return newBookMeta;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}

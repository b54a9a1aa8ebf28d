// Stand-in for Paper's API: fired when a player changes the text of a sign.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private boolean cancel;
    private final Player player;
    private final String[] lines;

    public SignChangeEvent(Block theBlock, Player player, String[] theLines) {
        super(theBlock);
        this.player = player;
        this.lines = theLines;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * There is no setLine, lines() or sign side here, unlike Paper's event, so handlers cannot
     * rewrite a line.
     */
    public String[] getLines() {
        return lines;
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

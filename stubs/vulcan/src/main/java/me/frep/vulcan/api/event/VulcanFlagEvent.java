// Stand-in for Vulcan's API type me.frep.vulcan.api.event.VulcanFlagEvent (the anticheat is not
// served by any registry here): fired when a player fails a check; only the members that are called.
package me.frep.vulcan.api.event;

import me.frep.vulcan.api.check.Check;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class VulcanFlagEvent extends Event implements Cancellable {
    private final Player player;
    private final Check check;
    private final String info;
    private boolean cancelled;

    public VulcanFlagEvent(Player player, Check check, String info) {
        this.player = player;
        this.check = check;
        this.info = info;
    }

    public Player getPlayer() {
        return player;
    }

    public Check getCheck() {
        return check;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

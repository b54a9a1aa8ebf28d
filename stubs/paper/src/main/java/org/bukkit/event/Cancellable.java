// Stand-in for Paper's API: an event that can be cancelled.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}

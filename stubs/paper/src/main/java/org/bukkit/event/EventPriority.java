// Stand-in for Paper's API: the order in which handlers run (declaration order, first to last).
package org.bukkit.event;

public enum EventPriority {
    NORMAL,
    HIGHEST,
    MONITOR
}

// Stand-in for Paper's API: the base of all events (dispatched by the stand-in server, no HandlerList).
package org.bukkit.event;

public abstract class Event {
}

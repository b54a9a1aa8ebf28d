// Stand-in for Paper's API: the kinds of inventory click that the stand-in server's `click` line makes.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT
}

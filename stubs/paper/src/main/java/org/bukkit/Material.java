// Stand-in for Paper 1.21's org.bukkit.Material (Paper's API is not served by any registry here);
// only the constants that are used.
package org.bukkit;

public enum Material {
    PAPER,
    BOOK,
    ARROW,
    BARRIER,
    PLAYER_HEAD,
    SKELETON_SKULL,
    RED_WOOL,
    LIME_WOOL,
    YELLOW_WOOL,
    WRITABLE_BOOK,
    NAME_TAG,
    GRAY_STAINED_GLASS_PANE,
    CLOCK,
    OAK_SIGN,
    DIAMOND_SWORD,
    ANVIL
}

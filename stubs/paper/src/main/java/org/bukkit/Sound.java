// Stand-in for Paper's API: the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BELL,
    BLOCK_NOTE_BLOCK_PLING,
    ITEM_MACE_SMASH_GROUND
}

// Stand-in for Paper 1.21's org.bukkit.inventory.meta.BookMeta (Paper's API is not served by any
// registry here); only the members that are called.
package org.bukkit.inventory.meta;

public interface BookMeta extends WritableBookMeta {
    boolean hasTitle();

    String getTitle();

    boolean setTitle(String title);
}

// Stand-in for Paper 1.21's org.bukkit.inventory.meta.WritableBookMeta (Paper's API is not served
// by any registry here); only the members that are called.
package org.bukkit.inventory.meta;

import java.util.List;

public interface WritableBookMeta extends ItemMeta {
    List<String> getPages();

    void setPages(String... pages);
}

// Stand-in for the inventories of a Paper 1.21 server (chests and anvils): holds the items and
// renders each filled slot as one plain-text line for the stand-in server's output.
package standin.paper;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandInInventory implements AnvilInventory {
    private final InventoryType type;
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;
    private String renameText;

    public StandInInventory(InventoryType type, InventoryHolder holder, int size, Component title) {
        this.type = type;
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // Keeps the given stack itself, so later changes to it show here, whereas Paper stores a
        // copy.
        items[index] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public String getRenameText() {
        return renameText;
    }

    public void setRenameText(String text) {
        this.renameText = text;
    }

    public Component title() {
        return title;
    }

    /** One line per filled slot: "slot N: ", then the item's name (else its material) and lore, joined by " | ". */
    public List<String> render() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) {
                continue;
            }
            ItemMeta meta = items[slot].getItemMeta();
            List<String> parts = new ArrayList<>();
            Component name = meta.displayName();
            parts.add(name == null ? items[slot].getType().name() : plain.serialize(name));
            if (meta.lore() != null) {
                meta.lore().forEach(line -> parts.add(plain.serialize(line)));
            }
            lines.add("slot " + slot + ": " + String.join(" | ", parts));
        }
        return lines;
    }
}

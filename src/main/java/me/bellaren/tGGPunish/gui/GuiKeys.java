package me.bellaren.tGGPunish.gui;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import me.bellaren.tGGPunish.service.PunishmentService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The keys under which GUI items carry their values, set once by init, and the helpers the GUIs
 * share to build their paged inventories and to read those values back from a clicked item.
 */
public final class GuiKeys {
    /**
     * Item slots per page; the bottom row of the 54-slot inventory holds the page arrows.
     */
    private static final int PAGE_SIZE = 45;

    static NamespacedKey RECORD_ID;
    static NamespacedKey FLAG_ID;
    static NamespacedKey REPORT_ID;
    static NamespacedKey PLAYER_UUID;
    static NamespacedKey PAGE;

    private GuiKeys() {
    }

    public static void init(Plugin plugin) {
        RECORD_ID = new NamespacedKey(plugin, "record_id");
        FLAG_ID = new NamespacedKey(plugin, "flag_id");
        REPORT_ID = new NamespacedKey(plugin, "report_id");
        PLAYER_UUID = new NamespacedKey(plugin, "player_uuid");
        PAGE = new NamespacedKey(plugin, "page");
    }

    /**
     * Opens a 54-slot inventory titled from the GUI title template, holding one item per entry of
     * the 0-based page (a page past the end shows the last one) and arrows to the pages around it.
     */
    static <T> void openPage(Player viewer, PageHolder holder, PunishmentService punishmentService, String type,
                             List<T> entries, Function<T, ItemStack> toItem) {
        int page = holder.page;
        int shown = Math.max(0, Math.min(page, (entries.size() - 1) / PAGE_SIZE));
        Inventory inventory = Bukkit.createInventory(holder, 54, punishmentService.format(
                punishmentService.getGuiTitleTemplate(),
                Placeholder.unparsed("type", type),
                Placeholder.unparsed("page", String.valueOf(shown + 1))
        ));
        int start = shown * PAGE_SIZE;
        for (int i = start; i < Math.min(entries.size(), start + PAGE_SIZE); i++) {
            inventory.setItem(i - start, toItem.apply(entries.get(i)));
        }
        if (shown > 0) {
            inventory.setItem(PAGE_SIZE, item(Material.ARROW, name(punishmentService, "Previous page"), List.of(),
                    PAGE, PersistentDataType.INTEGER, shown - 1));
        }
        if (start + PAGE_SIZE < entries.size()) {
            inventory.setItem(53, item(Material.ARROW, name(punishmentService, "Next page"), List.of(),
                    PAGE, PersistentDataType.INTEGER, shown + 1));
        }
        holder.inventory = inventory;
        viewer.openInventory(inventory);
    }

    /**
     * For a click in an inventory that gui opened: cancels it and opens the page of a page arrow.
     * Returns the holder when a player clicked anything else there, else null.
     */
    static PageHolder clickedEntry(InventoryClickEvent event, Object gui) {
        if (!(event.getInventory().getHolder() instanceof PageHolder holder) || holder.gui != gui) {
            return null;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player viewer)) {
            return null;
        }
        Integer page = read(event.getCurrentItem(), PAGE, PersistentDataType.INTEGER);
        if (page != null) {
            holder.opener.accept(viewer, page);
            return null;
        }
        return holder;
    }

    static <C> ItemStack item(Material material, Component name, List<Component> lore,
                              NamespacedKey key, PersistentDataType<?, C> type, C value) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name);
        meta.lore(lore);
        meta.getPersistentDataContainer().set(key, type, value);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Null for an empty slot or an item that carries no value under key.
     */
    static <C> C read(ItemStack item, NamespacedKey key, PersistentDataType<?, C> type) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(key, type);
    }

    static Component name(PunishmentService punishmentService, String text) {
        return punishmentService.format("<!italic><yellow><name></yellow>", Placeholder.unparsed("name", text));
    }

    static Component line(PunishmentService punishmentService, String label, Object value) {
        return punishmentService.format(
                "<!italic><gray><label>:</gray> <white><value></white>",
                Placeholder.unparsed("label", label),
                Placeholder.unparsed("value", String.valueOf(value))
        );
    }

    /**
     * Holds a GUI inventory: the GUI that opened it, how it opens a page, and the 0-based page
     * asked for.
     */
    static final class PageHolder implements InventoryHolder {
        final Object gui;
        final BiConsumer<Player, Integer> opener;
        final int page;
        private Inventory inventory;

        PageHolder(Object gui, BiConsumer<Player, Integer> opener, int page) {
            this.gui = gui;
            this.opener = opener;
            this.page = page;
        }

        /**
         * Shows the same page again, with the entries as they are now.
         */
        void reopen(Player viewer) {
            opener.accept(viewer, page);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}

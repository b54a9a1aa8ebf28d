// Stand-in for the meta of a Paper 1.21 item stack: name, lore, book title and pages, and a
// PersistentDataContainer that stores each value under its key with its type.
package standin.paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInItemMeta implements BookMeta {
    private Component displayName;
    private List<Component> lore;
    private String title;
    private List<String> pages = new ArrayList<>();
    private Container data = new Container();

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Takes any title and returns true, whereas Bukkit returns false and keeps the old title when
     * the new one is too long.
     */
    @Override
    public boolean setTitle(String title) {
        this.title = title;
        return true;
    }

    @Override
    public List<String> getPages() {
        return List.copyOf(pages);
    }

    @Override
    public void setPages(String... pages) {
        this.pages = new ArrayList<>(List.of(pages));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore(lore);
        copy.title = title;
        copy.pages = new ArrayList<>(pages);
        copy.data.values.putAll(data.values);
        return copy;
    }

    private static final class Container implements PersistentDataContainer {
        private final Map<NamespacedKey, Map.Entry<PersistentDataType<?, ?>, Object>> values = new HashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key, Map.entry(type, value));
        }

        /**
         * Matches only the type object the value was set with, whereas Bukkit compares stored
         * primitive types, so two types over one primitive both match.
         */
        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            Map.Entry<PersistentDataType<?, ?>, Object> entry = values.get(key);
            return entry != null && entry.getKey() == type;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Map.Entry<PersistentDataType<?, ?>, Object> entry = values.get(key);
            if (entry == null) {
                return null;
            }
            if (entry.getKey() != type) {
                throw new IllegalArgumentException("The value under " + key + " is of another type");
            }
            return (C) entry.getValue();
        }
    }
}

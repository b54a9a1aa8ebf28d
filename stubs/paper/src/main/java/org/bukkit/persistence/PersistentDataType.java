// Stand-in for Paper 1.21's org.bukkit.persistence.PersistentDataType (Paper's API is not served by
// any registry here); only the constants that are used.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>();
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>();
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>();

    final class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private PrimitivePersistentDataType() {
        }
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** A read-only map of data components. */
public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(new IdentityHashMap<>());

    <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    default boolean has(DataComponentType<?> type) { return get(type) != null; }
    default int size() { return keySet().size(); }
    default boolean isEmpty() { return size() == 0; }
    default Stream<TypedDataComponent<?>> stream() { List<TypedDataComponent<?>> l = new ArrayList<>(); forEach(l::add); return l.stream(); }
    @Override default Iterator<TypedDataComponent<?>> iterator() {
        List<TypedDataComponent<?>> l = new ArrayList<>();
        for (DataComponentType<?> t : keySet()) l.add(typed(t));
        return l.iterator();
    }
    private <T> TypedDataComponent<T> typed(DataComponentType<T> t) { return new TypedDataComponent<>(t, get(t)); }

    static Builder builder() { return new Builder(); }

    final class Builder {
        private final Map<DataComponentType<?>, Object> map = new IdentityHashMap<>();
        public <T> Builder set(DataComponentType<T> type, T value) { if (value == null) map.remove(type); else map.put(type, value); return this; }
        public Builder addAll(DataComponentMap other) { for (DataComponentType<?> t : other.keySet()) map.put(t, other.get(t)); return this; }
        public DataComponentMap build() { return new Simple(new IdentityHashMap<>(map)); }
    }

    /**
     * Simple defines no equals or hashCode, so two built maps with the same contents are unequal
     * here. In Minecraft the built map is a record and compares by its contents.
     */
    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> map;
        Simple(Map<DataComponentType<?>, Object> map) { this.map = map; }
        @SuppressWarnings("unchecked")
        @Override public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        @Override public Set<DataComponentType<?>> keySet() { return map.keySet(); }
        @Override public String toString() { return map.toString(); }
    }
}

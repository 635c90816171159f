// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core.component;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A prototype map (the item's defaults) plus changes (set or removed components). */
public final class PatchedDataComponentMap implements DataComponentMap {
    private static final Object REMOVED = new Object();
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Object> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) { this(prototype, new IdentityHashMap<>()); }
    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Object> patch) { this.prototype = prototype; this.patch = patch; }

    @SuppressWarnings("unchecked")
    @Override public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) { Object v = patch.get(type); return v == REMOVED ? null : (T) v; }
        return prototype.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        T old = (T) get((DataComponentType<? extends T>) type);
        if (value == null) { remove((DataComponentType<?>) type); return old; }
        if (Objects.equals(value, prototype.get(type))) patch.remove(type); else patch.put(type, value);
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (prototype.has(type)) patch.put(type, REMOVED); else patch.remove(type);
        return old;
    }

    public DataComponentMap prototype() { return prototype; }
    public PatchedDataComponentMap copy() { return new PatchedDataComponentMap(prototype, new IdentityHashMap<>(patch)); }

    @Override public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> s = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((k, v) -> { if (v == REMOVED) s.remove(k); else s.add(k); });
        return s;
    }
    /**
     * This equals matches any DataComponentMap with the same components and values, and hashCode
     * sums a hash per component. Minecraft's version is equal only to another patched map with an
     * equal prototype and patch, and hashes those two.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DataComponentMap m)) return false;
        if (!keySet().equals(m.keySet())) return false;
        for (DataComponentType<?> t : keySet()) if (!Objects.equals(get(t), m.get(t))) return false;
        return true;
    }
    @Override public int hashCode() { int h = 0; for (DataComponentType<?> t : keySet()) h += System.identityHashCode(t) ^ Objects.hashCode(get(t)); return h; }
    @Override public String toString() { return "{" + keySet().stream().map(t -> t + "=>" + get(t)).reduce((a, b) -> a + ", " + b).orElse("") + "}"; }
}

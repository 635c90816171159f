/*
 * A small least-recently-used cache that empties itself whenever the scope object passed to
 * compute differs by identity from the previous one. Each instance registers itself weakly in a
 * static list, so clearAll, which FungalRenderResources.clear calls, can empty every live
 * instance.
 */
package com.cyrivan.client.renderer.fungal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.BiFunction;

/** Small LRU cache that is cleared whenever its scope object changes. */
public final class ScopedRenderCache<K, V> {
    private static final ArrayList<WeakReference<ScopedRenderCache<?, ?>>> CACHES = new ArrayList<>();
    /**
     * Access order makes iteration start at the least recently used entry.
     */
    private final LinkedHashMap<K, V> entries = new LinkedHashMap<>(16, 0.75F, true);
    private final int capacity;
    private Object scope;

    public ScopedRenderCache(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
        CACHES.removeIf(reference -> reference.get() == null);
        CACHES.add(new WeakReference<>(this));
    }

    public V compute(Object currentScope, K key, BiFunction<K, V, V> factory) {
        // Scope is compared by identity, so an equal but distinct object still resets the cache.
        if (scope != currentScope) { clear(); scope = currentScope; }
        // This uses Map.compute semantics: the factory gets the old value or null, and a null
        // result removes the key.
        V value = entries.compute(key, factory);
        while (entries.size() > capacity) entries.remove(entries.keySet().iterator().next());
        return value;
    }

    public void clear() { entries.clear(); scope = null; }
    public int size() { return entries.size(); }

    /**
     * Empties each live cache and prunes references to collected ones.
     */
    public static void clearAll() {
        CACHES.removeIf(reference -> {
            ScopedRenderCache<?, ?> cache = reference.get();
            if (cache == null) return true;
            cache.clear();
            return false;
        });
    }
}

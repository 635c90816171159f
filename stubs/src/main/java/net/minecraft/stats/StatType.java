// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;

/** A kind of statistic over the values of a registry; hands out one Stat per value. */
public class StatType<T> implements Iterable<Stat<T>> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> map = new LinkedHashMap<>();

    public StatType(Registry<T> registry) { this.registry = registry; }
    public Registry<T> getRegistry() { return registry; }
    public boolean contains(T value) { return map.containsKey(value); }
    public synchronized Stat<T> get(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }
    @Override public synchronized Iterator<Stat<T>> iterator() { for (T v : registry) get(v); return new java.util.ArrayList<>(map.values()).iterator(); }
    @Override public String toString() { return "StatType[" + registry.key().location() + "]"; }
}

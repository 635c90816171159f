// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

/** Enchantments on a stack, with their levels. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new LinkedHashMap<>(), true);
    /**
     * Insertion order is kept here, unlike the real class, whose hash map has no set order.
     */
    private final Map<Holder<Enchantment>, Integer> enchantments;
    private final boolean showInTooltip;

    ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments, boolean showInTooltip) { this.enchantments = enchantments; this.showInTooltip = showInTooltip; }

    public int getLevel(Holder<Enchantment> enchantment) {
        // Also matches another holder that wraps the same Enchantment object, where the real class
        // looks up the holder itself; Mutable.find does the same, so two such holders share one
        // level.
        for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) if (e.getKey().equals(enchantment) || e.getKey().value() == enchantment.value()) return e.getValue();
        return 0;
    }
    public Set<Holder<Enchantment>> keySet() { return Collections.unmodifiableSet(enchantments.keySet()); }
    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return Collections.unmodifiableSet(enchantments.entrySet()); }
    public int size() { return enchantments.size(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override public boolean equals(Object o) { return o == this || (o instanceof ItemEnchantments i && enchantments.equals(i.enchantments) && showInTooltip == i.showInTooltip); }
    @Override public int hashCode() { return enchantments.hashCode() * 31 + (showInTooltip ? 1 : 0); }
    @Override public String toString() { return "ItemEnchantments{" + enchantments + "}"; }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
        private final boolean showInTooltip;

        public Mutable(ItemEnchantments from) { enchantments.putAll(from.enchantments); showInTooltip = from.showInTooltip; }
        private Holder<Enchantment> find(Holder<Enchantment> e) { for (Holder<Enchantment> k : enchantments.keySet()) if (k.equals(e) || k.value() == e.value()) return k; return e; }
        public void set(Holder<Enchantment> e, int level) { Holder<Enchantment> k = find(e); if (level <= 0) enchantments.remove(k); else enchantments.put(k, Math.min(level, 255)); }
        public void upgrade(Holder<Enchantment> e, int level) { if (level > 0) { Holder<Enchantment> k = find(e); enchantments.merge(k, Math.min(level, 255), Integer::max); } }
        public int getLevel(Holder<Enchantment> e) { return enchantments.getOrDefault(find(e), 0); }
        public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }
        public void removeIf(java.util.function.Predicate<Holder<Enchantment>> p) { enchantments.keySet().removeIf(p); }
        public ItemEnchantments toImmutable() { return new ItemEnchantments(new LinkedHashMap<>(enchantments), showInTooltip); }
    }
}

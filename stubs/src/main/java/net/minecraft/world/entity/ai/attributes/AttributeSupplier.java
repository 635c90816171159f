// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** The attributes (with base values) an entity type starts with. */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> bases;

    AttributeSupplier(Map<Holder<Attribute>, Double> bases) { this.bases = Map.copyOf(bases); }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return bases.containsKey(attribute); }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double base = bases.get(attribute);
        if (base == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return base;
    }

    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    public Map<Holder<Attribute>, Double> bases() { return bases; }

    /**
     * An attribute the supplier does not list gets an instance at its default here; Minecraft's
     * createInstance returns null for it.
     */
    public AttributeInstance createInstance(java.util.function.Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        Double base = bases.get(attribute);
        if (base != null) instance.setBaseValue(base);
        return instance;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> bases = new LinkedHashMap<>();

        public Builder() {}

        public Builder(AttributeSupplier from) { bases.putAll(from.bases); }

        public Builder add(Holder<Attribute> attribute) { bases.put(attribute, attribute.value().getDefaultValue()); return this; }

        public Builder add(Holder<Attribute> attribute, double value) { bases.put(attribute, value); return this; }

        public boolean hasAttribute(Holder<Attribute> attribute) { return bases.containsKey(attribute); }

        public AttributeSupplier build() { return new AttributeSupplier(bases); }
    }
}

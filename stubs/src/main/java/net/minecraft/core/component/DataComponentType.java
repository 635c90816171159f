// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** A kind of data component (a typed slot of an item stack's data). */
public class DataComponentType<T> {
    private final boolean transientComponent;

    protected DataComponentType(boolean transientComponent) { this.transientComponent = transientComponent; }

    public static <T> Builder<T> builder() { return new Builder<>(); }
    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id == null ? "DataComponentType" : id.toString();
    }

    public static class Builder<T> {
        private boolean transientComponent = true;
        public Builder<T> persistent(Object codec) { transientComponent = false; return this; }
        public DataComponentType<T> build() { return new DataComponentType<>(transientComponent); }
    }
}

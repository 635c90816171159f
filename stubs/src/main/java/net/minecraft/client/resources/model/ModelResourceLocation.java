// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model id with a variant (block state properties, or "inventory"). */
public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static final String INVENTORY_VARIANT = "inventory";
    public static final String STANDALONE_VARIANT = "standalone";

    public static ModelResourceLocation vanilla(String path, String variant) { return new ModelResourceLocation(ResourceLocation.withDefaultNamespace(path), variant); }
    public static ModelResourceLocation inventory(ResourceLocation id) { return new ModelResourceLocation(id, INVENTORY_VARIANT); }
    public static ModelResourceLocation standalone(ResourceLocation id) { return new ModelResourceLocation(id, STANDALONE_VARIANT); }
    @Override public String toString() { return id + "#" + variant; }
}

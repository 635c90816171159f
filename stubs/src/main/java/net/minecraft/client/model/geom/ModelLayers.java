// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** The vanilla model layers (those the mod reads). */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("player"), "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("player"), "outer_armor");
    public static final ModelLayerLocation DOLPHIN = main("dolphin");
    public static final ModelLayerLocation SHULKER = main("shulker");
    public static final ModelLayerLocation ENDERMITE = main("endermite");
    public static final ModelLayerLocation ENDERMAN = main("enderman");
    public static final ModelLayerLocation ZOMBIE = main("zombie");

    /**
     * This stub only builds the location, unlike Minecraft's ModelLayers, which also records each
     * one in a set of all layers and throws on a duplicate.
     */
    private static ModelLayerLocation main(String name) { return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(name), "main"); }
}

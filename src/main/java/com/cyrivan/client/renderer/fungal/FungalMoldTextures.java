/*
 * Builds and caches a copy of the mycelium texture cut to the shape of another texture, for use as
 * a mold overlay. Each source texture is keyed by its string form, and the result is registered as
 * a dynamic texture under a derived id. A source whose build fails goes into a failed set and is
 * not retried until clear runs. New builds stop once cached and failed entries together reach the
 * entry limit, or when FungalRenderResources refuses the image for this tick.
 */
package com.cyrivan.client.renderer.fungal;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Bounded cache of mycelium textures masked to the alpha of a source texture. */
public final class FungalMoldTextures {
    private static final ResourceLocation MOLD =
            ResourceLocation.withDefaultNamespace("textures/block/mycelium_top.png");
    /**
     * Obtained from FungalRenderResources so that FungalRenderResources.clear also empties it.
     */
    private static final Map<String, ResourceLocation> CACHE = FungalRenderResources.newCache();
    private static final HashSet<ResourceLocation> FAILED = new HashSet<>();

    private FungalMoldTextures() {}

    public static ResourceLocation texture(ResourceLocation original) {
        ResourceLocation cached = CACHE.get(original.toString());
        if (cached != null) return cached;
        // canGenerate is checked last because a granted call uses up one of the per-tick image
        // slots.
        if (FAILED.contains(original) || CACHE.size() + FAILED.size() >= FungalTextureBudget.MAX_ENTRIES
                || !FungalRenderResources.canGenerate()) return null;
        try (NativeImage source = FungalTextureBudget.readBounded(original);
             NativeImage mold = FungalTextureBudget.readBounded(MOLD)) {
            // readBounded returns null for a missing resource. An oversized image throws
            // OversizedTexture, which the catch below handles.
            if (source == null || mold == null) { FAILED.add(original); return null; }
            NativeImage masked = new NativeImage(source.getWidth(), source.getHeight(), false);
            DynamicTexture texture;
            try {
                for (int y = 0; y < source.getHeight(); y++)
                    for (int x = 0; x < source.getWidth(); x++) {
                        // The mold is tiled with modulo. For a 64x64 source and a 16x16 mold,
                        // pixel (20, 5) reads mold pixel (4, 5).
                        int color = mold.getPixelRGBA(x % mold.getWidth(), y % mold.getHeight());
                        masked.setPixelRGBA(x, y, FungalSkinBlend.maskedMold(source.getPixelRGBA(x, y), color));
                    }
                texture = new DynamicTexture(masked);
            } catch (RuntimeException e) { masked.close(); throw e; }
            // The id mirrors the source id. For example, minecraft:textures/entity/zombie.png
            // becomes cyrivan:generated/infection_mold/minecraft/textures/entity/zombie.png.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cyrivan",
                    "generated/infection_mold/" + original.getNamespace() + "/" + original.getPath());
            try {
                Minecraft.getInstance().getTextureManager().register(id, texture);
            } catch (RuntimeException e) { texture.close(); throw e; }
            // Tracking the id lets FungalRenderResources.clear release it and counts it toward
            // MAX_GENERATED.
            FungalRenderResources.track(id);
            CACHE.put(original.toString(), id);
            return id;
        } catch (IOException | RuntimeException ignored) {
            FAILED.add(original);
            return null;
        }
    }

    public static void clear() {
        // release frees each texture in the texture manager and stops tracking it.
        for (ResourceLocation id : CACHE.values()) FungalRenderResources.release(id);
        CACHE.clear(); FAILED.clear();
    }
}

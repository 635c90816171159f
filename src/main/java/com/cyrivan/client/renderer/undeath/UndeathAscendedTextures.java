/*
 * Generates and registers per-pixel recoloured copies of entity textures (ascended, decayed or
 * soul), returning the new location or the original when generation is refused. Each request is
 * cached by source and variant, and a source that fails once is kept in a failure set that blocks
 * all its variants. Work is limited by an entry cap, two uploads per game tick, a per-image pixel
 * limit and a total retained-pixel budget. A resource reload calls clear, which releases the
 * registered textures, resets the render type caches and resets all counters.
 */
package com.cyrivan.client.renderer.undeath;

import com.cyrivan.game.undeath.UndeathAscensionPolicy;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

public final class UndeathAscendedTextures {
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_PIXELS = 1024 * 1024;
    private static final int MAX_TOTAL_PIXELS = 4 * 1024 * 1024;
    private enum Variant { ASCENDED, DECAYED, SOUL }
    private record Key(ResourceLocation source, Variant variant) {
    }

    private static final Map<Key, ResourceLocation> CACHE = new HashMap<>();
    /**
     * Holds sources only, not variants, so one failed variant makes every variant of that source
     * return the original.
     */
    private static final HashSet<ResourceLocation> FAILED = new HashSet<>();
    /**
     * Sum of width times height of every cached texture, checked against MAX_TOTAL_PIXELS; a 64x64
     * skin adds 4096, so the budget admits 1024 of them, though MAX_ENTRIES stops growth first.
     */
    private static int retainedPixels;
    private static int uploads;
    /**
     * Starts below any real game time, so the first call always resets the upload counter.
     */
    private static long uploadTick = Long.MIN_VALUE;

    private UndeathAscendedTextures() {
    }

    public static ResourceLocation texture(ResourceLocation original) {
        return texture(original, Variant.ASCENDED);
    }

    public static ResourceLocation decayedTexture(ResourceLocation original) {
        return texture(original, Variant.DECAYED);
    }

    public static ResourceLocation soulTexture(ResourceLocation original) {
        return texture(original, Variant.SOUL);
    }

    private static ResourceLocation texture(ResourceLocation original, Variant variantType) {
        Key key = new Key(original, variantType);
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        // Cached and failed entries share the 64-entry cap; after it, uncached requests return the
        // original but are not recorded as failed.
        if (FAILED.contains(original) || CACHE.size() + FAILED.size() >= MAX_ENTRIES) {
            return original;
        }

        Minecraft mc = Minecraft.getInstance();
        // Without a level there is no game time for the rate limit, so nothing is generated.
        if (mc.level == null) {
            return original;
        }
        // At most two texture uploads per game tick
        long tick = mc.level.getGameTime();
        if (tick != uploadTick) {
            uploadTick = tick;
            uploads = 0;
        }
        if (uploads >= 2) {
            return original;
        }
        // The slot is used before reading, so attempts that then fail still count toward the two
        // per tick.
        uploads++;

        // try-with-resources closes the decoded source once the recoloured copy has been made.
        try (NativeImage source = read(original)) {
            if (source == null || !allows(source.getWidth(), source.getHeight())) {
                FAILED.add(original);
                return original;
            }
            int pixels = source.getWidth() * source.getHeight();
            if (retainedPixels + pixels > MAX_TOTAL_PIXELS) {
                FAILED.add(original);
                return original;
            }
            NativeImage variant = source.mappedCopy(color -> switch (variantType) {
                case ASCENDED -> UndeathAscensionPolicy.invertRgb(color);
                case DECAYED -> UndeathSkinBlend.decayRgb(color);
                case SOUL -> UndeathSkinBlend.soulRgb(color);
            });
            DynamicTexture texture;
            // If the texture can't be built, the copy is closed here before the outer catch
            // records the failure.
            try {
                texture = new DynamicTexture(variant);
            } catch (RuntimeException failure) {
                variant.close();
                throw failure;
            }
            // For example, minecraft:textures/entity/zombie.png as DECAYED becomes
            // cyrivan:generated/decayed/minecraft/textures/entity/zombie.png.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "cyrivan",
                    "generated/" + variantType.name().toLowerCase(Locale.ROOT) + "/" + original.getNamespace() + "/" + original.getPath());
            // Registration failure closes the texture, which owns the copy.
            try {
                mc.getTextureManager().register(id, texture);
            } catch (RuntimeException failure) {
                texture.close();
                throw failure;
            }
            CACHE.put(key, id);
            retainedPixels += pixels;
            return id;
        } catch (IOException | RuntimeException failure) {
            FAILED.add(original);
            return original;
        }
    }

    /**
     * Rejects empty images and anything over 1024x1024 pixels; 1024x1024 passes, 1024x1025 does
     * not. The long product avoids int overflow on huge header sizes.
     */
    private static boolean allows(int width, int height) {
        return width > 0 && height > 0 && (long) width * height <= MAX_PIXELS;
    }

    private static NativeImage read(ResourceLocation original) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        Optional<Resource> resource = mc.getResourceManager().getResource(original);
        if (resource.isPresent()) {
            // Animated textures return null, so they are marked failed and never recoloured.
            if (resource.get().metadata().getSection(AnimationMetadataSection.SERIALIZER).isPresent()) {
                return null;
            }
            // Check the image header dimensions before decoding the whole image
            try (InputStream stream = resource.get().open();
                 MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(stream)) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                if (!readers.hasNext()) {
                    return null;
                }
                ImageReader reader = readers.next();
                try {
                    // Only the header is read to get the size, so oversized images are rejected
                    // without decoding their pixels.
                    reader.setInput(input, true, true);
                    if (!allows(reader.getWidth(0), reader.getHeight(0))) {
                        return null;
                    }
                } finally {
                    reader.dispose();
                }
            }
            // The resource is opened a second time because the header check consumed the first
            // stream.
            try (InputStream stream = resource.get().open()) {
                return NativeImage.read(stream);
            }
        }

        // Sources not in the resource manager fall back to an already-registered DynamicTexture.
        // Its pixels are copied because the caller closes whatever read returns.
        AbstractTexture texture = mc.getTextureManager().getTexture(original);
        if (texture instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
            NativeImage pixels = dynamic.getPixels();
            return allows(pixels.getWidth(), pixels.getHeight()) ? pixels.mappedCopy(color -> color) : null;
        }
        return null;
    }

    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
    }

    public static void clear() {
        // Render types are cleared first because they refer to the generated ids released just
        // below.
        UndeathAscendedRenderTypes.clear();
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation id : CACHE.values()) {
            textures.release(id);
        }
        CACHE.clear();
        FAILED.clear();
        retainedPixels = 0;
        uploads = 0;
        uploadTick = Long.MIN_VALUE;
    }
}

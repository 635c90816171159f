/*
 * Builds a second texture from the vanilla enderman eyes by passing every pixel through
 * EndEyeColor.neutralMask and registering the result under a generated location. get does this
 * work on first use and afterwards answers from two static flags. Once the mask is registered it
 * returns the mask location; after any failure it returns the vanilla location, so a failure is
 * not retried on every call. The reload listener releases the mask and clears both flags, so the
 * next get rebuilds it from the reloaded resources.
 */
package com.cyrivan.client.renderer.player;

import com.cyrivan.CyriVan;
import com.cyrivan.game.end.EndEyeColor;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Builds a recolourable mask from the vanilla Enderman eye texture. */
public final class EndermanEyeTexture {
    private static final ResourceLocation SOURCE = ResourceLocation.withDefaultNamespace(
            "textures/entity/enderman/enderman_eyes.png");
    private static final ResourceLocation MASK = ResourceLocation.fromNamespaceAndPath(
            "cyrivan", "generated/enderman_eyes");
    /**
     * Caps the source at 1,048,576 pixels; a larger image makes get fall back to the vanilla
     * texture.
     */
    private static final long MAX_SOURCE_PIXELS = 1024L * 1024L;
    private static boolean ready;
    private static boolean failed;

    private EndermanEyeTexture() {
    }

    public static ResourceLocation get() {
        if (ready) return MASK;
        // A failed attempt keeps answering with the vanilla texture until a resource reload clears
        // the flag.
        if (failed) return SOURCE;

        Minecraft mc = Minecraft.getInstance();
        try {
            Resource resource = mc.getResourceManager().getResource(SOURCE)
                    .orElseThrow(() -> new IOException("Missing Enderman eyes"));
            // Checks the image dimensions before decoding the whole image.
            try (InputStream input = resource.open();
                 MemoryCacheImageInputStream imageInput = new MemoryCacheImageInputStream(input)) {
                // ImageIO picks a reader by probing the stream; if none matches, the bytes are in
                // no format it can read.
                Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInput);
                if (!readers.hasNext()) {
                    throw new IOException("Invalid Enderman eye image");
                }
                ImageReader reader = readers.next();
                try {
                    // Seek-forward-only and ignore-metadata mode let the size query read just the
                    // header.
                    reader.setInput(imageInput, true, true);
                    // The width is widened to long so the product cannot overflow int; for example
                    // 2048 x 1024 = 2,097,152 is over the cap.
                    if ((long) reader.getWidth(0) * reader.getHeight(0) > MAX_SOURCE_PIXELS) {
                        throw new IOException("Oversized Enderman eye image");
                    }
                } finally {
                    // Frees the reader whether or not the size check throws.
                    reader.dispose();
                }
            }

            // Opens the resource again because the header check used up the first stream.
            try (InputStream input = resource.open();
                 NativeImage source = NativeImage.read(input)) {
                NativeImage mask = source.mappedCopy(EndEyeColor::neutralMask);
                DynamicTexture texture;
                // Until the texture owns the mask, the mask has to be closed here on failure;
                // after that, closing the texture frees it.
                try {
                    texture = new DynamicTexture(mask);
                } catch (RuntimeException failure) {
                    mask.close();
                    throw failure;
                }
                try {
                    mc.getTextureManager().register(MASK, texture);
                } catch (RuntimeException failure) {
                    texture.close();
                    throw failure;
                }
                // Set only once registration has succeeded, so a half-built texture is never
                // reported as ready.
                ready = true;
                return MASK;
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures from decoding or registration are caught too, so get always returns
            // a usable location.
            failed = true;
            CyriVan.LOGGER.warn("Could not prepare recolourable Enderman eyes", e);
            return SOURCE;
        }
    }

    /** Forces the mapped mask to match the reloaded vanilla source texture. */
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // Only a registered mask is released.
            if (ready) {
                Minecraft.getInstance().getTextureManager().release(MASK);
            }
            ready = false;
            // Clearing failed as well gives a new attempt after a reload even if the last one
            // failed.
            failed = false;
        });
    }
}

/*
 * Loads textures only when their headers report at most 256x256 pixels. readBounded opens the
 * resource twice. The first read parses just the header through ImageIO, and the second decodes
 * the image with NativeImage. A missing resource yields null, and an oversized one throws
 * OversizedTexture. MAX_ENTRIES is the combined cached-plus-failed limit used by
 * FungalMoldTextures.
 */
package com.cyrivan.client.renderer.fungal;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Checks texture dimensions before the full image is decoded. */
public final class FungalTextureBudget {
    public static final int MAX_ENTRIES = 128;
    public static final int MAX_PIXELS = 256 * 256;

    private FungalTextureBudget() {}

    public static boolean allowsImage(int width, int height) {
        // The long product avoids int overflow. Both 256x256 and 512x128 pass, but 257x256 does
        // not.
        return width > 0 && height > 0 && (long) width * height <= MAX_PIXELS;
    }

    /** Reads only the image header to check its dimensions. */
    public static boolean headerWithinBudget(InputStream stream) throws IOException {
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(stream)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            // Streams that no ImageIO reader recognises fail as IOException.
            if (!readers.hasNext()) throw new IOException("Unsupported image header");
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignore-metadata let the reader stop after the header.
                reader.setInput(input, true, true);
                return allowsImage(reader.getWidth(0), reader.getHeight(0));
            } finally {
                // The reader is disposed even when reading the size fails.
                reader.dispose();
            }
        }
    }

    /**
     * Extends IOException, so callers catching IOException also handle oversized textures.
     */
    public static final class OversizedTexture extends IOException {}

    public static NativeImage readBounded(ResourceLocation texture) throws IOException {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(texture);
        if (resource.isEmpty()) return null;
        try (InputStream header = resource.get().open()) {
            if (!headerWithinBudget(header)) throw new OversizedTexture();
        }
        // The resource is reopened because the header check consumed the first stream.
        try (InputStream stream = resource.get().open()) { return NativeImage.read(stream); }
    }
}

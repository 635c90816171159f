/*
 * Keeps per-player dynamic textures for a main and a particle image, registered with Minecraft's
 * texture manager under ids built from a prefix and the player's UUID. update rebuilds both
 * textures and closes the ones it replaces. remove and reset close textures and drop them from all
 * four maps. The static helpers turn a row-major ARGB array into a square RGBA NativeImage; PNG
 * export uses the same path.
 */
package com.cyrivan.client.customization;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class DynamicPixelTextureSet {
    private final String mainPathPrefix;
    private final String particlePathPrefix;
    private final Map<UUID, DynamicTexture> mainTextures = new HashMap<>();
    private final Map<UUID, DynamicTexture> particleTextures = new HashMap<>();
    private final Map<UUID, ResourceLocation> mainTextureIds = new HashMap<>();
    private final Map<UUID, ResourceLocation> particleTextureIds = new HashMap<>();

    public DynamicPixelTextureSet(String mainPathPrefix, String particlePathPrefix) {
        this.mainPathPrefix = mainPathPrefix;
        this.particlePathPrefix = particlePathPrefix;
    }

    public void update(UUID playerId, int[] mainPixels, int mainSize, int[] particlePixels, int particleSize) {
        // A null player or empty main pixels clears that player's textures instead. Null particle
        // pixels still register a fully transparent particle texture.
        if (playerId == null || mainPixels == null || mainPixels.length == 0) {
            remove(playerId);
            return;
        }

        register(playerId, mainPixels, mainSize, mainPathPrefix, mainTextures, mainTextureIds);
        register(playerId, particlePixels, particleSize, particlePathPrefix, particleTextures, particleTextureIds);
    }

    public void remove(UUID playerId) {
        close(mainTextures.remove(playerId));
        close(particleTextures.remove(playerId));
        mainTextureIds.remove(playerId);
        particleTextureIds.remove(playerId);
    }

    public void reset() {
        for (DynamicTexture texture : mainTextures.values()) {
            close(texture);
        }
        for (DynamicTexture texture : particleTextures.values()) {
            close(texture);
        }
        mainTextures.clear();
        particleTextures.clear();
        mainTextureIds.clear();
        particleTextureIds.clear();
    }

    public ResourceLocation mainTextureId(UUID playerId) {
        return mainTextureIds.get(playerId);
    }

    public ResourceLocation particleTextureId(UUID playerId) {
        return particleTextureIds.get(playerId);
    }

    public static void exportPng(int[] pixels, int size, Path path) throws IOException {
        // The image is closed in finally even when creating directories or writing fails.
        NativeImage image = buildImage(pixels, size);
        try {
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            image.writeToFile(path);
        } finally {
            image.close();
        }
    }

    public static NativeImage buildImage(int[] pixels, int size) {
        // Every pixel is set below, so the image's initial contents do not matter.
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, size, size, false);
        int[] safePixels = pixels == null ? new int[0] : pixels;

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int index = x + y * size;
                // Short arrays are padded with transparent 0 and extra elements are ignored: size
                // 16 with 200 values leaves indices 200 to 255 clear.
                int argb = index < safePixels.length ? safePixels[index] : 0;
                image.setPixelRGBA(x, y, argbToAbgr(argb));
            }
        }

        return image;
    }

    private void register(
            UUID playerId,
            int[] pixels,
            int size,
            String pathPrefix,
            Map<UUID, DynamicTexture> textures,
            Map<UUID, ResourceLocation> ids
    ) {
        // The old texture is closed before the new one is built, so a player never holds two.
        DynamicTexture previous = textures.remove(playerId);
        close(previous);

        DynamicTexture texture = new DynamicTexture(buildImage(pixels, size));
        // For example cyrivan:<prefix>/<uuid>; the id is stable per player, so re-registering
        // replaces the texture.
        ResourceLocation textureId = ResourceLocation.fromNamespaceAndPath("cyrivan", pathPrefix + "/" + playerId);
        // Registering under an existing id replaces the texture manager's entry, and the maps then
        // point at the new texture.
        Minecraft.getInstance().getTextureManager().register(textureId, texture);
        textures.put(playerId, texture);
        ids.put(playerId, textureId);
    }

    private static void close(DynamicTexture texture) {
        if (texture != null) {
            texture.close();
        }
    }

    /**
     * Inverse of the importer's conversion: 0xFFFF0000, opaque red in ARGB, becomes 0xFF0000FF for
     * NativeImage.
     */
    private static int argbToAbgr(int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        int red = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int blue = argb & 0xFF;
        return (alpha << 24) | (blue << 16) | (green << 8) | red;
    }
}

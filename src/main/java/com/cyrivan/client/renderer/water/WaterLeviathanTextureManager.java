/*
 * Chooses the texture used to draw a water leviathan. Preset appearances map to one of the three
 * preset textures supplied by the caller. Custom appearances get a recoloured copy of their base
 * pattern's texture, with pixel edits painted over it, registered as a dynamic texture and cached
 * per player. textureFor rebuilds only when the stored appearance differs from the current one,
 * closing the replaced texture first, while reset and retainCustomTextures release entries in
 * bulk. Source pixels are read in NativeImage's ABGR order and appearance colours are ARGB, so the
 * helper methods convert between the two. The cache is an unsynchronized static HashMap shared by
 * every method.
 */
package com.cyrivan.client.renderer.water;

import com.cyrivan.CyriVan;
import com.cyrivan.game.water.form.WaterLeviathanAppearance;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

/** Creates cached per-player dynamic textures only after a custom appearance changes. */
final class WaterLeviathanTextureManager {
    /**
     * Keyed by player id; each entry owns its DynamicTexture, which is closed whenever the entry
     * is removed or replaced.
     */
    private static final Map<UUID, CachedTexture> CUSTOM_TEXTURES = new HashMap<>();

    private WaterLeviathanTextureManager() {}

    /**
     * Non-custom appearances drop any cached texture and return a preset. A custom appearance
     * equal to the cached one reuses the cached id; otherwise a new texture is built. If building
     * fails, the base pattern's preset is returned and nothing is cached, so the next call tries
     * again.
     */
    static ResourceLocation textureFor(
            UUID playerId,
            WaterLeviathanAppearance appearance,
            ResourceLocation blue,
            ResourceLocation abyss,
            ResourceLocation pale
    ) {
        // A null appearance falls back to the blue preset. The name is replaced before the
        // appearance is compared with, or stored in, the cache.
        WaterLeviathanAppearance safe = appearance == null
                ? WaterLeviathanAppearance.preset("blue")
                : appearance.withName("");
        if (!safe.custom()) {
            remove(playerId);
            return presetTexture(safe.variant(), blue, abyss, pale);
        }
        CachedTexture cached = CUSTOM_TEXTURES.get(playerId);
        if (cached != null && cached.appearance().equals(safe)) return cached.textureId();
        // The stale texture is closed before the rebuild, so a failed build leaves no entry
        // behind.
        remove(playerId);
        // Custom textures start from the base pattern, not from the variant used for presets.
        ResourceLocation source = presetTexture(safe.basePattern(), blue, abyss, pale);
        ResourceLocation generated = createCustomTexture(playerId, source, safe);
        return generated == null ? source : generated;
    }

    static void reset() {
        for (CachedTexture cached : CUSTOM_TEXTURES.values()) cached.texture().close();
        CUSTOM_TEXTURES.clear();
    }

    /**
     * A null set is treated as empty, which releases every cached texture.
     */
    static void retainCustomTextures(Set<UUID> activeCustomPlayers) {
        Set<UUID> safe = activeCustomPlayers == null ? Set.of() : activeCustomPlayers;
        // Release textures of players that no longer use a custom appearance.
        for (UUID playerId : List.copyOf(CUSTOM_TEXTURES.keySet())) {
            if (!safe.contains(playerId)) remove(playerId);
        }
    }

    /**
     * Reads the source image, recolours each pixel, then applies pixel edits. The result is
     * registered under cyrivan:dynamic/water_leviathan/<player id> and cached. Returns null if the
     * source resource is missing or if any IO or runtime failure occurs.
     */
    private static ResourceLocation createCustomTexture(
            UUID playerId,
            ResourceLocation source,
            WaterLeviathanAppearance appearance
    ) {
        // The source image is closed by try-with-resources; the generated image is handed to the
        // DynamicTexture.
        try (NativeImage original = readTexture(source)) {
            if (original == null) return null;
            NativeImage generated = new NativeImage(original.getWidth(), original.getHeight(), false);
            for (int y = 0; y < original.getHeight(); y++) {
                for (int x = 0; x < original.getWidth(); x++) {
                    generated.setPixelRGBA(x, y, recolor(original.getPixelRGBA(x, y), appearance));
                }
            }
            for (WaterLeviathanAppearance.PixelEdit edit : appearance.pixelEdits()) {
                // Edits past the right or bottom edge are skipped.
                if (edit.x() < generated.getWidth() && edit.y() < generated.getHeight()) {
                    // Edit colours are ARGB and must be swapped to ABGR before being written.
                    generated.setPixelRGBA(edit.x(), edit.y(), argbToAbgr(edit.color()));
                }
            }
            DynamicTexture texture = new DynamicTexture(generated);
            ResourceLocation textureId = ResourceLocation.fromNamespaceAndPath(
                    "cyrivan",
                    "dynamic/water_leviathan/" + playerId
            );
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
            CUSTOM_TEXTURES.put(playerId, new CachedTexture(appearance, textureId, texture));
            return textureId;
        } catch (IOException | RuntimeException exception) {
            CyriVan.LOGGER.warn("Unable to create custom leviathan texture for {}", playerId, exception);
            return null;
        }
    }

    /**
     * For example, opaque white gives glowWeight 1 and hideWeight 1, so the pixel becomes
     * glowColor scaled by shade 1.12 (clamped from 1.53). Mid grey 128 (0.502) gives glowWeight 0,
     * hideWeight 0.88 and shade about 1.01, so it becomes mostly hideColor.
     */
    static int recolor(int sourceAbgr, WaterLeviathanAppearance appearance) {
        int alpha = alpha(sourceAbgr);
        // Nearly transparent pixels are returned unchanged.
        if (alpha <= 4) return sourceAbgr;
        float red = red(sourceAbgr) / 255.0F;
        float green = green(sourceAbgr) / 255.0F;
        float blue = blue(sourceAbgr) / 255.0F;
        float maximum = Math.max(red, Math.max(green, blue));
        float minimum = Math.min(red, Math.min(green, blue));
        // Rec. 709 luma weights.
        float luminance = red * 0.2126F + green * 0.7152F + blue * 0.0722F;
        // HSV-style saturation; the guard avoids dividing by zero on black pixels.
        float saturation = maximum <= 0.001F ? 0.0F : (maximum - minimum) / maximum;

        // Bright pixels take the glow colour; dull, unsaturated ones mostly keep the body colours.
        float glowWeight = Mth.clamp((maximum - 0.72F) / 0.20F, 0.0F, 1.0F);
        if (saturation < 0.18F && maximum < 0.82F) glowWeight *= 0.20F;
        float hideWeight = Mth.clamp((luminance - 0.08F) / 0.48F, 0.0F, 1.0F);

        // hideWeight blends from scaleColor at dark pixels toward hideColor at bright ones; glow
        // is then layered on top.
        int organic = mixRgb(appearance.scaleColor(), appearance.hideColor(), hideWeight);
        int colored = mixRgb(organic, appearance.glowColor(), glowWeight);
        // Darker source pixels darken the result; luminance 1 would give 1.53, which is capped at
        // 1.12.
        float shade = Mth.clamp(0.48F + luminance * 1.05F, 0.28F, 1.12F);
        return abgr(
                alpha,
                Mth.clamp(Math.round(rgbRed(colored) * shade), 0, 255),
                Mth.clamp(Math.round(rgbGreen(colored) * shade), 0, 255),
                Mth.clamp(Math.round(rgbBlue(colored) * shade), 0, 255)
        );
    }

    private static ResourceLocation presetTexture(
            String pattern,
            ResourceLocation blue,
            ResourceLocation abyss,
            ResourceLocation pale
    ) {
        // Any pattern other than abyss or pale, after sanitizing, maps to blue.
        return switch (WaterLeviathanAppearance.sanitizeBasePattern(pattern)) {
            case "abyss" -> abyss;
            case "pale" -> pale;
            default -> blue;
        };
    }

    /**
     * Returns null when the resource does not exist; the stream is always closed.
     */
    private static NativeImage readTexture(ResourceLocation texture) throws IOException {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(texture);
        if (resource.isEmpty()) return null;
        try (InputStream stream = resource.get().open()) {
            return NativeImage.read(stream);
        }
    }

    /**
     * Null ids are ignored.
     */
    private static void remove(UUID playerId) {
        CachedTexture cached = playerId == null ? null : CUSTOM_TEXTURES.remove(playerId);
        if (cached != null) cached.texture().close();
    }

    /**
     * Interpolates each RGB channel linearly and forces alpha to 0xFF. An amount of 0 returns the
     * first colour and 1 returns the second.
     */
    private static int mixRgb(int first, int second, float amount) {
        float safe = Mth.clamp(amount, 0.0F, 1.0F);
        return 0xFF000000
                | (Mth.clamp(Math.round(Mth.lerp(safe, rgbRed(first), rgbRed(second))), 0, 255) << 16)
                | (Mth.clamp(Math.round(Mth.lerp(safe, rgbGreen(first), rgbGreen(second))), 0, 255) << 8)
                | Mth.clamp(Math.round(Mth.lerp(safe, rgbBlue(first), rgbBlue(second))), 0, 255);
    }

    /**
     * NativeImage pixels are ABGR, so red sits in the low byte and blue in bits 16 to 23.
     */
    private static int alpha(int abgr) { return (abgr >>> 24) & 0xFF; }
    private static int red(int abgr) { return abgr & 0xFF; }
    private static int green(int abgr) { return (abgr >>> 8) & 0xFF; }
    private static int blue(int abgr) { return (abgr >>> 16) & 0xFF; }
    /**
     * Appearance colours are ARGB, so red sits in bits 16 to 23.
     */
    private static int rgbRed(int argb) { return (argb >>> 16) & 0xFF; }
    private static int rgbGreen(int argb) { return (argb >>> 8) & 0xFF; }
    private static int rgbBlue(int argb) { return argb & 0xFF; }

    private static int abgr(int alpha, int red, int green, int blue) {
        return alpha << 24 | blue << 16 | green << 8 | red;
    }

    /**
     * For example, 0x80FF0000 (half-alpha red) becomes 0x800000FF.
     */
    private static int argbToAbgr(int argb) {
        return abgr(
                argb >>> 24 & 0xFF,
                argb >>> 16 & 0xFF,
                argb >>> 8 & 0xFF,
                argb & 0xFF
        );
    }

    /**
     * Keeps the appearance the texture was built from, so later calls can tell whether it is still
     * current.
     */
    private record CachedTexture(
            WaterLeviathanAppearance appearance,
            ResourceLocation textureId,
            DynamicTexture texture
    ) {}
}

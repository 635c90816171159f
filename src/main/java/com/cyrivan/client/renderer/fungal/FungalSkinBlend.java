/*
 * Pixel math for fungal growth over skins, on packed ints with alpha in the top byte. step maps an
 * age to a growth stage, and opacity gives a per-pixel coverage for that stage from hashed 3x3
 * patches. blend mixes mold into a skin pixel, and maskedMold shapes the mold by the source alpha.
 */
package com.cyrivan.client.renderer.fungal;

/** Pixel blending for fungal growth over skin textures. */
public final class FungalSkinBlend {
    public static final int STEPS = 64;
    public static final float MAX_OPACITY = 0.60F;

    private FungalSkinBlend() {}

    public static int step(int age) {
        // Age is clamped to 0 to 6000 and scaled to 0 to 64. For example, age 3000 gives 32.
        return Math.clamp(age, 0, 6000) * STEPS / 6000;
    }

    public static float opacity(int step, int x, int y, int seed) {
        float progress = Math.clamp(step, 0, STEPS) / (float) STEPS;
        int patch = hash(x / 3, y / 3, seed);
        // Each 3x3 patch gets a birth point in 0 to 0.85 and then fills over the next 0.15 of
        // progress, so at full progress every patch has full growth. Example: birth 0.4 at
        // progress 0.475 gives growth 0.5.
        float birth = (patch & 0xFFFF) / 65535.0F * 0.85F;
        float growth = Math.clamp((progress - birth) / 0.15F, 0.0F, 1.0F);
        // One hashed pixel in eight keeps full strength, and the rest get 0.72.
        float vein = (hash(x, y, seed) & 7) == 0 ? 1.0F : 0.72F;
        return growth * MAX_OPACITY * vein;
    }

    private static int hash(int x, int y, int seed) {
        int value = seed ^ x * 0x45D9F3B ^ y * 0x119DE1F3;
        value ^= value >>> 16; value *= 0x45D9F3B; return value ^ value >>> 16;
    }

    public static int blend(int skin, int mold, float opacity) {
        // Fully transparent skin pixels are returned unchanged, and alpha is always kept.
        if (skin >>> 24 == 0) return skin;
        int result = skin & 0xFF000000;
        float amount = Math.clamp(opacity, 0.0F, MAX_OPACITY);
        for (int shift = 0; shift < 24; shift += 8) {
            int original = skin >>> shift & 0xFF;
            int fungus = mold >>> shift & 0xFF;
            // Each low byte is interpolated separately. For original 100, fungus 200 and amount
            // 0.5, the result is 150.
            result |= Math.round(original + (fungus - original) * amount) << shift;
        }
        return result;
    }

    /** Takes the mold's RGB, with the product of both alphas as the new alpha. */
    public static int maskedMold(int original, int mold) {
        // For alphas 255 and 128, the result alpha is 128. A zero alpha yields a fully zero pixel.
        int alpha = (original >>> 24) * (mold >>> 24) / 255;
        return alpha == 0 ? 0 : mold & 0x00FFFFFF | alpha << 24;
    }
}

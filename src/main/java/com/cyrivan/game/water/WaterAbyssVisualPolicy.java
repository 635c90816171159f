/*
 * Turns a viewer's eye depth below sea level into fog distances, fog colour and a sediment
 * particle count for the abyss dimension. Water-aligned viewers get longer visibility and brighter
 * colours.
 */
package com.cyrivan.game.water;

import net.minecraft.resources.ResourceLocation;

public final class WaterAbyssVisualPolicy {
    public static final ResourceLocation DIMENSION_ID =
            ResourceLocation.fromNamespaceAndPath("cyrivan", "watery_abyss");

    public static final int SEDIMENT_TICK_INTERVAL = 4;

    private WaterAbyssVisualPolicy() {
    }

    /**
     * The depth fraction uses at least 64 blocks of range. With sea level 63 and minimum Y -64 the
     * range is 127. An eye at Y 0 is 63 blocks below sea level, giving depth 0.496, a smoothstep
     * weight of 0.494 and, for aligned viewers, a far distance of about 60.4.
     */
    public static MurkProfile profile(double eyeY, int seaLevel, int minimumY, boolean waterAligned) {
        double belowSea = Math.max(0.0D, seaLevel - eyeY);
        double maxDepth = Math.max(64.0D, seaLevel - minimumY);
        float depth = clamp((float) (belowSea / maxDepth));
        // Smoothstep easing of the depth fraction.
        float weight = depth * depth * (3.0F - 2.0F * depth);

        if (waterAligned) {
            return new MurkProfile(
                    0.18F,
                    lerp(weight, 96.0F, 24.0F),
                    lerp(weight, 0.070F, 0.018F),
                    lerp(weight, 0.235F, 0.065F),
                    lerp(weight, 0.285F, 0.085F),
                    1,
                    depth);
        }
        return new MurkProfile(
                0.05F,
                lerp(weight, 34.0F, 6.0F),
                lerp(weight, 0.035F, 0.006F),
                lerp(weight, 0.105F, 0.018F),
                lerp(weight, 0.120F, 0.022F),
                depth > 0.45F ? 2 : 1,
                depth);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static float lerp(float amount, float start, float end) {
        return start + (end - start) * amount;
    }

    public record MurkProfile(float nearDistance,
                              float farDistance,
                              float red,
                              float green,
                              float blue,
                              int sedimentParticles,
                              float depth) {
    }
}

package com.cyrivan.game.water.form;

import net.minecraft.util.Mth;

/**
 * Pure timing helpers for a Leviathan trying to move after leaving the water.
 */
public final class WaterLeviathanBeachedAnimation {

    private WaterLeviathanBeachedAnimation() {
    }

    /** Returns 0 on dry land and 1 once essentially submerged. */
    public static float submerged(float waterBlend) {
        // A blend below 0.35 counts as dry. For example, 0.675 gives 0.5, and 1.0 gives 1.
        return Mth.clamp((waterBlend - 0.35F) / 0.65F, 0.0F, 1.0F);
    }

    public static float landSway(int segment, float time, float movement) {
        // The phase lags 0.42 radians per segment, so the sway travels down the body.
        float phase = time * 0.065F - segment * 0.42F;
        float effort = 0.65F + movement * 2.4F;
        float uneven = 0.72F + 0.28F * Mth.sin(time * 0.031F + 0.8F);
        return (Mth.sin(phase) + Mth.sin(phase * 0.53F + 1.3F) * 0.18F) * effort * uneven;
    }

    public static float headLift(float time, float waterBlend) {
        return (1.0F - submerged(waterBlend))
                * (1.2F + Mth.sin(time * 0.075F) * 0.8F);
    }

    public static float landPitch(int segment, float time, float movement) {
        float phase = time * 0.065F - segment * 0.42F;
        float effort = 0.9F + Mth.clamp(movement, 0.0F, 1.0F) * 1.8F;
        // The difference with the next phase step gives the pitch between neighbouring segments.
        return (Mth.sin(phase) - Mth.sin(phase + 0.42F)) * effort;
    }

    /** Air-breathing jaw motion while beached, faded out by the attack amount. */
    public static float breathingJaw(float time, float waterBlend, float attack) {
        return (1.0F - submerged(waterBlend))
                * (1.0F - attack)
                * (0.8F + Mth.sin(time * 0.075F - 0.5F) * 0.7F);
    }

    /** Folds the fins downward while resting on land, then blends back in water. */
    public static float finFold(float waterBlend) {
        return Mth.lerp(submerged(waterBlend), -18.0F, 4.0F);
    }
}

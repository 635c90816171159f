/*
 * Limb swing is a sine of the phase. Odd limbs move opposite even ones, each limb pair is offset
 * by 0.8 radians, and the swing is scaled by movement clamped to 0..1.
 */
package com.cyrivan.game.fungal.soldier;

/** Pure gait curves. */
public final class FungalSoldierGait {
    private FungalSoldierGait() {}

    public static double swing(double phase, double movement, int limb) {
        double strength = Double.isFinite(movement)
                ? Math.max(0.0, Math.min(1.0, movement)) : 0.0;
        if (!Double.isFinite(phase)) return 0.0;
        return Math.sin(phase + (limb % 2) * Math.PI + (limb / 2) * 0.8) * strength;
    }
}

/*
 * Computes how strongly dark vision should apply for a block light level, and eases the current
 * value toward that target by a tenth of the gap each tick.
 */
package com.cyrivan.game.player;

/** Live dark-vision intensity driven by light level. */
public final class DarkAdaptationPolicy {
    public static final String HUD_KEY = "dark_adaptation";

    private static final float MAX_STRENGTH = 0.90f;
    private static final float RESPONSE_PER_TICK = 0.10f;

    private DarkAdaptationPolicy() {}

    public static float target(int blockLight) {
        // Full strength at light 3 or below, none at 12 or above. Light 6 gives dark 0.667,
        // smoothstep 0.741, and target 0.667.
        float dark = Math.clamp((12.0f - blockLight) / 9.0f, 0.0f, 1.0f);
        float smoothDark = dark * dark * (3.0f - 2.0f * dark);
        return MAX_STRENGTH * smoothDark;
    }

    public static float advance(float current, float target) {
        float delta = target - current;
        if (Math.abs(delta) < 0.001f) return target;
        return current + delta * RESPONSE_PER_TICK;
    }
}

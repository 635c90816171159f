/*
 * Tuning constants and three checks for the Water encounter: one filters movement samples, one
 * adds gains to a saved attention score, and one turns attention into a chance.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/** Pure numbers for the Water wisp encounter. */
public final class WaterWispPolicy {

    public static final int ATTENTION_REQUIRED = 6;
    public static final int ATTENTION_MAX = 12;
    public static final int BLOCKS_PER_POINT = 8;
    public static final int CATCH_COOLDOWN = 200;
    public static final int RETRY_TICKS = 600;
    public static final int ENCOUNTER_COOLDOWN = 12_000;
    public static final int SEARCH_COLUMNS = 8;
    public static final int MAX_PATHS = 6;
    public static final int SAMPLE_INTERVAL = 20;

    private WaterWispPolicy() {}

    /**
     * Zero unless both points exist, 1 to 40 ticks passed and the distance lies in [0.1, 8]. For
     * example, 3 blocks gives 3.0 and 12 blocks gives 0.
     */
    public static double distance(Vec3 previous, Vec3 current, long elapsedTicks) {
        if (previous == null || current == null || elapsedTicks <= 0 || elapsedTicks > 40) {
            return 0.0;
        }
        double distance = previous.distanceTo(current);
        return Double.isFinite(distance) && distance >= 0.1 && distance <= 8.0 ? distance : 0.0;
    }

    public static int attention(int saved, long elapsed, int gained) {
        // Attention resets to zero when elapsed is negative or above 48,000. For example, saved 10
        // plus gain 5 gives 12, but with elapsed 50,000 the result is 5.
        int current = elapsed < 0 || elapsed > 48_000 ? 0 : saved;
        return Math.clamp(current + Math.clamp(gained, 0, ATTENTION_MAX), 0, ATTENTION_MAX);
    }

    public static double chance(int attention) {
        if (attention < ATTENTION_REQUIRED) {
            return 0.0;
        }
        // For example, attention 6 gives 0.24 and attention 12 gives 0.36.
        return Math.min(0.45, 0.12 + Math.clamp(attention, 0, ATTENTION_MAX) * 0.02);
    }
}

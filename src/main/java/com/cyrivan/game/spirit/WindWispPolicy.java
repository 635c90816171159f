/*
 * Pure policy arithmetic for wind wisps: a height test against sea level, an effort score for one
 * movement sample, and an attention counter kept within 0 to 12.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

public final class WindWispPolicy {
    public static final int HEIGHT_ABOVE_SEA = 24;
    public static final int EFFORT_PER_POINT = 16;
    public static final int SEARCH_COLUMNS = 8;
    public static final int MAX_ROUTES = 4;

    private WindWispPolicy() {
    }

    public static boolean highEnough(final int y, final int seaLevel) {
        // Widening to long keeps seaLevel + 24 from overflowing int.
        return y >= seaLevel + (long) HEIGHT_ABOVE_SEA;
    }

    public static double effort(
            final Vec3 previous,
            final Vec3 current,
            final long elapsedTicks
    ) {
        if (previous == null || current == null || elapsedTicks <= 0L || elapsedTicks > 40L) {
            return 0.0;
        }
        var distance = previous.distanceTo(current);
        if (!Double.isFinite(distance) || distance < 0.1 || distance > 8.0) return 0.0;
        // Climbing counts triple: a 1-block rise straight up scores 1 + 1 × 2 = 3.
        return distance + Math.max(0.0, current.y - previous.y) * 2.0;
    }

    public static int attention(final int saved, final long elapsed, final int gained) {
        // Saved attention resets to 0 when elapsed is negative or above 48000.
        var current = elapsed < 0L || elapsed > 48_000L ? 0 : Math.clamp(saved, 0, 12);
        return Math.clamp(current + Math.clamp(gained, 0, 12), 0, 12);
    }
}

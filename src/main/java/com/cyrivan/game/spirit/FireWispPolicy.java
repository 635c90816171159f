/*
 * Fire-wisp numbers and pure calculations that need no running game, only Vec3. They filter travel
 * distance samples, carry saved attention forward with a cap of 12, and decide whether an ignition
 * is outside the cooldown.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/** Quantitative Fire-wisp thresholds without Minecraft bootstrap dependencies. */
public final class FireWispPolicy {
    public static final int BLOCKS_PER_POINT = 16;
    public static final int IGNITION_COOLDOWN = 100;
    public static final int SEARCH_COLUMNS = 8;
    public static final int MAX_PATHS = 6;
    private FireWispPolicy() {}

    /**
     * Returns 0 unless the gap is 1 to 40 and the step is between 0.1 and 8; a step of 3.0 over 20
     * counts, 10.0 does not.
     */
    public static double distance(Vec3 previous, Vec3 current, long elapsed) {
        if (previous == null || current == null || elapsed <= 0L || elapsed > 40L) return 0.0;
        double distance = previous.distanceTo(current);
        return Double.isFinite(distance) && distance >= 0.1 && distance <= 8.0 ? distance : 0.0;
    }

    public static int attention(int saved, long elapsed, int gained) {
        // Attention resets when elapsed is negative or above 48000; saved 9 plus gained 5 gives
        // 14, capped at 12.
        int current = elapsed < 0L || elapsed > 48_000L ? 0 : Math.clamp(saved, 0, 12);
        return Math.clamp(current + Math.clamp(gained, 0, 12), 0, 12);
    }

    public static boolean canIgnite(boolean recorded, long elapsed) {
        // Passes with no record, a negative gap, or a gap of at least 100; a gap of 99 is refused.
        return !recorded || elapsed < 0L || elapsed >= IGNITION_COOLDOWN;
    }
}

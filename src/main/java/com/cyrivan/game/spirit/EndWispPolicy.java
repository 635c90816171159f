/*
 * Static limits and calculations for End wisp progress: how far movement between two samples
 * counts as travel, when a jump in position counts as a teleport, when a teleport can be credited
 * again, and how saved attention decays and grows.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/** Limits for End wisp travel credit, teleport cooldown, and attention decay. */
public final class EndWispPolicy {
    public static final int BLOCKS_PER_POINT = 32;

    public static final int TELEPORT_COOLDOWN = 20 * 5;

    public static final int SEARCH_COLUMNS = 8;

    public static final int MAX_ROUTES = 4;

    public static final int BLINK_INTERVAL = 20;

    public static final int MAX_BLINK_DISTANCE_SQUARED = 16;

    private EndWispPolicy() {}

    /**
     * Samples more than 40 ticks apart return 0, as do moves under 0.1 blocks or over 8 blocks.
     * For example, 9 blocks counts as nothing, not as 8.
     */
    public static double distance(Vec3 previous, Vec3 current, long ticks) {
        if (previous == null || current == null || ticks <= 0L || ticks > 40L) {
            return 0.0;
        }
        double blocks = previous.distanceTo(current);
        return Double.isFinite(blocks) && blocks >= 0.1 && blocks <= 8.0 ? blocks : 0.0;
    }

    public static boolean movedByTeleport(Vec3 before, Vec3 after) {
        if (before == null || after == null) {
            return false;
        }
        double squared = before.distanceToSqr(after);
        return Double.isFinite(squared) && squared >= 1.0D;
    }

    public static boolean canCreditTeleport(boolean recorded, long elapsedTicks) {
        return !recorded || elapsedTicks < 0L || elapsedTicks >= TELEPORT_COOLDOWN;
    }

    /**
     * Saved attention is dropped after more than 48,000 ticks or a negative gap. For example,
     * saved 10 plus gained 5 gives 15, which is clamped to 12.
     */
    public static int attention(int saved, long elapsedTicks, int gained) {
        int current = elapsedTicks < 0L || elapsedTicks > 48_000L ? 0 : Math.clamp(saved, 0, 12);
        return Math.clamp(current + Math.clamp(gained, 0, 12), 0, 12);
    }
}

package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

public final class FungalWispPolicy {
    public static final int BLOCKS_PER_POINT = 32;
    public static final int SEARCH_COLUMNS = 8;
    public static final int MAX_ROUTES = 4;

    private FungalWispPolicy() {}

    /** Accept every disposition except a preserving one. */
    public static boolean acceptsMorality(int score) {
        return !"preserving".equals(MoralityPolicy.disposition(score));
    }

    /** Measure only continuous low-speed movement and ignore teleport/spawn samples. */
    public static double distance(Vec3 previous, Vec3 current,
            long elapsedTicks) {
        // Samples more than 40 ticks apart count as a break in movement rather than one long step,
        // so they add nothing.
        if (previous == null || current == null || elapsedTicks <= 0 || elapsedTicks > 40) {
            return 0;
        }
        double blocks = previous.distanceTo(current);
        // Ignore small tracking noise and reject large jumps outright.
        if (!Double.isFinite(blocks) || blocks < 0.1 || blocks > 8) {
            return 0;
        }
        return blocks;
    }

    /** Saved attention expires after two in-game days; both parts are capped at 12. */
    public static int attention(int saved, long elapsed, int gained) {
        // A negative gap also drops saved attention. Example: saved 10 and gained 5 gives 12, not
        // 15.
        int current = elapsed >= 0L && elapsed <= 48000L ? Math.clamp(saved, 0, 12) : 0;
        return Math.clamp(current + Math.clamp(gained, 0, 12), 0, 12);
    }
}

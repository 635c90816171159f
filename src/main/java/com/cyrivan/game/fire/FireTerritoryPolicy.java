/*
 * Constants and pure helpers for fire territory: target cap, jet warning delay and radius,
 * staleness window and heat accumulation.
 */
package com.cyrivan.game.fire;

final class FireTerritoryPolicy {
    static final int MAX_TARGETS = 128;
    static final int WARNING_TICKS = 30;
    static final int STALE_TICKS = 60;
    static final double JET_RADIUS = 1.2D;

    private FireTerritoryPolicy() {
    }

    static int exposure(int previous, long elapsed, int warmup) {
        // Negative or stale gaps reset heat to 0.
        if (elapsed < 0L || elapsed > STALE_TICKS) return 0;
        return Math.min(warmup, previous + (int) Math.min(20L, elapsed));
    }

    static boolean due(long now, long deadline) {
        return now >= deadline;
    }
}

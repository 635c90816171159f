package com.cyrivan.game.world;

/**
 * Pure timing policy for the daily worship cycle.
 */
final class VillagerWorshipPolicy {
    private VillagerWorshipPolicy() {
    }

    /** Worship runs from day tick 9000 up to, but not including, 11000. */
    static boolean isWorshipTime(long excessTimeOfDay) {
        return excessTimeOfDay >= 9_000L && excessTimeOfDay < 11_000L;
    }
}

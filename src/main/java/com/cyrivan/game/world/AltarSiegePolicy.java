/*
 * Stateless helpers for an altar siege: one classifies the siege state from presence flags, and
 * the others compute capture time from the altar level.
 */
package com.cyrivan.game.world;

public final class AltarSiegePolicy {
    public enum State { NONE, ASSESSING, CAPTURING, DEFENDERS, GUARDIANS, WAITING, ABANDONED, TERRITORY_BLOCKED }

    private AltarSiegePolicy() {}

    public static State state(boolean contested, boolean attackers, boolean defenders, boolean guardians, boolean abandoned) {
        if (!contested) return State.NONE;
        // Order sets priority: missing attackers decides first, then defenders outrank guardians.
        if (!attackers) return abandoned ? State.ABANDONED : State.WAITING;
        if (defenders) return State.DEFENDERS;
        if (guardians) return State.GUARDIANS;
        return State.CAPTURING;
    }

    /**
     * Level 0 gives 90 seconds, each level adds 3, and level 30 or above hits the 180-second cap.
     */
    public static double holdSeconds(int level) { return Math.min(180.0, 90.0 + Math.max(0, level) * 3.0); }

    public static int remainingSeconds(int level, double progress) {
        double safeProgress = Double.isFinite(progress) ? Math.max(1.0, Math.min(100.0, progress)) : 1.0;
        // Progress is clamped to 1..100, and NaN or infinity counts as 1. Example: level 10 holds
        // 120 s, so progress 50.5 gives ceil(49.5 * 120 / 99) = 60.
        return (int) Math.ceil(((100.0 - safeProgress) * holdSeconds(level)) / 99.0);
    }
}

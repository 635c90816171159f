package com.cyrivan.game.world;

/** Leash and routing rules for guardians. */
public final class GuardianDefensePolicy {
    /**
     * 40 ticks is 2 seconds at 20 ticks per second. A failed route waits 80 ticks.
     */
    public static final int ROUTE_INTERVAL = 40;
    public static final int FAILED_ROUTE_INTERVAL = ROUTE_INTERVAL * 2;

    private GuardianDefensePolicy() {}

    /** Returning guardians must reach their post, while normal guardians merely leash near it. */
    public static boolean shouldReturn(boolean returning, double distanceSquared, double range) {
        // 9.0 is 3 squared, so a returning guardian stops within 3 blocks. Both comparisons use
        // squared distances.
        return returning ? distanceSquared > 9.0 : distanceSquared > range * range;
    }

    /** A living, same-level, non-immune, non-allied target within range may be pursued unless returning. */
    public static boolean canPursue(boolean alive, boolean sameLevel, boolean immune, boolean allied,
            boolean returning, double targetDistanceSquared, double homeRange) {
        return alive && sameLevel && !immune && !allied && !returning
                && targetDistanceSquared <= homeRange * homeRange;
    }

    /** Accepted routes that made progress are retried sooner than failed ones. */
    public static int routeDelay(boolean moved, double progressedSquared) {
        // 0.04 is 0.2 squared, so a route counts as progress only after moving at least 0.2
        // blocks.
        return moved && progressedSquared >= 0.04 ? ROUTE_INTERVAL : FAILED_ROUTE_INTERVAL;
    }
}

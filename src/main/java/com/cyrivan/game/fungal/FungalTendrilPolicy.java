/*
 * Tendril tuning constants plus two pure helpers: the input-lease check and the capped pull
 * velocity.
 */
package com.cyrivan.game.fungal;

import net.minecraft.world.phys.Vec3;

public final class FungalTendrilPolicy {
    public static final double RANGE = 7.0;
    public static final int INPUT_LEASE = 12;
    public static final int VISUAL_LEASE = 20;
    public static final int MAX_ACTIVE = 32;
    public static final int MAX_CANDIDATES = 24;

    private FungalTendrilPolicy() {}

    /**
     * For lastInput 100, ticks 100–112 are fresh and 113 is not; any tick before lastInput counts
     * as stale.
     */
    public static boolean fresh(int tick, int lastInput) {
        return tick >= lastInput && tick - lastInput <= INPUT_LEASE;
    }

    /**
     * The speed cap is 0.18/sqrt(mass), with mass floored at 0.65, so mass 1 gives 0.18. The
     * velocity moves 55% toward 12% of the offset, then is capped again.
     */
    public static Vec3 pull(Vec3 velocity, Vec3 toward, double mass) {
        double speed = 0.18 / Math.sqrt(Math.max(0.65, mass));
        Vec3 desired = toward.scale(0.12);
        if (desired.lengthSqr() > speed * speed) desired = desired.normalize().scale(speed);
        Vec3 blended = velocity.lerp(desired, 0.55);
        double length = blended.length();
        return length > speed ? blended.scale(speed / length) : blended;
    }
}

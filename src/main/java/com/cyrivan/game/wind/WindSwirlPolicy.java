/*
 * Counts crouch presses toward arming a wind swirl, and supplies the per-tick motion of a swirling
 * entity. An instance remembers the previous crouch state so that only new presses count. movement
 * is a stateless formula.
 */
package com.cyrivan.game.wind;

import net.minecraft.world.phys.Vec3;

public final class WindSwirlPolicy {
    public static final int REQUIRED_PRESSES = 3;
    public static final int PLAYER_DURATION = 100;
    public static final int MAX_ACTIVE = 64;
    public static final double CAST_RANGE = 12.0;

    private boolean wasCrouching;
    private int presses;

    public WindSwirlPolicy(boolean crouching) {
        wasCrouching = crouching;
    }

    public boolean update(boolean crouching) {
        // Only a rising edge counts, so holding crouch adds nothing; the count saturates at 3, and
        // nothing in this class lowers it, so once armed update keeps returning true.
        if (crouching && !wasCrouching) presses = Math.min(REQUIRED_PRESSES, presses + 1);
        wasCrouching = crouching;
        return presses >= REQUIRED_PRESSES;
    }

    public int presses() { return presses; }

    public static Vec3 movement(Vec3 motion, double phase, double remaining, double radius, double lift) {
        // Each unit of remaining adds 4π to the angle, two full circles, offset by phase.
        double angle = phase + remaining * Math.PI * 4.0;
        // Lift grows as remaining falls toward 0 but never drops below 0.035, so the entity keeps
        // rising.
        double rise = Math.max(0.035, lift * (1.0 - remaining));
        return new Vec3(
                motion.x * 0.45 + Math.cos(angle) * radius,
                Math.max(motion.y * 0.65, rise),
                motion.z * 0.45 + Math.sin(angle) * radius
        );
    }
}

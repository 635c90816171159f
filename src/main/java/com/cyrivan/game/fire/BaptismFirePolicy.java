/*
 * Tuning constants and the trigger test for the baptism burst. qualifies needs overdrive, a
 * non-projectile hit outside a burst, and an expired cooldown. It also needs finite original
 * damage of at least 75 and positive finite health damage, so an 80-point hit that removes 0
 * health is rejected.
 */
package com.cyrivan.game.fire;

public final class BaptismFirePolicy {
    public static final float THRESHOLD = 75f, BURST_DAMAGE = 12f;
    public static final double RADIUS = 6;
    public static final int COOLDOWN = 50, REGEN_TICKS = 100, VISUAL_TICKS = 3 * 20;
    public static final int MAX_VICTIMS = 64, MAX_VISUALS = 32;

    private BaptismFirePolicy() {}

    public static boolean qualifies(float originalDamage, float healthDamage, boolean fireOverdrive,
                                    boolean projectile, boolean secondaryBurst, int now, int ready) {
        return fireOverdrive && !projectile && !secondaryBurst && now >= ready
                && Float.isFinite(originalDamage) && originalDamage >= THRESHOLD
                && Float.isFinite(healthDamage) && healthDamage > 0;
    }
}

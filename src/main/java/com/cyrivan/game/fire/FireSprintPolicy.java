package com.cyrivan.game.fire;

/** Pure timing, resource, and damage curve for Fire Dash charge. */
public final class FireSprintPolicy {
    public static final int RAMP_TICKS = 160;
    public static final int HEARTBEAT_TIMEOUT = 20;
    public static final int IDLE_TICKS = 12;
    public static final int MAX_ACTIVE = 128;

    private FireSprintPolicy() {
    }

    /**
     * Charge climbs linearly from 0 to 1 over 160 ticks. At 80 ticks it is 0.5, giving radius 3,
     * damage 7 and speed bonus 0.875.
     */
    public static double charge(long elapsedTicks) {
        return Math.clamp(elapsedTicks / (double) RAMP_TICKS, 0.0, 1.0);
    }

    public static double speedBonus(long elapsedTicks) {
        return 0.25 + 1.25 * charge(elapsedTicks);
    }

    /** Rises by one each second of sprinting, from 1 up to 8. */
    public static int faithPerSecond(long elapsedTicks) {
        return 1 + Math.clamp(elapsedTicks / 20L, 0, 7);
    }

    public static double radius(long elapsedTicks) {
        return 2.0 + 2.0 * charge(elapsedTicks);
    }

    public static float damage(long elapsedTicks) {
        return (float) (4.0 + 6.0 * charge(elapsedTicks));
    }

    /** Stage 1 to 3 by charge. */
    public static int visualStage(long elapsedTicks) {
        return 1 + (int) Math.min(2.0, charge(elapsedTicks) * 3.0);
    }
}

/*
 * Computes a guidance direction that sweeps back and forth from a starting look and measures how
 * closely a look follows it horizontally. It also tracks a focus session that builds while the
 * look stays within a 24-degree cone. direction feeds both the alignment check in advance and the
 * motes' lead. attraction gives a soft 0..1 pull between 32 and 24 degrees.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

public final class SpiritMeditationGuidance {
    public static final int PERIOD = 400;
    public static final int REQUIRED_FOCUS = 2;
    private static final double CONE = Math.cos(Math.toRadians(24.0));
    private SpiritMeditationGuidance() {}

    /**
     * Requires a finite vector whose squared length is within 0.001 of one.
     */
    public static boolean valid(Vec3 look) {
        return look != null && java.lang.Double.isFinite(look.lengthSqr())
            && Math.abs(look.lengthSqr() - 1.0) < 0.001;
    }

    /**
     * Over each 400-tick period, yaw swings up to 55 degrees either side of the starting yaw.
     * Pitch starts within ±0.1 radians of the starting pitch and bobs by up to 0.16 twice per
     * period. The result is a unit vector whose yaw equals the starting yaw at the start time.
     */
    public static Vec3 direction(Vec3 startingLook, long startedAt, double gameTime) {
        double phase = Math.IEEEremainder(
            (gameTime - startedAt) * Math.PI * 2.0 / PERIOD, Math.PI * 2.0);
        double yaw = Math.atan2(-startingLook.x, startingLook.z)
            + Math.toRadians(55.0) * Math.sin(phase);
        double pitch = Math.clamp(Math.asin(Math.clamp(-startingLook.y, -1.0, 1.0)), -0.1, 0.1)
            + 0.16 * Math.sin(phase * 2.0);
        double horizontalScale = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * horizontalScale, -Math.sin(pitch),
            Math.cos(yaw) * horizontalScale);
    }

    /**
     * Returns the cosine of the horizontal angle, or -1 when either vector is invalid or has a
     * horizontal length of 0.12 or less.
     */
    private static double horizontalDot(Vec3 look, Vec3 target) {
        if (!valid(look) || !valid(target)) {
            return -1.0;
        }
        double first = Math.hypot(look.x, look.z), second = Math.hypot(target.x, target.z);
        return first <= 0.12 || second <= 0.12 ? -1.0 : (look.x * target.x + look.z * target.z)
            / (first * second);
    }

    /** 0 beyond 32 degrees from the target, rising to 1 inside the cone. */
    public static double attraction(Vec3 look, Vec3 target) {
        double outer = Math.cos(Math.toRadians(32.0));
        return Math.clamp((horizontalDot(look, target) - outer) / (CONE - outer), 0.0, 1.0);
    }

    public record Session(long started, Vec3 forward, long lastTick, int focus) {}

    /**
     * Keeps a session across gaps of up to 60 ticks and updates its focus at most every 20 ticks;
     * focus drops to zero whenever the look leaves the cone.
     */
    public static Session advance(
        Session previous, long gameTime, Vec3 look, boolean requirementStillOpen
    ) {
        if (!valid(look)) {
            return null;
        }
        if (previous == null || gameTime < previous.lastTick()
            || gameTime - previous.lastTick() > 60L) {
            // A new session keeps the current look as its fixed forward and starts with zero
            // focus.
            return new Session(gameTime, look, gameTime, 0);
        }
        if (gameTime - previous.lastTick() < 20L) {
            return previous;
        }
        Vec3 target = direction(previous.forward(), previous.started(), gameTime);
        boolean aligned = requirementStillOpen && horizontalDot(look, target) >= CONE;
        // Reaching REQUIRED_FOCUS takes two aligned checks, so at least 40 ticks.
        return new Session(previous.started(), previous.forward(), gameTime,
            aligned ? Math.min(REQUIRED_FOCUS, previous.focus() + 1) : 0);
    }

    public static int bonus(Session session) {
        return session != null && session.focus() >= REQUIRED_FOCUS ? 1 : 0;
    }
}

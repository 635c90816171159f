/*
 * Shapes the carry after a lunge while usedTicks lies in 0..maxTicks-1. It eases horizontal speed
 * toward a target that fades from launch speed down to a floor of 0.74, and lets a low vertical
 * speed settle into a slow descent.
 */
package com.cyrivan.game.wind;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class WindLungeCarryLogic {
    private static final double MIN_HORIZONTAL_SPEED = 0.74D;
    private static final double DESCENT_SPEED = -0.035D;

    private WindLungeCarryLogic() {
    }

    static Vec3 step(Vec3 current, Vec3 fallbackFacing, double launchHorizontalSpeed, int usedTicks, int maxTicks) {
        if (usedTicks < 0 || usedTicks >= maxTicks || maxTicks <= 0) {
            return current;
        }

        // Smoothstep of the remaining fraction of the lunge.
        double remaining = 1.0D - (double) usedTicks / maxTicks;
        // A remaining fraction of 0.5 eases to 0.5, and 0.25 eases to 0.15625, so both the target
        // and the pull fade smoothly toward the end.
        double easedRemaining = remaining * remaining * (3.0D - 2.0D * remaining);
        Vec3 horizontal = new Vec3(current.x, 0.0D, current.z);
        Vec3 direction = horizontal.lengthSqr() > 1.0E-6D
                ? horizontal.normalize()
                : new Vec3(fallbackFacing.x, 0.0D, fallbackFacing.z).normalize();
        if (direction.lengthSqr() <= 1.0E-6D) {
            return current;
        }

        double targetSpeed = Mth.lerp(easedRemaining, MIN_HORIZONTAL_SPEED, Math.max(MIN_HORIZONTAL_SPEED, launchHorizontalSpeed * 0.94D));
        double horizontalSpeed = horizontal.length();
        // Speed is only ever raised toward the target, never lowered, except by the cap of 0.851
        // or 115% of launch speed.
        double carriedSpeed = horizontalSpeed < targetSpeed
                ? Mth.lerp(0.18D * easedRemaining, horizontalSpeed, targetSpeed)
                : horizontalSpeed;
        double maximumSpeed = Math.max(0.851D, launchHorizontalSpeed * 1.15D);
        carriedSpeed = Math.min(carriedSpeed, maximumSpeed);

        // Upward motion above 0.08 is kept as it is. Anything lower drifts toward -0.035.
        double vertical = current.y > 0.08D
                ? current.y
                : Mth.lerp(0.24D * easedRemaining, current.y, DESCENT_SPEED);
        return new Vec3(direction.x * carriedSpeed, vertical, direction.z * carriedSpeed);
    }
}

/*
 * Turns sideways, forward, pitch and rise input into a local flight direction, and eases velocity
 * toward it.
 */
package com.cyrivan.game.wind;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class WindGuardianFlight {
    public static final double SPEED = 0.32D;

    private WindGuardianFlight() {
    }

    public static Vec3 input(float sideways, float forward, float pitch, boolean rise) {
        // Pitch is limited to 60 degrees. Positive pitch with forward thrust gives a negative y:
        // 30 degrees at full thrust yields y -0.5 and z 0.87.
        double radians = Math.toRadians(Mth.clamp(pitch, -60.0F, 60.0F));
        double thrust = Mth.clamp(forward, -1.0F, 1.0F);
        if (thrust < 0.0D) {
            thrust *= 0.5D;
        }
        Vec3 direction = new Vec3(
                Mth.clamp(sideways, -1.0F, 1.0F) * 0.65D,
                rise ? 0.8D : -Math.sin(radians) * thrust,
                Math.cos(radians) * thrust
        );
        return direction.lengthSqr() > 1.0D ? direction.normalize() : direction;
    }

    public static Vec3 approach(Vec3 velocity, Vec3 desired) {
        Vec3 result = velocity.lerp(desired, 0.18D);
        // Velocity snaps to zero only when the target is zero and speed is under 0.005.
        return result.lengthSqr() < 0.000025D && desired.lengthSqr() == 0.0D ? Vec3.ZERO : result;
    }
}

/*
 * Turns successive body positions and yaw into a gait phase, a smoothed speed and a turning lean.
 * Missing history, backwards time, a gap of more than 20 age units or a jump of more than 3 blocks
 * resets speed and lean. frozen keeps all values but still advances the history.
 */
package com.cyrivan.client.renderer.fungal;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TorchBreakerLocomotion {
    public record Motion(float phase, float speed, float lean) {}

    private Vec3 previous;
    private float previousAge;
    private float previousYaw;
    private float phase;
    private float speed;
    private float lean;

    public Motion sample(Vec3 current, float age, float yaw, boolean frozen) {
        if (previous == null || age < previousAge || age - previousAge > 20.0F
                || previous.distanceToSqr(current) > 9.0) {
            previous = current;
            previousAge = age;
            previousYaw = yaw;
            lean = speed = 0.0F;
            return new Motion(phase, speed, lean);
        }

        if (frozen) {
            previous = current;
            previousAge = age;
            previousYaw = yaw;
            return new Motion(phase, speed, lean);
        }

        float dt = age - previousAge;
        if (dt <= 0.0F) return new Motion(phase, speed, lean);
        double horizontal = current.subtract(previous).horizontalDistance();
        // Exponential smoothing factor: dt of 1 gives about 0.26.
        float gaitAlpha = 1.0F - (float) Math.exp(-dt * 0.3);
        // Target speed is horizontal distance per unit of age times 4, capped at 0.4; for example,
        // 0.05 per tick targets 0.2.
        speed += ((float) Math.min(0.4, horizontal / dt * 4.0) - speed) * gaitAlpha;

        float turnRate = Mth.clamp(Mth.wrapDegrees(yaw - previousYaw) / dt, -2.0F, 2.0F);
        // Turn rate in degrees per unit of age is clamped to ±2, scaled by 0.008, and fades in
        // until speed reaches 0.15.
        lean += (turnRate * 0.008F * Math.min(1.0F, speed / 0.15F) - lean) * gaitAlpha;
        // Phase grows by 5 per block walked, without smoothing.
        phase += (float) horizontal * 5.0F;
        previous = current;
        previousAge = age;
        previousYaw = yaw;
        return new Motion(phase, speed, lean);
    }
}

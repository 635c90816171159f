/*
 * Computes one tick of free-flight velocity. The look direction, strafe and jump/crouch inputs
 * form a unit wish direction, and the target velocity is that direction at maxSpeed with its
 * vertical part capped. The current velocity is steered toward that target by at most acceleration
 * per tick. With no input, the velocity decays toward zero instead. A null current or look vector
 * is replaced by zero or +Z.
 */
package com.cyrivan.game.wind;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class WindFlightMovementLogic {
    private static final double INPUT_EPSILON = 1.0E-4D;

    private WindFlightMovementLogic() {
    }

    public static Vec3 step(
            Vec3 current,
            Vec3 look,
            double forwardInput,
            double strafeInput,
            boolean jumping,
            boolean crouching,
            double maxSpeed,
            double maxVerticalSpeed,
            double acceleration) {
        Vec3 safeCurrent = current == null ? Vec3.ZERO : current;
        Vec3 forward = normalizedOr(look, new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 flatForward = normalizedOr(new Vec3(forward.x, 0.0D, forward.z), new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 right = new Vec3(-flatForward.z, 0.0D, flatForward.x);

        double safeForward = Mth.clamp(forwardInput, -1.0D, 1.0D);
        double safeStrafe = Mth.clamp(strafeInput, -1.0D, 1.0D);
        // Jump and crouch pressed together cancel to 0.
        double verticalInput = (jumping ? 1.0D : 0.0D) - (crouching ? 1.0D : 0.0D);
        Vec3 wish = forward.scale(safeForward)
                .add(right.scale(safeStrafe * 0.90D))
                .add(0.0D, verticalInput, 0.0D);

        // Inputs that cancel each other out also count as no input and take the decay path.
        if (wish.lengthSqr() <= INPUT_EPSILON) {
            return settle(safeCurrent);
        }

        wish = wish.normalize();
        double safeMaxSpeed = Math.max(0.0D, maxSpeed);
        double safeVerticalSpeed = Math.max(0.0D, maxVerticalSpeed);
        Vec3 desired = wish.scale(safeMaxSpeed);
        desired = new Vec3(
                desired.x,
                Mth.clamp(desired.y, -safeVerticalSpeed, safeVerticalSpeed),
                desired.z
        );

        Vec3 steering = desired.subtract(safeCurrent);
        double steeringLimit = Math.max(0.0D, acceleration);
        // With zero or negative acceleration the steering is not limited, so the full difference
        // to the target is applied in one tick.
        if (steering.lengthSqr() > steeringLimit * steeringLimit && steeringLimit > 0.0D) {
            steering = steering.normalize().scale(steeringLimit);
        }

        // The 0.992 factor bleeds a little existing velocity each tick. The 8% headroom in the cap
        // lets a small overshoot remain before clamping.
        Vec3 result = safeCurrent.scale(0.992D).add(steering);
        result = clampMagnitude(result, safeMaxSpeed * 1.08D);
        return new Vec3(
                result.x,
                Mth.clamp(result.y, -safeVerticalSpeed, safeVerticalSpeed),
                result.z
        );
    }

    private static Vec3 settle(Vec3 velocity) {
        Vec3 settled = velocity.scale(0.72D);
        // Each idle tick keeps 72% of the velocity and snaps to zero once speed falls below 0.02.
        return settled.lengthSqr() < 0.0004D ? Vec3.ZERO : settled;
    }

    private static Vec3 clampMagnitude(Vec3 velocity, double maximum) {
        // A non-positive maximum yields zero, so a maxSpeed of 0 stops all motion.
        if (maximum <= 0.0D) {
            return Vec3.ZERO;
        }

        double lengthSq = velocity.lengthSqr();
        if (lengthSq <= maximum * maximum) {
            return velocity;
        }

        return velocity.normalize().scale(maximum);
    }

    private static Vec3 normalizedOr(Vec3 vector, Vec3 fallback) {
        return vector != null && vector.lengthSqr() > INPUT_EPSILON ? vector.normalize() : fallback;
    }
}

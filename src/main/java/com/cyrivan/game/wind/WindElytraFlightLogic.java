/*
 * Advances one tick of a pressure-based glide, where a stored pressure value in 0..1 is charged by
 * diving while falling and spent for lift when looking up or jumping. step takes velocity, look
 * and control flags in an Input. It steers the horizontal velocity toward the look heading plus
 * strafe and adds thrust, wingbeat, braking and stall effects. It then caps speeds and returns the
 * new velocity, the updated pressure and a stall flag in a Result. Pressure carries over between
 * ticks only if the caller passes Result.pressure into the next Input.
 */
package com.cyrivan.game.wind;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class WindElytraFlightLogic {
    private static final double MIN_CRUISE_SPEED = 0.58D;
    private static final double MAX_BASE_SPEED = 2.05D;

    private WindElytraFlightLogic() {
    }

    static Result step(Input input) {
        // A near-zero look falls back to facing +Z, so the normalize calls below never divide by
        // zero.
        Vec3 look = input.look().lengthSqr() > 1.0E-6D ? input.look().normalize() : new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 lookHorizontal = new Vec3(look.x, 0.0D, look.z);
        if (lookHorizontal.lengthSqr() > 1.0E-6D) {
            lookHorizontal = lookHorizontal.normalize();
        }

        Vec3 velocity = input.velocity();
        double horizontalSpeed = velocity.horizontalDistance();
        double pressure = Mth.clamp(input.pressure(), 0.0D, 1.0D);
        // This vector lies perpendicular to the horizontal look in the XZ plane. A strafe of 1
        // tilts the heading by 0.55 of it before renormalizing.
        Vec3 right = new Vec3(-lookHorizontal.z, 0.0D, lookHorizontal.x);
        Vec3 desiredHeading = lookHorizontal.add(right.scale(input.strafe() * 0.55D));
        if (desiredHeading.lengthSqr() > 1.0E-6D) {
            desiredHeading = desiredHeading.normalize();
        }

        // Diving builds up pressure, climbing spends it for lift.
        double diveIntent = Mth.clamp(-look.y, 0.0D, 1.0D) * Mth.clamp(-velocity.y * 1.8D, 0.0D, 1.0D);
        // The charge per tick grows with speed up to a cap. At horizontal speed 1.0, a full dive
        // (look.y -1 and falling at 0.56 or faster) adds 0.006 + 0.006 = 0.012, and the speed term
        // stops growing at speed 2.0.
        pressure = Mth.clamp(pressure + diveIntent * (0.006D + Math.min(0.012D, horizontalSpeed * 0.006D)), 0.0D, 1.0D);

        double climbIntent = Mth.clamp(look.y, 0.0D, 0.85D);
        double requestedPressure = climbIntent * 0.012D + (input.jumping() ? 0.0035D : 0.0D);
        // Spending cannot exceed what is stored. With 0.005 left and a request of 0.012, only
        // 0.005 is removed and later turned into lift.
        double pressureSpent = Math.min(pressure, requestedPressure);
        pressure -= pressureSpent;

        Vec3 horizontal = new Vec3(velocity.x, 0.0D, velocity.z);
        if (horizontalSpeed > 1.0E-6D && desiredHeading.lengthSqr() > 0.0D) {
            // Turning is faster when slow: at speed 0 the assist adds the full 0.04, and at 0.95
            // or above it adds nothing. A wingbeat adds another 0.035.
            double lowSpeedAssist = Mth.clamp((0.95D - horizontalSpeed) / 0.95D, 0.0D, 1.0D);
            double turnRate = 0.035D + lowSpeedAssist * 0.04D + (input.wingbeat() ? 0.035D : 0.0D);
            Vec3 turnedHeading = horizontal.normalize().lerp(desiredHeading, turnRate);
            if (turnedHeading.lengthSqr() > 1.0E-6D) {
                // Lerping between unit vectors only changes direction, so the original horizontal
                // speed is restored after renormalizing.
                horizontal = turnedHeading.normalize().scale(horizontalSpeed);
            }
        }

        if (horizontalSpeed < MIN_CRUISE_SPEED && desiredHeading.lengthSqr() > 0.0D) {
            horizontal = horizontal.add(desiredHeading.scale((MIN_CRUISE_SPEED - horizontalSpeed) * 0.025D * input.power()));
        }

        if (desiredHeading.lengthSqr() > 0.0D) {
            double forwardIntent = Mth.clamp(input.forward(), -1.0F, 1.0F);
            horizontal = horizontal.add(desiredHeading.scale((0.0025D + Math.max(0.0D, forwardIntent) * 0.002D) * input.power()));
            if (forwardIntent < -0.05D) {
                horizontal = horizontal.scale(1.0D + forwardIntent * 0.025D);
            }
        }

        // Spent pressure becomes upward velocity scaled by 2.25 and power. For example, 0.012
        // spent at power 1 adds 0.027.
        double vertical = velocity.y + pressureSpent * 2.25D * input.power();
        if (input.wingbeat() && desiredHeading.lengthSqr() > 0.0D) {
            double wingbeatLift = Mth.clamp(0.08D + look.y * 0.1D, 0.025D, 0.16D);
            horizontal = horizontal.add(desiredHeading.scale(0.2D * input.power()));
            vertical += wingbeatLift * input.power();
        }

        if (input.braking()) {
            Vec3 brakeHeading = desiredHeading;
            if (brakeHeading.lengthSqr() > 1.0E-6D && horizontal.lengthSqr() > 1.0E-6D) {
                double speed = horizontal.length();
                horizontal = horizontal.normalize().lerp(brakeHeading, 0.16D).normalize().scale(speed);
            }
            horizontal = horizontal.scale(0.91D);
            // Braking pulls vertical speed 12% of the way toward a gentle -0.06 sink each tick.
            vertical = Mth.lerp(0.12D, vertical, -0.06D);
        }

        // Climbing steeply while slow and out of pressure stalls the glide.
        double stallSeverity = input.wingbeat()
                ? 0.0D
                : Mth.clamp((climbIntent - 0.32D) / 0.40D, 0.0D, 1.0D)
                * Mth.clamp((0.72D - horizontal.length()) / 0.52D, 0.0D, 1.0D)
                * Mth.clamp((0.09D - pressure) / 0.09D, 0.0D, 1.0D);
        // Severity is the product of three ramps: steep climb, low speed and little pressure.
        // Look.y 0.72, horizontal speed 0.2 and empty pressure give 1 × 1 × 1, while a wingbeat
        // cancels it entirely. Only values above 0.30 are reported as stalled, though smaller
        // values still slow and sink the glide.
        boolean stalled = stallSeverity > 0.30D;
        if (stallSeverity > 0.0D) {
            horizontal = horizontal.scale(1.0D - stallSeverity * 0.025D);
            vertical = Mth.lerp(stallSeverity * 0.32D, vertical, -0.16D);
        }

        // Any power below about 1.087 leaves the cap at 2.05, and higher power raises it
        // proportionally.
        double maxSpeed = MAX_BASE_SPEED * Math.max(1.0D, input.power() * 0.92D);
        if (horizontal.length() > maxSpeed) {
            horizontal = horizontal.normalize().scale(maxSpeed);
        }
        // Upward speed is capped at 0.5 times power, while descent is limited to 0.82 regardless
        // of power.
        return new Result(new Vec3(horizontal.x, Mth.clamp(vertical, -0.82D, 0.50D * input.power()), horizontal.z), pressure, stalled);
    }

    record Input(
            Vec3 velocity,
            Vec3 look,
            float forward,
            float strafe,
            boolean jumping,
            boolean braking,
            boolean wingbeat,
            double pressure,
            double power) {
    }

    record Result(Vec3 velocity, double pressure, boolean stalled) {
    }
}

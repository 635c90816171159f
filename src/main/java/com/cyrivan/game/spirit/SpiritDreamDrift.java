/*
 * Turns player controls into dream flight velocity. input() builds a raw direction from the look
 * vector, yaw and axis values, and velocity() eases the current velocity each call towards that
 * direction at SPEED plus a clamped ecology current.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/// Movement for dreams: player input plus the local current, eased towards over several ticks.
public final class SpiritDreamDrift {
    public static final double SPEED = 0.16;

    private SpiritDreamDrift() {}

    public static Vec3 input(final Vec3 look, final double yawRadians,
                             final double forward, final double strafe, final double vertical) {
        // Strafe is horizontal only, derived from yaw; vertical input is added unscaled.
        return look.scale(forward).add(-Math.cos(yawRadians) * strafe, vertical,
                -Math.sin(yawRadians) * strafe);
    }

    public static Vec3 velocity(final Vec3 current, final Vec3 input) {
        return velocity(current, input, Vec3.ZERO);
    }

    public static Vec3 velocity(final Vec3 current, final Vec3 input, Vec3 ecology) {
        ecology = SpiritDreamCurrents.limit(ecology);
        // Input is normalised only when longer than 1, so diagonals are no faster. With no input
        // the target is just the current.
        final var target = input.lengthSqr() < 1.0E-8 ? ecology
                : (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(SPEED)
                .add(ecology);
        // Each call covers 16% of the gap. From rest, an input of (1, 0, 0) with no current gives
        // 0.0256 on the first tick.
        final var result = current.lerp(target, input.lengthSqr() < 1.0E-8 ? 0.14 : 0.16);
        // Near-zero results snap to zero so idle drift settles exactly.
        return result.lengthSqr() < 1.0E-8 ? Vec3.ZERO : result;
    }
}

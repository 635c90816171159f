/*
 * Applies a one-sided spring between two bodies: when they are farther apart than restDistance, it
 * adds a capped tension impulse along the line between them, pulling first toward second and
 * second toward first, each share weighted by the other body's mass.
 */
package com.cyrivan.game.water.form;

import net.minecraft.world.phys.Vec3;

public final class WaterLeviathanTug {
    public record Motion(Vec3 first, Vec3 second) {
    }

    private WaterLeviathanTug() {
    }

    public static Motion pull(
            Vec3 firstPosition,
            Vec3 secondPosition,
            Vec3 firstVelocity,
            Vec3 secondVelocity,
            double firstHitbox,
            double secondHitbox,
            double restDistance
    ) {
        Vec3 axis = secondPosition.subtract(firstPosition);
        double distance = axis.length();
        double stretch = distance - restDistance;
        if (stretch <= 0.0 || distance < 1.0E-5) {
            return new Motion(firstVelocity, secondVelocity);
        }
        Vec3 direction = axis.scale(1.0 / distance);
        double closingVelocity = secondVelocity.subtract(firstVelocity).dot(direction);
        // Separating velocity raises tension, which is capped at 0.22; with equal hitboxes each
        // body gets half.
        double tension = Math.clamp(stretch * 0.08 + closingVelocity * 0.25, 0.0, 0.22);
        double firstMass = mass(firstHitbox);
        double secondMass = mass(secondHitbox);
        double totalMass = firstMass + secondMass;
        return new Motion(
                firstVelocity.add(direction.scale(tension * secondMass / totalMass)),
                secondVelocity.subtract(direction.scale(tension * firstMass / totalMass))
        );
    }

    private static double mass(double hitbox) {
        // Mass is the cube of the hitbox size clamped to 0.1..64, and a non-finite size counts as
        // 0.1.
        double clamped = Double.isFinite(hitbox) ? Math.clamp(hitbox, 0.1, 64.0) : 0.1;
        return clamped * clamped * clamped;
    }
}

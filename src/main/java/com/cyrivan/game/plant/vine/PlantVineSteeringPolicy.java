/*
 * Math for pulling a held entity toward a goal: it checks that control input is recent, estimates
 * mass from hitbox size, clamps goals to a reach sphere and to a per-tick step, and computes a
 * capped velocity. Heavier masses get a slower top speed, smaller goal steps and weaker
 * acceleration, each scaled by 1/sqrt(mass).
 */
package com.cyrivan.game.plant.vine;

import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PlantVineSteeringPolicy {
    public static final int INPUT_TIMEOUT_TICKS = 12;
    /**
     * Squared (24 blocks), so it is compared with squared distances.
     */
    public static final double OWNER_RANGE_SQUARED = 24.0 * 24.0;
    private static final double CHASE_SPEED = 0.30;
    private static final double CHASE_ACCELERATION = 0.065;

    private PlantVineSteeringPolicy() {
    }

    /**
     * Input is fresh when it is not from a future tick and is at most 12 ticks old; for example,
     * at tick 100 input from ticks 88 to 100 is accepted.
     */
    public static boolean fresh(int currentTick, int inputTick) {
        return currentTick >= inputTick && currentTick - inputTick <= INPUT_TIMEOUT_TICKS;
    }

    /**
     * Mass is the square root of the hitbox volume divided by 0.648, clamped to 0.65..6. Width 0.6
     * and height 1.8 give volume 0.648 and mass 1; a negative volume counts as 0 and gives 0.65.
     */
    public static double mass(double width, double height) {
        double volume = Math.max(0.0, width * width * height);
        return Mth.clamp(Math.sqrt(volume / 0.648), 0.65, 6.0);
    }

    public static Vec3 withinReach(Vec3 anchor, Vec3 desired, double maximumDistance) {
        Vec3 offset = desired.subtract(anchor);
        return offset.lengthSqr() <= maximumDistance * maximumDistance
                ? desired
                : anchor.add(offset.normalize().scale(maximumDistance));
    }

    public static Vec3 advanceGoal(Vec3 current, Vec3 desired, double mass) {
        Vec3 offset = desired.subtract(current);
        // The goal moves at most 0.2/sqrt(mass) per call: 0.2 for mass 1 and 0.1 for mass 4.
        // Shorter offsets are taken whole.
        double maximumStep = 0.2 / Math.sqrt(mass);
        return current.add(offset.lengthSqr() <= maximumStep * maximumStep
                ? offset
                : offset.normalize().scale(maximumStep));
    }

    public static Vec3 velocity(Vec3 current, Vec3 bodyPoint, Vec3 goal, double mass, double gravity) {
        return velocity(current, bodyPoint, goal, mass, gravity, 0.98);
    }

    public static Vec3 velocity(LivingEntity target, Vec3 bodyPoint, Vec3 goal, double mass) {
        double gravity = target.getGravity();
        // Slow falling lowers gravity only while descending, to at most 0.01.
        if (target.getDeltaMovement().y <= 0.0 && target.hasEffect(MobEffects.SLOW_FALLING)) {
            gravity = Math.min(gravity, 0.01);
        }
        boolean water = target.isInWaterOrBubble();
        // Drag is 0.8 in water, 1.0 when friction is discarded and 0.98 otherwise; in water
        // gravity drops to a sixteenth, or to none while sprinting.
        double drag = water ? 0.8 : target.shouldDiscardFriction() ? 1.0 : 0.98;
        return velocity(
                target.getDeltaMovement(),
                bodyPoint,
                goal,
                mass,
                water ? (target.isSprinting() ? 0.0 : gravity / 16.0) : gravity,
                drag);
    }

    static Vec3 velocity(
            Vec3 current,
            Vec3 bodyPoint,
            Vec3 goal,
            double mass,
            double gravity,
            double drag) {
        Vec3 error = goal.subtract(bodyPoint);
        // The desired velocity is a fifth of the position error, capped at 0.3/sqrt(mass), e.g.
        // 0.3 for mass 1.
        double targetSpeed = CHASE_SPEED / Math.sqrt(mass);
        Vec3 desired = error.scale(0.2);
        if (desired.lengthSqr() > targetSpeed * targetSpeed) {
            desired = desired.normalize().scale(targetSpeed);
        }
        // Undoes one tick of drag and gravity. On land, y/drag + g returns to y after subtracting
        // g and multiplying by drag; the water branch, picked when drag is exactly 0.8, inverts
        // multiply-then-subtract instead.
        Vec3 fallingVelocity = drag == 0.8
                ? new Vec3(current.x, (current.y + gravity) / drag, current.z)
                : new Vec3(current.x, current.y / drag + gravity, current.z);
        if (fallingVelocity.lengthSqr() > targetSpeed * targetSpeed) {
            fallingVelocity = fallingVelocity.normalize().scale(targetSpeed);
        }
        // Steering closes 0.35/sqrt(mass) of the gap per tick, capped at 0.065/sqrt(mass), and the
        // result is capped again at the target speed.
        Vec3 steering = desired.subtract(fallingVelocity).scale(0.35 / Math.sqrt(mass));
        double maximumAcceleration = CHASE_ACCELERATION / Math.sqrt(mass);
        if (steering.lengthSqr() > maximumAcceleration * maximumAcceleration) {
            steering = steering.normalize().scale(maximumAcceleration);
        }
        Vec3 steered = fallingVelocity.add(steering);
        return steered.lengthSqr() > targetSpeed * targetSpeed
                ? steered.normalize().scale(targetSpeed)
                : steered;
    }
}

/*
 * Pure functions of view angles and a motion vector with no stored state, plus a conversion from
 * body yaw and pitch back into a unit facing vector.
 */
package com.cyrivan.game.water.form;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Derives the Leviathan body yaw and pitch from player motion.
 */
public final class WaterLeviathanPoseLogic {
    private static final double MOTION_PITCH_THRESHOLD_SQR = 0.0016D;
    private static final double TRAVEL_YAW_BLEND_START = 0.035D;
    private static final double TRAVEL_YAW_BLEND_END = 0.14D;
    private static final float MAX_BODY_PITCH = 34.0F;

    private WaterLeviathanPoseLogic() {
    }

    public static float bodyYaw(float viewYaw, Vec3 motion) {
        double horizontal = motion == null ? 0.0D : motion.horizontalDistance();
        // At or below 0.035 blocks per tick of horizontal speed, the body simply follows the view
        // yaw.
        if (horizontal <= TRAVEL_YAW_BLEND_START) {
            return viewYaw;
        }

        float travelYaw = (float) Math.toDegrees(Math.atan2(-motion.x, motion.z));
        float speedBlend = (float) Mth.clamp(
                (horizontal - TRAVEL_YAW_BLEND_START)
                        / (TRAVEL_YAW_BLEND_END - TRAVEL_YAW_BLEND_START),
                0.0D,
                1.0D
        );
        // Smoothstep easing; at a horizontal speed of 0.0875 the linear value 0.5 stays 0.5.
        speedBlend = speedBlend * speedBlend * (3.0F - 2.0F * speedBlend);

        float aimDisparity = Math.abs(Mth.wrapDegrees(travelYaw - viewYaw));
        // Travel directions up to 100° from the view get full weight, fading to none at 165°, so
        // the body keeps facing the view when moving nearly backward.
        float intentionalDisparity = 1.0F - Mth.clamp((aimDisparity - 100.0F) / 65.0F, 0.0F, 1.0F);
        intentionalDisparity = intentionalDisparity * intentionalDisparity * (3.0F - 2.0F * intentionalDisparity);

        // The body turns at most 40% of the way toward the travel direction.
        speedBlend *= 0.40F * intentionalDisparity;
        return Mth.rotLerp(speedBlend, viewYaw, travelYaw);
    }

    public static float bodyPitch(float viewPitch, Vec3 motion) {
        if (motion == null || motion.lengthSqr() <= MOTION_PITCH_THRESHOLD_SQR) {
            // When nearly still, pitch is 18% of the view pitch clamped to ±55°, so at most ±9.9°.
            return Mth.clamp(viewPitch, -55.0F, 55.0F) * 0.18F;
        }
        // Sinking gives a positive pitch. The 0.01 floor keeps purely vertical motion finite, and
        // that motion then clamps to ±34°.
        return Mth.clamp(
                (float) Math.toDegrees(Math.atan2(-motion.y, Math.max(0.01D, motion.horizontalDistance()))),
                -MAX_BODY_PITCH,
                MAX_BODY_PITCH
        );
    }

    /**
     * Keeps the body level when not swimming.
     */
    public static float bodyPitch(float viewPitch, Vec3 motion, boolean swimming) {
        return swimming ? bodyPitch(viewPitch, motion) : 0.0F;
    }

    /**
     * Uses the same yaw and pitch convention as the inputs: yaw 0 and pitch 0 give (0, 0, 1), and
     * a positive pitch points down.
     */
    public static Vec3 forward(float bodyYaw, float bodyPitch) {
        float yaw = bodyYaw * Mth.DEG_TO_RAD;
        float pitch = bodyPitch * Mth.DEG_TO_RAD;
        float horizontal = Mth.cos(pitch);
        return new Vec3(
                -Mth.sin(yaw) * horizontal,
                -Mth.sin(pitch),
                Mth.cos(yaw) * horizontal
        ).normalize();
    }
}

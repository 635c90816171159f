/*
 * Rebuilds a breaker's crouch, yaw, behaviour step, age and dig parameters from NBT. Missing keys
 * get defaults, and out-of-range or non-finite values are clamped or replaced, so every field of
 * the result lies in a usable range.
 */
package com.cyrivan.game.fungal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/** Breaker pose restored from saved NBT data. */
public record TorchBreakerSavedPose(
        int crouch,
        float yaw,
        int behavior,
        long age,
        float digHeight,
        float digStartCrouch) {
    /** Ticks since start; zero if start is not in the past, saturating on overflow. */
    public static long elapsed(long now, long start) {
        if (start >= now) return 0L;
        try {
            // For now 100 and start 40 this gives 60; a difference too large for a long saturates
            // instead of wrapping.
            return Math.subtractExact(now, start);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    public static TorchBreakerSavedPose read(CompoundTag tag, long now, float fallbackBodyYaw) {
        // A missing crouch key means full crouch, 8; stored values are clamped to 0..8.
        int crouch = tag.contains("TorchCrouch")
                ? Mth.clamp(tag.getInt("TorchCrouch"), 0, TorchBreakerPolicy.CROUCH_STEPS)
                : TorchBreakerPolicy.CROUCH_STEPS;
        float bodyYaw = tag.contains("TorchBodyYaw")
                ? tag.getFloat("TorchBodyYaw") : fallbackBodyYaw;
        if (!Float.isFinite(bodyYaw)) {
            bodyYaw = Float.isFinite(fallbackBodyYaw) ? fallbackBodyYaw : 0F;
        }
        bodyYaw = Mth.wrapDegrees(bodyYaw);
        int raw = tag.getInt("TorchState");
        int behaviorStep = raw == 4 ? 4 : raw == 3 ? 3 : raw == 1 || raw == 2 ? 2 : 0;
        // Raw 1 maps to step 2 but, being below 2, gets age 0; a saved behaviour age wins over one
        // derived from the start tick.
        long age = raw < 2 || raw > 4 ? 0L
                : tag.contains("TorchBehaviorAge") ? tag.getLong("TorchBehaviorAge")
                        : elapsed(now, tag.getLong("TorchStarted"));
        int ticks = behaviorStep == 4 ? TorchBreakerPolicy.STAND_TICKS
                : behaviorStep == 3 ? TorchBreakerPolicy.EMERGE_TICKS
                        : TorchBreakerPolicy.DIG_TICKS;
        // The age stays inside the step's span, e.g. at most 63 for the 64-tick dig.
        age = Math.clamp(age, 0, ticks - 1);
        float digHeight = tag.contains("TorchDigHeight") ? tag.getFloat("TorchDigHeight")
                : TorchBreakerGeometry.frame(TorchBreakerPolicy.fraction(crouch)).height();
        if (!Float.isFinite(digHeight) || digHeight <= 0F) {
            digHeight = TorchBreakerGeometry.frame(TorchBreakerPolicy.fraction(crouch)).height();
        }
        // A stored start crouch is read only for raw state 2; it is clamped to [0, 1] on return.
        float digStartCrouch = raw == 2 && tag.contains("TorchDigStartCrouch")
                ? tag.getFloat("TorchDigStartCrouch")
                : TorchBreakerPolicy.fraction(crouch);
        if (!Float.isFinite(digStartCrouch)) {
            digStartCrouch = TorchBreakerPolicy.fraction(crouch);
        }
        return new TorchBreakerSavedPose(crouch, bodyYaw, behaviorStep, age, Math.min(digHeight, 32F),
                Math.clamp(digStartCrouch, 0F, 1F));
    }
}

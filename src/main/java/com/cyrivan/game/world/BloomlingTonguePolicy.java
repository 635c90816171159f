/*
 * Stateless numbers and geometry for the tongue attack: the hit test, the immunity check, aim lead
 * and the per-tick pull.
 */
package com.cyrivan.game.world;

import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BloomlingTonguePolicy {
    public static final int WINDUP_TICKS = 12;
    public static final int HOLD_TICKS = 30;
    public static final int RECOVERY_TICKS = 45;
    public static final int MISS_RECOVERY_TICKS = 30;
    public static final int RESTRAINT_IMMUNITY_TICKS = 60;

    private BloomlingTonguePolicy() {}

    public static boolean strikeHits(Vec3 start, Vec3 end, AABB target, Vec3 blockHit) {
        // The target box grows by 0.18 on every side, and a block blocks the strike only when
        // strictly closer than the intercept; ties go to the target.
        Optional<Vec3> intercept = target.inflate(0.18D).clip(start, end);
        return intercept.isPresent()
                && (blockHit == null || start.distanceToSqr(intercept.get()) <= start.distanceToSqr(blockHit));
    }

    public static boolean canRestrain(long currentTime, long immuneUntil) { return currentTime >= immuneUntil; }

    public static Vec3 predictAim(Vec3 targetCenter, Vec3 velocity) {
        // The lead is four ticks of motion, capped at 0.8 blocks (0.64 is 0.8 squared). Example:
        // velocity (0.3,0,0) leads 1.2 and is cut to 0.8.
        Vec3 lead = new Vec3(velocity.x, velocity.y, velocity.z).scale(4.0D);
        double maximum = 0.64D;
        if (lead.lengthSqr() > maximum) lead = lead.normalize().scale(0.80D);
        return targetCenter.add(lead);
    }

    public static Vec3 pull(Vec3 velocity, Vec3 towardCover, double knockbackResistance) {
        // The pull is 0.13 per tick with no resistance and none at full resistance; 0.5 resistance
        // gives 0.065.
        double pull = 0.13D * (1.0D - Math.clamp(knockbackResistance, 0.0D, 1.0D));
        Vec3 flatTowardCover = new Vec3(towardCover.x, 0.0D, towardCover.z);
        // Vectors under 0.01 blocks, including the ZERO the caller passes when close, are added as
        // is rather than normalised.
        if (flatTowardCover.lengthSqr() > 1.0E-4D) flatTowardCover = flatTowardCover.normalize().scale(pull);
        Vec3 result = new Vec3(
                velocity.x * 0.78D + flatTowardCover.x,
                velocity.y,
                velocity.z * 0.78D + flatTowardCover.z);
        double groundSpeed = Math.hypot(result.x, result.z);
        // Ground speed is capped at 0.28 with its direction kept; vertical speed passes through.
        if (groundSpeed > 0.28D) result = new Vec3(result.x * 0.28D / groundSpeed, result.y, result.z * 0.28D / groundSpeed);
        return result;
    }
}

package com.cyrivan.game.fungal.soldier;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure melee geometry for colony crawlers. */
public final class FungalMeleePolicy {
    private static final double CONTACT_REACH = 0.35;

    private FungalMeleePolicy() {}

    /** Bounding boxes may touch or overlap, but a body-sized gap is not a hit. */
    public static boolean inReach(AABB attacker, AABB target) {
        // Per-axis gap between the boxes, 0 where they overlap. The straight-line gap must be at
        // most 0.35.
        double x = Math.max(0.0, Math.max(target.minX - attacker.maxX, attacker.minX - target.maxX));
        double y = Math.max(0.0, Math.max(target.minY - attacker.maxY, attacker.minY - target.maxY));
        double z = Math.max(0.0, Math.max(target.minZ - attacker.maxZ, attacker.minZ - target.maxZ));
        return x * x + y * y + z * z <= CONTACT_REACH * CONTACT_REACH;
    }

    public static Vec3 contactPoint(AABB body, Vec3 toward) {
        // Nearest point of the box to toward; a point inside the box is returned unchanged.
        return new Vec3(
                Math.clamp(toward.x, body.minX, body.maxX),
                Math.clamp(toward.y, body.minY, body.maxY),
                Math.clamp(toward.z, body.minZ, body.maxZ));
    }
}

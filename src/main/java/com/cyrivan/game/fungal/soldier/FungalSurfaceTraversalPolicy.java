/*
 * Picks a surface crawl direction: straight along the tangent if clear, otherwise the two
 * diagonals, then either side, then backwards, taking the first clear one. reverseSide flips which
 * side is tried first, and zero means no way is open.
 */
package com.cyrivan.game.fungal.soldier;

import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

public final class FungalSurfaceTraversalPolicy {
    private FungalSurfaceTraversalPolicy() {}

    public static Vec3 chooseDirection(Vec3 tangent, Vec3 normal, boolean reverseSide, Predicate<Vec3> clear) {
        Vec3 forward = tangent.normalize();
        if (forward.lengthSqr() < 0.001) return Vec3.ZERO;
        if (clear.test(forward)) return forward;
        Vec3 side = normal.cross(forward).normalize();
        if (reverseSide) side = side.reverse();
        Vec3[] attempts = {
            forward.add(side).normalize(), forward.subtract(side).normalize(),
            side, side.reverse(), forward.reverse()
        };
        for (Vec3 attempt : attempts) if (clear.test(attempt)) return attempt;
        return Vec3.ZERO;
    }
}

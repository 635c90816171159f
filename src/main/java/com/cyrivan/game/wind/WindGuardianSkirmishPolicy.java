/*
 * Computes eight standoff points 4.5 blocks from the target, which the skirmish goal tests in
 * index order.
 */
package com.cyrivan.game.wind;

import net.minecraft.world.phys.Vec3;

public final class WindGuardianSkirmishPolicy {
    public static final int CANDIDATES = 8;
    public static final int ROUTE_TICKS = 20;
    public static final int FAILED_ROUTE_TICKS = 40;
    public static final double STANDOFF = 4.5;

    private WindGuardianSkirmishPolicy() {
    }

    public static Vec3 candidate(Vec3 guardian, Vec3 target, int id, int attempt, int index) {
        double angle = Math.atan2(guardian.z - target.z, guardian.x - target.x);
        double side = (id & 1) == 0 ? 1.0 : -1.0;
        // Indices 0 and 1 sit 0.70 rad past the guardian's bearing, and each later pair adds π/2.
        // Even indices are raised 1.75 blocks, and odd id values turn the other way.
        angle += side * (0.70 + Math.floorMod(attempt + index / 2, 4) * Math.PI / 2.0);
        return target.add(Math.cos(angle) * STANDOFF,
            (index & 1) == 0 ? 1.75 : 0.0,
            Math.sin(angle) * STANDOFF);
    }
}

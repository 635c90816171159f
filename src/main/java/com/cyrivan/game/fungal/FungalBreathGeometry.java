/*
 * Describes the Fungal breath cone along a normalized direction. Its radius grows linearly from
 * START_RADIUS to END_RADIUS over RANGE blocks. It tests whether offsets lie inside the cone and
 * places spore samples on LAYERS rings of SPORES_PER_LAYER points.
 */
package com.cyrivan.game.fungal;

import net.minecraft.world.phys.Vec3;

public final class FungalBreathGeometry {
    public static final double RANGE = 9.0;
    public static final double START_RADIUS = 0.45;
    public static final double END_RADIUS = 2.35;
    public static final int LAYERS = 7;
    public static final int SPORES_PER_LAYER = 5;
    public static final int MAX_SPORES = LAYERS * SPORES_PER_LAYER;

    private final Vec3 forward;
    private final Vec3 right;
    private final Vec3 up;

    public FungalBreathGeometry(Vec3 direction) {
        if (direction == null || !Double.isFinite(direction.lengthSqr())
                || direction.lengthSqr() < 1.0E-12)
            throw new IllegalArgumentException("Breath direction must be finite and nonzero");
        forward = direction.normalize();
        // A near-vertical direction switches the reference to the x axis, so the cross product
        // does not collapse toward zero.
        Vec3 reference = Math.abs(forward.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        right = forward.cross(reference).normalize();
        up = right.cross(forward).normalize();
    }

    public Vec3 forward() {
        return forward;
    }

    public static double radiusAt(double distance) {
        // Halfway along, at 4.5 blocks, the radius is 0.45 + 1.9 * 0.5 = 1.4.
        return START_RADIUS + (END_RADIUS - START_RADIUS) * Math.clamp(distance / RANGE, 0.0, 1.0);
    }

    public boolean contains(Vec3 offset) {
        if (offset == null || !Double.isFinite(offset.lengthSqr())) return false;
        double distance = offset.dot(forward);
        // Points behind the mouth or closer than 0.2 blocks along the axis are excluded.
        if (distance < 0.2 || distance > RANGE + 1.0E-10) return false;
        double radius = radiusAt(distance);
        // The squared perpendicular distance comes from Pythagoras: total squared length minus the
        // squared axial distance.
        return offset.lengthSqr() - distance * distance <= radius * radius + 1.0E-10;
    }

    public Vec3 sporeOffset(int layer, int spore, double phase) {
        if (layer < 1 || layer > LAYERS || spore < 0 || spore >= SPORES_PER_LAYER
                || !Double.isFinite(phase))
            throw new IllegalArgumentException("Invalid breath sample");
        double distance = RANGE * layer / LAYERS;
        Vec3 center = forward.scale(distance);
        if (spore == 0) return center;
        // Spore 0 sits on the axis. Spores 1 to 4 are spaced 90 degrees apart, and each layer is
        // rotated 0.37 radians further, so the rings do not line up.
        double angle = phase + layer * 0.37 + (spore - 1) * Math.PI * 0.5;
        double radius = radiusAt(distance) * 0.92;
        return center.add(right.scale(Math.cos(angle) * radius))
                .add(up.scale(Math.sin(angle) * radius));
    }
}

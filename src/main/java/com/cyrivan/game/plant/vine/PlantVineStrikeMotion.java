/*
 * Builds point lists for a vine strike: coil lays out a tapered helix from the anchor toward the
 * aim, and recoil blends one point list into another. Both ease their progress with the same
 * smoothstep, and neither returns more than eight points.
 */
package com.cyrivan.game.plant.vine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Strike geometry. A vine coils toward its aim, then recoils to a rest pose. */
public final class PlantVineStrikeMotion {
    public static final int RECOIL_TICKS = 6;

    private PlantVineStrikeMotion() {
    }

    public static List<Vec3> coil(
            Vec3 anchor,
            Vec3 aim,
            Direction face,
            float phase,
            int pointCount,
            double tightening) {
        // Segments clamp to 1..7, so coil returns 2 to 8 points.
        int segments = Math.max(1, Math.min(7, pointCount));
        double progress = smooth(tightening);
        Vec3 forward = aim.subtract(anchor).normalize();
        // normalize yields a zero vector when aim equals anchor, so the face normal is used
        // instead.
        if (forward.lengthSqr() < 1.0E-8) {
            forward = Vec3.atLowerCornerOf(face.getNormal());
        }
        Vec3 referenceSide = PlantVineOrientation.offset(face, 1.0, 0.0, 0.0);
        // Removes the forward component of the face's reference side so side is perpendicular to
        // forward; the two fallbacks cover a reference parallel to forward.
        Vec3 side = referenceSide.subtract(forward.scale(referenceSide.dot(forward)));
        if (side.lengthSqr() < 1.0E-8) {
            side = PlantVineOrientation.offset(face, 0.0, 0.0, 1.0).cross(forward);
        }
        if (side.lengthSqr() < 1.0E-8) {
            side = new Vec3(0.0, 1.0, 0.0).cross(forward);
        }
        side = side.normalize();
        // side, forward and vertical form an orthonormal frame for the helix.
        Vec3 vertical = side.cross(forward).normalize();

        List<Vec3> points = new ArrayList<>(segments + 1);
        for (int index = 0; index <= segments; index++) {
            double normalized = index / (double) segments;
            // As progress goes from 0 to 1, the coil lengthens along forward (0.28 to 0.50), turns
            // further (1.7π to 2.1π radians over its length) and tightens (peak radius 0.38 to
            // 0.18).
            double turns = 1.7 + progress * 0.4;
            double angle = phase + normalized * Math.PI * turns;
            // The sine taper is zero at both ends, so the first point is the anchor and the last
            // lies on the forward axis; at progress 0 the middle point is 0.38 from the axis.
            double taper = Math.sin(normalized * Math.PI);
            double radius = (0.38 - progress * 0.2) * taper;
            points.add(anchor.add(forward.scale(normalized * (0.28 + progress * 0.22)))
                    .add(side.scale(Math.cos(angle) * radius))
                    .add(vertical.scale(Math.sin(angle) * radius)));
        }
        return points;
    }

    public static List<Vec3> recoil(List<Vec3> from, List<Vec3> rest, double progress) {
        double eased = smooth(progress);
        // Only the first eight pairs are blended, and extra points in the longer list are dropped.
        int count = Math.min(8, Math.min(from.size(), rest.size()));
        var points = new ArrayList<Vec3>(count);
        for (int i = 0; i < count; i++) {
            points.add(eased <= 0.0
                    ? from.get(i)
                    : eased >= 1.0 ? rest.get(i) : from.get(i).lerp(rest.get(i), eased));
        }
        return points;
    }

    private static double smooth(double progress) {
        // Non-finite input counts as 0. The clamped value goes through 3t² - 2t³, so 0.25 eases to
        // 0.15625 and 0.5 stays 0.5.
        double clamped = Double.isFinite(progress) ? Math.max(0.0, Math.min(1.0, progress)) : 0.0;
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }
}

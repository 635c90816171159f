package com.cyrivan.client.model.spirit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Shared procedural material mapping for the wisp's adornment geometry (wings, horns, tail and halo).
 */
public final class SpiritWispAdornments {
    /**
     * Adornment parts, each with its own mesh.
     */
    public enum Part {
        LEFT_WING,
        RIGHT_WING,
        LEFT_HORN,
        RIGHT_HORN,
        TAIL,
        HALO;

        /** The mesh for this part, in the local coordinates used by {@link #progress(Part, Vec3)}. */
        public SpiritWispGeometry.Mesh mesh() {
            return switch (this) {
                case LEFT_WING -> SpiritWispGeometry.leftWing();
                case RIGHT_WING -> SpiritWispGeometry.rightWing();
                case LEFT_HORN -> SpiritWispGeometry.leftHorn();
                case RIGHT_HORN -> SpiritWispGeometry.rightHorn();
                case TAIL -> SpiritWispGeometry.impTail();
                case HALO -> SpiritWispGeometry.halo();
            };
        }
    }

    private SpiritWispAdornments() {}

    /**
     * light is always 1.0 from at(). progress is 0..1, and white is the 0..1 share blended toward
     * white.
     */
    public record Vertex(Vec3 point, Vec3 normal, double progress, double opacity, double white, double light) {
        public static Vertex at(Part part, Vec3 point, Vec3 normal) {
            double progress = SpiritWispAdornments.progress(part, point);
            // The halo has a fixed opacity. Other parts fade by progress and by distance from
            // their attachment. white runs 0.12..0.28; at progress 0.5 it is 0.12 + 0.16 * 0.5 =
            // 0.2.
            double opacity = part == Part.HALO
                    ? 0.26
                    : rootToTipOpacity(progress) * emergence(part, point);
            double white = 0.12 + 0.16 * smooth(progress);
            return new Vertex(point, normal, progress, opacity, white, 1.0);
        }

        /** Converts a facing factor and flicker into final alpha. */
        public double alpha(double facing, double flicker) {
            double edge = smooth(Math.clamp(facing, 0.0, 1.0));
            // The flicker factor stays within 0.92..1.0, so the flicker only dims slightly.
            return opacity * edge * (0.96 + 0.04 * Math.clamp(flicker, -1.0, 1.0));
        }

        /**
         * Blends a faith color channel toward white and applies {@code light}.
         */
        public int channel(int faithChannel) {
            // Example: channel 100 with white 0.2 gives 100 + 155 * 0.2 = 131. Truncation rounds
            // down.
            return (int) ((faithChannel + (255 - faithChannel) * white) * light);
        }
    }

    /** Builds the per-vertex material lookup for a part, using smoothed normals. */
    public static Map<Vec3, Vertex> vertices(Part part) {
        Map<Vec3, Vec3> normals = SpiritWispGeometry.smoothNormals(part.mesh());
        HashMap<Vec3, Vertex> result = new HashMap<>();
        for (SpiritWispGeometry.Triangle face : part.mesh().triangles()) {
            for (Vec3 point : List.of(face.a(), face.b(), face.c())) {
                // Vertices are shared by exact coordinate equality. The first triangle that
                // contains a point decides its material.
                result.computeIfAbsent(point, key -> {
                    Vec3 normal = normals.get(key);
                    // A near-zero smoothed normal, where opposing faces cancel, is replaced by the
                    // normal of that first triangle.
                    return Vertex.at(part, key, normal.lengthSqr() < 1.0E-12 ? face.normal() : normal);
                });
            }
        }
        return Map.copyOf(result);
    }

    /** Converts part-local coordinates into the 0..1 progression from attached origin to tip. */
    public static double progress(Part part, Vec3 point) {
        double value = switch (part) {
            // Wings measure radial distance in the XY plane and reach the tip at 0.362. Horns run
            // over y 0.08..0.267. The tail runs over a distance of 0..0.245.
            case LEFT_WING -> (Math.hypot(point.x, point.y) - 0.012) / 0.35;
            case RIGHT_WING -> (Math.hypot(point.x, point.y) - 0.012) / 0.35;
            case LEFT_HORN -> (point.y - 0.08) / 0.187;
            case RIGHT_HORN -> (point.y - 0.08) / 0.187;
            case TAIL -> point.length() / 0.245;
            case HALO -> 0.5;
        };
        return Math.clamp(value, 0.0, 1.0);
    }

    /** Opacity is zero at the root and at the tip and peaks in between. */
    public static double rootToTipOpacity(double progress) {
        if (!Double.isFinite(progress)) return 0.0;
        double u = Math.clamp(progress, 0.0, 1.0);
        // The result is zero at both ends. Example: u = 0.5 gives 0.42 * 0.660 * 0.993, about
        // 0.275. The exp term makes it rise steeply near the root.
        return 0.42 * Math.pow(1.0 - u, 0.6) * (1.0 - Math.exp(-u * u * 20.0));
    }

    /** Fades vertices in as they leave the body sphere around the part's attachment point. */
    public static double emergence(Part part, Vec3 point) {
        Vec3 attached = switch (part) {
            // Shifts the point so it is measured from the part's attachment point. Horns and the
            // halo use the raw point.
            case LEFT_WING -> point.add(-0.045, 0.025, 0.015);
            case RIGHT_WING -> point.add(0.045, 0.025, 0.015);
            case TAIL -> point.add(0.0, -0.09, 0.03);
            default -> point;
        };
        double radius = 0.17;
        // The fade starts at a distance of 0.0935 and is complete at 0.2465.
        return smooth(Math.clamp((attached.length() - radius * 0.55) / (radius * 0.90), 0.0, 1.0));
    }

    private static double smooth(double t) {
        // Smoothstep, 3t² - 2t³. It maps 0 to 0 and 1 to 1 with zero slope at both ends; callers
        // keep t within 0..1.
        return t * t * (3.0 - 2.0 * t);
    }
}

package com.cyrivan.client.model.spirit;

import net.minecraft.world.phys.Vec3;

/**
 * The deterministic appearance of the spirit wisp.
 *
 * <p>Body vertices are fixed coordinates and every animated value is a function of elapsed time.</p>
 */
public final class SpiritWispAppearance {
    /** Bottom of the wisp body. */
    public static final double BASE = -0.17;
    /** The body spans from {@link #BASE} up to {@code BASE + HEIGHT}. */
    public static final double HEIGHT = 0.34;

    /** Size and vertical offset of the core quad. */
    public static final float CORE_WIDTH = 0.42F;
    public static final float CORE_HEIGHT = 0.42F;
    public static final float CORE_Y = 0.0F;

    private SpiritWispAppearance() {}

    /** Fixed body vertex with its lighting factor. */
    public record Vertex(Vec3 point, Vec3 normal, double light) {
        public static Vertex at(Vec3 point, Vec3 normal) {
            // Light ranges over 0.98..1.0, and normals facing away from the light get 0.98. This
            // assumes a unit normal.
            return new Vertex(point, normal, 0.98 + 0.02 * Math.max(0.0, normal.dot(LIGHT)));
        }
    }

    /** Direction of the fixed key light. */
    private static final Vec3 LIGHT = new Vec3(-0.4, 0.7, -0.6).normalize();

    /**
     * Animation clock: ticks plus partial tick, offset per entity id so neighbouring wisps
     * don't animate in sync.
     */
    public static double time(int ticks, float partial, int id) {
        // floorMod keeps the offset non-negative for negative ids, giving 97 offsets from 0 to
        // 355.2. Example: id -1 gives 96 * 3.7 = 355.2.
        return (double) ticks + partial + Math.floorMod(id, 97) * 3.7;
    }

    /** Hover height oscillating slowly around 0.5. */
    public static double hover(double time) {
        // Ranges over 0.465..0.535, with a period of about 180 ticks.
        return 0.5 + Math.sin(time * 0.035) * 0.035;
    }

    /** Animated phase values for one point in time. */
    public record Flow(double sin, double cos, double curlX, double curlZ,
                       double driftX, double driftZ, double flicker) {
        /** Computes the flow for the given time and movement. */
        public static Flow at(double time, Vec3 movement) {
            // The weights sum to 1, so flicker stays in -1..1. Drift is clamped to ±0.25.
            double flicker = 0.7 * Math.sin(time * 0.045) + 0.3 * Math.sin(time * 0.027 + 0.8);
            return new Flow(Math.sin(time * 0.035), Math.cos(time * 0.035),
                    Math.sin(time * 0.024) * 0.018, Math.cos(time * 0.021) * 0.014,
                    Math.clamp(movement.x, -0.25, 0.25), Math.clamp(movement.z, -0.25, 0.25), flicker);
        }

        /**
         * Vertex position scaled by the flicker.
         */
        public double x(Vertex v) {
            return v.point.x * scale();
        }

        public double y(Vertex v) {
            return v.point.y * scale();
        }

        public double z(Vertex v) {
            return v.point.z * scale();
        }

        /**
         * Core offset: the curl minus a small share of the drift.
         */
        public double coreX() {
            // With drift clamped, its share is at most 0.25 * 0.04 = 0.01.
            return curlX - driftX * 0.04;
        }

        public double coreY() {
            return 0.009 * cos;
        }

        public double coreZ() {
            return curlZ - driftZ * 0.04;
        }

        /**
         * Flicker scale applied to body vertices.
         */
        private double scale() {
            // The scale stays within 0.975..1.025.
            return 1.0 + 0.025 * flicker;
        }

        /**
         * Pearl size, breathing with the sine phase.
         */
        public double pearl(Vertex v) {
            // Ranges over 0.095..0.145. The vertex does not affect it.
            return 0.120 + 0.025 * sin;
        }

        /** Glow scale following the flicker. */
        public float glowScale() {
            return (float) (1.0 + 0.025 * flicker);
        }

        public float glowStrength() {
            return (float) (0.94 + 0.06 * flicker);
        }

        /** Maps a color channel into the 229.5..255 range. */
        public int coreColor(int linearWhite) {
            // Example: 255 maps to 255, and 0 maps to 229, because 229.5 is truncated.
            return (int) (linearWhite * 0.10 + 0.90 * 255.0);
        }

        /** Core opacity, varying with the flicker. */
        public double coreOpacity(Vertex v) {
            // The opacity stays within 0.82..0.90.
            return 0.86 + 0.04 * flicker;
        }

        /** Body opacity, softened toward edges facing away. */
        public double opacity(Vertex v, double facing) {
            // Facing at or below zero makes the body fully transparent.
            return (0.24 + 0.02 * flicker) * softEdge(facing);
        }
    }

    /** Clamps the facing factor to [0, 1] and squares it. */
    public static double softEdge(double facing) {
        double front = Math.clamp(facing, 0.0, 1.0);
        return front * front;
    }
}

/*
 * Emits the triangles of a round glow through a caller-supplied Vertex callback, three calls per
 * triangle, in a plane around the origin. emit walks twelve wedges, and point turns an angle and a
 * ring index into a position, colour and alpha.
 */
package com.cyrivan.game.spirit;

/** Fixed triangle structure for a glowing light core with a falloff ring. */
public final class SpiritLightGlow {
    public static final int SEGMENTS = 12;
    /**
     * Each wedge gives 1 core triangle plus 2 triangles for each of 2 rings, so 12 × 5 = 60
     * triangles and 180 emit calls.
     */
    public static final int TRIANGLES = 60;

    private static final double[] RADII = { 0.018, 0.065, 0.19 };
    /**
     * Each ring's alpha is a fraction of energy, and the outer ring's 0 fades the glow to
     * transparent.
     */
    private static final float[] ALPHA = { 0.95F, 0.13F, 0.0F };

    private SpiritLightGlow() {}

    @FunctionalInterface
    public interface Vertex { void emit(double x, double y, int tintRgb, float alpha); }

    /** Emits a white hot core disc plus tinted falloff rings as triangles. */
    public static void emit(int tintRgb, double energy, Vertex vertex) {
        for (int i = 0; i < SEGMENTS; i++) {
            double a = Math.PI * 2.0 * i / SEGMENTS;
            double b = Math.PI * 2.0 * (i + 1) / SEGMENTS;
            // The centre gets full energy, while the core edge on ring 0 gets 0.95 of it.
            vertex.emit(0.0, 0.0, 0xffffff, (float) energy);
            point(vertex, a, 0, tintRgb, energy);
            point(vertex, b, 0, tintRgb, energy);
            for (int ring = 0; ring < 2; ring++) {
                // The quad between ring and ring + 1 is emitted as two triangles.
                point(vertex, a, ring, tintRgb, energy);
                point(vertex, a, ring + 1, tintRgb, energy);
                point(vertex, b, ring + 1, tintRgb, energy);
                point(vertex, a, ring, tintRgb, energy);
                point(vertex, b, ring + 1, tintRgb, energy);
                point(vertex, b, ring, tintRgb, energy);
            }
        }
    }

    private static void point(Vertex vertex, double angle, int ring, int tintRgb, double energy) {
        // Ring 0 stays white whatever the tint, so the tint shows only from ring 1 outward.
        vertex.emit(Math.cos(angle) * RADII[ring], Math.sin(angle) * RADII[ring],
                ring == 0 ? 0xffffff : tintRgb, (float) energy * ALPHA[ring]);
    }
}

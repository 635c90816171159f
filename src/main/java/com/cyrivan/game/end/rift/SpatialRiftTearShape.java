/*
 * Builds a deterministic outline for a rift tear from a seed, as 21 horizontal slices stacked from
 * y -2.25 to 2.25. Each slice has left and right edges, and a sine envelope pinches them toward
 * zero at both ends. A seeded hash supplies the small per-slice jitter, so the same seed always
 * gives the same shape.
 */
package com.cyrivan.game.end.rift;

import java.util.ArrayList;
import java.util.List;

public final class SpatialRiftTearShape {
    /**
     * Number of intervals; create() emits SECTIONS + 1 slices so both ends are included.
     */
    public static final int SECTIONS = 20;

    public record Slice(double y, double left, double right) {
    }

    private SpatialRiftTearShape() {
    }

    public static List<Slice> create(long seed) {
        ArrayList<Slice> slices = new ArrayList<>(SECTIONS + 1);
        for (int index = 0; index <= SECTIONS; index++) {
            double t = index / (double) SECTIONS;
            // The envelope is 1 at t = 0.5 and near 0 at the ends; the 0.30 power keeps most of
            // the length close to full width.
            double envelope = Math.pow(Math.max(0.0, Math.sin(t * Math.PI)), 0.30);
            // The centerline weave shares one noise phase across all slices and shifts by at most
            // 0.11.
            double center = Math.sin(t * 8.0 + noise(seed, 31) * 4.0) * 0.11 * envelope;
            // Half-widths are 1.40 ± 0.16 times the envelope, clamped to 0.025..1.50 so the tips
            // keep a sliver of width.
            double left = Math.clamp((1.40 + noise(seed, index * 2) * 0.16) * envelope, 0.025, 1.50);
            double right = Math.clamp((1.40 + noise(seed, index * 2 + 1) * 0.16) * envelope, 0.025, 1.50);
            slices.add(new Slice((t - 0.5) * 4.5, Math.max(-1.50, center - left), Math.min(1.50, center + right)));
        }
        return List.copyOf(slices);
    }

    private static double noise(long seed, int index) {
        long value = seed + index * -7046029254386353131L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        // The low 16 bits (0..65535) map onto -1.0..1.0, so 0 gives -1.0 and 65535 gives 1.0.
        return ((value ^ (value >>> 31)) & 65535L) / 32767.5 - 1.0;
    }
}

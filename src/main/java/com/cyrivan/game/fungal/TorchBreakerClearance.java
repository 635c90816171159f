/*
 * Checks whether a frame made of several boxes can stand, slide, turn or fold at a feet position
 * without the caller's clearance predicate rejecting any box. Each method rotates every part's
 * model bounds by yaw through rotate, moves them to the feet position, and fails as soon as one
 * tested box is rejected. slide falls back to single-axis moves through translates. turns samples
 * intermediate yaws with padding, and folds steps through frames from TorchBreakerGeometry.frame
 * at 1/128 resolution. All methods are static and share no mutable state.
 */
package com.cyrivan.game.fungal;

import java.util.function.Predicate;

/** Sweeps frame translation, turning, and folding against a clearance test. */
public final class TorchBreakerClearance {
    /** Horizontal displacement accepted by a slide. */
    public record Slide(double x, double z) {}
    private TorchBreakerClearance() {}
    /**
     * With MAX_SWEEP at 0.125, a turn passes only if its arc length at the frame radius needs at
     * most 32 samples, so at most 4.0 units.
     */
    private static final int MAX_TURN_SAMPLES = 32;
    /** Largest arc length covered per turn sample; turns needing more than
     * MAX_TURN_SAMPLES samples are treated as failed clearance. */
    private static final double MAX_SWEEP = 0.125;

    /** Projects blocked motion onto its unblocked axis and reports zero when both fail. */
    public static Slide slide(TorchBreakerGeometry.Frame frame, double yaw, double feetX, double feetY,
                               double feetZ, double deltaX, double deltaZ,
                               java.util.function.Predicate<TorchBreakerGeometry.Bounds> clear) {
        if (translates(frame, yaw, feetX, feetY, feetZ, deltaX, 0.0, deltaZ, clear)) {
            return new Slide(deltaX, deltaZ);
        }
        // If either component is near zero, the rejected move already ran along one axis, so there
        // is no other axis to try.
        if (Math.abs(deltaX) < 1.0e-6 || Math.abs(deltaZ) < 1.0e-6) return new Slide(0, 0);
        // Axis order follows the real rejected move; ties use the stable X-then-Z order.
        boolean xFirst = Math.abs(deltaX) >= Math.abs(deltaZ);
        // For a delta of (0.3, -0.1), xFirst is true, so (0.3, 0) is tried first and then (0,
        // -0.1); the first one that translates wins.
        for (int step = 0; step < 2; step++) {
            boolean x = step == 0 ? xFirst : !xFirst;
            double candidateX = x ? deltaX : 0;
            double candidateZ = x ? 0 : deltaZ;
            if (Math.abs(candidateX) + Math.abs(candidateZ) > 1.0e-6
                    && translates(frame, yaw, feetX, feetY, feetZ, candidateX, 0.0, candidateZ, clear)) {
                return new Slide(candidateX, candidateZ);
            }
        }
        return new Slide(0, 0);
    }

    /** Rotates model bounds by the body yaw and returns their axis-aligned envelope. */
    public static TorchBreakerGeometry.Bounds rotate(TorchBreakerGeometry.Bounds box, double yaw) {
        // The angle is 180 minus yaw, so a yaw of 180 gives zero radians and leaves the bounds
        // unchanged.
        double radians = Math.toRadians(180 - yaw);
        double sin = Math.sin(radians), cos = Math.cos(radians);
        double minX = Double.POSITIVE_INFINITY, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxZ = maxX;
        for (double x : new double[] {box.minX(), box.maxX()}) {
            for (double z : new double[] {box.minZ(), box.maxZ()}) {
                // All four horizontal corners are rotated and their extremes are kept, so at
                // angles that are not multiples of 90 the envelope is larger than the part. Y is
                // untouched.
                double rotatedX = x * cos + z * sin;
                double rotatedZ = z * cos - x * sin;
                minX = Math.min(minX, rotatedX);
                maxX = Math.max(maxX, rotatedX);
                minZ = Math.min(minZ, rotatedZ);
                maxZ = Math.max(maxZ, rotatedZ);
            }
        }
        return new TorchBreakerGeometry.Bounds(minX, box.minY(), minZ, maxX, box.maxY(), maxZ);
    }

    /**
     * Tests only the static placement at one position and yaw; no motion is swept.
     */
    public static boolean fits(TorchBreakerGeometry.Frame frame, double yaw,
                               double x, double y, double z,
                               java.util.function.Predicate<TorchBreakerGeometry.Bounds> clear) {
        for (TorchBreakerGeometry.Bounds part : frame.parts()) {
            if (!clear.test(rotate(part, yaw).move(x, y, z))) return false;
        }
        return true;
    }

    public static boolean translates(TorchBreakerGeometry.Frame frame, double yaw,
                                     double x, double y, double z,
                                     double deltaX, double deltaY, double deltaZ,
                                     java.util.function.Predicate<TorchBreakerGeometry.Bounds> clear) {
        for (TorchBreakerGeometry.Bounds part : frame.parts()) {
            TorchBreakerGeometry.Bounds start = rotate(part, yaw).move(x, y, z);
            // The union of the start and end boxes covers the straight path, including corners the
            // box never actually passes through.
            if (!clear.test(start.union(start.move(deltaX, deltaY, deltaZ)))) return false;
        }
        return true;
    }

    public static boolean turns(TorchBreakerGeometry.Frame frame, double from, double to,
                                double x, double y, double z,
                                java.util.function.Predicate<TorchBreakerGeometry.Bounds> clear) {
        // Gives the signed shortest turn in [-180, 180); from 350 to 10 gives (200 % 360 + 360) %
        // 360 - 180 = 20.
        double delta = ((to - from + 540.0) % 360.0 + 360.0) % 360.0 - 180.0;
        // For radius 1.0 and a turn of 90 degrees, 1.5708 / 0.125 rounds up to 13 samples. A zero
        // turn still takes one sample.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(Math.toRadians(delta)) * frame.radius() / MAX_SWEEP));
        if (steps > MAX_TURN_SAMPLES) return false;
        for (int step = 1; step <= steps; step++) {
            // Sampling starts at step 1, so the end yaw is tested but the start yaw is not.
            double yaw = from + delta * step / steps;
            // Padding equals the arc length of one sample, so neighbouring sampled boxes overlap
            // horizontally; Y is not padded.
            double padding = frame.radius() * Math.abs(Math.toRadians(delta)) / steps;
            for (TorchBreakerGeometry.Bounds part : frame.parts()) {
                TorchBreakerGeometry.Bounds box = rotate(part, yaw).move(x, y, z);
                TorchBreakerGeometry.Bounds expanded = new TorchBreakerGeometry.Bounds(
                        box.minX() - padding, box.minY(), box.minZ() - padding,
                        box.maxX() + padding, box.maxY(), box.maxZ() + padding);
                if (!clear.test(expanded)) return false;
            }
        }
        return true;
    }

    /** Tests every discrete 1/128 fold step, preventing in-between clipping. */
    public static boolean folds(float start, float finish, double yaw, double x, double y, double z,
                                java.util.function.Predicate<TorchBreakerGeometry.Bounds> clear) {
        // Fold values are rounded to 128ths and ordered, so start 0.5 and finish 0.25 give the
        // range 32 to 64 in either direction.
        int first = Math.round(Math.min(start, finish) * 128), last = Math.round(Math.max(start, finish) * 128);
        // Starting previous at the first frame makes the first iteration test that frame against
        // itself, so the starting shape is checked.
        TorchBreakerGeometry.Frame previous = TorchBreakerGeometry.frame(first / 128.0F);
        for (int step = first; step <= last; step++) {
            TorchBreakerGeometry.Frame next = TorchBreakerGeometry.frame(step / 128.0F);
            // Parts are paired by index and counted from next, so both frames are read as having
            // matching part lists.
            for (int part = 0; part < next.parts().size(); part++) {
                TorchBreakerGeometry.Bounds a = rotate(previous.parts().get(part), yaw);
                TorchBreakerGeometry.Bounds b = rotate(next.parts().get(part), yaw);
                // Pads the swept box, but never below the feet.
                TorchBreakerGeometry.Bounds swept = a.union(b).move(x, y, z);
                // Adds a 0.04 margin on each side, except that the bottom is clamped so it never
                // drops below the feet height y.
                TorchBreakerGeometry.Bounds guarded = new TorchBreakerGeometry.Bounds(
                        swept.minX() - 0.04, Math.max(y, swept.minY() - 0.04), swept.minZ() - 0.04,
                        swept.maxX() + 0.04, swept.maxY() + 0.04, swept.maxZ() + 0.04);
                if (!clear.test(guarded)) return false;
            }
            previous = next;
        }
        return true;
    }
}

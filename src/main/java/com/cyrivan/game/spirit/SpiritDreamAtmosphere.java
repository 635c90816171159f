/*
 * Builds a fixed, seed-driven field of drifting ribbons and motes around an origin and moves them
 * each tick. `create` lays out ribbon wisps, then mote wisps, on rings around the origin using
 * `SpiritPresence.detailSeed`, and meshes each through `SpiritDreamMesh.surface`. `drifting` wraps
 * each wisp in a `Drift` whose phase is its list index. `Drift.tick` is meant to run once per
 * fixed tick. `offset` and `color` then blend the last two tick states by the partial tick, and
 * `offset` adds the wisp's own sine sway on top.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/// Generates deterministic ribbons and motes around an origin.
public final class SpiritDreamAtmosphere {
    /**
     * The ribbons take indices 0 to 31 of the list from `create`, and the motes follow from 32 to
     * 127.
     */
    public static final int WISPS = 32;
    public static final int MOTES = 96;

    /// A ribbon or mote mesh with its center, sway phase, sway direction and alpha.
    public record Wisp(List<SpiritDreamMesh.Triangle> mesh, Vec3 center, double phase, Vec3 direction, int alpha) {
        /// Slow sway along the wisp's direction.
        public Vec3 offset(double ticks) {
            // The sway stays within 0.8 blocks either way and takes about 1257 ticks (2π / 0.005)
            // per cycle.
            return direction.scale(Math.sin(ticks * 0.005 + phase) * 0.8);
        }
    }

    /// Advances a wisp on fixed ticks and interpolates its pose and color between them.
    public static final class Drift {
        public static final double MAX_DRIFT = 8.0;
        private final Wisp wisp;
        /**
         * Comes from the wisp's index in `drifting`, so neighbouring wisps sample the currents on
         * different ticks.
         */
        private final int phase;
        /**
         * Holds the displacement from the start of the last tick, so `offset` can blend across
         * that one step.
         */
        private Vec3 previous = Vec3.ZERO;
        private Vec3 displacement = Vec3.ZERO;
        private Vec3 velocity = Vec3.ZERO;
        private Vec3 targetVelocity = Vec3.ZERO;
        private double red = 0xd0;
        private double green = 0xd0;
        private double blue = 0xd0;
        private double previousRed = 0xd0;
        private double previousGreen = 0xd0;
        private double previousBlue = 0xd0;
        /**
         * Packed RGB target; each channel is eased towards it separately.
         */
        private int targetColor = 0xd0d0d0;

        public Drift(Wisp wisp, int phase) {
            this.wisp = wisp;
            this.phase = phase;
        }

        public Wisp wisp() {
            return wisp;
        }

        public void tick(SpiritDreamCurrents currents, long ticks) {
            // These snapshots have to be taken before anything changes, or the blend in `offset`
            // and `color` would span nothing.
            previous = displacement;
            previousRed = red;
            previousGreen = green;
            previousBlue = blue;
            // Each wisp samples the current every fourth tick, staggered by its phase.
            if (Math.floorMod(ticks + phase, 4) == 0) {
                // Samples at the wisp's displaced position rather than its center, so a wisp that
                // drifts away feels the flow where it now is.
                var flow = currents.sample(wisp.center.add(displacement), ticks);
                targetVelocity = flow.velocity().scale(0.8);
                targetColor = flow.color();
            }
            // Eases the velocity towards the sampled flow.
            velocity = velocity.lerp(targetVelocity, 0.08);
            // Beyond six blocks, outward motion is increasingly damped.
            var step = velocity;
            double distance = displacement.length();
            if (distance > 6.0) {
                var outward = displacement.scale(1.0 / distance);
                double speed = step.dot(outward);
                if (speed > 0) {
                    // At a distance of 7, blend is 0.5 and half the outward speed is removed; from
                    // a distance of 8 on, all of it is.
                    double blend = Math.min(1.0, (distance - 6.0) / 2.0);
                    step = step.subtract(outward.scale(speed * blend));
                }
            }
            displacement = displacement.add(step);
            // Hard limit on how far a wisp can drift from its center.
            if (displacement.lengthSqr() > MAX_DRIFT * MAX_DRIFT) {
                // Without this clamp, inward or sideways motion could still carry a wisp beyond 8
                // blocks.
                displacement = displacement.normalize().scale(MAX_DRIFT);
            }
            // Each tick closes 2.5% of the gap to the target channel, so a jump from 0xd0 to 0 is
            // about 64% done after 40 ticks.
            red += ((targetColor >> 16 & 255) - red) * 0.025;
            green += ((targetColor >> 8 & 255) - green) * 0.025;
            blue += ((targetColor & 255) - blue) * 0.025;
        }

        public Vec3 offset(double ticks, float partial) {
            return previous.lerp(displacement, partial).add(wisp.offset(ticks));
        }

        public int color(float partial) {
            // The cast truncates, so a blended channel rounds down and stays within 0 to 255.
            int r = (int) (previousRed + (red - previousRed) * partial);
            int g = (int) (previousGreen + (green - previousGreen) * partial);
            int b = (int) (previousBlue + (blue - previousBlue) * partial);
            return r << 16 | g << 8 | b;
        }
    }

    public static List<Drift> drifting(Vec3 origin) {
        var wisps = create(origin);
        var field = new ArrayList<Drift>(wisps.size());
        // With phase i, each group of four consecutive wisps covers all four sampling residues.
        for (int i = 0; i < wisps.size(); i++) field.add(new Drift(wisps.get(i), i));
        return List.copyOf(field);
    }

    private SpiritDreamAtmosphere() {}

    /// Returns the ribbons first, followed by the smaller mote layer.
    public static List<Wisp> create(Vec3 origin) {
        var wisps = new ArrayList<Wisp>();
        for (int i = 0; i < WISPS; i++) {
            // `floorMod` keeps each derived range non-negative even when the seed is negative.
            // Here the radius is 7 to 33, and the height is -17 to 17 around the origin.
            long seed = SpiritPresence.detailSeed(i, 7, 19, 0x49L);
            double angle = i * 2.399963229728653;
            double radius = 7 + Math.floorMod(seed, 27);
            var p = origin.add(
                    Math.cos(angle) * radius,
                    Math.floorMod(seed >>> 8, 35) - 17.0,
                    Math.sin(angle) * radius
            );
            // The phase runs from 0 to 6.27. It also sets the ribbon's heading, so `along` always
            // has a horizontal part and the cross product below is never zero.
            double phase = Math.floorMod(seed >>> 16, 628) / 100.0;
            var along = new Vec3(Math.cos(phase), Math.sin(phase * 2.0) * 0.35, Math.sin(phase)).normalize();
            var across = along.cross(new Vec3(0, 1, 0)).normalize();
            // The length is 10 to 22 blocks, and the width is 1.5 to 3.5 in 0.4 steps.
            double length = 10 + Math.floorMod(seed >>> 24, 13);
            double width = 1.5 + Math.floorMod(seed >>> 32, 6) * 0.4;
            var mesh = new ArrayList<SpiritDreamMesh.Triangle>();
            // Makes a 16 by 6 grid over (u, v). The second function is 0 on every edge of the
            // square and 1 at its center.
            SpiritDreamMesh.surface(mesh, 16, 6, 1.0F, (u, v) -> p
                    .add(along.scale((u - 0.5) * length)).add(across.scale((v - 0.5) * width))
                    .add(0, Math.sin(u * Math.PI * 2.0 + phase) * 1.2 + (v - 0.5) * Math.sin(u * 4.0 + phase), 0),
                    (u, v) -> (float) (Math.pow(Math.sin(u * Math.PI), 2.0) * Math.pow(Math.sin(v * Math.PI), 2.0)));
            // The ribbon sways along its horizontal `across` axis.
            wisps.add(new Wisp(List.copyOf(mesh), p, phase, across, 0x26));
        }
        for (int i = 0; i < MOTES; i++) {
            long seed = SpiritPresence.detailSeed(i, 23, 11, 0x31L);
            double angle = i * 2.399963229728653;
            // The radius is 4 to 36, and the height is -24 to 24.
            double radius = 4 + Math.floorMod(seed, 33);
            var p = origin.add(
                    Math.cos(angle) * radius,
                    Math.floorMod(seed >>> 9, 49) - 24.0,
                    Math.sin(angle) * radius
            );
            var mesh = new ArrayList<SpiritDreamMesh.Triangle>();
            // Each mote is a 2 by 2 quad only 0.06 by 0.18 blocks.
            SpiritDreamMesh.surface(mesh, 2, 2, 1.0F, (u, v) -> p.add((u - 0.5) * 0.06, (v - 0.5) * 0.18, (u - 0.5) * 0.02),
                    (u, v) -> (float) (Math.pow(Math.sin(u * Math.PI), 2.0) * Math.pow(Math.sin(v * Math.PI), 2.0)));
            // Unlike the ribbons, the motes share one fixed sway direction, with a phase spaced
            // 0.7 apart by index.
            wisps.add(new Wisp(List.copyOf(mesh), p, i * 0.7, new Vec3(0.1, 0.25, 0.05), 0x6e));
        }
        return List.copyOf(wisps);
    }
}

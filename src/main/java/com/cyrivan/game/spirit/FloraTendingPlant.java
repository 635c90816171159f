/*
 * Builds, once per game tick, a plant and a set of light motes from a Flora tending session, for a
 * renderer to draw. The plant is 192 quads covering the stem, six leaf pairs and eight petals, and
 * its shape follows a smoothed growth value. The motes fly toward the current focus target, drawn
 * in more tightly as attraction rises. Shapes are built in a local frame whose +z is the session's
 * forward direction, then turned into world axes by world(). Mesh positions are offsets from
 * origin, which terrain clearance places. Each tick keeps the previous tick's values, so the read
 * methods blend the two by a partial-tick fraction.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/** Animated plant mesh and guiding light motes shown while tending Flora. */
public final class FloraTendingPlant {
    /**
     * The 1152 vertices are 192 quads of six vertices each: 8×4 stem quads, 6×8×2 leaf quads and
     * 8×4×2 petal quads. tick throws if it writes any other number.
     */
    public static final int VERTICES = 192 * 6, MOTES = 56;
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));
    private static final SpiritTerrainClearance.Body BODY =
            new SpiritTerrainClearance.Body(0.9, 0, 1.35, 0.9);
    /**
     * Six floats per vertex: world-axis offset x, y, z from origin, then u, v and alpha.
     */
    private final float[] current = new float[VERTICES * 6], previous = new float[VERTICES * 6];
    /**
     * Four floats per mote: local x, a y offset from origin.y, local z, and alpha.
     */
    private final float[] lights = new float[MOTES * 4], oldLights = new float[MOTES * 4];
    private Vec3 origin;
    private Vec3 forward = new Vec3(0, 0, 1);
    /**
     * -1 means no session has been placed yet, or no bloom has happened.
     */
    private long session = -1, bloom = -1;
    private double growth, opacity, oldOpacity, attraction, oldAttraction;
    private int count;

    public void reset() {
        origin = null;
        session = bloom = -1;
        opacity = oldOpacity = growth = attraction = oldAttraction = 0;
    }

    public Vec3 origin() { return origin; }
    /**
     * Blends the last two ticks' values; p is clamped to 0..1, so 0 gives the previous tick and 1
     * the current one.
     */
    public double opacity(float p) { return oldOpacity + (opacity - oldOpacity) * Math.clamp(p, 0, 1); }
    public double attraction(float p) {
        return oldAttraction + (attraction - oldAttraction) * Math.clamp(p, 0, 1);
    }
    public float component(int vertex, int c, float p) {
        int i = vertex * 6 + c;
        return previous[i] + (current[i] - previous[i]) * Math.clamp(p, 0, 1);
    }
    public float light(int mote, int c, float p) {
        int i = mote * 4 + c;
        return oldLights[i] + (lights[i] - oldLights[i]) * Math.clamp(p, 0, 1);
    }

    public void tick(FloraTendingPolicy.Session state, Vec3 player, Vec3 aim, long now,
            SpiritTerrainClearance clear) {
        oldOpacity = opacity;
        oldAttraction = attraction;
        // With no session the mesh is not rebuilt, and the plant just fades: opacity drops to 84%
        // and attraction to 80% each tick.
        if (state == null || player == null) {
            opacity *= 0.84;
            attraction *= 0.8;
            return;
        }
        // A new session start time, or an origin that could not be placed, means the plant must be
        // placed again.
        boolean changed = session != state.started() || origin == null;
        if (changed) {
            forward = state.forward();
            origin = clear.place(player.add(forward.scale(FloraTendingPolicy.DISTANCE)), BODY);
            // With no room to place the plant it stays hidden, and session stays unchanged, so the
            // next tick tries again.
            if (origin == null) {
                opacity = 0;
                return;
            }
            session = state.started();
            growth = state.growth();
            bloom = state.bloomTick();
            attraction = 0;
        }
        // Opacity eases toward 1, closing 12% of the remaining gap each tick.
        opacity += (1 - opacity) * 0.12;
        if (state.bloomTick() >= 0) bloom = state.bloomTick();
        double age = bloom < 0 ? Double.POSITIVE_INFINITY : now - bloom;
        // After a bloom the policy resets stage to 0, so flourish holds the plant full and lets it
        // shrink over 60 ticks. At age 30, smooth(0.5) = 0.5.
        double flourish = age >= 0 && age < 60 ? 1 - smooth(age / 60) : 0;
        double stored = Math.max(state.growth(), flourish);
        growth += (stored - growth) * 0.12;
        boolean focused = FloraTendingPolicy.following(forward, state.stage(), aim);
        attraction += ((focused ? 1 : 0) - attraction) * 0.2;

        System.arraycopy(current, 0, previous, 0, current.length);
        System.arraycopy(lights, 0, oldLights, 0, lights.length);
        count = 0;
        // Trunk height runs from 0.2 at growth 0 to 1.02 at growth 1.
        double trunk = 0.2 + growth * 0.82;
        for (int ring = 0; ring < 8; ring++) for (int side = 0; side < 4; side++) {
            double u0 = ring / 8.0, u1 = (ring + 1) / 8.0;
            quad(stem(u0, side, trunk), stem(u0, side + 1, trunk), stem(u1, side + 1, trunk),
                    stem(u1, side, trunk), u0, u1, 0.8);
        }
        for (int pair = 0; pair < 6; pair++) {
            // Pairs 0 and 1 face opposite ways (π and 0); the rest are spread by the golden angle.
            double azimuth = pair < 2 ? (pair == 0 ? Math.PI : 0) : pair * GOLDEN_ANGLE;
            // Each pair opens over a 0.25 span of growth that starts 0.1 later than the pair
            // before. Pair 0 opens from 0.06 to 0.31, and pair 5 from 0.56 to 0.81.
            double opening = smooth((growth - (0.06 + pair * 0.1)) / 0.25);
            double length = pair < 2 ? 0.86 : 0.65;
            double height = trunk * (pair < 2 ? 0.38 + pair * 0.14 : 0.36 + pair * 0.1);
            double sway = Math.sin(now * 0.025 - pair * 0.5) * 0.025 * opening;
            for (int chunk = 0; chunk < 8; chunk++) for (int side = 0; side < 2; side++) {
                double u0 = chunk / 8.0, u1 = (chunk + 1) / 8.0;
                quad(leaf(azimuth, height, u0, side - 1, length, opening, sway),
                        leaf(azimuth, height, u0, side, length, opening, sway),
                        leaf(azimuth, height, u1, side, length, opening, sway),
                        leaf(azimuth, height, u1, side - 1, length, opening, sway),
                        u0, u1, 0.4 + 0.6 * opening);
            }
        }
        // Petals stay closed below growth 0.73 and are fully open at 1.
        double bloomAmount = smooth((growth - 0.73) / 0.27);
        for (int petal = 0; petal < 8; petal++) for (int chunk = 0; chunk < 4; chunk++)
            for (int side = 0; side < 2; side++) {
                double azimuth = petal * GOLDEN_ANGLE + now * 0.001;
                double u0 = chunk / 4.0, u1 = (chunk + 1) / 4.0;
                quad(petal(azimuth, trunk, u0, side - 1, bloomAmount),
                        petal(azimuth, trunk, u0, side, bloomAmount),
                        petal(azimuth, trunk, u1, side, bloomAmount),
                        petal(azimuth, trunk, u1, side - 1, bloomAmount), u0, u1,
                        0.25 + bloomAmount * 0.75);
            }
        // Gives the stage target relative to the nominal plant position, in the local frame.
        Vec3 target = local(FloraTendingPolicy.target(forward, state.stage()).subtract(
                forward.scale(FloraTendingPolicy.DISTANCE)));
        for (int i = 0; i < MOTES; i++) {
            // Each mote's phase t repeats every 125 ticks, and the 48 streaming motes are offset
            // by 1/48 of that cycle.
            double cycle = now * 0.008 + i / 48.0, t = cycle - Math.floor(cycle);
            Vec3 localTarget; double alpha;
            // Motes 48 to 55 circle the target at a radius of 0.055 and flicker.
            if (i >= 48) {
                double angle = i * GOLDEN_ANGLE + now * 0.025;
                localTarget = target.add(Math.cos(angle) * 0.055, Math.sin(angle) * 0.055,
                        Math.sin(angle * 0.7) * 0.04);
                alpha = 0.65 + 0.25 * Math.sin(now * 0.06 + i);
            } else {
                // Moves from a high point on the left or right (chosen by parity) toward a point
                // near the target, with an arc added along the way. Full attraction removes the
                // offset from the target.
                double s = smooth(t), inv = 1 - s;
                double directionX = (i % 2 == 0 ? -1 : 1) * (1.6 + 0.2 * Math.sin(i));
                Vec3 outside = new Vec3(directionX, 1.8 + 0.12 * Math.sin(i), 0.5);
                Vec3 focus = target.add((1 - attraction) * directionX * 0.6,
                        (1 - attraction) * 0.55, 0);
                localTarget = outside.scale(inv).add(focus.scale(s)).add(
                        Math.sin(t * Math.PI) * 0.1 * Math.sin(i * GOLDEN_ANGLE),
                        Math.sin(t * Math.PI) * 0.12, 0);
                // Fades in over the first eighth of the cycle and out over the last eighth, scaled
                // from 0.35 to 1 by attraction.
                alpha = Math.min(1, t * 8) * Math.min(1, (1 - t) * 8) * (0.35 + 0.65 * attraction);
            }
            Vec3 truth = origin.add(world(localTarget));
            var band = clear.at(truth.x, truth.z);
            double y = localTarget.y;
            // If the floor and ceiling are less than 0.24 apart, the mote is hidden. Otherwise its
            // height is kept 0.12 away from both.
            if (band.floor() + 0.12 > band.ceiling() - 0.12) alpha = 0;
            else y = Math.clamp(truth.y, band.floor() + 0.12, band.ceiling() - 0.12) - origin.y;
            int o = i * 4;
            lights[o] = (float) localTarget.x;
            lights[o + 1] = (float) y;
            lights[o + 2] = (float) localTarget.z;
            lights[o + 3] = (float) alpha;
            // When a mote wraps to a new cycle, or the plant is placed again, its old value is
            // overwritten so it jumps instead of sliding across the scene.
            if (t < 0.025 || changed) System.arraycopy(lights, o, oldLights, o, 4);
        }
        // A new placement must not blend from the mesh of the old placement.
        if (changed) System.arraycopy(current, 0, previous, 0, current.length);
        if (count != VERTICES) throw new IllegalStateException("Unexpected tending mesh size");
    }

    /**
     * Turns local axes into world axes: local z maps to forward, and local x maps to (forward.z,
     * 0, -forward.x). For a unit horizontal forward, local() is its inverse.
     */
    public Vec3 world(Vec3 q) {
        return new Vec3(forward.z * q.x + forward.x * q.z, q.y, -forward.x * q.x + forward.z * q.z);
    }

    private Vec3 local(Vec3 q) {
        return new Vec3(forward.z * q.x - forward.x * q.z, q.y, forward.x * q.x + forward.z * q.z);
    }

    /**
     * A four-sided tube whose radius narrows by 65% toward the top, with a slight sideways bow.
     */
    private static Vec3 stem(double t, int quarter, double height) {
        double o = quarter * Math.PI / 2, r = 0.017 * (1 - t * 0.65);
        return new Vec3(Math.cos(o) * r + Math.sin(t * Math.PI) * 0.035, t * height,
                Math.sin(o) * r);
    }

    private static Vec3 leaf(double o, double height, double t, double u, double length,
            double opening, double sway) {
        // u runs from -1 to 1 across the leaf width. A closed leaf is shorter, narrower and
        // droops, and sway bends the tip more than the base.
        double radius = length * t * (0.22 + opening * 0.78);
        double cross = Math.sin(t * Math.PI) * 0.18 * u * (0.3 + opening * 0.7);
        double droop = (1 - opening) * 0.4 * Math.sin(t * Math.PI);
        return new Vec3(Math.cos(o) * radius - Math.sin(o) * cross,
                height + t * (0.12 + 0.18 * opening) + droop + sway * t
                        - Math.abs(u) * 0.035 * Math.sin(t * Math.PI),
                Math.sin(o) * radius + Math.cos(o) * cross);
    }

    private static Vec3 petal(double o, double height, double t, double u, double opening) {
        // Petals lengthen from 0.05 to 0.38 as they open, and closed petals point more upward.
        double radius = (0.05 + 0.33 * opening) * t, cross = Math.sin(t * Math.PI) * 0.11 * u;
        return new Vec3(Math.cos(o) * radius - Math.sin(o) * cross,
                height + 0.15 * t * (1 - opening) + 0.1 * Math.sin(t * Math.PI),
                Math.sin(o) * radius + Math.cos(o) * cross);
    }

    /**
     * Writes two triangles, a-b-c and a-c-d, with u of 0 or 1 across and v along the length.
     */
    private void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double u0, double u1, double alpha) {
        vertex(a, 0, u0, alpha); vertex(b, 1, u0, alpha); vertex(c, 1, u1, alpha);
        vertex(a, 0, u0, alpha); vertex(c, 1, u1, alpha); vertex(d, 0, u1, alpha);
    }

    private void vertex(Vec3 p, double u, double v, double alpha) {
        int offset = count++ * 6;
        Vec3 world = world(p);
        current[offset] = (float) world.x; current[offset + 1] = (float) world.y;
        current[offset + 2] = (float) world.z; current[offset + 3] = (float) u;
        current[offset + 4] = (float) v; current[offset + 5] = (float) alpha;
    }

    /**
     * Smoothstep: clamps the input to 0..1 and then eases it, so smooth(0.5) = 0.5.
     */
    private static double smooth(double v) { v = Math.clamp(v, 0, 1); return v * v * (3 - 2 * v); }
}

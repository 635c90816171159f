/*
 * Draws a fire around a faceted coal. draw derives one temper value from ignition, age and
 * cultivation and passes it down, so flame size, fissure glow and spark brightness all scale
 * together. Two flames sit behind the coal and one in front, and sparks rise from it only in
 * rooted scenes. ember builds the coal from the COAL outline, fissure and flame lay ribbons
 * through SoulSpaceGeometry, and point and flamePoint place each vertex relative to the raised
 * ember centre.
 */
package com.cyrivan.client.spirit;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/** A living flame wrapped around a cracked ember in the soul space. */
final class SoulSpaceForge
{
    /**
     * A seven-point outline of the coal in local x-y, walked in order around its edge; FACETS
     * gives one cap colour per edge, so the two arrays must keep the same length.
     */
    private static final double[][] COAL = {
        {-0.36, 0.015}, {-0.22, 0.26}, {0.055, 0.28}, {0.32, 0.12},
        {0.35, -0.065}, {0.13, -0.21}, {-0.18, -0.17}};
    private static final int[] FACETS = {0x7A3931, 0x633230, 0x51262B,
        0x3A2029, 0x4F292B, 0x40232A, 0x61302D};

    private SoulSpaceForge() {}

    static void draw(final BufferBuilder vertices, final Vec3 pedestal,
                     final double scale, final double ignition,
                     final double age, final int alpha, final boolean rooted)
    {
        // The fire fades in as ignition goes from 0.12 to 0.58, and nothing is drawn while lit is
        // 0.
        final double lit = SoulSpaceGeometry.smooth(0.12, 0.58, ignition);
        if (lit <= 0 || scale <= 0.005) return;
        // When rooted, cultivation rises from 0 at age 66 to 1 at 84 and damps temper down to 27%
        // of the flickering lit. Unrooted scenes hold a fixed 0.32, which gives a factor of about
        // 0.77.
        final double cultivation = rooted ? SoulSpaceGeometry.smooth(66, 84, age) : 0.32;
        final double temper = lit * (0.87 + 0.13 * Math.sin(age * 0.29)) * (1.0 - 0.73 * cultivation);
        // The ember centre sits 0.49·scale above the pedestal and drifts sideways with age.
        final Vec3 ember = pedestal.add(0.047 * Math.sin(age * 0.083) * scale, 0.49 * scale, 0);
        final double turn = Math.sin(age * 0.084) * 0.52;
        // The back flames sit at z −0.21·scale, lean opposite ways and run 16 age units out of
        // phase; the later front flame sits at +0.34·scale and is narrower and fainter.
        flame(vertices, ember, scale, age, temper, 1, false, alpha);
        flame(vertices, ember, scale, age + 16, temper, -1, false, alpha);
        // The coal appears only after ignition passes 0.29 and reaches full size by 0.88.
        final double form = SoulSpaceGeometry.smooth(0.29, 0.88, ignition);
        if (form > 0) ember(vertices, ember, scale * form, turn, alpha, temper);
        flame(vertices, ember, scale, age + 5, temper, -1, true, alpha);
        if (rooted)
        {
            sparks(vertices, ember, scale, age, temper, alpha);
        }
    }

    /**
     * Each outline edge gets a side wall from a narrower waist ring at z −0.18 up to the rim at z
     * 0.08. It also gets a cap triangle from the rim to the off-centre cleave point at z 0.28, so
     * the top forms a faceted peak. Three fissures then run from the cleave across the cap, the
     * third at 0.73 scale.
     */
    private static void ember(final BufferBuilder vertices, final Vec3 center,
                              final double scale, final double turn,
                              final int alpha, final double temper)
    {
        final Vec3 cleave = point(center, scale, turn, 0.029, 0.041, 0.28);
        for (int i = 0; i < COAL.length; i++)
        {
            // The modulo closes the outline, so the last point pairs with the first.
            final double[] a = COAL[i], b = COAL[(i + 1) % COAL.length];
            final Vec3 upperA = point(center, scale, turn, a[0], a[1], 0.080);
            final Vec3 upperB = point(center, scale, turn, b[0], b[1], 0.080);
            final Vec3 waistA = point(center, scale, turn, a[0] * 0.80, a[1] * 0.86, -0.18);
            final Vec3 waistB = point(center, scale, turn, b[0] * 0.80, b[1] * 0.86, -0.18);
            SoulSpaceGeometry.quad(vertices, waistA, waistB, upperB, upperA, 0x6A3131, alpha);
            SoulSpaceGeometry.triangle(vertices, upperA, upperB, cleave, FACETS[i], alpha);
        }
        final Vec3 top = point(center, scale, turn, -0.082, 0.249, 0.176);
        final Vec3 low = point(center, scale, turn, 0.125, -0.207, 0.122);
        final Vec3 edge = point(center, scale, turn, -0.231, -0.097, 0.177);
        fissure(vertices, top, cleave, scale, temper, alpha);
        fissure(vertices, cleave, low, scale, temper, alpha);
        fissure(vertices, cleave, edge, scale * 0.73, temper, alpha);
    }

    /**
     * Draws a jagged crack with a sine wiggle in x, lifted 0.014 in z above the cap. It is drawn
     * twice: a broad orange glow, then a thin pale core. Higher temper widens and brightens both;
     * at temper 0 the core is 0.008·scale wide at 38% of alpha.
     */
    private static void fissure(final BufferBuilder vertices, final Vec3 from,
                                final Vec3 to, final double scale,
                                final double temper, final int alpha)
    {
        final DoubleFunction<Vec3> crack = t -> from.lerp(to, t)
                .add(Math.sin(t * 7.3) * 0.032 * scale, 0, 0.014);
        SoulSpaceGeometry.curve(vertices, crack, 1.0, 11,
                (0.035 + temper * 0.037) * scale, 0xF35C33, (int) (alpha * (0.25 + temper * 0.40)));
        SoulSpaceGeometry.curve(vertices, crack, 1.0, 11,
                (0.008 + temper * 0.014) * scale, 0xFFF2B1, (int) (alpha * (0.38 + temper * 0.55)));
    }

    /**
     * Builds a flame from 22 stacked segments whose width follows sin(πt)^0.72, so it tapers to
     * zero at both ends. Its alpha also peaks mid-height. Segments above 0.6 use a deeper orange.
     * A core quad, nudged 0.014 forward, skewed left (0.46 against 0.38) and at half alpha, sits
     * over each segment.
     */
    private static void flame(final BufferBuilder vertices, final Vec3 ember,
                              final double scale, final double age, final double temper,
                              final int side, final boolean front, final int alpha)
    {
        if (temper <= 0.025) return;
        for (int s = 0; s < 22; s++)
        {
            final double t0 = s / 22.0, t1 = (s + 1) / 22.0;
            final Vec3 bottom = flamePoint(ember, scale, age, temper, side, front, t0);
            final Vec3 top = flamePoint(ember, scale, age, temper, side, front, t1);
            final double bottomWidth = scale * temper * Math.pow(
                    Math.sin(Math.PI * t0), 0.72) * (front ? 0.14 : 0.21);
            final double topWidth = scale * temper * Math.pow(
                    Math.sin(Math.PI * t1), 0.72) * (front ? 0.14 : 0.21);
            final int reach = (int) (alpha * temper * Math.sin(Math.PI * (t0 + 0.02)) *
                    (front ? 0.46 : 0.73));
            SoulSpaceGeometry.quad(vertices, bottom.add(-bottomWidth, 0, 0.00),
                    bottom.add(bottomWidth, 0, 0.00), top.add(topWidth, 0, 0.00),
                    top.add(-topWidth, 0, 0.00), t0 > 0.6 ? 0xED6439 : front ? 0xFFA45E : 0xEF7C3D,
                    reach);
            SoulSpaceGeometry.quad(vertices, bottom.add(-bottomWidth * .46, 0, 0.014),
                    bottom.add(bottomWidth * 0.38, 0, 0.014), top.add(topWidth * 0.38, 0, 0.014),
                    top.add(-topWidth * .46, 0, 0.014), 0xFFC57C, reach / 2);
        }
    }

    /**
     * Height runs from −0.35·scale at the base to (0.13 + 0.62·temper)·scale at the tip, so temper
     * 1 gives 0.75·scale. side leans the flame by 0.18–0.37·scale, and the wobble grows with t, so
     * the base stays near the ember.
     */
    private static Vec3 flamePoint(final Vec3 ember, final double scale, final double age,
                                   final double temper, final int side, final boolean front,
                                   final double t)
    {
        final double phase = age * 0.18 + t * 9.0 + side;
        final double sway = side * (0.18 + 0.19 * Math.sin(Math.PI * t)) +
                (0.10 * Math.sin(phase) + 0.077 * Math.sin(phase * 1.7)) * t;
        return ember.add(sway * scale, (-0.35 + t * (0.48 + temper * 0.62)) * scale,
                (front ? 0.34 : -0.21) * scale);
    }

    private static void sparks(final BufferBuilder vertices, final Vec3 ember,
                               final double scale, final double age, final double temper,
                               final int alpha)
    {
        // Each spark's t cycles from 0 to 1 every 26 age units, staggered by 2.19; for example,
        // age 30 and i = 0 give 4/26 ≈ 0.15. It moves outward on a golden-angle bearing in x-z and
        // upward while shrinking, and sin(πt) fades it in and out.
        for (int i = 0; i < 17; i++)
        {
            final double t = ((age + i * 2.19) % 26.0) / 26.0,
                    bearing = i * 2.399963;
            final double reach = scale * (0.21 + t * (0.32 + i % 4 * 0.058));
            final Vec3 spark = ember.add(Math.cos(bearing) * reach,
                    scale * (0.10 + t * (1.10 - 0.25 * t)), Math.sin(bearing) * reach);
            SoulSpaceGeometry.shard(vertices, spark, (0.010 + 0.018 * (1.0 - t)) * scale,
                    i % 3 == 0 ? 0xFFE295 : 0xFF6639,
                    (int) (alpha * temper * Math.sin(Math.PI * t)));
        }
    }

    /**
     * Rotates the local offset about y by turn radians, scales it and adds the centre, so turn
     * spins the whole coal.
     */
    private static Vec3 point(final Vec3 center, final double scale,
                              final double turn, final double x, final double y, final double z)
    {
        return center.add(new Vec3(x, y, z).yRot((float) turn).scale(scale));
    }
}

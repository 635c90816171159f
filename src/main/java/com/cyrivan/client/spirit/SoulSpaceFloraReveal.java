/*
 * Draws the plant-growth reveal into the caller's vertex buffer, with every timed stage a
 * smoothstep window over revealAge so that stages overlap instead of switching. The order is faint
 * background grains and lanes, a gold soul root, one twig per remembered earlier level, motes that
 * collapse onto the root, and a growing stem with leaves. The stem ends in either a gold vine node
 * or a five-petal bloom, and chords then join the seed to the root. Every shape goes through
 * SoulSpaceGeometry. The stem path is sampled both for its ribbons and for everything attached to
 * it.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SoulSpacePolicy;
import com.cyrivan.game.spirit.SpiritCultivationPolicy;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

/** Plant growth revealed in the soul space. */
final class SoulSpaceFloraReveal
{
    private static final int JADE = 0x57B78A, LIGHT = 0xB9F2C5, GOLD = 0xFFF1BD;

    /**
     * The plant god's level for vine grapple: the twig for that level is wobbled, and when the
     * current level equals it the main stem is hooked and topped by a gold node instead of a
     * bloom.
     */
    static final int GRAPPLE_LEVEL = SpiritCultivationPolicy.requiredLevel(
            GodType.PLANT, GodAbility.VINE_GRAPPLE);
    private SoulSpaceFloraReveal() {}

    static void draw(final BufferBuilder vertices, final double revealAge,
                     final int level, final int memories)
    {
        // The main stem grows from nothing at age 32 to full length at 84; for example, age 58
        // gives t = 0.5 and a rise of 0.5.
        final double rise = SoulSpaceGeometry.smooth(32, 84, revealAge);
        final double malChord = SoulSpaceGeometry.smooth(79, 108, revealAge);
        // A slow ±0.04 vertical bob shared by the grains, the root shard and the chord endpoints.
        final double breath = Math.sin(revealAge * 0.10) * 0.04;
        for (int i = 0; i < 46; i++)
        {
            final double bearing = i * 32.19;
            final Vec3 grain = new Vec3(Math.sin(bearing) * 5.0,
                    Math.sin(i * 11.63) * 2.6, -5.6 - i % 7 * 0.42);
            // Each grain's alpha swings between 14 and 40, with phase i so the grains twinkle out
            // of step.
            final int alpha = 14 + (int) (26 * (0.5 + 0.5 * Math.sin(
                    i + revealAge * 0.048)));
            SoulSpaceGeometry.shard(vertices, grain.add(0, breath * Math.cos(i), 0),
                    0.008 + i % 4 * 0.004, JADE, alpha);
        }
        // Five faint horizontal lanes span x from −6 to 6, each one lower and further back than
        // the last.
        for (int i = 0; i < 5; i++)
        {
            final double lane = i;
            SoulSpaceGeometry.curve(vertices, t -> new Vec3(
                    (t - 0.5) * 12.0,
                    -0.74 - lane * 0.17 + 0.10 * Math.sin(t * 9 + lane + revealAge * 0.026),
                    -5.15 - lane * 0.30 + 0.23 * Math.sin(t * 5 + lane)),
                    1.0, 42, 0.012, 0x375D5C, 26);
        }

        // The root's radius grows from 0.043 to 0.068 as malChord goes from 0 to 1.
        SoulSpaceGeometry.shard(vertices, SoulSpaceGeometry.SOUL_ROOT.add(0, breath, 0),
                0.043 + malChord * 0.025, GOLD, 200);
        int branches = 0;
        // Walks down from the previous level and skips levels not remembered, stopping after 7
        // twigs; the bearing advances only per drawn twig, so gaps in memory leave no gaps on the
        // ring.
        for (int old = level - 1; old > 0 && branches < 7; old--)
        {
            if (!SoulSpacePolicy.remembers(memories, old)) continue;
            final double bearing = branches++ * 2.40;
            final Vec3 twigRoot = SoulSpaceGeometry.SOUL_ROOT.add(
                    -0.58 + 0.25 * Math.cos(bearing), 0.53 + 0.47 * Math.sin(bearing), -0.19);
            final boolean vine = old == GRAPPLE_LEVEL;
            SoulSpaceGeometry.curve(vertices, t -> twigRoot.add(-0.28 * t
                    + (vine ? 0.12 * Math.sin(t * 5.9) : 0), 0.23 * t
                    + (vine ? 0.07 * Math.sin(t * 4.6) : 0), -0.040 * Math.sin(t * Math.PI)),
                    1.0, 12, 0.016, LIGHT, 113);
            leaf(vertices, twigRoot.add(-0.14, 0.115, 0),
                    new Vec3(-0.17, -0.02, -0.020), 0.070, JADE, 165);
        }

        // Motes start between 1.10 and 2.70 from the root and fall onto it as conception runs from
        // age 16 to 35; for i = 7 (7 % 6 = 1) the start is 1.42. At full conception both reach and
        // alpha are 0, and shard then drops them.
        final double conception = SoulSpaceGeometry.smooth(16, 35, revealAge);
        for (int i = 0; i < 29; i++)
        {
            final double angle = i * 2.399963 + revealAge * 0.054;
            final double reach = (1.0 - conception) * (1.10 + i % 6 * 0.32);
            final Vec3 mote = SoulSpaceGeometry.SOUL_ROOT.add(reach * Math.cos(angle),
                    reach * Math.sin(angle) * 0.65, -0.12 + 0.28 * Math.sin(angle * 0.6));
            SoulSpaceGeometry.shard(vertices, mote, 0.016 + i % 3 * 0.006,
                    i % 3 == 0 ? GOLD : LIGHT,
                    (int) ((1.0 - conception) * 190));
        }

        // The stem is drawn twice along the same path: a dark wide body, then a thin light core,
        // both grown to rise.
        final boolean cultivationVine = level == GRAPPLE_LEVEL;
        SoulSpaceGeometry.curve(vertices, t -> stem(t, revealAge, cultivationVine),
                rise, 42, 0.047, 0x328674, 242);
        SoulSpaceGeometry.curve(vertices, t -> stem(t, revealAge, cultivationVine),
                rise, 42, 0.014, LIGHT, 211);
        for (int i = 0; i < 7; i++)
        {
            // Seven sockets run from 0.15 to 0.786 along the stem, and each leaf opens over the
            // next 0.19 of rise. Leaf 0 is full at rise 0.34 with size 0.36; leaf 6 is full at
            // 0.976 with size 0.21.
            final double socket = 0.15 + i * 0.106;
            final double leafLife = SoulSpaceGeometry.smooth(socket, socket + 0.19, rise)
                    * (0.36 - i * 0.025);
            if (leafLife <= 0.003) continue;
            // Leaves alternate sides.
            final double side = i % 2 == 0 ? 1 : -1;
            leaf(vertices, stem(socket, revealAge, cultivationVine),
                    new Vec3(side * leafLife, leafLife * 0.83, -0.12 * Math.sin(i * 2.4)),
                    leafLife * 0.39, i % 2 == 0 ? JADE : LIGHT, 219);
        }
        if (cultivationVine && rise > 0.70)
        {
            // ward slides the node from an offset of (0.32, 0.16) onto stem(0.94) between ages 66
            // and 84. Its alpha fades in over 64–75 and out over 96–110, so it is 0 before 64 and
            // after 110.
            final double ward = SoulSpaceGeometry.smooth(66, 84, revealAge);
            final Vec3 node = stem(0.94, revealAge, true).add(
                    0.32 * (1.0 - ward), 0.16 * (1.0 - ward), 0);
            SoulSpaceGeometry.shard(vertices, node, 0.036, GOLD,
                    (int) (SoulSpaceGeometry.smooth(64,  75, revealAge) *
                    (1.0 - SoulSpaceGeometry.smooth(96, 110, revealAge)) * 240));
        }
        else if (rise > 0.72)
        {
            // Five petals of alternating colour open as rise goes from 0.72 to 1 and turn slowly
            // with age.
            final Vec3 bud = stem(0.985, revealAge, false);
            for (int i = 0; i < 5; i++)
            {
                final double bearing = i * (Math.PI * 2.0 / 5.0) + revealAge * 0.018;
                final double opening = SoulSpaceGeometry.smooth(0.72, 1.0, rise);
                leaf(vertices, bud, new Vec3(0.20 * opening * Math.cos(bearing),
                        0.18 * opening * Math.sin(bearing), -0.070),
                        0.074 * opening, i % 2 == 0 ? LIGHT : GOLD, (int) (opening * 229));
            }
        }
        // Four chords run from SEED to the breathing root and are grown by malChord. The sin(t·π)
        // terms bend them while pinning both ends; the first is gold, and alpha steps from 202
        // down to 127.
        for (int i = 0; i < 4; i++)
        {
            final double side = i;
            SoulSpaceGeometry.curve(vertices, t -> SoulSpaceGeometry.SEED
                    .lerp(SoulSpaceGeometry.SOUL_ROOT.add(0, breath, 0), t)
                    .add(0, Math.sin(t * Math.PI) * (-0.23 + 0.12 * side)
                    + 0.036 * Math.sin(t * 14 + side) * Math.sin(t * Math.PI),
                    Math.sin(t * Math.PI) * (0.12 - 0.095 * side)), malChord, 24,
                    0.020, i == 0 ? GOLD : LIGHT, 202 - i * 25);
        }
    }

    /**
     * Gives the point at fraction t along the stem. At t = 0 every term is 0, so the stem starts
     * exactly at SOUL_ROOT and reaches height 1.29 at t = 1. The bend grows with t, so sway moves
     * the top and not the base. For vines, grip ramps over the last 37% of the length, curling the
     * tip sideways and pulling it down by up to 0.22 and back by 0.08.
     */
    private static Vec3 stem(final double t, final double age, final boolean vine)
    {
        final double bend = Math.sin(age * 0.067 + t * 2.5) * 0.049 * t;
        final double grip = vine ? SoulSpaceGeometry.smooth(0.63, 1.0, t) : 0;
        return SoulSpaceGeometry.SOUL_ROOT.add(0.24 * Math.sin(t * 3.6) + bend
                + 0.33 * Math.sin(grip * 4.3), t * 1.29 - (vine ? grip * 0.22 : 0),
                0.12 * Math.sin(t * 4.4) - grip * 0.080);
    }

    /**
     * rim colours one half of the leaf; the other half is always JADE.
     */
    private static void leaf(final BufferBuilder vertices, final Vec3 base,
                             final Vec3 axis, final double size, final int rim, final int alpha)
    {
        SoulSpaceGeometry.leaf(vertices, base, axis, size, rim, JADE, alpha);
    }
}

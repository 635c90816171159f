/*
 * Holds the scene's fixed anchor points and the primitives every soul-space drawer uses. All
 * shapes reduce to triangle, which writes three coloured vertices straight into the caller's
 * BufferBuilder. curve and leaf build ribbons and leaves from quads and triangles, widened
 * perpendicular to both their direction and +z. shard gives a two-tone diamond, and smooth
 * supplies the smoothstep easing used for timing.
 */
package com.cyrivan.client.spirit;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.function.DoubleFunction;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Shared triangle and spline builders for the procedural Soul Space set. */
final class SoulSpaceGeometry
{
    static final Vec3 SOUL_CENTER = new Vec3(0, -0.04, -3.80);
    static final Vec3 SOUL_ROOT = SOUL_CENTER.add(0, -0.53, 0);
    static final Vec3 SEED = new Vec3(0.56, -0.47, -3.65);

    /**
     * Crossing a direction with +z gives its perpendicular in the x-y plane, which is used as the
     * ribbon and leaf width axis.
     */
    private static final Vec3 SIDE = new Vec3(0, 0, 1);

    private SoulSpaceGeometry() {}

    /**
     * Gives a helix around SOUL_CENTER spanning ±0.83 in height, turning 5.6 radians over its
     * length and slowly with age. Its radius is zero at both ends.
     */
    static Vec3 spirit(final double t, final double age, final double twist)
    {
        final double turn = t * 5.6 + twist + age * 0.022;
        final double reach = Math.sin(t * Math.PI) * (0.27 - 0.13 * t);
        return SOUL_CENTER.add(Math.cos(turn) * reach, (t - 0.5) * 1.66,
                Math.sin(turn) * reach);
    }

    /**
     * Samples the path only from 0 to grownT, so a grownT below 1 draws a partly grown ribbon. The
     * width tapers by 1 − 0.64·t using absolute t, so with grownT 0.5 the end is still 0.68 of
     * width.
     */
    static void curve(final BufferBuilder vertices, final DoubleFunction<Vec3> path,
                      final double grownT, final int segments, final double width,
                      final int color, final int alpha)
    {
        if (grownT <= 0 || alpha <= 0) return;
        Vec3 lastPoint = path.apply(0.0);
        for (int i = 1; i <= segments; i++)
        {
            final double t = grownT * i / segments;
            final Vec3 nextPoint = path.apply(t);
            final Vec3 across = nextPoint.subtract(lastPoint).cross(SIDE)
                    .normalize().scale(width * (1.0 - t * 0.64));
            quad(vertices, lastPoint.add(across), lastPoint.subtract(across),
                    nextPoint.subtract(across), nextPoint.add(across), color, alpha);
            lastPoint = nextPoint;
        }
    }

    static void leaf(final BufferBuilder vertices, final Vec3 base, final Vec3 axis,
                     final double radius, final int edge, final int face,
                     final int alpha)
    {
        // Four triangles meet at a point raised 0.027 in z over the vein, 48% of the way to the
        // tip, forming a ridge. One half takes the edge colour and the other half the face colour.
        if (radius <= 0) return;
        final Vec3 tip = base.add(axis);
        final Vec3 across = axis.cross(SIDE).normalize().scale(radius);
        final Vec3 vein = base.lerp(tip, 0.48);
        final Vec3 relief = vein.add(0, 0, 0.027);
        triangle(vertices, base, vein.add(across), relief, edge, alpha);
        triangle(vertices, vein.add(across), tip, relief, edge, alpha);
        triangle(vertices, tip, vein.subtract(across), relief, face, alpha);
        triangle(vertices, vein.subtract(across), base, relief, face, alpha);
    }

    /**
     * Draws a diamond reaching 1.6·radius up, 1.4·radius down and ±radius sideways. The right half
     * at 3/4 alpha gives shading, and anything under alpha 2 is skipped.
     */
    static void shard(final BufferBuilder vertices, final Vec3 o,
                      final double radius, final int color, final int alpha)
    {
        if (alpha < 2) return;
        final Vec3 top = o.add(0, radius * 1.6, 0), bottom = o.add(0, -radius * 1.4, 0);
        final Vec3 nearSide = o.add(-radius, 0, 0), farSide = o.add(radius, 0, 0);
        triangle(vertices, top, nearSide, bottom, color, alpha);
        triangle(vertices, top, bottom, farSide, color, alpha * 3 / 4);
    }

    /**
     * Adds amount to each channel, capped at 255; for example, 0x10F0F0 with 0x20 gives 0x30FFFF.
     * The result carries no bits above blue, green and red.
     */
    static int tint(final int color, final int amount)
    {
        final int r = Math.min(255, ((color >> 16) & 0xFF) + amount);
        final int g = Math.min(255, ((color >> 8) & 0xFF) + amount);
        final int b = Math.min(255, (color & 0xFF) + amount);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Corners must go in order around the edge, because the quad is split along the a–c diagonal.
     */
    static void quad(final BufferBuilder vertices, final Vec3 a, final Vec3 b,
                     final Vec3 c, final Vec3 d, final int color, final int alpha)
    {
        triangle(vertices, a, b, c, color, alpha);
        triangle(vertices, a, c, d, color, alpha);
    }

    /**
     * Writes three unshared vertices per call, each with a position and the same colour.
     */
    static void triangle(final BufferBuilder vertices, final Vec3 a, final Vec3 b,
                         final Vec3 c, final int color, final int alpha)
    {
        final int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, blue = color & 0xFF;
        vertices.addVertex((float) a.x, (float) a.y, (float) a.z).setColor(r, g, blue, alpha);
        vertices.addVertex((float) b.x, (float) b.y, (float) b.z).setColor(r, g, blue, alpha);
        vertices.addVertex((float) c.x, (float) c.y, (float) c.z).setColor(r, g, blue, alpha);
    }

    /**
     * Smoothstep: the clamped fraction eased by t²(3 − 2t). For example, smooth(32, 84, 45) gives
     * t = 0.25 and a result of 0.156.
     */
    static double smooth(final double start, final double end, final double value)
    {
        final double t = Mth.clamp((value - start) / (end - start), 0, 1);
        return t * t * (3 - 2 * t);
    }
}

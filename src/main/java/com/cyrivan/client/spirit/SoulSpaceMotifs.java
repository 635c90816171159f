/*
 * Builds four stylized motifs from triangles, quads and curves written into a BufferBuilder
 * through SoulSpaceGeometry: a ringed fish with fins and an eye, a feather with vane strips, a
 * hood with a ragged hem, and a prism with optional light rays. Each motif takes a progress value
 * (readiness or development) that goes through SoulSpaceGeometry.smooth with its own thresholds to
 * fade or grow parts, and a time value that drives sway or waves. Local model points are rotated,
 * scaled by size and offset by center in small helpers before drawing. Only the fish buffers and
 * sorts its faces; the other motifs emit in a fixed painter's order.
 */
package com.cyrivan.client.spirit;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

final class SoulSpaceMotifs {
    /**
     * FISH_X, FISH_HEIGHT and FISH_WIDTH are parallel arrays of seven cross-sections, tail to
     * nose; height and width are the half-extents of the elliptical ring at each x, and fish
     * indexes rings 0 and 6 directly, so the arrays must keep seven entries.
     */
    private static final double[] FISH_X = {-0.63, -0.46, -0.23, 0.03, 0.25, 0.44, 0.51};
    private static final double[] FISH_HEIGHT = {0.045, 0.100, 0.185, 0.209, 0.178, 0.108, 0.038};
    private static final double[] FISH_WIDTH = {0.035, 0.065, 0.109, 0.142, 0.124, 0.081, 0.028};
    /**
     * Its length sets the vertex count of every ring (eight), and tone j colours the strip that
     * starts at ring vertex j.
     */
    private static final int[] FISH_TONES = {0xA9E8FD, 0x79D5F5, 0x41A8DC, 0x2876AD, 0x8CC9F5, 0x62BCE9, 0x51B8E4, 0xCEF9FF};
    /**
     * One colour per outgoing ray fanned from the prism.
     */
    private static final int[] SPECTRUM =
            {0xF4AFA9, 0xF5D2A1, 0xDDEEA8, 0xB6ECDB, 0xA6D6FA, 0xC2AEF2};

    private SoulSpaceMotifs() {
    }

    /**
     * Builds every body, cap and fin face first, sorts them by depth, draws them, then adds the
     * eye on top.
     */
    static void fish(BufferBuilder out, Vec3 center, double size, double heading, double pitch,
                     double time, double readiness, int alpha) {
        int cross = FISH_TONES.length;
        Vec3[][] body = new Vec3[FISH_X.length][cross];
        ArrayList<Face> faces = new ArrayList<>(105);
        double wingAmount = SoulSpaceGeometry.smooth(0.20, 0.80, readiness);
        for (int i = 0; i < body.length; i++) {
            for (int j = 0; j < cross; j++) {
                // The half-step offset keeps vertices off angle zero: with eight vertices, vertex
                // 0 sits at 22.5 degrees, so cos gives its y on the height axis and sin its z on
                // the width axis.
                double angle = Math.PI * 2.0 * (j + 0.5) / cross;
                body[i][j] = fishPoint(center, size, heading, pitch, time, FISH_X[i],
                        Math.cos(angle) * FISH_HEIGHT[i], Math.sin(angle) * FISH_WIDTH[i]);
            }
        }
        for (int i = 0; i < body.length - 1; i++)
            for (int j = 0; j < cross; j++) {
                // Wrapping joins the last column back to the first, closing the tube.
                int next = (j + 1) % cross;
                Vec3 a = body[i][j];
                Vec3 b = body[i][next];
                Vec3 c = body[i + 1][next];
                Vec3 d = body[i + 1][j];
                // Each ring-to-ring quad a, b, c, d is split along the a-c diagonal into two
                // triangles.
                faces.add(new Face(a, b, c, FISH_TONES[j], alpha));
                faces.add(new Face(a, c, d, FISH_TONES[j], alpha));
            }
        // The nose at x 0.54 and tail at -0.67 lie just past the end rings (0.51 and -0.63), and
        // fans to them cap both ends of the tube.
        Vec3 nose = fishPoint(center, size, heading, pitch, time, 0.54, 0.0, 0.0);
        Vec3 tail = fishPoint(center, size, heading, pitch, time, -0.67, 0.0, 0.0);
        for (int j = 0; j < cross; j++) {
            faces.add(new Face(nose, body[6][j], body[6][(j + 1) % cross], FISH_TONES[j], alpha));
            faces.add(new Face(tail, body[0][j], body[0][(j + 1) % cross], FISH_TONES[j], alpha));
        }
        // Fins appear only once wingAmount rises above zero; at wingAmount 1, webBase sits at x
        // -0.90 and each wing tip at x -0.98, y plus or minus 0.27.
        if (wingAmount > 0.0) {
            double spread = 0.21 * wingAmount;
            Vec3 webBase = fishPoint(center, size, heading, pitch, time, -0.69 - spread, 0.0, 0.0);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 wing = fishPoint(center, size, heading, pitch, time, -0.72 - 0.26 * wingAmount,
                        0.27 * wingAmount * side, 0.0);
                Vec3 wingPocket = fishPoint(center, size, heading, pitch, time, -0.70 - 0.11 * wingAmount,
                        0.16 * wingAmount * side, 0.0);
                faces.add(new Face(fishPoint(center, size, heading, pitch, time, -0.59, 0.036 * side, 0.0),
                        wingPocket, webBase, 0xA0E7FF, (int) (alpha * 0.84)));
                faces.add(new Face(wingPocket, wing, webBase, 0x62BCE9, (int) (alpha * 0.72)));
            }
            Vec3 finCrown = fishPoint(center, size, heading, pitch, time, -0.19, 0.36 * wingAmount, -0.03);
            // Ring vertex 0 on rings 3 and 1 lies on the upper side, so this triangle rises to
            // finCrown as a dorsal fin whose height grows with wingAmount.
            faces.add(new Face(body[3][0], body[1][0], finCrown, 0x8ADEFB, (int) (alpha * 0.8)));
            for (int side = -1; side <= 1; side += 2) {
                // The wave depends only on time, so both paddles flap in step, mirrored by side.
                double wave = Math.sin(time * 0.54) * 0.07;
                Vec3 paddle = fishPoint(center, size, heading, pitch, time, -0.26,
                        -0.19 * wingAmount, (0.22 + wave) * side * wingAmount);
                faces.add(new Face(fishPoint(center, size, heading, pitch, time, 0.16, -0.04, 0.11 * side),
                        paddle,
                        fishPoint(center, size, heading, pitch, time, 0.01, -0.10 * wingAmount, 0.12 * side),
                        0x88D8F7, (int) (alpha * 0.75)));
            }
        }
        // Ascending summed world z orders the faces so lower-z faces are drawn first and higher-z
        // ones paint over them.
        faces.sort(Comparator.comparingDouble(Face::depth));
        faces.forEach(face -> face.draw(out));

        // The eye goes on the z side that cos(heading) favours, and its size scales with the
        // absolute cosine, so it shrinks to nothing when cos(heading) is zero.
        int eyeSide = Math.cos(heading) >= 0.0 ? 1 : -1;
        Vec3 eye = fishPoint(center, size, heading, pitch, time, 0.36, 0.066, 0.111 * eyeSide);
        double eyeSize = 0.026 * size * Math.abs(Math.cos(heading));
        // The eye fades in on a later readiness window than the fins.
        int eyeAlpha = (int) (alpha * SoulSpaceGeometry.smooth(0.53, 0.81, readiness));
        SoulSpaceGeometry.shard(out, eye, eyeSize, 0xDDFAFF, eyeAlpha);
        // The pupil is drawn after the white, at 0.48 of its size and nudged 0.009 along world z.
        SoulSpaceGeometry.shard(out, eye.add(0.0, 0.0, 0.009), eyeSize * 0.48, 0x18435B, eyeAlpha);
    }

    /**
     * Deforms the local point with SoulSpaceSwim.bodyPoint, then pitches about z before turning
     * about y, so pitch tilts the fish in its own frame before heading turns it; scale and center
     * come last.
     */
    static Vec3 fishPoint(Vec3 center, double size, double heading, double pitch, double time,
                          double x, double y, double z) {
        return center.add(SoulSpaceSwim.bodyPoint(x, y, z, time, 1.0).zRot((float) -pitch)
                .yRot((float) heading).scale(size));
    }

    /**
     * Holds a triangle with its colour and alpha so drawing can be deferred until all faces are
     * sorted.
     */
    private record Face(Vec3 a, Vec3 b, Vec3 c, int color, int alpha) {
        double depth() {
            // A sum rather than a mean gives the same ordering, since every face has three
            // vertices.
            return a.z + b.z + c.z;
        }

        void draw(BufferBuilder out) {
            SoulSpaceGeometry.triangle(out, a, b, c, color, alpha);
        }
    }

    static void feather(BufferBuilder out, Vec3 base, double size, double development,
                        double time, int alpha) {
        // The shaft length grows with development, and strips are only laid along the part already
        // grown.
        double length = SoulSpaceGeometry.smooth(0.03, 0.68, development);
        // Lean swings between about -0.44 and -0.06 radians with time.
        double lean = -0.25 + 0.19 * Math.sin(time * 0.051);
        DoubleFunction<Vec3> axis = t -> featherPoint(base, size, lean, t, 0.0);
        for (int side = -1; side <= 1; side += 2) {
            double veinReady = SoulSpaceGeometry.smooth(0.23, 0.91, development);
            for (int v = 0; v < 18; v++) {
                double u0 = 0.16 + v * 0.045;
                double u1 = u0 + 0.045;
                // Strips start at u 0.16 in steps of 0.045; with length 0.5, strips 0 to 7 are
                // drawn and strip 8 (u0 0.52) stops the loop.
                if (u0 >= length || veinReady <= 0.0) break;
                double w0 = side * veinReady * featherWidth(u0, side);
                double w1 = side * veinReady * featherWidth(u1, side);
                Vec3 root0 = axis.apply(u0);
                // Clamping keeps the strip's root edge from running past the grown shaft; tips
                // reach 0.105 further along, clamped the same way.
                Vec3 root1 = axis.apply(Math.min(u1, length));
                Vec3 tip0 = featherPoint(base, size, lean, Math.min(length, u0 + 0.105), w0);
                Vec3 tip1 = featherPoint(base, size, lean, Math.min(length, u1 + 0.105), w1);
                // Every fourth strip gets the pale tone, offset by side: strips with v mod 4 = 0
                // on the left and v mod 4 = 2 on the right.
                int vein = (v + side + 1) % 4 == 0 ? 0xABCFDA :
                        side < 0 ? 0xC4E3E9 : 0x92BAC9;
                SoulSpaceGeometry.quad(out, root0, root1, tip1, tip0, vein, (int) (alpha * 0.86));
                Vec3 tip = tip0;
                // A thin highlight runs from the strip's root to its tip.
                SoulSpaceGeometry.curve(out, t -> root0.lerp(tip, t), 1.0, 4,
                        0.010 * size, 0xEDF8F5, (int) (alpha * 0.54));
            }
        }
        // The shaft is drawn after the strips so it lies over their roots.
        SoulSpaceGeometry.curve(out, axis, length, 23, 0.022 * size, 0xF0EEE1, alpha);
    }

    /**
     * The sine hump is zero at u 0.12 and u 1.01, and the 0.82 power broadens its peak; at u 0.5
     * the right side gives about 0.97 times 0.28, roughly 0.27, and between u 0.66 and 0.73 the
     * width drops by a quarter as a notch.
     */
    private static double featherWidth(double u, int side) {
        double vane = Math.sin((u - 0.12) * Math.PI / 0.89);
        double profile = Math.pow(Math.max(0.0, vane), 0.82);
        double imperfection = u > 0.66 && u < 0.73 ? 0.75 : 1.0;
        return profile * (side < 0 ? 0.19 : 0.28) * imperfection;
    }

    private static Vec3 featherPoint(Vec3 base, double size, double lean, double u, double vane) {
        // x bends the shaft with u and shifts by the vane offset, y rises 1.13 per unit u, and z
        // pulls back with the square of the vane offset so vane edges curl away on both sides.
        Vec3 point = new Vec3(0.15 * u + 0.23 * u * u + vane, 1.13 * u, -vane * vane * 1.3);
        return base.add(point.zRot((float) lean).scale(size));
    }

    static void hood(BufferBuilder out, Vec3 center, double size, double development,
                     double time, int alpha) {
        double open = SoulSpaceGeometry.smooth(0.12, 0.72, development);
        double relief = SoulSpaceGeometry.smooth(0.29, 0.93, development);
        double sway = (0.08 + 0.13 * Math.sin(time * 0.078)) * 1.0;
        // Nothing is drawn while the hood is closed, neither the hem nor the cowl.
        if (open <= 0.0) return;
        double shoulderHalf = 0.55 * open;
        int bands = 16;
        // The hem is a 16-band by 12-column grid: down runs 0 to 1 and across runs -1 to 1 in
        // steps of one sixth.
        for (int band = 0; band < bands; band++) {
            double top = band / (double) bands;
            double bottom = (band + 1) / (double) bands;
            // Hem alpha is scaled by relief and fades out toward the lower bands.
            int tearAlpha = (int) (alpha * relief
                    * (1.0 - SoulSpaceGeometry.smooth(0.22, 0.96, (band + 0.5) / bands)));
            for (int column = 0; column < 12; column++) {
                double a0 = column / 6.0 - 1.0;
                double a1 = (column + 1) / 6.0 - 1.0;
                SoulSpaceGeometry.quad(out,
                        hemPoint(center, size, sway, shoulderHalf, a0, top, time),
                        hemPoint(center, size, sway, shoulderHalf, a1, top, time),
                        hemPoint(center, size, sway, shoulderHalf, a1, bottom, time),
                        hemPoint(center, size, sway, shoulderHalf, a0, bottom, time),
                        column % 4 <= 1 ? 0x5C466E : 0x3E304C, tearAlpha);
            }
        }

        Vec3 crest = cowlPoint(center, size, sway, 0.027, 1.24, -0.14);
        Vec3 high = cowlPoint(center, size, sway, 0.0, 1.022, 0.157);
        Vec3 collar = cowlPoint(center, size, sway, 0.03, 0.48, 0.14);
        for (int side = -1; side <= 1; side += 2) {
            // Side points mirror on x by side and scale with open, so the cowl widens as it opens.
            Vec3 semantic = cowlPoint(center, size, sway, side * 0.235 * open, 0.92, 0.015);
            Vec3 shoulder = cowlPoint(center, size, sway, side * 0.292 * open, 0.72, 0.026);
            Vec3 broad = cowlPoint(center, size, sway, side * shoulderHalf, 0.53, -0.07);
            Vec3 brow = cowlPoint(center, size, sway, side * 0.164 * open, 0.815, 0.165);
            Vec3 cheek = cowlPoint(center, size, sway, side * 0.126 * open, 0.598, 0.176);
            Vec3 below = cowlPoint(center, size, sway, 0.0, 0.755, 0.184);
            int roof = side < 0 ? 0x79618F : 0x4B395D;
            SoulSpaceGeometry.triangle(out, crest, semantic, high, roof, alpha);
            SoulSpaceGeometry.quad(out, semantic, shoulder, brow, high, roof, alpha);
            SoulSpaceGeometry.quad(out, shoulder, broad, collar, cheek, side < 0 ? 0x584267 : 0x382B4B, alpha);
            SoulSpaceGeometry.triangle(out, shoulder, cheek, brow, roof, alpha);
            SoulSpaceGeometry.quad(out, high, brow, cheek, below, 0x1B1426, alpha);
            SoulSpaceGeometry.triangle(out, cheek, collar, below, 0x21182D, alpha);

            SoulSpaceGeometry.curve(out, t -> crest.lerp(semantic, t), 1.0, 8,
                    0.020 * size, 0xAE95C1, (int) (alpha * 0.65));
            // The seam line bows upward by a sine hump that peaks at 0.049 times size at its
            // midpoint.
            SoulSpaceGeometry.curve(out, t -> {
                Vec3 p = broad.lerp(shoulder, t);
                return p.add(0.0, 0.049 * size * Math.sin(t * Math.PI), 0.0);
            }, 1.0, 10, 0.017 * size, 0x947BA8, (int) (alpha * 0.64));

            // The star marks fade in on the latest development window of the hood.
            double starAlpha = SoulSpaceGeometry.smooth(0.58, 0.91, development);
            int bright = (int) (alpha * starAlpha);
            Vec3 starA = cowlPoint(center, size, sway, side * 0.057 * open, 0.76, 0.19);
            Vec3 starB = cowlPoint(center, size, sway, side * 0.134 * open, 0.788, 0.195);
            SoulSpaceGeometry.quad(out,
                    starA,
                    starA.add(0.0, 0.020 * size, 0.0),
                    starB.add(0.0, 0.010 * size, 0.0),
                    starB,
                    0xE7D4F5, bright);
        }
    }

    /**
     * Maps a hem grid position to a cowl point; at across 0, down 0 it gives x 0, y 0.60, z 0.09.
     * Lower rows narrow by up to 38 percent, stir sideways more with time, and dip by a ragged
     * tear term that grows with down squared.
     */
    private static Vec3 hemPoint(Vec3 center, double size, double sway, double shoulderHalf,
                                 double across, double down, double time) {
        double stir = Math.sin(time * 0.084 + down * 4.2) * 0.13 * down;
        double tear = (0.073 * Math.cos(across * 10.0) + 0.032 * Math.sin(across * 21.0))
                * down * down;
        Vec3 local = new Vec3(
                across * shoulderHalf * (1.0 - 0.38 * down) + stir,
                0.57 - 0.72 * down - tear + 0.030 * (1.0 - across * across),
                -0.19 * down + 0.09 * Math.cos(across * 8.0));
        return cowlPoint(center, size, sway, local.x, local.y, local.z);
    }

    private static Vec3 cowlPoint(Vec3 center, double size, double sway, double x, double y, double z) {
        // Turning about y by sway before scaling lets the whole hood rock as one piece.
        return center.add(new Vec3(x, y, z).yRot((float) sway).scale(size));
    }

    static void prism(BufferBuilder out, Vec3 center, double size, double development,
                      double time, int alpha, boolean transmitted) {
        // Spread scales only x and z, so the prism starts as a thin vertical sliver and widens
        // while keeping its height.
        double spread = SoulSpaceGeometry.smooth(0.17, 0.85, development);
        double turn = 0.28 + 0.16 * Math.sin(time * 0.051);
        Vec3[] apex = {
                crystal(center, size, spread, turn, 0.00, 0.99, 0.16),
                crystal(center, size, spread, turn, -0.43, 0.15, 0.16),
                crystal(center, size, spread, turn, 0.43, 0.15, 0.16)
        };
        Vec3[] inner = {
                crystal(center, size, spread, turn, 0.00, 0.99, -0.16),
                crystal(center, size, spread, turn, -0.43, 0.15, -0.16),
                crystal(center, size, spread, turn, 0.43, 0.15, -0.16)
        };
        // The beam enters 48 percent along edge apex 0 to apex 1 and leaves 61 percent along apex
        // 0 to apex 2.
        Vec3 entry = apex[0].lerp(apex[1], 0.48);
        Vec3 emergence = apex[0].lerp(apex[2], 0.61);
        double beamAlpha = SoulSpaceGeometry.smooth(0.76, 0.99, development);

        // The incoming white ray fades up from zero at its source to the entry point; each
        // outgoing ray starts at full beam alpha and fades to zero, fanning further down with each
        // index, 0.085 times size per ray.
        if (transmitted && beamAlpha > 0.0) {
            Vec3 source = entry.add(-0.88 * size, 0.08 * size, -0.04);
            ray(out, source, entry, 0.015 * size, 0xFFF8E7, 0, (int) (alpha * 0.67 * beamAlpha));
            for (int i = 0; i < SPECTRUM.length; i++) {
                Vec3 target = emergence.add(0.77 * size + i * 0.025 * size,
                        -0.16 * size - i * 0.085 * size, -0.05);
                ray(out, emergence, target, 0.018 * size, SPECTRUM[i], (int) (alpha * 0.69 * beamAlpha), 0);
            }
        }

        // Back face, side walls, then the front split into three triangles meeting at the
        // centroid, so later, nearer parts paint over earlier ones.
        SoulSpaceGeometry.triangle(out, inner[0], inner[1], inner[2], 0x7493A2, (int) (alpha * 0.65));
        for (int i = 0; i < 3; i++) {
            int next = (i + 1) % 3;
            SoulSpaceGeometry.quad(out, inner[i], inner[next], apex[next], apex[i],
                    i == 0 ? 0xCCE5EC : 0x63889D, (int) (alpha * 0.77));
        }
        Vec3 core = apex[0].add(apex[1]).add(apex[2]).scale(1.0 / 3.0);
        SoulSpaceGeometry.triangle(out, apex[0], apex[1], core, 0xF0F7EB, (int) (alpha * 0.86));
        SoulSpaceGeometry.triangle(out, apex[1], apex[2], core, 0x92BBCD, (int) (alpha * 0.80));
        SoulSpaceGeometry.triangle(out, apex[2], apex[0], core, 0xC0DAE9, (int) (alpha * 0.73));
        for (int i = 0; i < 3; i++)
            ray(out, apex[i], apex[(i + 1) % 3], 0.013 * size, 0xF2FFFF, alpha, (int) (alpha * 0.70));
        // The internal ray is drawn last so it shows over the front faces.
        if (transmitted)
            ray(out, entry, emergence, 0.008 * size, 0xFFF8D7,
                    (int) (alpha * 0.68 * beamAlpha), (int) (alpha * 0.49 * beamAlpha));
    }

    private static Vec3 crystal(Vec3 center, double size, double spread, double turn,
                                double x, double y, double z) {
        // Spread scales x and z only, and turn rotates the crystal about y before scaling.
        return center.add(new Vec3(x * spread, y, z * spread).yRot((float) turn).scale(size));
    }

    /**
     * Splits the segment into ten pieces, each drawn as a one-step curve with its own alpha,
     * giving a stepped fade; from alpha 0 to 200 the slices run 10, 30, up to 190.
     */
    private static void ray(BufferBuilder out, Vec3 start, Vec3 end, double width, int color,
                            int startAlpha, int endAlpha) {
        int slices = 10;
        for (int i = 0; i < slices; i++) {
            double base = i / (double) slices;
            // The added 0.05 is half of one slice width, so each slice takes the alpha at its
            // midpoint; it must change if slices changes.
            int alpha = (int) (startAlpha + (endAlpha - startAlpha) * (base + 0.05));
            SoulSpaceGeometry.curve(out, t -> start.lerp(end, base + t * (1.0 / slices)),
                    1.0, 1, width, color, alpha);
        }
    }
}

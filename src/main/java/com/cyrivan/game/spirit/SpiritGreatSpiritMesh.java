/*
 * Builds a fixed set of parametric grids once at class load: one body, two fins, six arms, two
 * flukes and two vapour shells. Each `update` then recomputes every vertex's position, shade and
 * opacity from a time value and a balance value. Triangle indices are kept in a solid list and a
 * soft list, with solid triangles first in one combined index space that `unsortedVertex`
 * resolves. `sortForView` orders all triangles by depth along a view vector, and `sortedVertex`
 * reads them back in that order. Positions start at zero, so call `update` before reading the
 * accessors or sorting.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SpiritGreatSpiritMesh {
    public static final double PHI = (1.0 + Math.sqrt(5.0)) / 2.0;
    /**
     * Number of arm grids built by `topology`; `update` derives each arm's side and ordinal from
     * its index.
     */
    public static final int FEELERS = 6;
    private static final int BODY = 0, FIN = 1, ARM = 2, FLUKE = 3, VAPOUR = 4;

    /**
     * `u` and `v` are the row and column fractions in [0,1]. `side` is -1 or 1 for fins and
     * flukes, the arm index 0..5 for arms, the wake index 0 or 1 for vapour, and 0 for the body.
     */
    private record Node(int kind, double u, double v, int side) {
    }

    private record Topology(Node[] nodes, int[] solid, int[] soft) {
    }

    /**
     * Static fields initialise in textual order, so this must stay above `VERTICES` and
     * `TRIANGLES`, which read it.
     */
    private static final Topology TOPOLOGY = topology();
    public static final int VERTICES = TOPOLOGY.nodes.length;
    public static final int TRIANGLES = (TOPOLOGY.solid.length + TOPOLOGY.soft.length) / 3;

    private final float[] x = new float[VERTICES], y = new float[VERTICES], z = new float[VERTICES],
            shade = new float[VERTICES], opacity = new float[VERTICES];
    /**
     * Each entry packs a sortable depth key into the high 32 bits and the triangle index into the
     * low 32 bits.
     */
    private final long[] ordered = new long[TRIANGLES];
    private double time, balance;

    public void update(double alpha, double phase) {
        balance = SpiritEquationBalance.value(alpha, phase, 0.55);
        time = alpha * 0.045 + phase;
        for (int i = 0; i < VERTICES; i++) {
            Node n = TOPOLOGY.nodes[i];
            double u = n.u, v = n.v, cx, cy, cz, bright, alpha2 = 1.0;
            if (n.kind == BODY) {
                // `v` goes around the ring and `u` runs along the length, so `cz` spans -11 at the
                // head to 14 at the tail.
                double phi = v * Math.PI * 2.0, r = mantleRadius(u, phi, time, balance);
                cx = Math.cos(phi) * r;
                cy = spine(u, time) + Math.sin(phi) * r * 0.69;
                cz = -11.0 + 25.0 * u;
                bright = .48 + .42 * Math.max(0.0, Math.sin(phi) * .8 - Math.cos(phi) * .35 - .15);
                bright += Math.max(0.0, -Math.sin(phi)) * .12 * Math.cos(phi * 18.0)
                        * Math.exp(-Math.pow((u - .3) / .24, 2));
                bright += .025 * Math.sin(u * PHI * 34.0 + phi * 2.0 - balance * 8.0);
                bright += .12 * Math.pow(Math.max(0.0, Math.cos(phi * 3.0 + u * PHI * 12.0 + balance * 2.0)), 8.0)
                        * Math.sin(Math.PI * u);
            } else if (n.kind == FIN) {
                // Fins cover only 0.12..0.90 of the body length, so `local` is the body parameter
                // under the fin row.
                double local = .12 + u * .78;
                double width = 5.2 * Math.pow(Math.sin(Math.PI * u), .8)
                        * (1.0 + .035 * Math.cos(u * Math.PI * 12.0));
                double fold = stroke(local, time);
                // The root radius is taken at angle π for the left fin and 0 for the right, so at
                // v=0 the fin starts on the mantle surface and grows outward with `width * v`.
                double top = mantleRadius(local, n.side < 0 ? Math.PI : 0.0, time, balance);
                cx = n.side * (top + width * v);
                cy = spine(local, time) + v * Math.sin(Math.PI * u) * .6
                        + v * v * (1.55 * fold + .3 * Math.sin(Math.PI * u));
                cz = -11.0 + 25.0 * local + (1.8 + .22 * fold) * v * v;
                bright = .69 + .16 * fold + .08 * Math.cos(v * PHI * 22.0 + u * 12.0);
                // Opacity reaches zero at the outer edge (v=1) and at both ends (u=0 and u=1).
                alpha2 = .88 * Math.pow(1.0 - v, .65) * Math.pow(Math.sin(Math.PI * u), .25);
            } else if (n.kind == ARM) {
                int arm = n.side;
                // Even arms go left and odd arms go right, and integer division gives ordinals
                // 0,1,2. For example, arm 3 has side 1, ordinal 1, attach .235 and a base angle of
                // -acos(.62).
                int side = (arm & 1) == 0 ? -1 : 1;
                double ordinal = arm / 2;
                double attach = .18 + ordinal * .055;
                // The negative angle puts the root on the underside; for left arms it is mirrored
                // across the vertical axis.
                double baseAngle = -Math.acos(.5 + ordinal * .12);
                if (side < 0)
                    baseAngle = Math.PI - baseAngle;
                double base = mantleRadius(attach, baseAngle, time, balance);
                double ox = Math.cos(baseAngle) * base;
                double oy = spine(attach, time) + Math.sin(baseAngle) * base * .69;
                double length = u * (1.2 + ordinal * .6), radius = .34 * Math.pow(1.0 - u, 1.2)
                        * (.9 + .1 * Math.sin(time * .2 - u * 6.0 + ordinal));
                double roll = v * Math.PI * 2.0;
                double bend = stroke(attach + u * .55, time);
                // Derivative of the bend along u.
                double bendSlope = -Math.PI * 3.1 * .55 * Math.cos(
                        time * .68 - (attach + u * .55) * Math.PI * 3.1);
                double positionZ = u * (8.2 + ordinal * 1.3) + u * u * bend * .35;
                // `tangentY` and `tangentZ` are the u-derivatives of the tube centreline's y and
                // z. The cross-section ring is built perpendicular to this tangent. `tangentZ`
                // stays above about 5.6 (8.2 minus at most .35·(2+5.36)), so `magnitude` is never
                // zero.
                double tangentY = -Math.cos(u * Math.PI * .7) * Math.PI * .7 * (4.4 + ordinal * .7)
                        + .9 * (2.0 * u * bend + u * u * bendSlope);
                double tangentZ = 8.2 + ordinal * 1.3 + .35 * (2.0 * u * bend + u * u * bendSlope);
                double magnitude = Math.hypot(tangentY, tangentZ);
                cx = ox + side * (length + u * u * bend * .55) + Math.cos(roll) * radius;
                cy = oy - Math.sin(u * Math.PI * .7) * (4.4 + ordinal * .7) + u * u * bend * .9
                        + Math.sin(roll) * radius * tangentZ / magnitude;
                cz = -11.0 + 25.0 * attach + positionZ - Math.sin(roll) * radius * tangentY / magnitude;
                bright = .5 + .32 * Math.max(0.0, Math.sin(roll));
                // The exponential term hides the root where the arm meets the body, and the power
                // term fades the tip.
                alpha2 = .9 * Math.pow(1.0 - u, .4) * (1.0 - Math.exp(-u * u * 80.0));
            } else if (n.kind == FLUKE) {
                // As v goes from 0 to 1, `clap` sweeps from -π/2 to π/2; left flukes use the
                // mirrored angle on the mantle.
                double clap = (v - .5) * Math.PI;
                double rootClap = n.side < 0 ? Math.PI - clap : clap;
                double base = mantleRadius(.96, rootClap, time, balance);
                double fluke = stroke(.96 + u * .12, time);
                cx = n.side * (base * Math.cos(clap) * (1.0 - u) + 4.8 * Math.sin(u * Math.PI * .63));
                cy = spine(.96, time) + base * Math.sin(clap) * .69 * (1.0 - u) + 1.2 * u * fluke
                        + .18 * u * Math.sin(v * Math.PI);
                // The fluke root at body parameter .96 sits at z = -11 + 25·.96 = 13, which
                // matches the body there.
                cz = 13.0 + 1.3 * u + 3.5 * (v - .5) * Math.sin(u * Math.PI * .9);
                bright = .64 + .17 * Math.sin(v * Math.PI) + .09 * fluke;
                alpha2 = .85 * Math.pow(1.0 - u, .7);
            } else {
                double theta = v * Math.PI * 2.0;
                double strand = Math.sin(u * Math.PI * 5.0 - time * .32 + n.side * 2.1);
                // Wake 0 scales the mantle by about .78 and wake 1 by about .55, so both shells
                // lie inside the body. Each wake's strand phase is offset by 2.1.
                double r = mantleRadius(u, theta, time, balance) * (.78 - n.side * .23 + .055 * strand);
                cx = Math.cos(theta) * r;
                cy = spine(u, time) + Math.sin(theta) * r * .69;
                cz = -11.0 + 25.0 * u;
                bright = .87 + .1 * strand;
                alpha2 = .52 * Math.pow(Math.sin(Math.PI * u), .4);
            }
            x[i] = (float) cx;
            y[i] = (float) cy;
            z[i] = (float) cz;
            // Shade is kept in [0.28, 1]; opacity is stored unclamped.
            shade[i] = (float) Math.clamp(bright, .28, 1.0);
            opacity[i] = (float) alpha2;
        }
    }

    public static double radius(double t) {
        // Profile is zero at both ends and tapers toward the tail. For example, t=.5 gives
        // 4.5·1·(1-.36) = 2.88.
        return 4.5 * Math.pow(Math.max(0.0, Math.sin(Math.PI * t)), .48) * (1.0 - .72 * t);
    }

    public static double stroke(double t, double alpha) {
        // Travelling wave along the body whose phase advances with `alpha`.
        return Math.sin(alpha * .68 - t * Math.PI * 3.1);
    }

    public static double spine(double t, double alpha) {
        // Vertical centreline offset; it is zero at the head and grows with t², so the tail swings
        // most.
        return .85 * t * t * stroke(t, alpha);
    }

    /**
     * Scales `radius(t)` by small angular and lengthwise ripples. The ring term is the same
     * underside band at t≈.3 that the body shading adds.
     */
    public static double mantleRadius(double t, double theta, double alpha, double equation) {
        double wrinkle = .018 * Math.cos(theta * 12.0 + t * PHI * 7.0 + equation);
        double swim = .018 * stroke(t * .2, alpha) * Math.sin(Math.PI * t);
        double ring = .012 * Math.max(0.0, -Math.sin(theta)) * Math.cos(theta * 18.0)
                * Math.exp(-Math.pow((t - .3) / .24, 2));
        double keel = .08 * Math.sin(t * 16.0 - alpha * .3 + Math.sin(theta * 3.0 + alpha * .12))
                * Math.sin(Math.PI * t);
        return radius(t) * (1.0 + wrinkle + swim + ring + keel);
    }

    public float x(int i) {
        return x[i];
    }

    public float y(int i) {
        return y[i];
    }

    public float z(int i) {
        return z[i];
    }

    public float shade(int i) {
        return shade[i];
    }

    public float opacity(int i) {
        return opacity[i];
    }

    /**
     * Material is 0 for body, 1 for vapour and 2 for fins, arms and flukes.
     */
    public float material(int i) {
        return TOPOLOGY.nodes[i].kind == VAPOUR ? 1f : TOPOLOGY.nodes[i].kind == BODY ? 0f : 2f;
    }

    /**
     * Returns the number of indices, three per triangle, in the chosen list.
     */
    public static int indexCount(boolean translucent) {
        return (translucent ? TOPOLOGY.soft : TOPOLOGY.solid).length;
    }

    public static int vertexAt(boolean translucent, int index) {
        return (translucent ? TOPOLOGY.soft : TOPOLOGY.solid)[index];
    }

    /**
     * Depth is the sum of the three corners' dot products with the eye vector, which is three
     * times the centroid's projection.
     */
    public void sortForView(float eyeX, float eyeY, float eyeZ) {
        for (int tri = 0; tri < TRIANGLES; tri++) {
            float depth = 0f;
            for (int corner = 0; corner < 3; corner++) {
                int source = unsortedVertex(tri * 3 + corner);
                depth += x[source] * eyeX + y[source] * eyeY + z[source] * eyeZ;
            }
            int bits = Float.floatToIntBits(depth);
            // Negative floats have their non-sign bits flipped so that signed int order matches
            // float order; non-negative values are unchanged. An ascending sort then puts the
            // smallest depth first.
            int key = bits ^ ((bits >> 31) & 0x7fffffff);
            ordered[tri] = ((long) key << 32) | tri;
        }
        Arrays.sort(ordered);
    }

    public int sortedVertex(int triangle, int corner) {
        // Casting to int keeps the low 32 bits, which hold the triangle index.
        return unsortedVertex((int) ordered[triangle] * 3 + corner);
    }

    private static int unsortedVertex(int index) {
        // Combined index space: solid indices first, then soft indices offset by the solid length.
        return index < TOPOLOGY.solid.length ? TOPOLOGY.solid[index] : TOPOLOGY.soft[index - TOPOLOGY.solid.length];
    }

    /**
     * Each eye sits at body parameter .16 on the mantle of its side (-1 or 1), pushed .055
     * outward.
     */
    public double eyeX(int side) {
        return side * (mantleRadius(.16, side < 0 ? Math.PI : 0.0, time, balance) + .055);
    }

    public double eyeY() {
        return spine(.16, time) + .22;
    }

    public boolean eyeVisible(double ex, double ey, double ez, int side) {
        // March from the eye towards the camera and test each sample against the head volume.
        double x = eyeX(side) + side * .13, y = eyeY();
        // The start point is at z -7, which is body parameter .16. Samples use p=(i/33)², so they
        // are denser near the eye, and i from 1 to 32 skips both endpoints.
        for (int i = 1; i < 33; i++) {
            double p = Math.pow(i / 33.0, 2), sx = x + (ex - x) * p, sy = y + (ey - y) * p,
                    sz = -7.0 + (ez + 7.0) * p, u = (sz + 11.0) / 25.0;
            // Samples outside the body's length cannot hit it.
            if (u <= 0 || u >= 1)
                continue;
            // Dividing by .69 undoes the vertical squash, so the sample can be compared with a
            // circular cross-section.
            double py = (sy - spine(u, time)) / .69, theta = Math.atan2(py, sx),
                    hull = mantleRadius(u, theta, time, balance);
            // The .99 factor keeps samples just on the surface from counting as blocked.
            if (sx * sx + py * py < .99 * hull * hull)
                return false;
        }
        return true;
    }

    /**
     * Grid order fixes the vertex and index numbering that `update`, `material` and sorting rely
     * on.
     */
    private static Topology topology() {
        ArrayList<Node> nodes = new ArrayList<>();
        ArrayList<Integer> solid = new ArrayList<>(), soft = new ArrayList<>();
        grid(nodes, solid, BODY, 48, 32, 0);
        for (int side : new int[] { -1, 1 })
            grid(nodes, soft, FIN, 32, 8, side);
        for (int arm = 0; arm < FEELERS; arm++)
            grid(nodes, solid, ARM, 24, 7, arm);
        for (int side : new int[] { -1, 1 })
            grid(nodes, soft, FLUKE, 16, 6, side);
        for (int wake = 0; wake < 2; wake++)
            grid(nodes, soft, VAPOUR, 32, 24, wake);
        return new Topology(nodes.toArray(Node[]::new), indices(solid), indices(soft));
    }

    /**
     * Appends (rows+1)×(columns+1) nodes and two triangles per cell. For example, the body's 48×32
     * grid adds 1617 nodes and 3072 triangles. Edges do not wrap, so the first and last columns
     * are duplicate seam vertices.
     */
    private static void grid(List<Node> nodes, List<Integer> triangles, int kind, int rows, int columns, int side) {
        int base = nodes.size();
        for (int row = 0; row <= rows; row++)
            for (int column = 0; column <= columns; column++)
                nodes.add(new Node(kind, row / (double) rows, column / (double) columns, side));
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < columns; column++) {
                // Triangle indices are absolute because they are offset by the node count before
                // this grid.
                int a = base + row * (columns + 1) + column, b = a + columns + 1;
                for (int index : new int[] { a, b, b + 1, a, b + 1, a + 1})
                    triangles.add(index);
            }
    }

    private static int[] indices(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }
}

package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Procedural wraith-frond mesh: nine fronds placed on a golden-angle spiral, each with leaflet pairs,
 * plus roots with branches, veils, a husk and a central stalk. A high and a low detail topology are
 * built once and shared by all instances; the per-instance state is the animated vertex positions.
 */
public final class SpiritWraithFrondMesh {
    public static final int FRONDS = 9;
    /**
     * π·(3 − √5) ≈ 2.39996 radians, about 137.5°. Stepping fronds, roots and branch headings by it
     * keeps any two from lining up.
     */
    public static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));
    /**
     * The high-detail build makes 6787 vertices and 8632 triangles, and the low one fewer, so both
     * stay within these limits.
     */
    public static final int MAX_VERTICES = 7500;
    public static final int MAX_TRIANGLES = 9500;
    private static final Gene[] GENES = genes();
    private static final Topology HIGH = topology(true);
    private static final Topology LOW = topology(false);

    private record Gene(double angle, double length, double arc, double width, double curl) {
    }

    private record Node(int kind, int group, int side, double u, double v, double anchor) {
        // kind: 0=frond blade 1=leaflet 2=root 3=branch 4=husk 5=stalk 6=veil 7=branch leaf
    }

    private record Topology(Node[] nodes, int[] triangles, float[] strandX, float[] strandZ) {
    }

    private final Topology topology;
    private final float[] x, y, z;
    /**
     * Holds one entry per triangle: the depth key in the high 32 bits and the triangle index in
     * the low 32. Every sortForView call rewrites it.
     */
    private final long[] ordered;
    /**
     * Scratch buffers reused by every call. Each bentProfile call overwrites profile, so callers
     * read what they need before the next call.
     */
    private final double[] point = new double[3], tangent = new double[3], profile = new double[4];

    // Phase offset of the slow pulse that shapes the rest profile and the leaflet curl.
    private static final double REST_CYCLE = 0.3;
    // Samples per frond in the rest table; each sample stores (radius, height, d radius/du, d height/du).
    private static final int BEND_SEGMENTS = 64;
    /**
     * Must stay below GENES, because static fields initialise in text order and restProfile reads
     * GENES while filling this table.
     */
    private static final double[] REST = restProfiles();
    /**
     * Per-instance bend deltas, laid out like REST. They are all zero until the first update, so
     * bentProfile returns the rest shape until then.
     */
    private final double[] bend = new double[REST.length];
    private double cycle, travelX, travelY, travelZ;

    public SpiritWraithFrondMesh(boolean detailed) {
        topology = detailed ? HIGH : LOW;
        x = new float[topology.nodes.length];
        y = new float[x.length];
        z = new float[x.length];
        ordered = new long[topology.triangles.length / 3];
    }

    public void update(double animationTicks, double phase) {
        update(animationTicks, phase, 0.0, 0.0, 0.0);
    }

    /**
     * Recomputes every vertex for the given animation time. The travel vector drags the root tips
     * back, weighted by the square of the distance along each root, so the origin stays anchored.
     */
    public void update(double animationTicks, double phase, double travelX, double travelY, double travelZ) {
        this.travelX = travelX;
        this.travelY = travelY;
        this.travelZ = travelZ;
        // The sway is driven by time, not by motion.
        cycle = SpiritWraithFrondStroke.cycle(animationTicks, phase);
        // Must run before the vertex loop, since leaf, leafTangent and the veil read the bend
        // table it fills. Roots and branches also read the cycle and travel set above.
        updateBend(animationTicks, phase);
        for (int vertex = 0; vertex < x.length; vertex++) {
            Node n = topology.nodes[vertex];
            double p = n.u, q = n.v;
            if (n.kind == 0) {
                leaf(n.group, p, q, point);
            } else if (n.kind == 1) {
                // The leaflet base slides up to 0.045 along the frond from its anchor.
                double attach = n.anchor + p * 0.045;
                leaf(n.group, attach, 0.5, point);
                double a = leafAngle(n.group, attach);
                // Widest for mid-frond leaflets: sin(π·anchor)^0.65 is 1 at anchor 0.5 but about
                // 0.37 at the first anchor, 0.07.
                double half = 0.96 * Math.pow(Math.sin(Math.PI * n.anchor), 0.65) * p;
                double fold = 0.09 * Math.sin(Math.PI * p) * (1.0 - p * 0.45);
                double fronds = Math.sin(REST_CYCLE - attach * 1.1) * 0.1 * p * p;
                leafTangent(n.group, attach, tangent);
                double lift = -0.15 * p * p + fronds;
                double sideways = (q * 2.0 - 1.0) * fold;
                // Offset along (−sin a, cos a), perpendicular to the frond heading in XZ, so sides
                // −1 and +1 mirror the pair.
                point[0] += -Math.sin(a) * n.side * half + sideways * tangent[0];
                // Give the leaflet a V-section so its two sides rise on a curve.
                point[1] += lift + sideways * tangent[1] + Math.sin(Math.PI * q) * fold * 0.25;
                point[2] += Math.cos(a) * n.side * half + sideways * tangent[2];
            } else if (n.kind == 2) {
                root(n.group, p, point);
                // Tapering tube around the root centreline.
                double ruffle = 0.025 * Math.pow(1.0 - p, 0.9) + 0.001;
                point[0] += Math.cos(q * Math.PI * 2.0) * ruffle;
                point[2] += Math.sin(q * Math.PI * 2.0) * ruffle;
            } else if (n.kind == 3) {
                branch(n.group, n.anchor, p, point);
                // A thin ribbon across the branch, narrowing toward its tip.
                double twist = n.group * GOLDEN_ANGLE + n.anchor * 5.0;
                point[0] -= Math.sin(twist) * (q * 2.0 - 1.0) * 0.012 * (1.0 - p);
                point[2] += Math.cos(twist) * (q * 2.0 - 1.0) * 0.012 * (1.0 - p);
            } else if (n.kind == 4) {
                double a = q * Math.PI * 2.0;
                // Rounded husk with eight shallow ribs around its longitude.
                double radius = 0.44 * Math.pow(Math.max(0.0, Math.sin(Math.PI * p)), 0.72) * (1.0 - p * 0.23);
                radius *= 1.0 + 0.045 * Math.cos(a * 8.0);
                point[0] = Math.cos(a) * radius;
                point[1] = 0.65 - p * 1.2;
                point[2] = Math.sin(a) * radius;
            } else if (n.kind == 5) {
                // Thin tapering stalk rising through the husk.
                double radius = 0.04 - p * 0.014;
                point[0] = Math.cos(q * Math.PI * 2.0) * radius;
                point[1] = 0.58 + p * 1.22;
                point[2] = Math.sin(q * Math.PI * 2.0) * radius;
            } else if (n.kind == 6) {
                // A veil that follows every second frond, pulled inward and flattened.
                leaf(n.group * 2 + 1, p, q, point);
                point[0] *= 0.68;
                point[2] *= 0.68;
                // Heights are squeezed by 0.8 about 1.8, the rest height at u = 0, so the veil
                // keeps the frond's base.
                point[1] = 1.8 + (point[1] - 1.8) * 0.8
                        + 0.08 * Math.sin(Math.PI * p) * Math.sin(0.165 + n.group);
            } else { // 7 -- small leaves branching off a root branch
                // Each side sprouts at a fixed station (0.375 or 0.625) along the branch and reaches
                // outward and down, fluttering with the shared cycle.
                double attach = n.side < 0 ? 0.375 : 0.625;
                branch(n.group, n.anchor, attach, point);
                double bend = n.group * GOLDEN_ANGLE + n.anchor * 5.0 + n.side * 1.05;
                double reach = (1.0 - n.anchor) * (1.0 - attach) * 0.85 * p;
                double fan = (q * 2.0 - 1.0) * 0.005 * (1.0 - p);
                point[0] += Math.cos(bend) * reach - Math.sin(bend) * fan;
                point[1] -= reach * 0.85;
                point[2] += Math.sin(bend) * reach + Math.cos(bend) * fan
                        + Math.sin(cycle - p * 2.0 + n.group) * reach * 0.12;
            }
            this.x[vertex] = (float) point[0];
            this.y[vertex] = (float) point[1];
            this.z[vertex] = (float) point[2];
        }
    }

    private static Gene[] genes() {
        Gene[] result = new Gene[FRONDS];
        for (int i = 0; i < FRONDS; i++) {
            // Deterministic, so every instance gets the same fronds. The angle jitter is at most
            // ±0.1; length ranges 0.85–1.19, arc 0.64–0.79, width 0.65–0.89 and curl 0.25–0.90.
            result[i] = new Gene(GOLDEN_ANGLE * i + 0.1 * Math.sin(i * 2.3),
                    0.85 + 0.34 * (0.5 + 0.5 * Math.sin(i * 2.3)),
                    0.64 + 0.15 * (0.5 + 0.5 * Math.cos(i * 1.7)),
                    0.65 + 0.24 * (0.5 + 0.5 * Math.sin(i * 3.1 + 0.4)),
                    0.25 + 0.65 * (0.5 + 0.5 * Math.sin(i * 2.1 + 0.5)));
        }
        return result;
    }

    // The frond's heading, with a slight sideways sweep that grows toward the tip.
    private static double leafAngle(int gene, double u) {
        return GENES[gene].angle + 0.16 * Math.sin(u * Math.PI * 1.4 + gene * 1.2) * u * u;
    }

    private void leaf(int gene, double u, double side, double[] out) {
        Gene g = GENES[gene];
        // sign maps side 0..1 to −1..+1, so side 0.5 gives the centreline.
        double r, y, width, angle = leafAngle(gene, u), sign = side * 2.0 - 1.0;
        bentProfile(gene, u, profile);
        r = profile[0];
        y = profile[1];
        width = g.width * Math.pow(Math.max(0.0, Math.sin(Math.PI * u)), 0.65)
                * (1.0 + 0.08 * Math.cos(u * Math.PI * 20.0 + gene));
        out[0] = Math.cos(angle) * r - Math.sin(angle) * sign * width;
        // The squared sign makes the edge lift symmetric and zero on the centreline.
        out[1] = y + 0.15 * sign * sign * Math.sin(Math.PI * u)
                + 0.06 * sign * sign * Math.sin(Math.PI * u)
                * Math.sin(u * 18.0 + sign * 5.0 + gene + 0.054);
        out[2] = Math.sin(angle) * r + Math.cos(angle) * sign * width;
    }

    private void root(int gene, double u, double[] out) {
        double angle = gene * GOLDEN_ANGLE;
        double length = 5.0 + 1.8 * (0.5 + 0.5 * Math.sin(gene * 2.1));
        double scaleOut = 0.1 + Math.pow(u, 0.7) * 1.15;
        // Travelling wave relative to the root's base, so the base itself stays still.
        double sweep = Math.sin(cycle - u * 2.5 + gene * 0.3) - Math.sin(cycle + gene * 0.3);
        out[0] = Math.cos(angle) * scaleOut + sweep * u * 0.32;
        out[1] = -0.42 - length * u;
        out[2] = Math.sin(angle) * scaleOut + u * u * 1.8 + Math.sin(cycle - u * 3.0) * u * 0.25;
        // Anchored asymmetric lift: zero travel displacement at u=0, increasing rearward at u=1.
        double lift = u * u;
        out[0] -= this.travelX * lift;
        out[1] -= this.travelY * lift;
        out[2] -= this.travelZ * lift;
    }

    private void leafTangent(int gene, double u, double[] out) {
        bentProfile(gene, u, profile);
        double r = profile[0], radialSlope = profile[2], verticalSlope = profile[3];
        double angle = leafAngle(gene, u);
        // Derivative of the sweep term in leafAngle with respect to u. Keep the two formulas in
        // step.
        double angleSlope = 0.16 * (Math.PI * 1.4 * Math.cos(u * Math.PI * 1.4 + gene * 1.2) * u * u
                + 2.0 * u * Math.sin(u * Math.PI * 1.4 + gene * 1.2));
        // Chain rule on (cos·r, sin·r): the changes in both radius and heading contribute.
        double x = Math.cos(angle) * radialSlope - Math.sin(angle) * r * angleSlope;
        double z = Math.sin(angle) * radialSlope + Math.cos(angle) * r * angleSlope;
        double norm = Math.sqrt(x * x + verticalSlope * verticalSlope + z * z);
        out[0] = x / norm;
        out[1] = verticalSlope / norm;
        out[2] = z / norm;
    }

    // Rest centreline of a frond at u: radius, height and their derivatives with respect to u.
    private static void restProfile(int gene, double u, double[] out, int offset) {
        Gene g = GENES[gene];
        double a = REST_CYCLE - u * 0.85;
        double sway = 0.5 + 0.5 * Math.sin(a);
        double swayAngle = -0.425 * Math.cos(a);
        double argument = Math.PI * u * g.arc;
        double curve = 0.02 + 2.65 * Math.sin(argument);
        double taper = 1.0 - 0.17 * sway * u;
        double length = g.length;
        double radius = curve * taper * Math.sqrt(length);
        double height = 1.8 - 3.15 * Math.pow(u, 1.4) * length + 0.2 * sway * u * u;
        // 8.32522053201295 is 2.65·π, the derivative factor of 2.65·sin(π·u·arc); arc is
        // multiplied in separately.
        double radiusSlope = (8.32522053201295 * g.arc * Math.cos(argument) * taper
                - curve * 0.17 * (sway + swayAngle * u)) * Math.sqrt(length);
        // 4.41 is 3.15·1.4, from differentiating u^1.4.
        double heightSlope = -4.409999999999999 * Math.pow(u, 0.4) * length
                + 0.2 * (swayAngle * u * u + 2.0 * sway * u);
        // At hook 0, both 1 − cos and sin vanish, so radius, height and slope join the unhooked
        // part without a seam.
        if (u > 0.82) {
            // The tip hooks outward and upward by the frond's curl.
            double hook = (u - 0.82) / 0.18;
            radius += 0.35 * (1.0 - Math.cos(hook * Math.PI * 0.9)) * g.curl;
            height += 0.7 * (1.0 - Math.cos(hook * Math.PI)) * g.curl;
            // 5.4978 is 0.35·0.9π/0.18 and 12.2173 is 0.7π/0.18; the 1/0.18 comes from d hook/du.
            // Changing a hook coefficient means changing its slope constant too.
            radiusSlope += 5.497787143782139 * Math.sin(hook * Math.PI * 0.9) * g.curl;
            heightSlope += 12.217304763960307 * Math.sin(hook * Math.PI) * g.curl;
        }
        out[offset] = radius;
        out[offset + 1] = height;
        out[offset + 2] = radiusSlope;
        out[offset + 3] = heightSlope;
    }

    private static double[] restProfiles() {
        // 9 fronds × 65 samples × 4 values = 2340 doubles, with samples at both u = 0 and u = 1.
        double[] rest = new double[FRONDS * (BEND_SEGMENTS + 1) * 4];
        for (int frond = 0; frond < FRONDS; frond++) {
            for (int sample = 0; sample <= BEND_SEGMENTS; sample++) {
                restProfile(frond, sample / (double) BEND_SEGMENTS, rest,
                        (frond * (BEND_SEGMENTS + 1) + sample) * 4);
            }
        }
        return rest;
    }

    // Integrates the rolling curl along each frond's rest centreline and stores, per sample, the
    // difference of the bent position and slope from the rest profile.
    private void updateBend(double animationTicks, double phase) {
        for (int frond = 0; frond < FRONDS; frond++) {
            // Integration starts from the rest base, so sample 0 has zero position bend and the
            // frond base never moves.
            int base = frond * (BEND_SEGMENTS + 1) * 4;
            double radius = REST[base];
            double height = REST[base + 1];
            for (int sample = 0; sample <= BEND_SEGMENTS; sample++) {
                int index = base + sample * 4;
                if (sample > 0) {
                    // Each segment's rest chord is rotated in the radius–height plane by the curl
                    // at its midpoint, and the rotated chords are summed. Rotation keeps every
                    // chord's length.
                    double angle = SpiritWraithFrondStroke.curl(animationTicks, phase,
                            (sample - 0.5) / BEND_SEGMENTS);
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);
                    double dr = REST[index] - REST[index - 4];
                    double dh = REST[index + 1] - REST[index - 3];
                    radius += cos * dr - sin * dh;
                    height += sin * dr + cos * dh;
                }
                // The rest slope at the sample is rotated by the curl there; only its difference
                // from rest is stored.
                double angle = SpiritWraithFrondStroke.curl(animationTicks, phase,
                        sample / (double) BEND_SEGMENTS);
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double dr = REST[index + 2];
                double dh = REST[index + 3];
                bend[index] = radius - REST[index];
                bend[index + 1] = height - REST[index + 1];
                bend[index + 2] = cos * dr - sin * dh - dr;
                bend[index + 3] = sin * dr + cos * dh - dh;
            }
        }
    }

    // Rest profile plus the cubic Hermite interpolation of the bend deltas and of their derivative.
    private void bentProfile(int gene, double u, double[] out) {
        restProfile(gene, u, out, 0);
        // The clamp makes u = 1 use the last segment with t = 1 instead of reading past the table.
        // For example, u = 0.5 gives segment 32 with t = 0.
        int segment = Math.min(BEND_SEGMENTS - 1, (int) (u * BEND_SEGMENTS));
        int index = (gene * (BEND_SEGMENTS + 1) + segment) * 4;
        double t = u * BEND_SEGMENTS - segment;
        double t2 = t * t;
        double t3 = t2 * t;
        // Axis 0 is radius and axis 1 is height; their slopes sit two entries later.
        for (int axis = 0; axis < 2; axis++) {
            double a = bend[index + axis];
            double b = bend[index + 4 + axis];
            // Stored slopes are per unit u; dividing by 64 makes them per segment for Hermite on t
            // in [0, 1].
            double da = bend[index + 2 + axis] / BEND_SEGMENTS;
            double db = bend[index + 6 + axis] / BEND_SEGMENTS;
            out[axis] += (2.0 * t3 - 3.0 * t2 + 1.0) * a + (t3 - 2.0 * t2 + t) * da + (-2.0 * t3 + 3.0 * t2) * b
                    + (t3 - t2) * db;
            // The t-derivative is scaled back by 64 to slope per unit u, matching restProfile.
            out[axis + 2] += ((6.0 * t2 - 6.0 * t) * a + (3.0 * t2 - 4.0 * t + 1.0) * da
                    + (-6.0 * t2 + 6.0 * t) * b + (3.0 * t2 - 2.0 * t) * db) * BEND_SEGMENTS;
        }
    }

    private void branch(int group, double anchor, double u, double[] out) {
        root(group, anchor, out);
        double angle = group * GOLDEN_ANGLE + anchor * 5.0;
        // Outer stations give shorter branches: span is 1.25·(1 − anchor), so about 0.96 at 0.23
        // and 0.36 at 0.71.
        double span = (1.0 - anchor) * 1.25 * u;
        out[0] += Math.cos(angle) * span;
        out[1] -= u * (1.0 - anchor) * 1.3;
        out[2] += Math.sin(angle) * span + Math.sin(cycle - anchor * 4.0 - u * 1.8 + group) * u * 0.08;
    }

    public int vertexCount() {
        return x.length;
    }

    public int triangleCount() {
        return ordered.length;
    }

    public float x(int vertex) {
        return x[vertex];
    }

    public float y(int vertex) {
        return y[vertex];
    }

    public float z(int vertex) {
        return z[vertex];
    }

    public int material(int vertex) {
        // The material id is the node kind, 0 to 7 as listed on Node.
        return topology.nodes[vertex].kind;
    }

    public float u(int vertex) {
        return (float) topology.nodes[vertex].u;
    }

    public float v(int vertex) {
        return (float) topology.nodes[vertex].v;
    }

    public int group(int vertex) {
        return topology.nodes[vertex].group;
    }

    /**
     * The attachment station of the vertex's strip along its parent.
     */
    double attachment(int vertex) {
        return topology.nodes[vertex].anchor;
    }

    /**
     * The centreline of a frond at {@code u}, as animated by the last update.
     */
    void midrib(int gene, double u, double[] out) {
        leaf(gene, u, 0.5, out);
    }

    /**
     * A unit XZ direction across a branch or branch leaf, and zero for every other kind.
     */
    public float strandX(int vertex) {
        return topology.strandX[vertex];
    }

    public float strandZ(int vertex) {
        return topology.strandZ[vertex];
    }

    public int vertexAt(int triangleIndex) {
        return topology.triangles[triangleIndex];
    }

    /**
     * Sorts the triangles by their depth along the given view direction, in ascending order, reusing
     * the preallocated key array.
     */
    public void sortForView(float viewX, float viewY, float viewZ) {
        // Summing three corners gives three times the centroid depth, which orders the triangles
        // the same way.
        for (int triangle = 0; triangle < ordered.length; triangle++) {
            float depth = 0.0F;
            for (int corner = 0; corner < 3; corner++) {
                int vertex = topology.triangles[triangle * 3 + corner];
                depth += x[vertex] * viewX + y[vertex] * viewY + z[vertex] * viewZ;
            }
            // Map the float to an int that sorts in the same order, then pack it with the index.
            int bits = Float.floatToIntBits(depth);
            // Bits of positive floats already order as ints. For negative ones, flipping the low
            // 31 bits reverses their order, so −2 < −1 < 0 < 1 also holds for the keys.
            int key = bits ^ ((bits >> 31) & 0x7FFFFFFF);
            // The index is non-negative and fits the low half, so it never disturbs the key. Equal
            // depths fall back to index order.
            ordered[triangle] = ((long) key << 32) | triangle;
        }
        Arrays.sort(ordered);
    }

    public int sortedVertex(int triangleIndex, int corner) {
        // The int cast keeps the low 32 bits, which hold the triangle index.
        return topology.triangles[(int) ordered[triangleIndex] * 3 + corner];
    }

    private static Topology topology(boolean high) {
        ArrayList<Node> vertices = new ArrayList<>();
        ArrayList<Integer> triangles = new ArrayList<>();
        int leaves = high ? 10 : 6;
        int roots = high ? 10 : 6;
        for (int frond = 0; frond < FRONDS; frond++) {
            int rows = high ? 24 : 12;
            int columns = high ? 6 : 2;
            grid(vertices, triangles, 0, frond, 0, rows, columns, 0.0);
            for (int leaf = 0; leaf < leaves; leaf++) {
                for (int side : new int[] {-1, 1}) {
                    // With 10 leaflets, anchors run from 0.07 to 0.835 in steps of 0.085.
                    double attachment = 0.07 + 0.85 * leaf / leaves;
                    grid(vertices, triangles, 1, frond, side, high ? 3 : 2, high ? 2 : 1,
                            attachment);
                }
            }
        }
        for (int root = 0; root < roots; root++) {
            grid(vertices, triangles, 2, root, 0, high ? 20 : 12, 3, 0.0);
            for (double attachment : new double[] {0.23, 0.47, 0.71}) {
                grid(vertices, triangles, 3, root, 0, high ? 8 : 5, 1, attachment);
                // Branch leaves exist only in high detail. Their side, −1 or +1, picks the station
                // in update.
                if (high) {
                    for (int side : new int[] {-1, 1}) {
                        grid(vertices, triangles, 7, root, side, 5, 1, attachment);
                    }
                }
            }
        }
        for (int cluster = 0; cluster < 4; cluster++) {
            int rows = high ? 18 : 12;
            int columns = high ? 6 : 2;
            grid(vertices, triangles, 6, cluster, 0, rows, columns, 0.0);
        }
        grid(vertices, triangles, 4, 0, 0, high ? 20 : 12, high ? 16 : 10, 0.0);
        grid(vertices, triangles, 5, 0, 0, high ? 8 : 6, high ? 6 : 5, 0.0);
        float[] strandX = new float[vertices.size()], strandZ = new float[vertices.size()];
        for (int vertex = 0; vertex < vertices.size(); vertex++) {
            Node node = vertices.get(vertex);
            // This angle must match twist for kind 3 and bend for kind 7 in update.
            if (node.kind == 3 || node.kind == 7) {
                double angle = GOLDEN_ANGLE * node.group + node.anchor * 5.0
                        + (node.kind == 7 ? node.side * 1.05 : 0.0);
                strandX[vertex] = (float) -Math.sin(angle);
                strandZ[vertex] = (float) Math.cos(angle);
            }
        }
        return new Topology(vertices.toArray(Node[]::new),
                triangles.stream().mapToInt(Integer::intValue).toArray(), strandX, strandZ);
    }

    private static void grid(List<Node> vertices, List<Integer> triangles, int kind,
            int group, int side, int rows, int columns, double anchor) {
        // Offsetting by the vertices already added makes each grid's triangles index its own
        // vertices.
        int base = vertices.size();
        for (int row = 0; row <= rows; row++) {
            for (int column = 0; column <= columns; column++) {
                // u runs 0..1 along rows and v 0..1 across columns, with both ends included.
                vertices.add(new Node(kind, group, side, row / (double) rows,
                        column / (double) columns, anchor));
            }
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // b is the vertex one row above a. Each cell splits into (a, b, b+1) and (a, b+1,
                // a+1) with one shared winding.
                int a = base + row * (columns + 1) + column, b = a + columns + 1;
                for (int index : new int[] {a, b, b + 1, a, b + 1, a + 1}) {
                    triangles.add(index);
                }
            }
        }
    }
}

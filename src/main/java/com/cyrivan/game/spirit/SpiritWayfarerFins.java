/*
 * Builds a fin grid once when the class loads: REST holds each vertex's rest values and TRIANGLES
 * the index list, and every Mesh instance shares both. Mesh.update takes a phase and a side and
 * writes positions and shades into that instance's own arrays. The getters and point read those
 * arrays, so update must run before any read. Callers walk indexCount and vertexAt to emit
 * triangles over the vertices.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/**
 * Procedural deformation for the wayfarer fins.
 *
 * The root edge does not move, the amplitude grows toward the outer edge, and
 * a wave travels along the fin's length as the phase advances.
 */
public final class SpiritWayfarerFins {
    public static final int SEGMENTS = 18;
    public static final int WIDTH_STEPS = 3;
    public static final double WAVE_NUMBER = Math.PI * 3.0;

    /**
     * 19 rows along the fin times 4 columns across gives 76 vertices, stored at row * (WIDTH_STEPS
     * + 1) + column.
     */
    private static final int VERTICES = (SEGMENTS + 1) * (WIDTH_STEPS + 1);
    /**
     * Static initializers run in declaration order, so VERTICES is set before createRest and
     * createTriangles use it.
     */
    private static final Node[] REST = createRest();
    private static final int[] TRIANGLES = createTriangles();
    /**
     * Length of the light direction (0.35, 0.85, -0.39), about 0.999, used to normalize the
     * lighting dot product.
     */
    private static final double LIGHT_LENGTH = Math.sqrt(
            0.35 * 0.35 + 0.85 * 0.85 + 0.39 * 0.39);

    /** Rest-pose data for one fin vertex. */
    private record Node(double x, double z, double width, double dxdu,
                        double amplitude, double dAmplitude, double v,
                        double sinOffset, double cosOffset) {
    }

    private SpiritWayfarerFins() {
    }

    public static final class Mesh {
        private final double[] x = new double[VERTICES];
        private final double[] y = new double[VERTICES];
        private final double[] z = new double[VERTICES];
        private final float[] shades = new float[VERTICES];

        public void update(double phase, int side) {
            final double sinPhase = Math.sin(phase);
            final double cosPhase = Math.cos(phase);
            for (int i = 0; i < VERTICES; i++) {
                Node node = REST[i];
                // Angle addition turns the stored offsets into sin and cos of (phase - u *
                // WAVE_NUMBER), so as phase grows each crest moves toward larger rows.
                final double sin = sinPhase * node.cosOffset + cosPhase * node.sinOffset;
                final double cos = cosPhase * node.cosOffset - sinPhase * node.sinOffset;
                final double v2 = node.v * node.v;
                x[i] = side * node.x;
                // The v² factor pins the root column (v = 0) and lets the displacement grow
                // quadratically out to the edge.
                y[i] = node.v == 0.0 ? 0.0
                        : node.amplitude * v2 * sin;
                z[i] = node.z;

                // Partial derivatives of y = amplitude(u) * v² * sin(phase - k*u) with respect to
                // u and v.
                final double dydu = v2 * (node.dAmplitude * sin
                        - node.amplitude * WAVE_NUMBER * cos);
                final double dydv = 2.0 * node.amplitude * node.v * sin;
                // Cross product of the tangents Tu = (side*dxdu, dydu, 0.882) and Tv =
                // (side*width, dydv, 0). Here 0.882 = 0.84 * 1.05 is dz/du.
                final double nx = -0.882 * dydv;
                final double ny = 0.882 * side * node.width;
                final double nz = side * node.dxdu * dydv
                        - dydu * side * node.width;
                final double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // At the first and last rows, width and amplitude are 0, so every normal component
                // is 0. Such a vertex is lit as if it faced straight up. The abs lights both faces
                // alike.
                final double light = length < 1.0e-10
                        ? 0.85 / LIGHT_LENGTH
                        : Math.abs((nx * 0.35 + ny * 0.85 - nz * 0.39)
                        / (length * LIGHT_LENGTH));
                // The result ranges from 0.38 (edge-on to the light) to 1.0 (facing it).
                shades[i] = (float) (0.38 + 0.62 * light);
            }
        }

        public double x(int vertex) {
            return x[vertex];
        }

        public double y(int vertex) {
            return y[vertex];
        }

        public double z(int vertex) {
            return z[vertex];
        }

        public float shade(int vertex) {
            return shades[vertex];
        }

        /**
         * Fades from 1.0 at the root to 0.15 at the outer edge; the second column (v = 1/3) gives
         * about 0.717.
         */
        public float opacity(int vertex) {
            return (float) (1.0 - REST[vertex].v * 0.85);
        }

        public Vec3 point(int along, int across) {
            int index = along * (WIDTH_STEPS + 1) + across;
            return new Vec3(x[index], y[index], z[index]);
        }
    }

    public static int indexCount() {
        return TRIANGLES.length;
    }

    public static int vertexAt(int index) {
        return TRIANGLES[index];
    }

    private static Node[] createRest() {
        Node[] nodes = new Node[VERTICES];
        for (int row = 0; row <= SEGMENTS; row++) {
            for (int column = 0; column <= WIDTH_STEPS; column++) {
                // u runs 0 to 1 along the fin and v runs 0 to 1 from root to outer edge.
                double u = row / (double) SEGMENTS;
                double v = column / (double) WIDTH_STEPS;
                // Inset from the body's leading and trailing caps.
                double bodyU = 0.12 + u * 0.84;
                // Matches the x extent of SpiritWayfarerBody's surface at bodyU, and the z below
                // matches its z, so the root edge sits on the body.
                double root = Math.sin(bodyU * Math.PI)
                        * (1.0 - bodyU * 0.6) * 0.23;
                // Derivative of root with respect to u; 0.1932 = 0.23 * 0.84 by the chain rule.
                double rootDerivative = 0.1932
                        * (Math.PI * Math.cos(bodyU * Math.PI) * (1.0 - bodyU * 0.6)
                        - 0.6 * Math.sin(bodyU * Math.PI));
                // The fin is 0 wide at both ends and 0.42 wide at mid-length.
                double width = Math.sin(u * Math.PI) * 0.42;
                double dWidth = Math.cos(u * Math.PI) * Math.PI * 0.42;
                nodes[row * (WIDTH_STEPS + 1) + column] = new Node(
                        root + width * v,
                        (bodyU - 0.35) * 1.05,
                        width,
                        rootDerivative + dWidth * v,
                        width * 0.30,
                        dWidth * 0.30,
                        v,
                        Math.sin(-u * WAVE_NUMBER),
                        Math.cos(-u * WAVE_NUMBER));
            }
        }
        return nodes;
    }

    private static int[] createTriangles() {
        // Each of the 18 * 3 quads emits two triangles, giving 324 indices.
        int[] indices = new int[SEGMENTS * WIDTH_STEPS * 6];
        int index = 0;
        for (int row = 0; row < SEGMENTS; row++) {
            for (int column = 0; column < WIDTH_STEPS; column++) {
                // a and a + 1 lie on this row and b and b + 1 on the next. The two triangles share
                // the diagonal a to b + 1.
                int a = row * (WIDTH_STEPS + 1) + column;
                int b = a + WIDTH_STEPS + 1;
                indices[index++] = a;
                indices[index++] = b;
                indices[index++] = b + 1;
                indices[index++] = a;
                indices[index++] = b + 1;
                indices[index++] = a + 1;
            }
        }
        return indices;
    }
}

/*
 * Bends wing and tail vertices with a travelling wave and corrects their normals to match.
 * Vertex.at runs once per vertex, storing the wave parameter u, its gradient g and the sine and
 * cosine of u times the part's frequency. Flow.at turns a time into sines and cosines of the wing
 * and tail phases. Flow.apply combines the two through angle-addition identities, so no
 * trigonometry runs per vertex, and writes the moved position and unit normal into a
 * caller-supplied Sample.
 */
package com.cyrivan.client.model.spirit;

import net.minecraft.world.phys.Vec3;

/** Wave displacement of wing and tail vertices with a first-order correction of their normals. */
public final class SpiritWispMotion {
    private SpiritWispMotion() {}

    public record Vertex(
            Vec3 point,
            Vec3 normal,
            double u,
            double gx,
            double gy,
            double gz,
            double sin,
            double cos) {
        /**
         * u runs from 0 at the root to 1 at 0.35 from the x = 0 plane for wings or 0.30 from the
         * origin for the tail, and g is its gradient. Past that reach u is clamped and g stays
         * zero; other parts keep u = 0, g = 0, sin 0 and cos 1.
         */
        public static Vertex at(SpiritWispAdornments.Part part, Vec3 point, Vec3 normal) {
            double u = 0.0, gx = 0.0, gy = 0.0, gz = 0.0, frequency = 0.0;
            if (part == SpiritWispAdornments.Part.LEFT_WING || part == SpiritWispAdornments.Part.RIGHT_WING) {
                double distance = Math.abs(point.x) / 0.35;
                u = Math.clamp(distance, 0.0, 1.0);
                frequency = 2.4;
                if (distance < 1.0) {
                    double direction = part == SpiritWispAdornments.Part.LEFT_WING ? -1.0 : 1.0;
                    // The sign of d|x|/dx is taken from the side rather than from x, so left-wing
                    // points must lie at negative x.
                    gx = direction / 0.35;
                }
            } else if (part == SpiritWispAdornments.Part.TAIL) {
                double distance = point.length();
                u = Math.clamp(distance / 0.30, 0.0, 1.0);
                frequency = 3.0;
                // The radial gradient is p / (|p|·0.30); a point at the origin keeps g = 0, so the
                // division never uses a zero length.
                if (distance > 1.0e-9 && distance < 0.30) {
                    gx = point.x / (distance * 0.30);
                    gy = point.y / (distance * 0.30);
                    gz = point.z / (distance * 0.30);
                }
            }
            return new Vertex(point, normal, u, gx, gy, gz, Math.sin(u * frequency), Math.cos(u * frequency));
        }
    }

    /**
     * Output buffer; apply overwrites all six fields on each call.
     */
    public static final class Sample { public float x, y, z, nx, ny, nz; }

    private static final double COS_Y = Math.cos(0.65), SIN_Y = Math.sin(0.65);
    private static final double COS_Z = Math.cos(0.90), SIN_Z = Math.sin(0.90);

    public record Flow(double wingSin, double wingCos, double tailSin, double tailCos) {
        public static Flow at(double time) {
            // Non-finite time falls back to 0, so every phase stays finite.
            if (!Double.isFinite(time)) time = 0.0;
            return new Flow(
                    Math.sin(time * 0.038), Math.cos(time * 0.038),
                    Math.sin(time * 0.032 + 0.7), Math.cos(time * 0.032 + 0.7));
        }

        /**
         * side multiplies the angle, so +1 and −1 give mirrored yaw of 0.28 ± 0.08 rad.
         */
        public float wingYaw(int side) { return (float) (side * (0.28 + 0.08 * wingSin)); }
        public float wingRoll(int side) { return (float) (side * 0.018 * wingSin); }
        public float tailYaw() { return (float) (0.10 * tailSin); }

        public void apply(SpiritWispAdornments.Part part, Vertex vertex, Sample sample) {
            boolean wing = part == SpiritWispAdornments.Part.LEFT_WING || part == SpiritWispAdornments.Part.RIGHT_WING;
            double s = wing ? wingSin : tailSin, c = wing ? wingCos : tailCos;
            double frequency = wing ? 2.4 : 3.0;
            // By angle subtraction, wave = sin(phase − k·u) and crest = cos(phase − k·u), a wave
            // travelling outward as time grows, while weight u² keeps the root still.
            double wave = s * vertex.cos - c * vertex.sin;
            double crest = c * vertex.cos + s * vertex.sin;
            double u = vertex.u, weight = u * u;
            // ds and dc are the u-derivatives of weight·wave and weight·crest, e.g.
            // d/du[u²·sin(phase − k·u)] = 2u·wave − k·u²·crest.
            double ds = 2 * u * wave - frequency * weight * crest;
            double dc = 2 * u * crest + frequency * weight * wave;
            double x = 0, y = 0, z = 0, dx = 0, dy = 0, dz = 0;
            if (wing) {
                y = 0.045 * weight * wave; z = 0.025 * weight * crest;
                dy = 0.045 * ds; dz = 0.025 * dc;
            } else if (part == SpiritWispAdornments.Part.TAIL) {
                x = 0.024 * weight * wave;
                // These terms equal cos(phase − k·u + 0.65) and sin(phase − k·u + 0.90), so the
                // tail's three axes swing out of step.
                y = 0.010 * weight * (crest * COS_Y - wave * SIN_Y);
                z = 0.028 * weight * (wave * COS_Z + crest * SIN_Z);
                dx = 0.024 * ds;
                dy = 0.010 * (dc * COS_Y - ds * SIN_Y);
                dz = 0.028 * (ds * COS_Z + dc * SIN_Z);
            }
            sample.x = (float) (vertex.point.x + x);
            sample.y = (float) (vertex.point.y + y);
            sample.z = (float) (vertex.point.z + z);

            // The offset depends on position only through u, so its Jacobian is I + d·gᵀ with d =
            // (dx, dy, dz). Normals map by its inverse transpose, which Sherman–Morrison gives as
            // n − g·(n·d)/(1 + g·d); with d = 0 the normal is unchanged.
            double denominator = 1.0 + vertex.gx * dx + vertex.gy * dy + vertex.gz * dz;
            double correction = (vertex.normal.x * dx + vertex.normal.y * dy + vertex.normal.z * dz) / denominator;
            double nx = vertex.normal.x - vertex.gx * correction;
            double ny = vertex.normal.y - vertex.gy * correction;
            double nz = vertex.normal.z - vertex.gz * correction;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            sample.nx = (float) (nx / length); sample.ny = (float) (ny / length); sample.nz = (float) (nz / length);
        }
    }
}

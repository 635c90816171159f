/*
 * Holds one spirit form of one of three families. A `MEMBRANE` samples a warped Clifford-torus
 * surface in 4D on a 96×64 grid, rotates it through the xw, yw and zw planes, and
 * perspective-projects it to 3D. It keeps this tick's and the previous tick's positions and
 * normals so the renderer can interpolate by partial tick. The other families delegate `balance`
 * to their helper objects and allocate zero-length vertex arrays. `update` is meant to run once
 * per tick; repeat calls for the same tick return early.
 */
package com.cyrivan.game.spirit;

import java.util.Objects;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector4d;

public final class SpiritHyperform {
    public enum Family { MEMBRANE, INTERFERENCE, SANCTUARY }
    /**
     * `a` and `b` fall in 1..2, `c` and `d` in 1..3, `coupling` in .06..0.28, `exponent` in
     * 1.15..1.6, `phase` in 0..2π and `speed` in .75..1.25. The same seed always yields the same
     * genome.
     */
    public record Genome(int a, int b, int c, int d, double coupling, double exponent, double phase, double speed) {
        public static Genome from(long seed) {
            Random r = new Random(seed);
            return new Genome(1 + r.nextInt(2), 1 + r.nextInt(2), 1 + r.nextInt(3), 1 + r.nextInt(3),
                    .06 + r.nextDouble() * .22, 1.15 + r.nextDouble() * .45, r.nextDouble() * Math.PI * 2.0,
                    .75 + r.nextDouble() * .5);
        }
    }
    /**
     * Per-tick surface parameters; `update` builds one and reuses it for every vertex.
     */
    private record Frame(double phase, double coupling, double exponent, double twist,
                         double xw, double yw, double zw) {}
    /**
     * 96·64 = 6144 vertices.
     */
    public static final int U = 96, V = 64, VERTICES = U * V;
    public static final double PROJECTION_DISTANCE = 4.0;
    private final Genome genome;
    private final Family family;
    private final SpiritInterference interference;
    private final SpiritSanctuary sanctuary;
    private final Vec3 center;
    private final double scale;
    /**
     * Indexed as [axis][vertex]. Rows 0..2 of `current` and `previous` hold projected x, y, z, and
     * row 3 holds a brightness derived from w.
     */
    private final double[][] current, previous, normals, previousNormals;
    /**
     * `Long.MIN_VALUE` marks "never updated" and "not yet appeared".
     */
    private long updated = Long.MIN_VALUE, appeared = Long.MIN_VALUE;

    public SpiritHyperform(Vec3 center, double scale, long seed) {
        this(center, scale, seed, Family.MEMBRANE);
    }

    public SpiritHyperform(Vec3 center, double scale, long seed, Family family) {
        this.center = center; this.scale = scale; genome = Genome.from(seed); this.family = Objects.requireNonNull(family);
        interference = family == Family.INTERFERENCE ? new SpiritInterference(seed) : null;
        sanctuary = family == Family.SANCTUARY ? new SpiritSanctuary(seed) : null;
        // Non-membrane forms get zero-length arrays, so `coordinate` and `normal` have no valid
        // index for them.
        int vertices = family == Family.MEMBRANE ? VERTICES : 0;
        current = new double[4][vertices];
        previous = new double[4][vertices];
        normals = new double[3][vertices];
        previousNormals = new double[3][vertices];
    }

    public Vec3 center() { return center; }
    public double scale() { return scale; }
    public Genome genome() { return genome; }
    public Family family() { return family; }
    public SpiritInterference interference() { return interference; }
    public SpiritSanctuary sanctuary() { return sanctuary; }

    public double balance(double t) {
        if (interference != null) return interference.balance(t);
        if (sanctuary != null) return sanctuary.balance(t);
        return SpiritEquationBalance.value(t, genome.phase, genome.speed);
    }

    private Frame frame(double t) {
        // Balance multiplies both coupling and twist, so a zero balance removes both distortions.
        double p = t * genome.speed, phase = genome.phase + p * .003, seoL = balance(t);
        return new Frame(phase, genome.coupling * (.65 + .35 * Math.sin(p * .0009 + genome.phase)) * seoL,
                genome.exponent + .1 * Math.sin(p * .0007 + genome.phase),
                (.18 + .1 * Math.sin(p * .0011 + genome.phase)) * seoL,
                genome.phase + p * .0041,
                p * .0027 - genome.phase * .7, p * .0019 + genome.phase * .3);
    }

    public void sample4D(double u, double v, double t, Vector4d target) { sample4D(u, v, frame(t), t, target); }
    private void sample4D(double u, double v, Frame f, double t, Vector4d p) {
        if (family != Family.MEMBRANE)
            throw new IllegalStateException("Only the membrane uses this parametric surface");

        // The base angle π/4 gives the Clifford torus; twist tilts it per point.
        double lift = Math.PI / 4.0 + f.twist * Math.sin(genome.a * u + genome.b * v + f.phase * .7);
        double su = u + f.coupling * Math.sin(genome.b * v + f.phase * .31);
        double sv = v + f.coupling * Math.cos(genome.a * u - f.phase * .27);
        double radius = .95 + .12 * Math.sin(genome.a * u - genome.b * v + f.phase)
                + .09 * Math.cos(genome.c * u + genome.d * v - f.phase * .7);
        // The signed power warps the torus toward a squarer shape, then normalising puts it back
        // on a sphere of the perturbed radius.
        p.set(power(Math.cos(lift) * Math.cos(su), f.exponent),
                power(Math.cos(lift) * Math.sin(su), f.exponent),
                power(Math.sin(lift) * Math.cos(sv), f.exponent),
                power(Math.sin(lift) * Math.sin(sv), f.exponent));
        p.normalize().mul(radius);
        rotate4D(p, f.xw, f.yw, f.zw);
    }

    private static double power(double value, double exponent) {
        // Keeps the sign of `value`, so odd symmetry survives non-integer exponents.
        return Math.copySign(Math.pow(Math.abs(value), exponent), value);
    }

    public static void rotate4D(Vector4d p, double xw, double yw, double zw) {
        // Each plane rotation reads the w left by the previous one, so the xw→yw→zw order changes
        // the result.
        double x = p.x * Math.cos(xw) - p.w * Math.sin(xw), w = p.x * Math.sin(xw) + p.w * Math.cos(xw); p.x = x; p.w = w;
        double y = p.y * Math.cos(yw) - p.w * Math.sin(yw); w = p.y * Math.sin(yw) + p.w * Math.cos(yw); p.y = y; p.w = w;
        double z = p.z * Math.cos(zw) - p.w * Math.sin(zw); w = p.z * Math.sin(zw) + p.w * Math.cos(zw); p.z = z; p.w = w;
    }

    public void update(long gameTick) {
        if (updated == gameTick) return;
        if (appeared == Long.MIN_VALUE) appeared = gameTick;
        if (family != Family.MEMBRANE) { updated = gameTick; return; }
        // Shift this tick's data into `previous` before recomputing.
        for (int i = 0; i < 4; i++) System.arraycopy(current[i], 0, previous[i], 0, VERTICES);
        for (int i = 0; i < 3; i++) System.arraycopy(normals[i], 0, previousNormals[i], 0, VERTICES);
        Frame f = frame(gameTick);
        Vector4d p = new Vector4d();
        for (int u = 0; u < U; u++) {
            for (int v = 0; v < V; v++) {
                int i = u * V + v;
                sample4D(u * Math.PI * 2.0 / U, v * Math.PI * 2.0 / V, f, gameTick, p);
                // |p| is at most .95+.12+.09 = 1.16, so the denominator stays between 2.84 and
                // 5.16.
                double perspective = PROJECTION_DISTANCE / (PROJECTION_DISTANCE - p.w);
                current[0][i] = p.x * perspective;
                current[1][i] = p.y * perspective;
                current[2][i] = p.z * perspective;
                // Maps w from [-1.25, 1.25] onto [.3, 1.0]; with |w| ≤ 1.16 this gives about
                // .33..0.97.
                current[3][i] = .3 + .7 * (p.w + 1.25) / 2.5;
            }
        }
        // Normals of the projected surface from central differences on the wrapped grid.
        for (int u = 0; u < U; u++) for (int v = 0; v < V; v++) {
            int i = vertex(u, v), iu1 = vertex(u - 1, v), iu2 = vertex(u + 1, v);
            int iv1 = vertex(u, v - 1), iv2 = vertex(u, v + 1);
            double ux = current[0][iu2] - current[0][iu1], uy = current[1][iu2] - current[1][iu1],
                    uz = current[2][iu2] - current[2][iu1], vx = current[0][iv2] - current[0][iv1],
                    vy = current[1][iv2] - current[1][iv1], vz = current[2][iv2] - current[2][iv1];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate cross product falls back to the radial direction.
            if (length < 1.0e-12) {
                nx = current[0][i];
                ny = current[1][i];
                nz = current[2][i];
                length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            }
            // A vertex at the origin falls back to +y.
            if (length < 1.0e-12) {
                nx = 0.0;
                ny = 1.0;
                nz = 0.0;
                length = 1.0;
            }
            normals[0][i] = nx / length;
            normals[1][i] = ny / length;
            normals[2][i] = nz / length;
        }
        // On the very first update, `previous` is set equal to `current`, so interpolation does
        // not start from zeros.
        if (updated == Long.MIN_VALUE)
            for (int i = 0; i < 4; i++) System.arraycopy(current[i], 0, previous[i], 0, VERTICES);
        if (updated == Long.MIN_VALUE)
            for (int i = 0; i < 3; i++) System.arraycopy(normals[i], 0, previousNormals[i], 0, VERTICES);
        updated = gameTick;
    }

    public double coordinate(int axis, int index, float partial) {
        // Linear blend: partial 0 gives the previous tick and 1 gives the current tick.
        return previous[axis][index] + (current[axis][index] - previous[axis][index]) * partial;
    }

    public double normal(int axis, int index, float partial) {
        return previousNormals[axis][index] + (normals[axis][index] - previousNormals[axis][index]) * partial;
    }

    /** Fades in over 40 ticks after the first update. */
    public float opacity(long gameTick, float partial) {
        // Before any update the form is invisible.
        if (appeared == Long.MIN_VALUE) return 0f;
        // For example, 20 ticks after appearing with partial .5 gives 20.5/40 ≈ .51.
        return Math.max(0f, Math.min(1f, (gameTick - appeared + partial) / 40f));
    }

    /**
     * `floorMod` wraps both axes, so u=-1 maps to row 95 and the normals' central differences
     * cross the seam.
     */
    public static int vertex(int u, int v) { return Math.floorMod(u, U) * V + Math.floorMod(v, V); }
}

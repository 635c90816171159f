/*
 * Builds and animates a blossom mesh and its mote positions from a seed and a supply level. The
 * constructor fixes the seed-dependent phase, the petal angles and lengths, and eight arms of
 * curved Bezier stems (a trunk and two twigs each, stored trunk first), then calls update once so
 * every array is filled. Each update rewrites the flat petal vertex array, the heart mote spiral
 * and the stream motes in place, and callers read them through the indexed accessors. sortPetals
 * orders petals by distance from an eye point, and renderTriangleAt then maps draw ranks to
 * triangles in that order.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Geometry and motion of a golden blossom: twenty-one phyllotactic petals around a heart of motes,
 * and eight arms of mote streams, each a trunk that forks into two twigs.
 */
public final class SpiritFloraBlossom {
    public static final double PHI = (1.0 + Math.sqrt(5.0)) / 2.0;
    public static final double INVERSE_PHI = 1.0 / PHI;
    /**
     * 2π/φ² ≈ 2.39996 radians, the phyllotaxis step used between petals, heart motes and arms.
     */
    public static final double GOLDEN_ANGLE = Math.PI * 2.0 / (PHI * PHI);
    /**
     * Powers of 1/φ used as fixed proportions: INV2 ≈ 0.382, INV3 ≈ 0.236, INV4 ≈ 0.146, INV5 ≈
     * 0.090, INV7 ≈ 0.034.
     */
    private static final double INV2 = INVERSE_PHI * INVERSE_PHI;
    private static final double INV3 = INV2 * INVERSE_PHI;
    private static final double INV4 = INV2 * INV2;
    private static final double INV5 = INV4 * INVERSE_PHI;
    private static final double INV7 = INV5 * INV2;
    public static final int PETALS = 21;
    public static final int ALONG = 12;
    public static final int ACROSS = 6;
    /**
     * Each petal is a 13 by 7 grid of vertices (1911 in all), split into 12 by 6 cells of two
     * triangles each (3024 in all).
     */
    public static final int VERTICES = PETALS * (ALONG + 1) * (ACROSS + 1); public static final int TRIANGLES = PETALS * ALONG * ACROSS * 2;
    private static final int P = PETALS, A = ALONG + 1, S = ACROSS + 1; public static final int ARMS = 8;
    /**
     * Each arm carries 21 trunk motes and 13 on each twig, so there are 376 stream motes in all.
     */
    public static final int TRUNK_MOTES = 21, TWIG_MOTES = 13, STREAM_MOTES = ARMS * (TRUNK_MOTES + 2 * TWIG_MOTES), HEART_MOTES = 55;
    /**
     * Quadratic Bezier from outside (u = 0) through control to inside (u = 1), built at the
     * initial scale; currentPoint evaluates the same curve again at the live scale.
     */
    private record Branch(Vec3 outside, Vec3 control, Vec3 inside, int motes) {
        Vec3 point(double u) {
            double v = 1 - u; return outside.scale(v * v).add(control.scale(2 * v * u)).add(inside.scale(u * u));
        }
    }
    private final double initialScale, initialStrength, phase, loft;
    private double scale;
    private final double[] angles = new double[PETALS]; private final double[] lengths = new double[PETALS]; private final double[] positions = new double[VERTICES * 3];
    /**
     * Stream arrays are indexed by mote in branch order: each arm's 21 trunk motes, then 13 for
     * each of its two twigs. rootAttachments holds one xyz offset per arm.
     */
    private final double[] streams = new double[STREAM_MOTES * 3]; private final double[] streamOpacity = new double[STREAM_MOTES]; private final int[] streamGroup = new int[STREAM_MOTES]; private final double[] rootAttachments = new double[ARMS * 3]; private final double[] heart = new double[HEART_MOTES * 3]; private final int[] petalOrder = new int[PETALS];
    private final double[] petalDistance = new double[PETALS]; private final List<Branch> branches;

    public SpiritFloraBlossom(long seed, double supply) {
        // Non-finite supply counts as zero, and scale = φ·φ^(2q), so q = 0 gives about 1.618 and q
        // = 1 about 4.236.
        double q = Double.isFinite(supply) ? Math.clamp(supply, 0.0, 1.0) : 0.0; scale = PHI * Math.pow(PHI, 2.0 * q);
        initialScale = scale; initialStrength = Double.isFinite(supply) ? Math.clamp(supply, 0.0, 1.0) : 0.0;
        // phase lies in [0, 6.282], close to one full turn in radians.
        phase = Math.floorMod(seed, 6283) / 1000.0;
        // taper lies in [-0.5, 0.5], so loft lies in about [0.862, 1.160] and scales petal
        // heights.
        double taper = Math.floorMod(SpiritPresence.detailSeed(0, 8, 19, seed), 1000) / 999.0 - 0.5;
        loft = Math.pow(PHI, taper * INVERSE_PHI);
        // Petal p sits one golden angle past petal p - 1, and lengths grow from φ^-2 ≈ 0.382 at p
        // = 0 to 1 at p = 20.
        for (int p = 0; p < PETALS; p++) { petalOrder[p] = p; angles[p] = phase + p * GOLDEN_ANGLE; lengths[p] = Math.pow(PHI, 2.0 * (p / 20.0 - 1.0)); }
        var stems = new ArrayList<Branch>(ARMS * 3);
        for (int j = 0; j < ARMS; j++) {
            // drift equals the base angle, and side is direction turned a quarter turn in the
            // horizontal plane.
            double baseAngle = phase + j * GOLDEN_ANGLE, drift = baseAngle; Vec3 direction = new Vec3(Math.cos(drift), 0, Math.sin(drift)), side = new Vec3(-direction.z, 0, direction.x);
            double length = scale * PHI * PHI * Math.pow(PHI, taper * INVERSE_PHI * INVERSE_PHI);
            // The trunk starts far out and low, bows sideways through its control point, and ends
            // near the centre, raised by scale·INV5.
            Branch trunk = new Branch(direction.scale(length).add(0, -scale * INV4 + Math.sin(drift) / PHI, 0), direction.scale(length * INV2).add(side.scale(length * INV4)).add(0, -scale * INV4, 0), direction.scale(scale * INV5).add(0, scale * INV5, 0), TRUNK_MOTES);
            // The fork sits at u = INV2 ≈ 0.382 along the trunk, measured from the outside; update
            // uses this same u to compute rootAttachments.
            stems.add(trunk); Vec3 junction = trunk.point(INVERSE_PHI * INVERSE_PHI);
            for (int forkDirection : new int[]{-1, 1}) {
                // Twigs split to either side by GOLDEN_ANGLE/φ² ≈ 0.917 rad. Each twig ends at the
                // junction, and one twig's outer end rises while the other's dips by scale·INV5.
                double twigAngle = drift + forkDirection * GOLDEN_ANGLE / (PHI * PHI);
                double twigLength = length / PHI;
                Vec3 twigDirection = new Vec3(Math.cos(twigAngle), 0, Math.sin(twigAngle));
                stems.add(new Branch(junction.add(twigDirection.scale(twigLength)).add(0, forkDirection * scale * INV5, 0), junction.add(twigDirection.scale(twigLength / PHI)).add(side.scale(-forkDirection * twigLength * INV3)).add(0, -scale * INV4, 0), junction, TWIG_MOTES));
            }
        }
        branches = List.copyOf(stems);
        // Filling the arrays here with the initial strength makes every accessor valid right after
        // construction.
        update(0.0, 0.0);
    }

    public double scale() { return scale; } public double petalAngle(int i) { return angles[i]; } public double petalReach(int i) { return scale * lengths[i]; }
    public double component(int vertex, int axis) { return positions[vertex * 3 + axis]; }
    public double stream(int mote, int axis) { return streams[mote * 3 + axis]; }
    public double streamOpacity(int mote) { return streamOpacity[mote]; } public int streamGroup(int mote) { return streamGroup[mote]; }
    public double heart(int disc, int axis) { return heart[disc * 3 + axis]; }

    /**
     * Maps a vertex index to texture coordinates: u is its column over the 6 cells across and v
     * its row over the 12 along. For example, vertex 45 gives u = 0.5 and v = 0.5.
     */
    public static float u(int n) { return (n % S) / (float) ACROSS; } public static float v(int n) { return ((n / S) % A) / (float) ALONG; }
    public static int vertexAt(int tri, int k) {
        int p = tri / (ALONG * ACROSS * 2); // Two triangles per grid cell of each petal.
        int around = tri % (ALONG * ACROSS * 2) / 2, along = around / 6, side = around % 6, base = p * A * S + along * S + side; boolean lower = tri % 2 != 0;
        // Even triangles use the cell corners (base, base+1, base+8) and odd ones (base, base+8,
        // base+7), where 7 is the row stride S. Triangle 0 gives 0, 1, 8 and triangle 1 gives 0,
        // 8, 7.
        return base + (k == 0 ? 0 : k == 1 ? (lower ? 8 : 1) : (lower ? 7 : 8));
    }
    public void sortPetals(double ex, double ey, double ez) {
        // Squared distance is measured to vertex 45 of each petal, its mid-row, mid-column point.
        // Ties keep petal index order, because the sort shifts only petals strictly nearer than
        // the one being placed.
        int apex = (ALONG / 2) * (ACROSS + 1) + 3; for (int p = 0; p < P; p++) { int vertex = p * A * S + apex; double dx = component(vertex, 0) - ex, dy = component(vertex, 1) - ey, dz = component(vertex, 2) - ez; petalDistance[p] = dx * dx + dy * dy + dz * dz; petalOrder[p] = p; }
        // Insertion sort, farthest petal first.
        for (int p = 1; p < P; p++) { int j = p - 1, k = petalOrder[p]; while (j >= 0 && petalDistance[petalOrder[j]] < petalDistance[k]) { petalOrder[j + 1] = petalOrder[j]; j--; } petalOrder[j + 1] = k; }
    }
    /**
     * Rank r draws triangle r % 144 of the petal at slot r / 144 of petalOrder, so after
     * sortPetals ranks 0 to 143 belong to the farthest petal.
     */
    public int renderTriangleAt(int rank) { int per = ALONG * ACROSS * 2; return petalOrder[rank / per] * per + rank % per; }

    /**
     * Uses the strength given at construction and zero organization.
     */
    public void update(double time, double supply) {
        update(time, supply, initialStrength, 0.0);
    }

    public void update(double time, double supply, double strength, double organization) {
        supply = Double.isFinite(supply) ? Math.clamp(supply, 0, 1) : 0; strength = Double.isFinite(strength) ? Math.clamp(strength, 0, 1) : 0;
        // scale follows the live strength, so petals, heart and arms all resize on each call.
        organization = Double.isFinite(organization) ? Math.clamp(organization, 0, 1) : 0; scale = PHI * Math.pow(PHI, 2.0 * strength);
        // Wrapping into [-π, π] keeps the sine arguments small for large times. One breath cycle
        // lasts 2π/0.0018 ≈ 3491 time units.
        double breath = Math.IEEEremainder(time * 0.0018, Math.PI * 2.0);
        // Higher unfold means less outer curl. At supply 0 and strength 0 it is about 0.236 ±
        // 0.090, and at supply 1 and strength 1 about 0.854 ± 0.090.
        double unfold = INVERSE_PHI + Math.sin(breath + phase) * INV5 + Math.clamp(supply, 0, 1) * INV3 - (1 - strength) * INV2;
        int cursor = 0;
        // Vertices are written petal by petal, row by row from base to tip, and column by column
        // across, which is the index layout that u, v and vertexAt assume.
        for (int p = 0; p < P; p++) {
            double reach = petalReach(p), ordinal = p / 20.0;
            for (int rIndex = 0; rIndex <= ALONG; rIndex++) {
                // bend is zero at the base and tip and one at mid-petal, so the width narrows to a
                // point at both ends.
                double along = rIndex / (double) ALONG, bend = Math.sin(Math.PI * along);
                double wave = angles[p] + bend * INV4 + Math.sin(breath + angles[p]) * INV7 * along * along;
                double radial = reach * (INV5 + along * INVERSE_PHI), width = reach / (2.0 * PHI * PHI) * Math.pow(Math.max(0, bend), INVERSE_PHI);
                double margin = bend * (0.12 + (1 - ordinal) * 0.18) * Math.sin(breath + ordinal * PHI - along);
                double outerCurl = INV4 + (1 - ordinal) * INV2 + (1 - unfold) * INV3;
                // span runs from -1 to 1 across the petal, and margin tilts the edges out of the
                // horizontal plane.
                for (int sIndex = 0; sIndex <= ACROSS; sIndex++) { double span = sIndex * 2.0 / ACROSS - 1.0;
                    // x and z rotate the (radial, width·span) pair by the petal's twisted angle
                    // wave.
                    positions[cursor++] = Math.cos(wave) * radial - Math.sin(wave) * width * span * Math.cos(margin);
                    // Height adds loft-scaled cup and curl terms that grow with along², a rise
                    // toward the edges, an extra lift for the earlier petals, and the margin tilt.
                    positions[cursor++] = reach * loft * (-INV4 + bend * INV4 + outerCurl * along * along + span * span * bend * INV5) + scale * INV5 * (1 - ordinal) + width * span * Math.sin(margin);
                    positions[cursor++] = Math.sin(wave) * radial + Math.cos(wave) * width * span * Math.cos(margin);
                }
            }
        }
        for (int disc = 0; disc < HEART_MOTES; disc++) {
            // Heart motes lie on a sunflower spiral whose radius grows with the square root of
            // (disc + 0.5)/55, out to scale·INV4, with a 2.5% breathing pulse.
            double fraction = (disc + .5) / HEART_MOTES, angle = phase + disc * GOLDEN_ANGLE, ring = scale * INV4 * Math.sqrt(fraction) * (1 + Math.sin(breath) * .025);
            // Inner motes sit higher, and supply lifts all of them slightly.
            heart[disc * 3] = Math.cos(angle) * ring; heart[disc * 3 + 1] = scale * (INV5 + (1 - fraction) * INV4 * .6 + supply * INV7 * .5); heart[disc * 3 + 2] = Math.sin(angle) * ring;
        }

        // branch counts stems in list order, so branch % 3 == 0 marks a trunk and branch / 3 gives
        // its arm.
        int index = 0, branch = 0;
        for (var stem : branches) {
            double treeFlow = Math.sin(Math.IEEEremainder(time * 0.004, Math.PI * 2.0));
            double ecology = phase + treeFlow * 0.12;
            // Before the trunk's own motes, this stores its coil offset at the fork: the coiled
            // point at u = INV2 minus the same rescaled junction that its twigs end at. The twigs
            // processed next add this offset, so they stay joined to the moving trunk.
            if (branch % 3 == 0) {
                currentPoint(stem, branch, INV2, organization, ecology, rootAttachments, branch);
                for (int axis = 0; axis < 3; axis++) {
                    double rootRadius = coordinate(branches.get(branch + 1).inside(), axis) * scale / initialScale * (1.0 - organization * (axis == 1 ? 0.3 : 0.08));
                    rootAttachments[branch + axis] -= rootRadius;
                }
            }
            for (int mote = 0; mote < stem.motes(); mote++) {
                // The mote's phase combines its index fraction with a small wobble, a drift of
                // 0.0014 per time unit, a per-branch offset of branch/φ, and slight supply and
                // organization nudges.
                double u = SpiritMoteMotion.progress((mote + 0.25 * Math.sin(mote * GOLDEN_ANGLE + branch)) / stem.motes() + time * 0.0014 + branch * INVERSE_PHI + supply * 0.04 + organization * 0.03);
                streamGroup[index / 3] = branch;
                // Opacity ramps up over the first tenth of u and down over the last tenth (u =
                // 0.05 gives 0.5), and each mote is dimmed to between 0.4 and 1.0 of that.
                streamOpacity[index / 3] = Math.min(1.0, u * 10.0) * Math.min(1.0, (1.0 - u) * 10.0) * (0.4 + 0.6 * Math.pow(0.5 + 0.5 * Math.sin(mote * GOLDEN_ANGLE + branch), 2));
                currentPoint(stem, branch, u, organization, ecology, streams, index);
                // Adds jitter around the curve, wider on trunks (0.052·scale) than on twigs
                // (0.021·scale) and growing toward u = 1; the vertical part is halved.
                double motion = SpiritMoteMotion.envelope(u) * rootWidth(branch, u), azimuth = mote * GOLDEN_ANGLE;
                streams[index] += Math.sin(azimuth) * motion * 0.35;
                streams[index + 1] += Math.cos(azimuth) * motion * 0.35 * 0.5;
                streams[index + 2] += Math.cos(azimuth) * motion * 0.35;
                index += 3;
            }
            branch++;
        }
    }

    /**
     * Writes one xyz point. It takes the stem's Bezier rescaled from initialScale to the live
     * scale, flattens it by organization (up to 30% vertically and 8% horizontally), adds a coil
     * around the stem, and for twigs adds their arm's root attachment.
     */
    private void currentPoint(Branch stem, int branch, double u, double organization, double ecology, double[] target, int offset) {
        double complement = 1.0 - u, dx = stem.inside().x - stem.outside().x, dz = stem.inside().z - stem.outside().z;
        // The floor of 0.1 avoids dividing by a near-zero horizontal chord.
        double planarRadius = Math.max(0.1, Math.hypot(dx, dz));
        double coilRadius = SpiritMoteMotion.envelope(u) * scale * INV4 * (0.8 + 0.2 * Math.sin(branch * GOLDEN_ANGLE));
        // branch / 3 is integer division, so a trunk and its twigs share a coil phase; u sweeps
        // 1.3 turns along a stem.
        double azimuth = u * Math.PI * 2.6 + branch / 3 * GOLDEN_ANGLE + ecology;
        for (int axis = 0; axis < 3; axis++) {
            double nested = (coordinate(stem.outside(), axis) * complement * complement + coordinate(stem.control(), axis) * 2.0 * complement * u + coordinate(stem.inside(), axis) * u * u) * scale / initialScale * (1.0 - organization * (axis == 1 ? 0.3 : 0.08));
            // The horizontal coil follows the chord's normalised perpendicular (-dz, dx), while
            // the vertical part swings by 0.6 on its own.
            double tangent = axis == 1 ? Math.sin(azimuth) * 0.6 : (axis == 0 ? -dz : dx) / planarRadius * Math.cos(azimuth);
            target[offset + axis] = nested + coilRadius * tangent + (branch % 3 == 0 ? 0.0 : rootAttachments[branch / 3 * 3 + axis]);
        }
    }

    private double rootWidth(int branch, double u) {
        // Grows from 6% of full width at u = 0 to full width at u = 1.
        return scale * (branch % 3 == 0 ? 0.052 : 0.021) * (0.06 + 0.94 * Math.pow(u, 0.7));
    }
    private static double coordinate(Vec3 point, int axis) { return axis == 0 ? point.x : axis == 1 ? point.y : point.z; }
}

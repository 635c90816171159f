/*
 * Builds from a seed a flat fractured mesh on the plane z = 0.08 plus the list of its openings,
 * then hands the openings to the interior, ripple and rim objects. Two Random streams derived from
 * the seed drive it: one for the genome and the star-shaped rim, the other for per-fragment
 * fracture sizes. The same seed therefore yields the same mesh. The constructor fans eight rim
 * points around a corridor point and fills each sector with either a recursively subdivided patch
 * or a single fragment. A Builder dedups vertices and packs them into the arrays the accessors
 * read back by index. deform bends a point and its normal through two sphere inversions.
 */
package com.cyrivan.game.spirit;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Fractured flat mesh whose openings lead into a recursive interior. */
public final class SpiritSanctuary {
	public static final int DEPTH = 4;
	public static final int MAX_VERTICES = 26000;
	public static final int MAX_TRIANGLES = 40000;
	/** Number of rim spokes around the centre; each spoke adds an outer point and a notch. */
	private static final int SHELL = 4;

	private final Genome genome;
	/**
	 * Seven floats per vertex: position, normal, then a flag that is 1 for vertices on a hole edge
	 * and 0 otherwise.
	 */
	private final float[] geometry;
	/**
	 * Three vertex indices per triangle.
	 */
	private final int[] triangles;
	private final int openings;
	private final SpiritRecursiveInterior interior;
	private final SpiritFractureRipples ripples;
	private final SpiritFractureRim rim;

	/** All fields are deterministic functions of the seed. */
	public record Genome(double roundness, double opening, double twist,
			double ripple, double phase, double turn) {}
	public record Motion(double x, double y, double z, double turn) {}
	public record Opening(Vec3 a, Vec3 b, Vec3 c, int steps) {}

	public SpiritSanctuary(long seed) {
		// The order of draws from this stream fixes the genome, corridor and rim, so reordering
		// them changes the shape for every seed.
		Random root = new Random(seed ^ 0x5AC7A11L);
		genome = new Genome(0.40D + root.nextDouble() * 0.18D,
				0.76D + root.nextDouble() * 0.08D,
				0.25D + root.nextDouble() * 0.50D,
				0.04D + root.nextDouble() * 0.025D,
				root.nextDouble() * Math.PI * 2D,
				root.nextDouble() * Math.PI * 2D);
		// A separate stream keeps fracture draws independent of how many rim draws are made.
		Builder builder = new Builder(new Random(seed ^ 0x51A77E2L));
		// Corridor apex sits within ±0.0175 of the origin on both axes.
		Vec3 corridor = new Vec3((root.nextDouble() - 0.5D) * 0.035D,
				(root.nextDouble() - 0.5D) * 0.035D, 0.08D);
		Vec3[] rim = new Vec3[SHELL * 2];
		double angle = root.nextDouble() * Math.PI * 2D;
		double[] width = new double[SHELL];
		double total = 0D;
		for (int i = 0; i < SHELL; i++) {
			// Widths are normalised below so the four arcs sum to a full turn, e.g. widths 1, 1,
			// 1, 1 give π/2 each.
			width[i] = 0.80D + root.nextDouble() * 0.80D;
			total += width[i];
		}
		// One spoke is pulled in to a short reach of 0.18 to 0.34.
		int collapsed = root.nextInt(SHELL);
		for (int i = 0; i < SHELL; i++) {
			double arc = width[i] / total * Math.PI * 2D;
			double reach = i == collapsed ? 0.18D + root.nextDouble() * 0.16D
					: 0.72D + root.nextDouble() * 0.34D;
			// Even rim slots hold spoke tips and odd slots hold notches 35–65% through the spoke's
			// arc with reach 0.12 to 0.25, so rim points alternate out and in.
			rim[i * 2] = new Vec3(Math.cos(angle) * reach, Math.sin(angle) * reach, 0.08D);
			double notchAngle = angle + arc * (0.35D + root.nextDouble() * 0.30D);
			double notchReach = 0.12D + root.nextDouble() * 0.13D;
			rim[i * 2 + 1] = new Vec3(Math.cos(notchAngle) * notchReach,
					Math.sin(notchAngle) * notchReach, 0.08D);
			angle += arc;
		}
		// A random rotation picks which sectors become patches, in slots 1 and 5 with slot 5
		// rotating corners; slots 2 and 6 become wide-hole shards, and the rest thin fragments.
		int phase = root.nextInt(rim.length);
		for (int i = 0; i < rim.length; i++) {
			Vec3 a = corridor, b = rim[i], c = rim[(i + 1) % rim.length];
			int slot = (i + phase) % rim.length;
			if (slot == 1) builder.patch(a, b, c, 1, 32);
			else if (slot == 5) builder.patch(b, c, a, 1, 32);
			else builder.fragment(a, b, c, 32, slot == 2 || slot == 6);
		}
		geometry = builder.vertices.toFloatArray();
		triangles = builder.indices.toIntArray();
		openings = builder.openings;
		// The budget is checked only after the whole mesh is built.
		if (vertexCount() > MAX_VERTICES || triangleCount() > MAX_TRIANGLES) {
			throw new IllegalStateException("Sanctuary geometry budget exceeded");
		}
		// Ripples and rim are built from the interior, so it must be created first.
		interior = new SpiritRecursiveInterior(this, builder.entries);
		ripples = new SpiritFractureRipples(interior);
		this.rim = new SpiritFractureRim(interior);
	}

	public Genome genome() { return genome; }
	public double balance(double ticks) {
		// Rate multiplier runs from 0.8 at the lowest opening, 0.76, up to 1.2 at 0.84.
		return SpiritEquationBalance.value(ticks, genome.phase, 0.8D + (genome.opening - 0.76D) * 5D);
	}
	public int openings() { return openings; }
	public SpiritRecursiveInterior interior() { return interior; }
	public SpiritFractureRipples ripples() { return ripples; }
	public SpiritFractureRim rim() { return rim; }
	public int vertexCount() { return geometry.length / 7; }
	public int triangleCount() { return triangles.length / 3; }
	public float component(int vertex, int field) {
		return geometry[vertex * 7 + field];
	}
	public int corner(int triangle, int which) {
		return triangles[triangle * 3 + which];
	}

	public Vec3 warp(Vec3 value) {
		// Flattens every point onto the z = 0.08 plane.
		return new Vec3(value.x, value.y, 0.08D);
	}

	public Motion motion(double ticks) {
		// Only the turn varies, swinging ±0.03 around genome.turn very slowly; the offsets stay
		// zero.
		return new Motion(0, 0, 0, genome.turn + 0.03D * Math.sin(ticks * 0.001D + genome.phase));
	}

	/**
	 * Inverts the point in the unit sphere, shifts by the motion offset, and inverts again; with
	 * zero offset this returns the point unchanged (p/r2 has i2 = 1/r2). The normal is reflected
	 * to match each inversion. Points within 1e-12 of the origin are left untouched.
	 */
	public static void deform(Vector3f target, Vector3f normal, Motion motion) {
		double px = target.x, py = target.y, pz = target.z;
		double r2 = px * px + py * py + pz * pz;
		if (r2 < 1.0E-24D) return;
		double ix = px / r2 - motion.x, iy = py / r2 - motion.y, iz = pz / r2 - motion.z;
		double i2 = ix * ix + iy * iy + iz * iz;
		double dot = (px * normal.x + py * normal.y + pz * normal.z) / r2;
		// Reflects the normal across the direction of p, the first inversion's effect on normals.
		double rx = normal.x - 2D * px * dot, ry = normal.y - 2D * py * dot, rz = normal.z - 2D * pz * dot;
		dot = (ix * rx + iy * ry + iz * rz) / i2;
		normal.set((float)(rx - 2D * ix * dot), (float)(ry - 2D * iy * dot),
				(float)(rz - 2D * iz * dot)).normalize();
		target.set((float)(ix / i2), (float)(iy / i2), (float)(iz / i2));
	}

	/**
	 * Accumulates packed vertices, triangle indices, a position-to-index map for sharing, and one
	 * Opening per fragment.
	 */
	private final class Builder {
		final FloatArrayList vertices = new FloatArrayList();
		final IntArrayList indices = new IntArrayList();
		final HashMap<Vec3, Integer> shared = new HashMap<>();
		final ArrayList<Opening> entries = new ArrayList<>();
		final Random fractures;
		private int openings;

		Builder(Random fractures) { this.fractures = fractures; }

		/**
		 * Splits the triangle at its edge midpoints, turns three quarters into fragments and
		 * recurses into one corner, halving entrySteps each level. From level 1 with 32, fragments
		 * get 16, 8 and 4, and level 4 ends in a solid triangle gridded with 4 steps.
		 */
		void patch(Vec3 a, Vec3 b, Vec3 c, int level, int entrySteps) {
			if (level == DEPTH) { triangle(a, b, c, entrySteps); return; }
			Vec3 ab = a.lerp(b, 0.5), bc = b.lerp(c, 0.5), ca = c.lerp(a, 0.5);
			fragment(ab, b, bc, entrySteps / 2, false);
			fragment(ca, bc, c, entrySteps / 2, false);
			fragment(ab, bc, ca, entrySteps / 2, false);
			// Alternate the winding of the corner that keeps subdividing.
			if (level % 2 == 0) patch(ab, ca, a, level + 1, entrySteps / 2);
			else patch(a, ab, ca, level + 1, entrySteps / 2);
		}

		/**
		 * Pulls each corner toward the centroid by widthFactor times a scale; the pinned corner
		 * gets the small scale, the next the medium and the third the large. For example, 0.02 ×
		 * 2.3 moves a corner 4.6% inward. The inner triangle is kept as an opening and the ring
		 * around it is filled by three bands.
		 */
		void fragment(Vec3 a, Vec3 b, Vec3 c, int entrySteps, boolean smallShard) {
			Vec3 center = a.add(b).add(c).scale(1D / 3D);
			double widthFactor = smallShard
					? 0.070D + fractures.nextDouble() * 0.080D
					: 0.012D + fractures.nextDouble() * 0.025D;
			double[] cornerScale = {0.22D + fractures.nextDouble() * 0.12D,
				0.80D + fractures.nextDouble() * 0.40D,
				2.00D + fractures.nextDouble() * 0.70D};
			int pin = fractures.nextInt(3);
			Vec3 outerA = a.lerp(center, widthFactor * cornerScale[pin]);
			Vec3 outerB = b.lerp(center, widthFactor * cornerScale[(pin + 1) % 3]);
			Vec3 outerC = c.lerp(center, widthFactor * cornerScale[(pin + 2) % 3]);
			entries.add(new Opening(outerA, outerB, outerC, entrySteps));
			openings++;
			band(a, b, outerA, outerB, entrySteps);
			band(b, c, outerB, outerC, entrySteps);
			band(c, a, outerC, outerA, entrySteps);
		}

		void band(Vec3 broken0, Vec3 broken1, Vec3 hole0, Vec3 hole1, int entrySteps) {
			// Grid of entrySteps+1 by 3 vertices: v = 0 on the outer edge, v = 1 halfway, v = 2 on
			// the hole edge.
			int[][] grid = new int[entrySteps + 1][3];
			for (int u = 0; u <= entrySteps; u++) for (int v = 0; v <= 2; v++) {
				int id = vertex(broken0.lerp(broken1, (double)u / entrySteps)
						.lerp(hole0.lerp(hole1, (double)u / entrySteps), v / 2D));
				grid[u][v] = id;
				// Because vertices are shared, a vertex flagged here stays flagged even if another
				// band reuses it.
				if (v == 2) vertices.set(id * 7 + 6, 1F);
			}
			// Two triangles per quad give 4 × entrySteps triangles per band.
			for (int u = 0; u < entrySteps; u++) for (int v = 0; v < 2; v++) {
				emit(grid[u][v], grid[u + 1][v], grid[u + 1][v + 1]);
				emit(grid[u][v], grid[u + 1][v + 1], grid[u][v + 1]);
			}
		}

		/**
		 * Barycentric grid with (n+1)(n+2)/2 vertices and n² triangles, e.g. n = 4 gives 15 and
		 * 16.
		 */
		void triangle(Vec3 a, Vec3 b, Vec3 c, int entrySteps) {
			int[][] grid = new int[entrySteps + 1][];
			for (int u = 0; u <= entrySteps; u++) {
				grid[u] = new int[entrySteps - u + 1];
				for (int v = 0; v <= entrySteps - u; v++) {
					double x = (double)u / entrySteps, y = (double)v / entrySteps;
					Vec3 point = a.scale(1D - (double)(u + v) / entrySteps).add(b.scale(x)).add(c.scale(y));
					grid[u][v] = vertex(point);
				}
			}
			for (int u = 0; u < entrySteps; u++) for (int v = 0; v < entrySteps - u; v++) {
				emit(grid[u][v], grid[u + 1][v], grid[u][v + 1]);
				// The second triangle is emitted only where a full quad exists, not on the
				// diagonal edge.
				if (v < entrySteps - u - 1) emit(grid[u + 1][v], grid[u + 1][v + 1], grid[u][v + 1]);
			}
		}

		int vertex(Vec3 value) {
			// Rounding to 1e-10 merges points reached along different lerp paths; z is fixed so
			// the key depends on x and y alone.
			Vec3 local = new Vec3(Math.rint(value.x * 1.0E10D) / 1.0E10D,
					Math.rint(value.y * 1.0E10D) / 1.0E10D, 0.08D);
			Integer existing = shared.get(local);
			if (existing != null) return existing;
			// New index is the current float count divided by the seven-float stride.
			int id = vertices.size() / 7;
			shared.put(local, id);
			Vec3 shaped = warp(local);
			Vec3 normal = new Vec3(0D, 0D, 1D);
			vertices.add((float) shaped.x);
			vertices.add((float) shaped.y);
			vertices.add((float) shaped.z);
			vertices.add((float) normal.x);
			vertices.add((float) normal.y);
			vertices.add((float) normal.z);
			// Flag starts at 0; band sets it to 1 for hole-edge vertices.
			vertices.add(0f);
			return id;
		}

		void emit(int a, int b, int c) {
			indices.add(a);
			indices.add(b);
			indices.add(c);
		}
	}
}

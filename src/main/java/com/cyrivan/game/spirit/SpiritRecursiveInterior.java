/*
 * Precomputes sanctuary window geometry: each opening's triangle is sampled on a triangular grid
 * whose points pass through SpiritSanctuary.warp and are stored as flat x,y,z floats. Four shared
 * triangle index lists are built for grids of 32, 16, 8 and 4 steps. corner picks the list whose
 * level matches an entry's step count, so it only lines up with that entry's points when the count
 * is one of those four values.
 */
package com.cyrivan.game.spirit;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Triangulated aperture geometry for the openings of a sanctuary.
 *
 * <p>Each opening's triangle is subdivided into a grid of samples that are
 * warped through the sanctuary model, and shared index buffers are prepared
 * for every supported subdivision level.
 */
public final class SpiritRecursiveInterior {
	/** Finest subdivision level: 561 unique corner samples. */
	public static final int STEPS = 32;
	/**
	 * Triangular number of grid points: (32+1)(32+2)/2 = 561.
	 */
	public static final int VERTICES = (STEPS + 1) * (STEPS + 2) / 2;

	private final float[][] apertures;
	private final int[] steps;
	private final int[][] corners = new int[4][];

	public SpiritRecursiveInterior(SpiritSanctuary model, List<SpiritSanctuary.Opening> openings) {
		if (openings.size() != model.openings()) {
			// Each opening the model reports must be supplied exactly once.
			throw new IllegalArgumentException("Every opening requires a window");
		}
		// Finest subdivided openings come first.
		List<SpiritSanctuary.Opening> ordered = openings.stream()
				.sorted(Comparator.comparingInt(SpiritSanctuary.Opening::steps).reversed())
				.toList();
		apertures = new float[ordered.size()][];
		steps = new int[ordered.size()];
		for (int entry = 0; entry < ordered.size(); entry++) {
			SpiritSanctuary.Opening opening = ordered.get(entry);
			int index = 0;
			int count = steps[entry] = opening.steps();
			// Three floats per grid point, for example 561 × 3 = 1683 floats for 32 steps.
			apertures[entry] = new float[(count + 1) * (count + 2) / 2 * 3];
			// u steps towards corner b and v towards corner c with u + v ≤ count; the weights (1 −
			// (u+v)/count, u/count, v/count) always sum to 1. Points are written in the row order
			// that vertex() indexes.
			for (int u = 0; u <= count; u++) {
				for (int v = 0; v <= count - u; v++) {
					Vec3 p = model.warp(
							opening.a().scale(1 - (u + v) / (double) count)
									.add(opening.b().scale(u / (double) count))
									.add(opening.c().scale(v / (double) count)));
					apertures[entry][index++] = (float) p.x;
					apertures[entry][index++] = (float) p.y;
					apertures[entry][index++] = (float) p.z;
				}
			}
		}
		for (int level = 0; level < 4; level++) {
			int count = STEPS >> level;
			int index = 0;
			// Row u holds count − u upward and count − u − 1 downward triangles, which sums to
			// count² triangles, for example 1024 triangles (3072 indices) at 32 steps.
			int[] indices = corners[level] = new int[count * count * 3];
			for (int u = 0; u < count; u++) {
				for (int v = 0; v < count - u; v++) {
					// Upward-pointing triangle of the cell.
					indices[index++] = vertex(count, u, v);
					indices[index++] = vertex(count, u + 1, v);
					indices[index++] = vertex(count, u, v + 1);
					// The last cell of each row has no downward triangle, because it would need a
					// point with u + v > count.
					if (v < count - u - 1) {
						indices[index++] = vertex(count, u + 1, v);
						indices[index++] = vertex(count, u + 1, v + 1);
						indices[index++] = vertex(count, u, v + 1);
					}
				}
			}
		}
	}

	public int entries() {
		return apertures.length;
	}

	public float component(int entry, int vertex, int axis) {
		return apertures[entry][vertex * 3 + axis];
	}

	public int steps(int entry) {
		return steps[entry];
	}

	public int vertices(int entry) {
		return apertures[entry].length / 3;
	}

	public int triangles(int entry) {
		return steps[entry] * steps[entry];
	}

	public int corner(int entry, int index) {
		// For example, 8 steps gives 32 / 8 = 4, which has 2 trailing zeros, so corners[2] is
		// used; that list was built with 32 >> 2 = 8.
		return corners[Integer.numberOfTrailingZeros(STEPS / steps[entry])][index];
	}

	/**
	 * Offset of row u is the sum of the earlier row lengths (steps+1), steps, …; for example
	 * vertex(2, 2, 0) = 2·3 − 1 + 0 = 5, the last of 6 points.
	 */
	public static int vertex(int steps, int u, int v) {
		return u * (steps + 1) - u * (u - 1) / 2 + v;
	}
}

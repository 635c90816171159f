package com.cyrivan.game.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Pure policy for natural PLANT growth at altars.
 *
 * <p>The live world is sampled in a coarse grid shared by all eligible altars, so the
 * grid only determines the passive recharge rate.</p>
 */
public final class NaturalAltarGrowthPolicy {
	public record Column(int x, int z) {
		public BlockPos point(int height) {
			// Returns the cell center; column (-1, 2) maps to x -4, z 20.
			return new BlockPos(x * CELL_SIZE + CELL_SIZE / 2, height, z * CELL_SIZE + CELL_SIZE / 2);
		}
	}

	public static final int CELL_SIZE = 8;
	public static final int COLUMNS_PER_ALTAR = 9;
	public static final int SAMPLES_PER_WORK_UNIT = 2;
	public static final int SAMPLE_INTERVAL = 200;
	/**
	 * 600 ticks.
	 */
	public static final int MAX_SAMPLE_AGE = SAMPLE_INTERVAL * 3;
	public static final double MAX_BASE_XP_PER_MINUTE = 1.0;
	private NaturalAltarGrowthPolicy() {}

	/** The center and eight neighboring 8x8 columns. */
	public static List<Column> footprint(BlockPos center) {
		int cx = Math.floorDiv(center.getX(), CELL_SIZE);
		int cz = Math.floorDiv(center.getZ(), CELL_SIZE);
		ArrayList<Column> columns = new ArrayList<>(COLUMNS_PER_ALTAR);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				columns.add(new Column(cx + dx, cz + dz));
			}
		}
		return List.copyOf(columns);
	}

	/** The sample height: the middle of the 8-block slice containing the altar's Y plus two. */
	public static int sampleHeight(BlockPos altar) {
		// For example, Y 64 gives floorDiv(66, 8) = 8, so 68; Y -3 gives floorDiv(-1, 8) = -1, so
		// -4.
		int sample = Math.floorDiv(altar.getY() + 2, CELL_SIZE) * CELL_SIZE + CELL_SIZE / 2;
		return sample;
	}

	/** Natural PLANT share per second for one cell, divided among its collectors. */
	public static double sharePerSecond(double naturalStrength, int collectors) {
		if (!Double.isFinite(naturalStrength) || naturalStrength <= 0.0 || collectors <= 0) return 0.0;
		double strength = Math.min(1.0, naturalStrength);
		// 540 is 9 columns times 60 seconds, so nine full-strength solo columns reach the
		// per-minute maximum.
		return strength * MAX_BASE_XP_PER_MINUTE / (540.0 * collectors);
	}

	public static boolean fresh(long now, long sampledAt) {
		// A timestamp from the future counts as stale.
		return sampledAt != Long.MIN_VALUE && now >= sampledAt && now - sampledAt <= MAX_SAMPLE_AGE;
	}

	public static double boundedRate(double perSecond) {
		// Capped at 1/60 per second, and a non-finite rate gives 0.
		return Double.isFinite(perSecond)
			? Math.clamp(perSecond, 0.0, MAX_BASE_XP_PER_MINUTE / 60.0) : 0.0;
	}
}

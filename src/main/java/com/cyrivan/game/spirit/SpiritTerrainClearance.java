package com.cyrivan.game.spirit;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Whole-box floor/ceiling clearance sampled from 8-block terrain patches. */
public final class SpiritTerrainClearance {
	/**
	 * With no patches every query reports an unbounded floor and ceiling, so every position is
	 * clear.
	 */
	public static final SpiritTerrainClearance EMPTY = new SpiritTerrainClearance(java.util.Map.of());
	/** Upper bound on the number of samples per axis. */
	public static final int MAX_AXIS_STEPS = 12;
	private final Map<BlockPos, SpiritTerrainTrace.Patch> patches;

	/** Half extents on x/z and the vertical reach below and above the centre. */
	public record Body(double x, double below, double above, double z) {
	}

	/** The box centre is clamped into the closed interval; floor after ceiling means it cannot fit. */
	public record Band(double low, double high) {
		public boolean fits() {
			return low <= high;
		}
		public boolean contains(double y) {
			// The 1e-7 slack keeps a centre clamped exactly onto a band edge counted as clear.
			return y >= low - 1.0e-7D && y <= high + 1.0e-7D;
		}
	}

	public SpiritTerrainClearance(Map<BlockPos, SpiritTerrainTrace.Patch> patches) {
		this.patches = patches;
	}

	public SpiritTerrainLandforms.Clearance at(double x, double z) {
		// Patches are keyed by 8-block cell with y = 0; floor keeps negatives in the right cell,
		// e.g. x = -1 maps to cell -1 at local offset 7.
		int cellX = (int) Math.floor(x / 8D), cellZ = (int) Math.floor(z / 8D);
		SpiritTerrainTrace.Patch patch = patches.get(new BlockPos(cellX, 0, cellZ));
		// A missing patch constrains neither floor nor ceiling.
		if (patch == null) return new SpiritTerrainLandforms.Clearance(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		return SpiritTerrainLandforms.clearance(patch, x - cellX * 8D, z - cellZ * 8D);
	}

	/** Samples the box edges and the 4-block grid lines between them. */
	public Band band(Vec3 position, Body body) {
		double low = Double.NEGATIVE_INFINITY, high = Double.POSITIVE_INFINITY;
		double minX = position.x - body.x, maxX = position.x + body.x;
		double minZ = position.z - body.z, maxZ = position.z + body.z;
		int xs = steps(minX, maxX), zs = steps(minZ, maxZ);
		for (int z = 0; z <= zs; z++) for (int x = 0; x <= xs; x++) {
			double sampleX = axis(minX, maxX, x, xs), sampleZ = axis(minZ, maxZ, z, zs);
			SpiritTerrainLandforms.Clearance ground = at(sampleX, sampleZ);
			// Keeps 0.15 of extra margin above the floor and below the ceiling.
			low = Math.max(low, ground.floor() + body.below + 0.15D);
			high = Math.min(high, ground.ceiling() - body.above - 0.15D);
		}
		return new Band(low, high);
	}

	private static int steps(double min, double max) {
		// Counts the 4-block grid lines inside the box, plus one, capped at MAX_AXIS_STEPS. From 1
		// to 9 this gives 3 steps, sampling 1, 4, 8 and 9.
		int cells = Math.max(0, (int) (Math.floor(max / 4D) - Math.ceil(min / 4D) + 1D));
		return Math.min(MAX_AXIS_STEPS, cells + 1);
	}

	private static double axis(double min, double max, int index, int count) {
		if (index == 0) return min;
		if (index == count) return max;
		return Math.ceil(min / 4D) * 4D + (index - 1) * 4D;
	}

	public boolean clear(Vec3 position, Body body) {
		return band(position, body).contains(position.y);
	}

	public Vec3 place(Vec3 xz, Body body) {
		Band band = band(xz, body);
		// Returns null when the floor lies above the ceiling.
		return band.fits() ? new Vec3(xz.x, Math.clamp(xz.y, band.low, band.high), xz.z) : null;
	}

	/** Limits the displacement first, then falls back to a purely vertical step. */
	public Vec3 move(Vec3 current, Vec3 target, Body body, double maximumTravel) {
		Vec3 delta = target.subtract(current);
		Vec3 moving = current.add(limit(delta, maximumTravel));
		Vec3 horizontal = place(moving, body);
		// Placing can shift y by clamping, so the total displacement is checked again against
		// maximumTravel. Failing that, the box steps only vertically toward the placed height, and
		// it stays put if neither move is clear.
		if (horizontal != null && horizontal.distanceToSqr(current) <= maximumTravel * maximumTravel + 1.0e-10D
				&& clear(horizontal, body)) return horizontal;
		if (horizontal != null) {
			Vec3 crawl = current.add(0, Math.clamp(horizontal.y - current.y, -maximumTravel, maximumTravel), 0);
			if (clear(crawl, body)) return crawl;
		}
		return current;
	}

	private static Vec3 limit(Vec3 delta, double maximumTravel) {
		return delta.lengthSqr() > maximumTravel * maximumTravel
				? delta.normalize().scale(maximumTravel) : delta;
	}
}

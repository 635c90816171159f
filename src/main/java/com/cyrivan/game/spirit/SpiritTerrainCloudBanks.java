package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** The deterministic low-cloud fields that lie over the Spirit's current patch. */
public final class SpiritTerrainCloudBanks {
	public static final int MAX_BANKS = 9;
	public static final int DENSITY_SAMPLES = 6;
	/** Columns per side of the sampled ground grid, centred beneath a bank. */
	public static final int GROUND_GRID = 9;
	/** Block spacing of the ground grid under open-sky banks. */
	public static final int GROUND_STEP = 4;

	/** Sampled beneath one cloud: the walkable floor and the ceiling above it. */
	public record Column(float floor, float roof, boolean known, float gather) {
		/**
		 * A known column defaults to full gather and an unknown one to none.
		 */
		public Column(float floor, float roof, boolean known) {
			this(floor, roof, known, known ? 1f : 0f);
		}
	}

	/** Grid of sampled columns beneath a bank: origin corner, row-major columns and block spacing. */
	public record Ground(int x, int z, List<Column> columns, int step) {
		public Ground(int x, int z, List<Column> columns) {
			this(x, z, columns, GROUND_STEP);
		}

		/**
		 * List.copyOf makes the columns unmodifiable and throws on a null list or null entries.
		 */
		public Ground {
			columns = List.copyOf(columns);
		}
	}

	/**
	 * One massed bank of cloud: a turned box around its centre with the given half-extents,
	 * optionally carrying the {@link Ground} sampled beneath it.
	 */
	public record Bank(Vec3 center, Vec3 radii, double turn, float phase, BlockPos cell, float height, Ground ground) {
		public Bank(Vec3 center, Vec3 radii, double turn, float phase, BlockPos cell) {
			this(center, radii, turn, phase, cell, 1.4f, null);
		}

		/** Position in the cloud's turned, unit-scaled frame. */
		public Vec3 local(Vec3 player) {
			final Vec3 q = player.subtract(this.center);
			final double c = Math.cos(this.turn);
			final double s = Math.sin(this.turn);
			// Only XZ is turned. Y is just scaled, and every radius must be nonzero.
			return new Vec3((c * q.x + s * q.z) / this.radii.x, q.y / this.radii.y, (-s * q.x + c * q.z) / this.radii.z);
		}

		/** True inside the bank's box proxy in its local frame. */
		public boolean insideProxy(Vec3 player) {
			final Vec3 q = this.local(player);
			return Math.abs(q.x) < 1.0 && Math.abs(q.y) < 1.0 && Math.abs(q.z) < 1.0;
		}
	}

	private SpiritTerrainCloudBanks() {
	}

	public static List<Bank> create(Map<BlockPos, SpiritTerrainTrace.Patch> context, BlockPos floor_position,
			double current_floor, long world_seed) {
		// Any cave patch switches to the cave layout.
		if (context.values().stream().anyMatch(SpiritTerrainTrace.Patch::cave))
			return caveBanks(context, floor_position, current_floor, world_seed);
		final ArrayList<Bank> banks = new ArrayList<>(MAX_BANKS);
		// floorDiv keeps negative coordinates in the right 16-block cell (-1 gives -1, not 0).
		final int center_x = Math.floorDiv(floor_position.getX(), 16);
		final int center_z = Math.floorDiv(floor_position.getZ(), 16);
		for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
			final int x = center_x + dx;
			final int z = center_z + dz;
			// Seeded per cell, so the same seed and cell always give the same bank. The order of
			// the draws below fixes the layout, and reordering them moves every bank.
			final Random random = new Random(world_seed ^ SpiritPresence.detailSeed(x, 0, z, 969L));
			// The bank's XZ is the 16-block cell's own centre, jittered only a little.
			final double bank_x = x * 16.0 + 8.0 + (random.nextDouble() - 0.5) * 4.0;
			final double bank_z = z * 16.0 + 8.0 + (random.nextDouble() - 0.5) * 4.0;
			// The four corners of the 4-block sample square in the 8-block patch that
			// contains the bank's centre.
			final BlockPos cell = new BlockPos((int) Math.floor(bank_x / 8.0), 0, (int) Math.floor(bank_z / 8.0));
			final SpiritTerrainTrace.Patch patch = context.get(cell);
			if (patch == null)
				continue;
			final double fx = (bank_x - cell.getX() * 8.0) / 4.0;
			final double fz = (bank_z - cell.getZ() * 8.0) / 4.0;
			// Patch samples form a 3-wide row-major grid 4 blocks apart. fx and fz lie in [0, 2),
			// so cell0 is 0, 1, 3 or 4, and the corners run +x, then +x+z, then +z. For example,
			// bank_x 21.0 gives cell x 2, fx 1.25 and column 1.
			final int cell0 = (int) fz * 3 + (int) fx;
			final List<SpiritTerrainTrace.Sample> corners = List.of(patch.sample(cell0), patch.sample(cell0 + 1),
					patch.sample(cell0 + 4), patch.sample(cell0 + 3));
			// A bank must sit wholly over known open samples.
			if (corners.stream().anyMatch(sample -> !sample.known() || sample.closed())) continue;
			// Skip cells where only some of the corners have a ceiling.
			final long ceiling_samples = corners.stream().filter(sample -> Double.isFinite(sample.ceiling())).count();
			// A mix of finite and infinite ceilings would make the interpolated roof infinite or
			// NaN instead of a height.
			if (ceiling_samples > 0L && ceiling_samples < corners.size()) continue;
			// fx is never negative, so % 1.0 is the fraction within the 4-block square that the
			// height weights expect.
			final double sampled_floor = height(corners, fx % 1.0, fz % 1.0, false);
			final double sampled_roof = height(corners, fx % 1.0, fz % 1.0, true);
			// Skip floors well above the resting height and roofs too low for cloud.
			if (sampled_floor > current_floor + 3.5 || Double.isFinite(sampled_roof)
					&& sampled_roof - sampled_floor < 3.0) continue;
			// Base height, raised where the floor lies below the resting height.
			double target_height = 1.15 + random.nextDouble() * 0.45 + Math.clamp(current_floor - sampled_floor, 0.0, 2.0) * 0.24;
			// A roof caps the height.
			if (Double.isFinite(sampled_roof))
				target_height = Math.min(target_height, (sampled_roof - sampled_floor) * 0.38);
			final Ground ground = ground(context, bank_x, bank_z, sampled_floor);
			// The vertical extent spans the known ground floors plus the curl height.
			double low = sampled_floor - 0.12;
			double crown = low;
			for (Column column : ground.columns)
				if (column.known()) {
					low = Math.min(low, column.floor());
					crown = Math.max(crown, column.floor());
				}
			final double res = target_height * 1.4;
			// The box spans from low - 0.08 up to crown + res + 0.08. With low 64, crown 66 and
			// height 1.5 (res 2.1), the centre is 66.05, the half-height is 2.13, and the box runs
			// from 63.92 to 68.18.
			final double top = (crown - low + res) * 0.5 + 0.08;
			banks.add(new Bank(new Vec3(bank_x, (low + crown + res) * 0.5, bank_z),
					new Vec3(10.0 + random.nextDouble() * 2.0, top, 5.5 + random.nextDouble() * 1.5),
					random.nextDouble() * Math.PI * 2.0, random.nextFloat() * 32.0f, cell, (float) target_height,
					ground));
		}
		return List.copyOf(banks);
	}

	/** A resolved cave-bank location, before the ground is measured. */
	private record Site(double x, double z, double floor, double roof) {
	}

	/** Cave layout: one bank per 8-block cell, at the candidate column with the most open neighbours. */
	private static List<Bank> caveBanks(Map<BlockPos, SpiritTerrainTrace.Patch> context, BlockPos floor_position,
			double current_floor, long world_seed) {
		final ArrayList<Bank> banks = new ArrayList<>(MAX_BANKS);
		final int center_x = Math.floorDiv(floor_position.getX(), 8);
		final int center_z = Math.floorDiv(floor_position.getZ(), 8);
		for (int z = center_z - 1; z <= center_z + 1; z++) for (int x = center_x - 1; x <= center_x + 1; x++) {
			final Random random = new Random(world_seed ^ SpiritPresence.detailSeed(x, 0, z, 969L));
			// Try all 25 columns of the cell from a seeded start; keep the one with the
			// most open neighbours, stopping early when all nine are open.
			final int start = random.nextInt(25);
			int chosen_support = -1;
			Site fallback = null;
			for (int attempt = 0; attempt < 25; attempt++) {
				final int anchor = (start + attempt) % 25;
				final double x_anchor = x * 8.0 + 2.5 + anchor % 5;
				final double z_anchor = z * 8.0 + 2.5 + anchor / 5;
				final SpiritTerrainLandforms.Clearance safe = room(context, x_anchor, z_anchor);
				if (!Double.isFinite(safe.floor()) || safe.floor() > current_floor + 3.5
						|| safe.ceiling() - safe.floor() < 1.5) continue;
				int support = 0;
				// The anchor counts itself, so support is at most 9.
				for (int world_z = -1; world_z <= 1; world_z++)
					for (int world_x = -1; world_x <= 1; world_x++) {
						final SpiritTerrainLandforms.Clearance nearby = room(context, x_anchor + world_x, z_anchor + world_z);
						if (Double.isFinite(nearby.floor())
								&& Math.abs(nearby.floor() - safe.floor()) < 2.0
								&& nearby.ceiling() - nearby.floor() >= 1.5)
							support++;
					}
				// A strict comparison keeps the earliest column in the seeded order when support
				// ties.
				if (support > chosen_support) {
					chosen_support = support;
					fallback = new Site(x_anchor, z_anchor, safe.floor(), safe.ceiling());
				}
				if (support == 9) break;
			}
			// No usable column: this cell gets no bank.
			if (fallback == null) continue;
			final double site_x = fallback.x();
			final double site_z = fallback.z();
			final double floor_height = fallback.floor();
			final double roof_height = fallback.roof();
			// A roof caps the height.
			double target_height = 1.4 + random.nextDouble() * 0.4;
			if (Double.isFinite(roof_height))
				target_height = Math.min(target_height, (roof_height - floor_height) * 0.38);
			// Cave ground is sampled one block apart.
			final Ground ground = ground(context, site_x, site_z, floor_height, 1);
			double low = floor_height;
			double crown = low;
			for (Column column : ground.columns())
				if (column.known()) {
					low = Math.min(low, column.floor());
					crown = Math.max(crown, column.floor());
				}
			final double res = target_height * 1.4;
			final double top = (crown - low + res) * 0.5 + 0.08;
			banks.add(new Bank(new Vec3(site_x, (low + crown + res) * 0.5, site_z),
					new Vec3(2.8, top, 2.2), random.nextDouble() * Math.PI * 2.0, random.nextFloat() * 32.0f,
					new BlockPos(x, 0, z), (float) target_height, ground));
		}
		return List.copyOf(banks);
	}

	/** Walkable room at a block position; unbounded when its 8-block patch is missing. */
	private static SpiritTerrainLandforms.Clearance room(
			Map<BlockPos, SpiritTerrainTrace.Patch> context, double x, double z) {
		final int cell_x = (int) Math.floor(x / 8.0);
		final int cell_z = (int) Math.floor(z / 8.0);
		final SpiritTerrainTrace.Patch patch = context.get(new BlockPos(cell_x, 0, cell_z));
		// A missing patch gives an infinite floor, so every isFinite floor check rejects it.
		return patch == null ? new SpiritTerrainLandforms.Clearance(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY) :
				SpiritTerrainLandforms.clearance(patch, x - cell_x * 8.0, z - cell_z * 8.0);
	}

	/** Sample a centred grid of room beneath the anchor. */
	private static Ground ground(Map<BlockPos, SpiritTerrainTrace.Patch> context,
			double anchor_x, double anchor_z, double anchor_floor) {
		return ground(context, anchor_x, anchor_z, anchor_floor, GROUND_STEP);
	}

	/** As above, with an explicit grid spacing. */
	private static Ground ground(Map<BlockPos, SpiritTerrainTrace.Patch> context,
			double anchor_x, double anchor_z, double anchor_floor, int step) {
		// Snaps to the step grid and backs off 4 steps, so the 9 columns centre on the anchor. For
		// example, anchor 21.3 with step 4 gives origin 4 and a centre column at 20.
		final int origin_x = (int) Math.round(anchor_x / step) * step - 4 * step;
		final int origin_z = (int) Math.round(anchor_z / step) * step - 4 * step;
		final ArrayList<Column> sampled = new ArrayList<>(GROUND_GRID * GROUND_GRID);
		// Largest floor difference from the anchor that still counts as the same ground.
		final double cap = 5.0;
		// Distance in grid cells over which support fades in from an edge or unknown column.
		final double margin = 1.5;
		for (int grid_z = 0; grid_z < GROUND_GRID; grid_z++)
			for (int grid_x = 0; grid_x < GROUND_GRID; grid_x++) {
				final SpiritTerrainLandforms.Clearance safe = room(context, origin_x + grid_x * step, origin_z + grid_z * step);
				final boolean known = Double.isFinite(safe.floor()) && Math.abs(safe.floor() - (anchor_floor - 0.12)) <= cap
						&& safe.ceiling() - safe.floor() >= 1.5;
				// Unknown columns keep a placeholder floor of 0 and an unbounded roof. Read them
				// only together with known.
				sampled.add(new Column(known ? (float) safe.floor() : 0.0f,
						known ? (float) safe.ceiling() : Float.POSITIVE_INFINITY, known));
			}
		final ArrayList<Column> columns = new ArrayList<>(sampled.size());
		// This is a second pass so that every neighbour's known flag is already settled.
		for (int grid_z = 0; grid_z < GROUND_GRID; grid_z++)
			for (int grid_x = 0; grid_x < GROUND_GRID; grid_x++) {
				final Column column = sampled.get(grid_z * GROUND_GRID + grid_x);
				// Distance in cells to the grid edge. An unknown neighbour among the eight resets
				// it to 0.
				double border = Math.min(Math.min(grid_x, grid_z), Math.min(GROUND_GRID - 1 - grid_x,
						GROUND_GRID - 1 - grid_z));
				double column_hollow = 0.0;
				int column_neighbours = 0;
				for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
					if (dx == 0 && dz == 0) continue;
					final int neighbour_x = grid_x + dx;
					final int neighbour_z = grid_z + dz;
					if (neighbour_x < 0 || neighbour_x >= GROUND_GRID || neighbour_z < 0 || neighbour_z >= GROUND_GRID)
						continue;
					final Column neighbour = sampled.get(neighbour_z * GROUND_GRID + neighbour_x);
					// An unknown neighbour counts as an edge; known side neighbours add their floor rise.
					if (!neighbour.known()) border = 0.0;
					else if (dx == 0 || dz == 0) {
						column_hollow += neighbour.floor() - column.floor();
						column_neighbours++;
					}
				}
				double t = Math.clamp(border / margin, 0.0, 1.0);
				// Smoothstep: border 0 gives 0, border 1 gives about 0.74, and 1.5 or more gives
				// 1.
				t = t * t * (3.0 - 2.0 * t);
				// Mean slope up to the side neighbours: positive where the column lies in a hollow.
				final double hollow = column_neighbours == 0 ? 0.0 :
						Math.clamp(column_hollow / (column_neighbours * step), -0.8, 1.0);
				final float gather = column.known() ? (float) (t * (1.0 + 0.6 * hollow)) : 0.0f;
				columns.add(new Column(column.floor(), column.roof(), column.known(), gather));
			}
		return new Ground(origin_x, origin_z, columns, step);
	}

	/** Bilinear height across one source cell's four-point surface. */
	private static double height(List<SpiritTerrainTrace.Sample> samples, double x, double z, boolean roof) {
		final double a = roof ? samples.get(0).ceiling() : samples.get(0).height();
		final double b = roof ? samples.get(1).ceiling() : samples.get(1).height();
		final double c = roof ? samples.get(2).ceiling() : samples.get(2).height();
		final double d = roof ? samples.get(3).ceiling() : samples.get(3).height();
		return (a * (1.0 - x) + b * x) * (1.0 - z) + (d * (1.0 - x) + c * x) * z;
	}
}

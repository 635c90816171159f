package com.cyrivan.game.world;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.spirit.SpiritEnvironment;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Server-owned, dimension-local natural PLANT growth at nearby altars.
 *
 * <p>Each eligible altar has an in-memory collector that advances in bounded slices of
 * game time.  Environmental samples are shared in a sparse 8-block grid and refreshed
 * a few at a time in a round-robin queue.  Samples whose surrounding chunks are not
 * loaded count as zero, samples expire through {@link NaturalAltarGrowthPolicy}, and
 * unloading a level removes all of its state.</p>
 */
public final class NaturalAltarGrowth {
	/**
	 * Keyed by level instance. State is dropped on level unload and server stop.
	 */
	private static final Map<ServerLevel, State> STATES = new IdentityHashMap<>();

	private NaturalAltarGrowth() {}

	private record SampleKey(NaturalAltarGrowthPolicy.Column column, int height) {}
	private static final class Sample {
		double strength;
		/**
		 * Long.MIN_VALUE marks a sample that was never taken.
		 */
		long tick = Long.MIN_VALUE;
	}
	private static final class Cell {
		final Set<BlockPos> owners = new HashSet<>();
		/**
		 * Counts collectors per sample height, and a height's sample is dropped when its count
		 * reaches zero.
		 */
		final Map<Integer, Integer> heights = new HashMap<>();
		final Map<Integer, Sample> samples = new HashMap<>();
		double quality;
		/**
		 * Long.MIN_VALUE forces quality to be recomputed on the next read.
		 */
		long evaluated = Long.MIN_VALUE;
	}
	private static final class Collector {
		final ChurchAltarBlockEntity altar;
		final List<NaturalAltarGrowthPolicy.Column> columns;
		final int height;
		long lastGrowth;
		double available;

		Collector(ChurchAltarBlockEntity altar, long gameTime) {
			this.altar = altar;
			columns = NaturalAltarGrowthPolicy.footprint(altar.getBlockPos());
			height = NaturalAltarGrowthPolicy.sampleHeight(altar.getBlockPos());
			lastGrowth = gameTime;
		}
	}
	private static final class State {
		/** Insertion order is rotated by the work loop so every altar gets checked. */
		final LinkedHashMap<BlockPos, Collector> collectors = new LinkedHashMap<>();
		final Map<NaturalAltarGrowthPolicy.Column, Cell> cells = new HashMap<>();
		/** Ordered queue of shared environmental samples to refresh. */
		final LinkedHashMap<SampleKey, Sample> jobs = new LinkedHashMap<>();
	}

	public static boolean eligible(ChurchAltarBlockEntity altar) {
		return altar != null && !altar.isRemoved()
			&& altar.isClaimed() && altar.godType() == GodType.PLANT
			&& !altar.isDrained() && !altar.isContested();
	}

	/** Registers an altar block entity and advances its natural growth budget.
	 * Repeated observations of the same altar reuse its collector.
	 */
	public static void observe(ServerLevel level, ChurchAltarBlockEntity altar) {
		if (level == null || altar == null) return;
		// An ineligible altar loses its collector, and its shown growth is reset to zero.
		if (!eligible(altar)) {
			forget(level, altar);
			altar.updateNaturalGrowth(0.0, 0);
			return;
		}
		long now = level.getGameTime();
		State state = STATES.computeIfAbsent(level, ignored -> new State());
		BlockPos key = altar.getBlockPos();
		Collector current = state.collectors.get(key);
		if (current != null && current.altar != altar) {
			// A different block entity now occupies this position.
			remove(state, key);
			current = null;
		}
		if (current == null) {
			current = new Collector(altar, now);
			// Stored keys are made immutable so a mutable position cannot change a map key.
			state.collectors.put(key.immutable(), current);
			for (NaturalAltarGrowthPolicy.Column column : current.columns) {
				Cell cell = state.cells.computeIfAbsent(column, ignored -> new Cell());
				cell.owners.add(key.immutable());
				cell.heights.merge(current.height, 1, Integer::sum);
				Sample sample = cell.samples.computeIfAbsent(current.height, ignored -> new Sample());
				// putIfAbsent keeps a shared sample's place in the refresh queue.
				state.jobs.putIfAbsent(new SampleKey(column, current.height), sample);
				cell.evaluated = Long.MIN_VALUE;
			}
		}
		// One work item per dimension. It captures this State and stops once STATES no longer
		// holds it.
		GodServerWorkScheduler.enqueueUnique(
			level.getServer(),
			"altar-natural:" + level.dimension().location(),
			"altar-natural",
			server -> work(level, state)
		);
		// If the game clock moved backward, re-anchor instead of granting growth.
		if (now < current.lastGrowth) {
			current.lastGrowth = now;
			return;
		}
		// Growth is evaluated at most once per 20 ticks, which is one second.
		if (now - current.lastGrowth < 20L) return;
		current.lastGrowth = now;
		double rate = 0.0;
		int shared = 0;
		for (NaturalAltarGrowthPolicy.Column column : current.columns) {
			Cell cell = state.cells.get(column);
			if (cell == null || cell.owners.isEmpty()) continue;
			if (cell.owners.size() > 1) shared++;
			double environment = quality(level, column, cell, now);
			// For example, nine columns at full strength with one owner give 9/540, or 1/60 per
			// second, which is exactly the cap.
			rate += NaturalAltarGrowthPolicy.sharePerSecond(environment, cell.owners.size());
		}
		rate = NaturalAltarGrowthPolicy.boundedRate(rate);
		// The shown rate is per minute.
		altar.updateNaturalGrowth(rate * 60.0, shared);
		// Convert the growth rate into this altar's available budget.
		current.available = VillagerSpiritPolicy.budget(current.available, rate);
	}

	/** Transfers part of the growth budget this altar has accumulated.
	 *
	 * <p>Only sources within this altar's footprint, near its sample height and in a
	 * cell with positive quality, shortly after the last growth step, yield anything.</p>
	 */
	public static double gather(
		ServerLevel level,
		ChurchAltarBlockEntity altar,
		BlockPos source,
		double maximum
	) {
		if (level == null || source == null || !eligible(altar)) return 0.0;
		State state = STATES.get(level);
		Collector current = state == null ? null : state.collectors.get(altar.getBlockPos());
		// Gathering is allowed only within 40 ticks after the last growth step and within 8 blocks
		// of the sample height.
		if (current == null || current.altar != altar
			|| level.getGameTime() < current.lastGrowth
			|| level.getGameTime() - current.lastGrowth > 40L
			|| Math.abs(source.getY() - current.height) > 8) {
			return 0.0;
		}
		// Uses the same floorDiv grid as footprint, so negative coordinates map to the right
		// column.
		NaturalAltarGrowthPolicy.Column column = new NaturalAltarGrowthPolicy.Column(
			Math.floorDiv(source.getX(), NaturalAltarGrowthPolicy.CELL_SIZE),
			Math.floorDiv(source.getZ(), NaturalAltarGrowthPolicy.CELL_SIZE)
		);
		Cell cell = state.cells.get(column);
		if (!current.columns.contains(column) || cell == null || quality(level, column, cell, level.getGameTime()) <= 0.0) {
			return 0.0;
		}
		double gathered = VillagerSpiritPolicy.collect(maximum, current.available);
		current.available -= gathered;
		return gathered;
	}

	public static void forget(ServerLevel level, ChurchAltarBlockEntity altar) {
		State state = STATES.get(level);
		if (state == null || altar == null) return;
		Collector current = state.collectors.get(altar.getBlockPos());
		// Only the same block entity instance is removed, so a stale entity cannot evict its
		// replacement at that position.
		if (current != null && current.altar == altar) remove(state, altar.getBlockPos());
		if (state.collectors.isEmpty()) STATES.remove(level);
	}

	private static void remove(State state, BlockPos key) {
		Collector current = state.collectors.remove(key);
		if (current == null) return;
		current.altar.updateNaturalGrowth(0.0, 0);
		for (NaturalAltarGrowthPolicy.Column column : current.columns) {
			Cell cell = state.cells.get(column);
			if (cell == null) continue;
			cell.owners.remove(key);
			// A missing count defaults to 1, so the height's sample is removed.
			int remaining = cell.heights.getOrDefault(current.height, 1) - 1;
			if (remaining <= 0) {
				cell.heights.remove(current.height);
				cell.samples.remove(current.height);
				state.jobs.remove(new SampleKey(column, current.height));
			} else cell.heights.put(current.height, remaining);
			cell.evaluated = Long.MIN_VALUE;
			if (cell.owners.isEmpty()) state.cells.remove(column);
		}
	}

	private static boolean work(ServerLevel level, State state) {
		MinecraftServer server = level.getServer();
		if (STATES.get(level) != state || server.getLevel(level.dimension()) != level) return true;
		if (!state.collectors.isEmpty()) {
			// Only one collector is checked per run; the rest wait their turn.
			Map.Entry<BlockPos, Collector> next = state.collectors.firstEntry();
			ChurchAltarBlockEntity altar = next.getValue().altar;
			// Removed when ineligible, when its chunk is unloaded, or when the position now holds
			// another block entity.
			if (!eligible(altar) || !level.hasChunkAt(next.getKey())
				|| level.getBlockEntity(next.getKey()) != altar) {
				remove(state, next.getKey());
			} else {
				// Move the checked collector to the back so each one gets a turn.
				state.collectors.remove(next.getKey());
				state.collectors.put(next.getKey(), next.getValue());
			}
		}
		if (state.collectors.isEmpty()) {
			STATES.remove(level);
			return true;
		}
		long now = level.getGameTime();
		for (int i = 0; i < NaturalAltarGrowthPolicy.SAMPLES_PER_WORK_UNIT && !state.jobs.isEmpty(); i++) {
			// Polling and re-adding moves every sample to the back, whether or not it is
			// refreshed.
			Map.Entry<SampleKey, Sample> next = state.jobs.pollFirstEntry();
			state.jobs.put(next.getKey(), next.getValue());
			Sample sample = next.getValue();
			// Refresh samples that are missing, from the future, or older than the interval.
			if (sample.tick == Long.MIN_VALUE
				|| now < sample.tick
				|| now - sample.tick >= NaturalAltarGrowthPolicy.SAMPLE_INTERVAL) {
				BlockPos position = next.getKey().column().point(next.getKey().height());
				sample.strength = loaded(level, position)
					? SpiritEnvironment.sample(level, position).strength(GodType.PLANT) : 0.0;
				sample.tick = now;
				Cell cell = state.cells.get(next.getKey().column());
				if (cell != null) cell.evaluated = Long.MIN_VALUE;
			}
		}
		// Keeps running while collectors remain.
		return false;
	}

	private static double quality(
		ServerLevel level,
		NaturalAltarGrowthPolicy.Column column,
		Cell cell,
		long now
	) {
		// Strongest fresh sample in a loaded area of this cell, cached per game tick.
		if (cell.evaluated == now) return cell.quality;
		cell.evaluated = now;
		cell.quality = 0.0;
		for (Map.Entry<Integer, Sample> sampled : cell.samples.entrySet()) {
			Sample sample = sampled.getValue();
			// Stale samples and ones no stronger than the current best are skipped before the
			// chunk-load check.
			if (!NaturalAltarGrowthPolicy.fresh(now, sample.tick) || sample.strength <= cell.quality) continue;
			if (loaded(level, column.point(sampled.getKey()))) cell.quality = sample.strength;
		}
		return cell.quality;
	}

	private static boolean loaded(ServerLevel level, BlockPos position) {
		if (level.isOutsideBuildHeight(position)) return false;
		// Requires chunks loaded at four corners, 4 blocks out from the cell center.
		for (int dx : new int[]{-4, 4}) {
			for (int dz : new int[]{-4, 4}) {
				if (!level.hasChunkAt(position.offset(dx, 0, dz))) return false;
			}
		}
		return true;
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) STATES.remove(level);
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		STATES.clear();
	}
}

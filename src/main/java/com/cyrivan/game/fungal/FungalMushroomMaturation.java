/*
 * Turns a same-facing cluster of small fungal mushrooms into a giant, or a cluster of giants into
 * an elder mushroom with a stem and cap. request queues a deduplicated job that calls merge only
 * if the block state is still the one seen when queued. merge gathers donors through onSurface and
 * spaceForGrowth, stages every block edit in order, and snapshots the old states and block entity
 * data. It then writes the edits. If any write fails, or the origin has no production entity, it
 * restores the snapshot.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.fungal.FungalMushroomProductionBlockEntity;
import com.cyrivan.world.block.fungal.FungalMushroomBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Server transaction that merges neighboring mushrooms into a giant or elder mushroom. */
public final class FungalMushroomMaturation {
	/**
	 * Evaluates to 4, so the elder stem fills heights 1 to 3 above the origin and the cap sits at
	 * height 4.
	 */
	public static final int ELDER_CANOPY_HEIGHT = (int) Math.ceil(3.804518938064575);
	private FungalMushroomMaturation() {
	}

	/**
	 * Red and brown giants count as large; the elder block does not.
	 */
	public static boolean large(BlockState state) {
		return state.is(GodBlocks.FUNGAL_GIANT_MUSHROOM.get())
				|| state.is(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get());
	}

	/**
	 * u and v run across the plane perpendicular to face and height runs along face. For UP, u is
	 * EAST and v is SOUTH; for NORTH or SOUTH, u is EAST and v is UP; for EAST or WEST, u is SOUTH
	 * and v is UP.
	 */
	public static BlockPos onSurface(BlockPos origin, Direction face, int u, int v, int height) {
		Direction uAxis = face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
		Direction vAxis = face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
		return origin.relative(uAxis, u).relative(vAxis, v).relative(face, height);
	}

	/** Stem and cap positions of an elder mushroom; true marks cap blocks. */
	public static Map<BlockPos, Boolean> elderShape(BlockPos origin, Direction face) {
		// Insertion order puts the three stem blocks first, then the cap. merge later writes
		// blocks in this order.
		Map<BlockPos, Boolean> shape = new LinkedHashMap<>();
		for (int height = 1; height < ELDER_CANOPY_HEIGHT; height++) {
			shape.put(onSurface(origin, face, 0, 0, height), false);
		}
		for (int u = -2; u <= 2; u++) {
			for (int v = -2; v <= 2; v++) {
				// Keeps a 5 by 5 disc minus its four corners, where 2²+2²=8 exceeds 5, giving 21
				// cap blocks and 24 positions in all.
				if (u * u + v * v <= 5) {
					shape.put(onSurface(origin, face, u, v, ELDER_CANOPY_HEIGHT), true);
				}
			}
		}
		return shape;
	}

	/** Checks for nearby elders and for giants within a radius of 1, or 2 when becoming large. */
	public static boolean spaceForGrowth(ServerLevel level, BlockPos origin, Direction face, boolean largeRequest) {
		return spaceForGrowth(level, origin, face, largeRequest ? 2 : 1);
	}

	private static boolean spaceForGrowth(ServerLevel level, BlockPos origin, Direction face, int suppressionRadius) {
		// A negative radius scans only the origin, which is skipped. For merge's elder call with
		// -1, only the elder index check can refuse growth.
		int safeRadius = Math.max(0, suppressionRadius);
		if (FungalElderIndex.nearby(level, origin, FungalGrowthSpacingPolicy.suppressionRadius(true))) {
			return false;
		}
		for (int u = -safeRadius; u <= safeRadius; u++) {
			for (int v = -safeRadius; v <= safeRadius; v++) {
				BlockPos occupied = onSurface(origin, face, u, v, 0);
				if (occupied.equals(origin) || !level.isLoaded(occupied)) {
					continue;
				}
				BlockState other = level.getBlockState(occupied);
				if (!other.hasProperty(FungalMushroomBlock.FACE)
						|| other.getValue(FungalMushroomBlock.FACE) != face) {
					continue;
				}
				// Any same-facing elder inside the scanned square blocks growth, but giants block
				// only within the signed radius, so a negative radius never matches a giant.
				if (other.is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get())
						|| Math.abs(u) <= suppressionRadius && Math.abs(v) <= suppressionRadius && large(other)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Queues a maturation attempt that only runs if the block state is unchanged when the work executes. */
	public static void request(ServerLevel level, BlockPos pos, BlockState expected) {
		// Only small mushrooms and giants can mature; any other state queues nothing.
		if (!expected.is(GodBlocks.FUNGAL_MUSHROOM.get()) && !large(expected)) return;
		ResourceKey<Level> dimension = level.dimension();
		BlockPos origin = pos.immutable();
		// The key combines dimension and packed position, so each spot gets its own key.
		GodServerWorkScheduler.enqueueUnique(level.getServer(),
				"fungal-maturation:" + dimension.location() + ":" + origin.asLong(),
				"fungal-maturation",
				server -> {
					ServerLevel target = server.getLevel(dimension);
					// Every path returns true, so the job finishes even when it is skipped because
					// the level is gone, the chunk is unloaded or the block changed.
					if (target == null || !target.isLoaded(origin) || !target.getBlockState(origin).equals(expected)) return true;
					merge(target, origin, expected);
					return true;
				});
	}

	/**
	 * Snapshot of one edited position, with data null when no block entity was there.
	 */
	private record Saved(BlockState state, CompoundTag data) {
	}

	private static boolean merge(ServerLevel level, BlockPos origin, BlockState original) {
		if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
				|| !GodFungalLogic.isColonySimulationActive(level, origin)) return false;

		// A large original grows into an elder, and a small one into a giant.
		boolean elder = large(original);
		if (!GodFungalLogic.isInFungalDarkness(level, origin)) return false;
		Direction face = original.getValue(FungalMushroomBlock.FACE);
		// Giants use radius 2; elders pass -1 (see the private spaceForGrowth).
		if (!spaceForGrowth(level, origin, face, elder ? -1 : 2)) return false;
		int range = FungalGrowthSpacingPolicy.clusterRadius(elder);

		// The origin is first so it survives the cap of four donors.
		List<BlockPos> donors = new ArrayList<>();
		donors.add(origin);
		for (int u = -range; u <= range; u++) {
			for (int v = -range; v <= range; v++) {
				BlockPos candidate = onSurface(origin, face, u, v, 0);
				if (candidate.equals(origin) || !level.isLoaded(candidate)) continue;
				BlockState state = level.getBlockState(candidate);
				boolean eligible = elder ? large(state) : state.is(GodBlocks.FUNGAL_MUSHROOM.get());
				// A donor must share the face, have its support block loaded and still be able to
				// survive where it is.
				if (eligible && state.getValue(FungalMushroomBlock.FACE) == face
						&& level.isLoaded(candidate.relative(face.getOpposite()))
						&& state.canSurvive(level, candidate)) donors.add(candidate);
			}
		}
		if (!FungalGrowthSpacingPolicy.canConsolidate(donors.size())) return false;
		// Sorts only the candidates after the origin, nearest first, so the origin stays at index
		// 0.
		donors.subList(1, donors.size()).sort(Comparator.comparingDouble(position -> position.distSqr(origin)));
		// subList(0, 4) needs at least four entries, so this relies on canConsolidate refusing
		// smaller counts.
		donors = new ArrayList<>(donors.subList(0, 4));

		// Giants come out red about one time in four (nextInt(4) == 0) and brown otherwise.
		BlockState result = (elder ? GodBlocks.FUNGAL_ELDER_MUSHROOM.get()
				: (level.random.nextInt(4) == 0
						? GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get()
						: GodBlocks.FUNGAL_GIANT_MUSHROOM.get()))
				.defaultBlockState().setValue(FungalMushroomBlock.FACE, face);
		if (!level.isLoaded(origin.relative(face.getOpposite()))
				|| !result.canSurvive(level, origin)
				|| !level.getWorldBorder().isWithinBounds(origin)) return false;

		// Only a red giant gives an elder red caps; every other original gives brown caps.
		boolean redReplacement = original.is(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get());
		Map<BlockPos, BlockState> edits = new LinkedHashMap<>();
		if (elder) {
			Map<BlockPos, Boolean> shape = elderShape(origin, face);
			for (Map.Entry<BlockPos, Boolean> entry : shape.entrySet()) {
				BlockPos pos = entry.getKey();
				if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)
						|| !level.getWorldBorder().isWithinBounds(pos)) return false;
				BlockState current = level.getBlockState(pos);
				// Only air, mulch and veins may be replaced by the elder shape.
				if (!current.isAir() && !current.is(GodBlocks.FUNGAL_MULCH.get())
						&& !current.is(GodBlocks.FUNGAL_VEINS.get())) return false;
				// Any unloaded, out-of-height, out-of-border or occupied shape position aborts
				// before anything is written.
				edits.put(pos, entry.getValue() ? (redReplacement ? GodBlocks.FUNGAL_INFESTED_RED_CAP.get()
						: GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get()).defaultBlockState()
						: GodBlocks.FUNGAL_INFESTED_WOOD.get().defaultBlockState());
			}
		}
		// Donors lie at height 0 and shape positions at height 1 or more, so the two sets of keys
		// never overlap.
		for (BlockPos donor : donors) {
			if (!donor.equals(origin)) edits.put(donor, Blocks.AIR.defaultBlockState());
		}
		// The origin is inserted last, so the result block is the final write.
		edits.put(origin, result);

		// Four donors for a giant give (4, 0). For an elder, four giants without production
		// entities give (0, 4). The record clamps large to (16 - small) / 4.
		FungalMushroomProduction aggregate = new FungalMushroomProduction(0, 0);
		for (BlockPos donor : donors) {
			aggregate = aggregate.plus(elder
					? (level.getBlockEntity(donor) instanceof FungalMushroomProductionBlockEntity state
					? state.production() : new FungalMushroomProduction(0, 1))
					: new FungalMushroomProduction(1, 0));
		}

		Map<BlockPos, Saved> saved = new LinkedHashMap<>();
		for (BlockPos pos : edits.keySet()) {
			var state = level.getBlockEntity(pos);
			saved.put(pos, new Saved(level.getBlockState(pos),
					state == null ? null : state.saveWithoutMetadata(level.registryAccess())));
		}
		boolean committed = false;
		try {
			for (var edit : edits.entrySet()) {
				// UPDATE_CLIENTS alone defers neighbor updates until the whole structure is in
				// place. A failed write returns, and the finally block rolls back.
				if (!level.setBlock(edit.getKey(), edit.getValue(), Block.UPDATE_CLIENTS)) return false;
			}
			if (!(level.getBlockEntity(origin)
					instanceof FungalMushroomProductionBlockEntity anchor)) return false;
			anchor.setProduction(aggregate);
			if (elder) {
				// Record the elder's stem and cap positions on the base block.
				anchor.setStructure(new ArrayList<>(elderShape(origin, face).keySet()));
			}
			// Set before neighbor updates, so an exception thrown by a neighbor reaction does not
			// undo a completed merge.
			committed = true;
			for (BlockPos pos : edits.keySet()) {
				level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
			}
			return true;
		} finally {
			// Restores each saved state, then reloads saved data into whatever block entity the
			// restored state has.
			if (!committed) {
				for (var restore : saved.entrySet()) {
					level.setBlock(restore.getKey(), restore.getValue().state(), Block.UPDATE_CLIENTS);
					var state = level.getBlockEntity(restore.getKey());
					if (state != null && restore.getValue().data() != null) {
						state.loadWithComponents(restore.getValue().data(), level.registryAccess());
					}
				}
			}
		}
	}
}

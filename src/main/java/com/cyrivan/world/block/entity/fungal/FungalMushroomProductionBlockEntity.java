/*
 * Persistent production state for one elder mushroom: its small and large source counts, a cycle
 * counter, the game time of the next yield and up to 32 nearby structure positions, all saved to
 * NBT. On a server load the entity adds itself to FungalElderIndex only when its block is the
 * elder mushroom, and any server-side removal takes it out again. Callers poll nextProduction with
 * the game time; setProduction restarts the cycle, and clearStructure later removes the recorded
 * wood and cap blocks.
 */
package com.cyrivan.world.block.entity.fungal;

import com.cyrivan.game.fungal.FungalElderIndex;
import com.cyrivan.game.fungal.FungalMushroomBiomass;
import com.cyrivan.game.fungal.FungalMushroomProduction;
import com.cyrivan.registry.GodBlockEntities;
import com.cyrivan.registry.GodBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Persistent yield state for one Fungal Elder Mushroom. */
public final class FungalMushroomProductionBlockEntity extends BlockEntity {
	/**
	 * Zero small and one large source; loadAdditional falls back to the same value for saves
	 * without source counts.
	 */
	private FungalMushroomProduction production = new FungalMushroomProduction(0, 1);
	private long cycle;
	private long nextProductionAt;
	private final List<BlockPos> structure = new ArrayList<>();

	public FungalMushroomProductionBlockEntity(BlockPos pos, BlockState state) {
		super(GodBlockEntities.FUNGAL_MUSHROOM_PRODUCTION.get(), pos, state);
	}

	public FungalMushroomProduction production() { return production; }

	@Override
	public void onLoad() {
		super.onLoad();
		if (level instanceof ServerLevel serverLevel && getBlockState().is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get())) {
			FungalElderIndex.add(serverLevel, worldPosition);
		}
	}

	@Override
	public void setRemoved() {
		if (level instanceof ServerLevel serverLevel) FungalElderIndex.remove(serverLevel, worldPosition);
		super.setRemoved();
	}

	/** Replaces the production sources and restarts the production cycle. */
	public void setProduction(FungalMushroomProduction production) {
		this.production = production;
		cycle = 0L;
		// With no level yet, the old deadline is kept.
		if (level != null) nextProductionAt = level.getGameTime() + FungalMushroomBiomass.giantCycleTicks();
		setChanged();
	}

	public long nextProductionAt() { return nextProductionAt; }
	public long productionCycle() { return cycle; }

	/** Returns the amount due once the production timer has elapsed, then restarts the timer. */
	public int nextProduction(long gameTime, int smallCycleTicks, int largeCycleTicks) {
		// Pulls a far-off deadline back to at most one large cycle from now. Example: time 1000,
		// large cycle 200, stored 5000 gives 1200.
		nextProductionAt = Math.min(nextProductionAt, gameTime + Math.max(1, largeCycleTicks));
		if (gameTime < nextProductionAt) return 0;
		// The next deadline counts from now, not from the old deadline, so a long gap pays out
		// once instead of several times.
		nextProductionAt = gameTime + Math.max(1, largeCycleTicks);
		// due gets the cycle number before the increment.
		int amount = production.due(cycle++, smallCycleTicks, largeCycleTicks);
		setChanged();
		return amount;
	}

	/** Records the blocks that make up this elder's structure. */
	public void setStructure(List<BlockPos> positions) {
		structure.clear();
		structure.addAll(positions);
		setChanged();
	}

	/** Removes the recorded infested wood and cap blocks that are loaded. */
	public void clearStructure(ServerLevel level) {
		for (BlockPos pos : structure) {
			// Unloaded positions are skipped, but the list is still cleared below, so those blocks
			// stay in the world.
			if (!level.isLoaded(pos)) continue;
			var state = level.getBlockState(pos);
			// Only these three block types are removed; any other block now at a recorded position
			// is left alone.
			if (state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get()) || state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get())
					|| state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get())) level.removeBlock(pos, false);
		}
		structure.clear();
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt("small_sources", production.small());
		tag.putInt("large_sources", production.large());
		tag.putLong("production_cycle", cycle);
		tag.putLong("next_production_at", nextProductionAt);
		// Positions are packed as longs with BlockPos.asLong and read back with BlockPos.of.
		tag.putLongArray("elder_structure", structure.stream().mapToLong(BlockPos::asLong).toArray());
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		production = tag.contains("small_sources")
				? new FungalMushroomProduction(tag.getInt("small_sources"), tag.getInt("large_sources"))
				: new FungalMushroomProduction(0, 1);
		// Negative saved values are raised to zero.
		cycle = Math.max(0L, tag.getLong("production_cycle"));
		nextProductionAt = Math.max(0L, tag.getLong("next_production_at"));
		structure.clear();
		// Bound corrupted saves and never accept another elder's farther structure.
		for (long encoded : tag.getLongArray("elder_structure")) {
			BlockPos pos = BlockPos.of(encoded);
			// A squared distance of 36 is a radius of 6 blocks: an offset of (4, 4, 2) gives 36
			// and is kept, while (5, 4, 0) gives 41 and is dropped.
			if (structure.size() < 32 && pos.distSqr(worldPosition) <= 36.0) structure.add(pos);
		}
	}

	@Override
	public void removeComponentsFromTag(CompoundTag tag) {
		super.removeComponentsFromTag(tag);
		// Strips the absolute structure positions along with the component data, so a copy made
		// from this tag does not carry them.
		tag.remove("elder_structure");
	}
}

package com.cyrivan.world.block.entity.fungal;

import com.cyrivan.game.fungal.FungalTerrainPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Terrain policy for the military-biomass carrier. */
final class FungalCarrierGround {
	private FungalCarrierGround() {}

	/** A dry block with a collision shape. */
	static boolean walkable(BlockGetter level, BlockPos pos, BlockState state) {
		return FungalTerrainPolicy.isDry(state) && !state.getCollisionShape(level, pos).isEmpty();
	}

	/**
	 * Adjacent positions can be stepped between when, on some side, the neighbours of both
	 * positions are dry, loaded and free of collision.
	 */
	static boolean canStep(BlockGetter level, BlockPos current, BlockPos next) {
		// Only face-adjacent positions pass. Diagonal moves and staying in place are rejected.
		if (current.distManhattan(next) != 1) return false;
		for (Direction direction : Direction.values()) {
			// The same side must be clear for both positions, so the carrier keeps contact along
			// one face.
			if (clear(level, current.relative(direction)) && clear(level, next.relative(direction))) {
				return true;
			}
		}
		return false;
	}

	private static boolean clear(BlockGetter level, BlockPos pos) {
		// On a server level, unloaded neighbours are rejected before their state is read.
		if (level instanceof ServerLevel serverLevel && !serverLevel.isLoaded(pos)) return false;
		BlockState state = level.getBlockState(pos);
		return FungalTerrainPolicy.isDry(state) && state.getCollisionShape(level, pos).isEmpty();
	}
}

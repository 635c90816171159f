/*
 * After a client chunk's block state changes, tells the terrain sampler which position changed.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.spirit.SpiritTerrainSampler;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Notifies the terrain sampler after a block-state change in a client chunk. */
@Mixin(LevelChunk.class)
abstract class SpiritTerrainChunkMixin {
	/**
	 * LevelChunk is also used by the integrated server, so the level must be checked below.
	 */
	@Shadow @Final Level level;

	/**
	 * Runs after the state is written, so the sampler sees the new block.
	 */
	@Inject(method = "setBlockState", at = @At("RETURN"))
	private void cyrivan$refreshChangedGeology(BlockPos position, BlockState state, boolean isMoving,
			CallbackInfoReturnable<BlockState> information) {
		// Only client worlds count. A null return value is skipped, and so is a return value that
		// is the same block-state instance as the one written, which is an identity comparison.
		if (level instanceof ClientLevel world && information.getReturnValue() != null
				&& information.getReturnValue() != state) {
			SpiritTerrainSampler.blockChanged(world, position);
		}
	}
}

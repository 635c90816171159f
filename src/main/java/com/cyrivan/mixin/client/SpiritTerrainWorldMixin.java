/*
 * Tells the terrain sampler about a chunk's coordinates both when the client loads a chunk and
 * when it unloads one. Both hooks make the same call, so the sampler is not told which event
 * happened.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.spirit.SpiritTerrainSampler;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the terrain sampler when client chunks are loaded or unloaded. */
@Mixin(ClientLevel.class)
abstract class SpiritTerrainWorldMixin {
	@Inject(method = "onChunkLoaded", at = @At("HEAD"))
	private void cyrivan$refreshLoadedGeology(ChunkPos position, CallbackInfo information) {
		// The cast through Object is needed because the compiler does not treat the mixin class as
		// a ClientLevel.
		SpiritTerrainSampler.chunkChanged((ClientLevel) (Object) this, position.x, position.z);
	}

	/**
	 * Runs at the head, so the chunk is still present when the sampler is notified.
	 */
	@Inject(method = "unload", at = @At("HEAD"))
	private void cyrivan$forgetUnloadedGeology(LevelChunk chunk, CallbackInfo information) {
		ChunkPos position = chunk.getPos();
		SpiritTerrainSampler.chunkChanged((ClientLevel) (Object) this, position.x, position.z);
	}
}

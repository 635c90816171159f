/*
 * Skips every block-entity render call while Spirit Dream is active.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.spirit.SpiritDreamClient;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses physical block-entity renderers, such as chests, signs and skulls, in Spirit Dream. */
@Mixin(BlockEntityRenderDispatcher.class)
abstract class SpiritDreamBlockEntityMixin {
	/**
	 * Runs before the dispatcher does any work, so cancelling skips the whole call and no
	 * block-entity renderer is reached.
	 */
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void cyrivan$hidePhysicalBlockEntities(CallbackInfo information) {
		// Checked on every call, so drawing resumes on the first frame after the dream ends.
		if (SpiritDreamClient.active()) information.cancel();
	}
}

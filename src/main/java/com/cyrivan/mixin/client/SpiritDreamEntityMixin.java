/*
 * Skips every entity render call while Spirit Dream is active.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.spirit.SpiritDreamClient;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses every physical entity renderer while the client is in Spirit Dream. */
@Mixin(EntityRenderDispatcher.class)
abstract class SpiritDreamEntityMixin {
	/**
	 * Cancelling at the head means no entity renderer, shadow or name tag drawn by this call runs.
	 */
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void cyrivan$hidePhysicalEntities(CallbackInfo information) {
		if (SpiritDreamClient.active()) information.cancel();
	}
}

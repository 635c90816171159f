/*
 * Skips the particle engine's render call while Spirit Dream is active.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.spirit.SpiritDreamClient;

import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses physical particles, including rain, crits, enchantments and smoke, in Spirit Dream. */
@Mixin(ParticleEngine.class)
abstract class SpiritDreamParticleMixin {
	/**
	 * Particles keep ticking, because only render is cancelled.
	 */
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void cyrivan$hidePhysicalParticles(CallbackInfo information) {
		if (SpiritDreamClient.active()) information.cancel();
	}
}

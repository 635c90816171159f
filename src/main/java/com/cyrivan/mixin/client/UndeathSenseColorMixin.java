/*
 * Overrides an entity's team colour when the undeath sense state gives it an outline colour.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.ui.undeath.UndeathSenseClientState;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces `Entity#getTeamColor()` with the private sense outline colour when one is set. */
@Mixin(Entity.class)
public abstract class UndeathSenseColorMixin {
	/**
	 * Runs at return, so vanilla's team colour is computed first and is only replaced when a sense
	 * colour exists.
	 */
	@Inject(method = "getTeamColor", at = @At("RETURN"), cancellable = true)
	private void cyrivan$privateSenseColor(CallbackInfoReturnable<Integer> information) {
		Integer color = UndeathSenseClientState.outline((Entity) (Object) this);
		// A null colour leaves vanilla's value in place.
		if (color != null) information.setReturnValue(color);
	}
}

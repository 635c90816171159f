/*
 * Forces entities that have an undeath sense outline to appear glowing, alongside vanilla's own
 * checks.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.ui.undeath.UndeathSenseClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes entities with a private sense outline appear glowing on this client. */
@Mixin(Minecraft.class)
public abstract class UndeathSenseGlowMixin {
	/**
	 * Applies only to this client's decision, because Minecraft.shouldEntityAppearGlowing runs on
	 * the client.
	 */
	@Inject(method = "shouldEntityAppearGlowing", at = @At("RETURN"), cancellable = true)
	private void cyrivan$privateArmySense(Entity entity, CallbackInfoReturnable<Boolean> information) {
		// It only ever turns false into true, so entities that glow already are left alone and
		// nothing is made to stop glowing.
		if (!information.getReturnValue() && UndeathSenseClientState.outline(entity) != null) {
			information.setReturnValue(true);
		}
	}
}

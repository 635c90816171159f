/*
 * Freezes a client-side player who is in the End shulker morph by cancelling LivingEntity.travel
 * before any movement is applied.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.ui.end.EndFormClientState;
import com.cyrivan.game.end.EndMorphMode;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class ClientLivingEntityMovementMixin {
	
	@Inject(method = "travel", at = @At("HEAD"), cancellable = true)
	private void cyrivan$lockClientShulkerMovement(Vec3 travelVector, CallbackInfo ci) {
		LivingEntity living = (LivingEntity)(Object)this;
		if (!(living instanceof Player player)) return;
		// Skips non-player entities, the server copy, and any client player whose
		// EndFormClientState shows no active mode or a morph id other than SHULKER; all of these
		// travel normally.
		if (!living.level().isClientSide
				|| !EndFormClientState.isModeActive(player.getUUID())
				|| EndMorphMode.byId(EndFormClientState.morphId(player.getUUID())) != EndMorphMode.SHULKER) return;
		// Zeroing velocity and clearing sprint before cancelling stops leftover momentum and
		// sprint state from carrying into later ticks.
		living.setDeltaMovement(Vec3.ZERO);
		player.setSprinting(false);
		ci.cancel();
	}
	
}

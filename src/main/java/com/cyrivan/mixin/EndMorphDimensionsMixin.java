/*
 * Swaps a player's default dimensions for an End morph's size and eye height, when GodEndLogic
 * supplies them for the pose.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.end.GodEndLogic;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Replaces the pose's default dimensions, carrying the morph's eye height along with its size.
@Mixin(Player.class)
abstract class EndMorphDimensionsMixin {
	@Inject(method = "getDefaultDimensions", at = @At("RETURN"), cancellable = true)
	private void cyrivan$endPoseDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
		Player player = (Player) (Object) this;
		// Without a game profile the vanilla dimensions are kept unchanged.
		if (player.getGameProfile() == null)
			return;
		EntityDimensions d = GodEndLogic.getEndMorphDimensions(player, pose);
		// The morph size is divided by the player's scale, floored at 0.01 so a zero scale cannot
		// divide by zero. A later multiplication by that same scale then gives back the morph's
		// own size.
		if (d != null)
			cir.setReturnValue(d.withEyeHeight(GodEndLogic.getEndMorphEyeHeight(player, pose))
					.scale(1.0f / Math.max(0.01f, player.getScale())));
	}
}

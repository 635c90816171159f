/*
 * Lets a player rest beside a consecrated defender that is allied to them or, for server players,
 * one the consecration logic says should ignore them.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.world.GodConsecrationLogic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Consecrated defenders that are allied to or ignore a player do not keep that player from resting. */
@Mixin(Monster.class)
abstract class GuardianRestMixin {
    @Inject(method = "isPreventingPlayerRest", at = @At("HEAD"), cancellable = true)
    private void cyrivan$friendlyGuardiansAllowRest(Player player, CallbackInfoReturnable<Boolean> cir) {
        Monster guardian = (Monster) (Object) this;
        // Ordinary monsters keep vanilla behaviour.
        if (!GodConsecrationLogic.isConsecratedDefender(guardian)) return;

        // The ignore rule needs a ServerPlayer, so for other Player instances only the alliance
        // check can lift the block; otherwise vanilla decides.
        if (guardian.isAlliedTo(player)
                || player instanceof ServerPlayer serverPlayer
                && GodConsecrationLogic.shouldIgnoreConsecratedDefenderTarget(guardian, serverPlayer)) {
            cir.setReturnValue(false);
        }
    }
}

/*
 * Limits kill score to one award per victim life through UndeathKillCredit. A HEAD hook cancels
 * the award for victims already counted, and a RETURN hook reports each award vanilla completed.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.undeath.UndeathKillCredit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class UndeathKillScoreMixin {
    @Inject(method = "awardKillScore", at = @At("HEAD"), cancellable = true)
    private void cyrivan$oneScorePerLife(net.minecraft.world.entity.Entity entity, int score, DamageSource source, CallbackInfo ci) {
        // Cancelling at HEAD returns early, so the RETURN hook below does not run for a skipped
        // award.
        if (UndeathKillCredit.wasCounted(entity)) ci.cancel();
    }

    @Inject(method = "awardKillScore", at = @At("RETURN"))
    private void cyrivan$rememberNativeScore(net.minecraft.world.entity.Entity entity, int score, DamageSource source, CallbackInfo ci) {
        UndeathKillCredit.nativeKillScore((ServerPlayer) (Object) this, entity);
    }
}

/*
 * Applies the same one-credit-per-life rule to killedEntity: victims already counted short-circuit
 * it, and completed calls are reported to UndeathKillCredit as native kills.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.undeath.UndeathKillCredit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class UndeathKillStatMixin {
    @Inject(method = "killedEntity", at = @At("HEAD"), cancellable = true)
    private void cyrivan$oneDefeatPerLife(ServerLevel level, net.minecraft.world.entity.LivingEntity victim, CallbackInfoReturnable<Boolean> cir) {
        // The method body and the RETURN hook below are skipped, while the caller still gets true.
        if (UndeathKillCredit.wasCounted(victim)) cir.setReturnValue(true);
    }

    @Inject(method = "killedEntity", at = @At("RETURN"))
    private void cyrivan$rememberNativeCredit(ServerLevel level, net.minecraft.world.entity.LivingEntity victim, CallbackInfoReturnable<Boolean> cir) {
        UndeathKillCredit.nativeEntityKill((Player) (Object) this, victim);
    }
}

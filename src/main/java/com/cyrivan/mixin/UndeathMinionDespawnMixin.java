/*
 * Cancels the vanilla despawn check at its start, on the server only, for mobs GodCombatLogic
 * treats as undeath minions; every other mob, and any client-side copy, runs the normal check.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.player.GodCombatLogic;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class UndeathMinionDespawnMixin {
    @Inject(method = "checkDespawn", at = @At("HEAD"), cancellable = true)
    private void cyrivan$keepRaisedServants(CallbackInfo callback) {
        Mob mob = (Mob) (Object) this;
        if (!mob.level().isClientSide() && GodCombatLogic.isUndeathMinion(mob)) {
            // Raised servants never despawn naturally.
            callback.cancel();
        }
    }
}

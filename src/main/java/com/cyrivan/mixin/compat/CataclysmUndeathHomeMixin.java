/*
 * Cancels the boss's ReturnToHome method at its start whenever the mob is on the server and
 * GodCombatLogic counts it as an undeath minion.
 */
package com.cyrivan.mixin.compat;

import com.cyrivan.game.player.GodCombatLogic;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters.LLibrary_Boss_Monster", remap = false)
abstract class CataclysmUndeathHomeMixin {
    @Inject(method = "ReturnToHome", at = @At("HEAD"), cancellable = true, require = 0)
    private void cyrivan$keepServantOutOfOldArena(CallbackInfo callback) {
        Mob minion = (Mob) (Object) this;
        if (!minion.level().isClientSide() && GodCombatLogic.isUndeathMinion(minion)) callback.cancel();
    }
}

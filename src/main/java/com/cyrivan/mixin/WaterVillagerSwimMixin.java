/*
 * Makes the swim behaviour's shouldSwim check answer false for any mob that
 * WaterTerritoryVillagers says walks the seabed, before any vanilla logic runs; all other mobs
 * keep the normal answer.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.water.WaterTerritoryVillagers;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.Swim;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mobs that walk the seabed never start swimming.
 */
@Mixin(Swim.class)
public abstract class WaterVillagerSwimMixin {
    @Inject(method = "shouldSwim", at = @At("HEAD"), cancellable = true)
    private static void cyrivan$stayOnTheSeabed(
            Mob villager, CallbackInfoReturnable<Boolean> callback) {
        if (WaterTerritoryVillagers.walksSeabed(villager)) {
            callback.setReturnValue(false);
        }
    }
}

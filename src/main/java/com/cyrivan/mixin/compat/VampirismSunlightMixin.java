/*
 * Makes Vampirism's sun-damage check report no damage whenever
 * VampirismCompatibility.shelteredFromSun says the vampire player is sheltered in the given world.
 * The player is read through VampirismPlayerAccessor, so this cast only works when that accessor
 * is applied to the same object.
 */
package com.cyrivan.mixin.compat;

import com.cyrivan.game.compat.VampirismCompatibility;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "de.teamlapen.vampirism.entity.player.vampire.VampirePlayer", remap = false)
public abstract class VampirismSunlightMixin {
    @Inject(method = "isGettingSundamage(Lnet/minecraft/world/level/LevelAccessor;Z)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void cyrivan$shelterInDeathTerritory(LevelAccessor world, boolean forceRefresh, CallbackInfoReturnable<Boolean> callback) {
        Player player = ((VampirismPlayerAccessor) this).cyrivan$vampirePlayer();
        // When the player is not sheltered, the callback is left alone and the original check runs
        // with its forceRefresh argument.
        if (VampirismCompatibility.shelteredFromSun(player, world)) callback.setReturnValue(false);
    }
}

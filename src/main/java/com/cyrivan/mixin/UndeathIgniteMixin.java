/*
 * Credits a server player when an enchantment's ignite effect, used by that player, sets a mob
 * alight or lengthens its burn.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.undeath.UndeathIgnitionCredit;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.enchantment.EnchantedItemInUse;
import net.minecraft.world.item.enchantment.effects.Ignite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Ignite.class)
abstract class UndeathIgniteMixin {
    @WrapOperation(
            method = "apply",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;igniteForSeconds(F)V")
    )
    private void cyrivan$rememberEnchantedIgnition(
            Entity target,
            float seconds,
            Operation<Void> original,
            @Local(argsOnly = true) EnchantedItemInUse item
    ) {
        // Fire ticks are sampled before the original call so credit is recorded only if the
        // ignition raised them; e.g. 100 ticks before and 100 after means no record.
        int before = target.getRemainingFireTicks();
        original.call(target, seconds);
        // Targets that are not mobs, and items without a server-player owner, still ignite but
        // earn no credit.
        if (target instanceof Mob mob
                && item.owner() instanceof ServerPlayer player
                && target.getRemainingFireTicks() > before) {
            UndeathIgnitionCredit.record(mob, player);
        }
    }
}

/*
 * Tells LivingEntity that a saddle belongs in the chest equipment slot when the wearer is a player
 * in leviathan form.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.water.form.WaterFormLogic;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LeviathanSaddleEquipmentMixin {
    @Inject(method = "getEquipmentSlotForItem", at = @At("HEAD"), cancellable = true)
    private void cyrivan$routeSaddleToChest(ItemStack stack, CallbackInfoReturnable<EquipmentSlot> callback) {
        // Saddles for non-players, or for players not in leviathan form, fall through to the
        // normal slot choice.
        if (stack.is(Items.SADDLE)
                && (Object) this instanceof Player player
                && WaterFormLogic.isLeviathan(player)) {
            callback.setReturnValue(EquipmentSlot.CHEST);
        }
    }
}

/*
 * Hooks base entity behaviour for several mod systems. Fire-tick changes are reported to the
 * ignition-credit tracker before they are written, and items spawned by living entities go to the
 * table-drop marker. Pushes can be vetoed for leviathan clinging, and leviathan part ids are
 * renumbered after each id change. A water-bubble soak makes the four water checks report true.
 * Each hook only adds work or short-circuits; when its helper declines, the vanilla method runs
 * unchanged.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.undeath.UndeathIgnitionCredit;
import com.cyrivan.game.undeath.UndeathSummonAllegiance;
import com.cyrivan.game.water.bubble.WaterBubbleSnakeLogic;
import com.cyrivan.game.water.form.LeviathanMultipartPlayer;
import com.cyrivan.game.water.form.WaterLeviathanClingCollision;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityMixin {
    /**
     * Runs at HEAD so the helper sees the entity's current fire count alongside the new one before
     * it is written.
     */
    @Inject(method = "setRemainingFireTicks", at = @At("HEAD"))
    private void cyrivan$clearReplacedIgnition(int remainingFireTicks, CallbackInfo ci) {
        UndeathIgnitionCredit.clearIfReplaced((Entity) (Object) this, remainingFireTicks);
    }

    /**
     * Marks each item a living victim spawns during its own foreign loot-table roll as a table drop.
     */
    @Inject(method = "spawnAtLocation(Lnet/minecraft/world/item/ItemStack;F)Lnet/minecraft/world/entity/item/ItemEntity;", at = @At("RETURN"))
    private void cyrivan$markLootTableDrop(ItemStack stack, float offsetY, CallbackInfoReturnable<ItemEntity> cir) {
        // Runs at RETURN so the marker receives the spawned item entity; spawners that are not
        // living entities are ignored.
        if ((Object) this instanceof LivingEntity victim) UndeathSummonAllegiance.markTableDrop(victim, cir.getReturnValue());
    }

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void cyrivan$avoidClingPush(Entity movedEntity, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole push, so this collision moves neither entity.
        if (WaterLeviathanClingCollision.suppressPush((Entity) (Object) this, movedEntity)) ci.cancel();
    }

    /**
     * Keeps the leviathan part ids following the player's id whenever it is assigned.
     */
    @Inject(method = "setId", at = @At("TAIL"))
    private void cyrivan$assignMultipartPlayerIds(int id, CallbackInfo ci) {
        // Runs after the new id is stored; only entities implementing LeviathanMultipartPlayer are
        // renumbered.
        if ((Object) this instanceof LeviathanMultipartPlayer part) {
            part.cyrivan$assignLeviathanPartIds(id);
        }
    }

    /* Entities soaked by a water bubble snake count as being in water for these checks. */

    @Inject(method = "isInWater", at = @At("HEAD"), cancellable = true)
    private void cyrivan$reportSnakeSoakAsWater(CallbackInfoReturnable<Boolean> cir) {
        // A soaked entity short-circuits to true; otherwise the vanilla check runs, so real water
        // and rain still count as before.
        if (WaterBubbleSnakeLogic.isSoaked((Entity) (Object) this)) cir.setReturnValue(true);
    }

    @Inject(method = "isInWaterOrRain", at = @At("HEAD"), cancellable = true)
    private void cyrivan$reportSnakeSoakAsWaterOrRain(CallbackInfoReturnable<Boolean> cir) {
        if (WaterBubbleSnakeLogic.isSoaked((Entity) (Object) this)) cir.setReturnValue(true);
    }

    @Inject(method = "isInWaterRainOrBubble", at = @At("HEAD"), cancellable = true)
    private void cyrivan$reportSnakeSoakAsWaterRainOrBubble(CallbackInfoReturnable<Boolean> cir) {
        if (WaterBubbleSnakeLogic.isSoaked((Entity) (Object) this)) cir.setReturnValue(true);
    }

    @Inject(method = "isInWaterOrBubble", at = @At("HEAD"), cancellable = true)
    private void cyrivan$reportSnakeSoakAsWaterOrBubble(CallbackInfoReturnable<Boolean> cir) {
        if (WaterBubbleSnakeLogic.isSoaked((Entity) (Object) this)) cir.setReturnValue(true);
    }
}

/*
 * Adds two behaviours to LivingEntity. After each base tick, it passes the entity and its water
 * sensitivity to WaterBubbleSnakeLogic. At the start of travel, it stops all movement for entities
 * that GodEvents says must have their shulker movement locked.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.GodEvents;
import com.cyrivan.game.water.bubble.WaterBubbleSnakeLogic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin extends Entity {
    protected LivingEntityMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    // After each base tick, lets snake-soaked entities feel water according to their sensitivity.
    @Inject(method = "baseTick", at = @At("TAIL"))
    private void cyrivan$applySnakeSoakWaterSensitivity(CallbackInfo callback) {
        WaterBubbleSnakeLogic.tickWaterSensitivity(
                (LivingEntity) (Object) this,
                ((LivingEntity) (Object) this).isSensitiveToWater()
        );
    }

    /**
     * Checked at the start of every travel call. Unlocked entities move as usual.
     */
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void cyrivan$lockServerShulkerMovement(Vec3 vec3, CallbackInfo callback) {
        if (!GodEvents.shouldLockShulkerMovement(this)) {
            return;
        }

        LivingEntity entity = (LivingEntity) (Object) this;
        // Velocity is zeroed before travel is cancelled, so any stored momentum cannot move the
        // entity on a later tick.
        entity.setDeltaMovement(Vec3.ZERO);
        // Sprinting is switched off for players so they do not keep a sprinting state while they
        // cannot move.
        if (entity instanceof Player player) {
            player.setSprinting(false);
        }
        // Cancelling skips the whole vanilla travel step for this tick.
        callback.cancel();
    }
}

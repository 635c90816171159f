/*
 * Keeps wardens from targeting anything UndeathWardenLogic marks as ignored: the targeting check
 * answers false for such entities, attack-target assignment is skipped, and each server AI step
 * first clears friendly memories. Every target set through setTarget is also passed to
 * UndeathWardenLogic.commandTarget. The class extends Monster so it can override setTarget, and
 * its constructor exists only because that superclass requires one.
 */
package com.cyrivan.mixin;

import com.cyrivan.game.undeath.UndeathWardenLogic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Warden.class)
public abstract class UndeathWardenMixin extends Monster {
    protected UndeathWardenMixin(EntityType<? extends Monster> type,
            Level level) {
        super(type, level);
    }

    /**
     * Answering false at the head skips the vanilla checks entirely for ignored candidates; all
     * other candidates get the normal verdict.
     */
    @Inject(method = "canTargetEntity", at = @At("HEAD"), cancellable = true)
    private void cyrivan$excludeFriends(
            Entity candidate, CallbackInfoReturnable<Boolean> callback) {
        if (UndeathWardenLogic.ignoresTarget((Warden) (Object) this,
                candidate)) {
            callback.setReturnValue(false);
        }
    }

    /**
     * Cancelling skips the whole vanilla assignment, so the warden keeps whatever attack target it
     * already had.
     */
    @Inject(method = "setAttackTarget", at = @At("HEAD"), cancellable = true)
    private void cyrivan$excludeFriendlyRetaliation(
            LivingEntity candidate, CallbackInfo callback) {
        if (UndeathWardenLogic.ignoresTarget((Warden) (Object) this,
                candidate)) {
            callback.cancel();
        }
    }

    /**
     * Runs before the rest of the vanilla server AI step, so memories of ignored entities are
     * already gone when that step uses them.
     */
    @Inject(method = "customServerAiStep", at = @At("HEAD"))
    private void cyrivan$forgetFriendlyTargets(CallbackInfo callback) {
        UndeathWardenLogic.clearFriendlyMemories((Warden) (Object) this);
    }

    @Override
    public void setTarget(LivingEntity candidate) {
        super.setTarget(candidate);
        // Reads the target back after vanilla has stored it, so commandTarget receives what was
        // actually kept, possibly null, rather than the raw argument.
        UndeathWardenLogic.commandTarget((Warden) (Object) this,
                super.getTarget());
    }
}

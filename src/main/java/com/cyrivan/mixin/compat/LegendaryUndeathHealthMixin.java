/*
 * Changes a boss base class for mobs that GodCombatLogic marks as undeath minions, and only on the
 * server. When such a mob is added to a level, its spawn anchor moves to where it stands. On every
 * tick, its inactivity and return-to-spawn counters are reset before the original tick runs. Its
 * setHealth call is replaced: the health is clamped, the boss's damage tally is kept at max health
 * minus the new health, and the value is written straight into the entity's synced health data.
 */
package com.cyrivan.mixin.compat;

import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.mixin.LivingEntityCombatAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.miauczel.legendary_monsters.entity.AnimatedMonster.OriginClasses.IAnimatedBoss", remap = false)
abstract class LegendaryUndeathHealthMixin {
    @Shadow(remap = false) float totalDamageTaken;
    @Shadow(remap = false) private boolean loadedFromNBT;
    @Shadow(remap = false) public int inActiveTicks;
    @Shadow(remap = false) public int return_to_spawn_ticks;
    @Shadow(remap = false) @Final public int INACTIVE_TICKS;
    @Shadow(remap = false) @Final public int RETURN_TO_SPAWN_TICKS;

    @Shadow(remap = false) public abstract void setSpawnBlockPos(BlockPos pos);

    @Inject(method = "onAddedToLevel", at = @At("RETURN"), remap = false)
    private void cyrivan$servantSpawnAnchor(CallbackInfo callback) {
        Mob minion = (Mob) (Object) this;
        // The anchor is set after the original onAddedToLevel returns, so it overrides whatever
        // position that method stored.
        if (!minion.level().isClientSide() && GodCombatLogic.isUndeathMinion(minion)) setSpawnBlockPos(minion.blockPosition());
    }

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void cyrivan$noArenaResetForServants(CallbackInfo callback) {
        Mob minion = (Mob) (Object) this;
        if (!minion.level().isClientSide() && GodCombatLogic.isUndeathMinion(minion)) {
            // Both counters go back to their final constants at the start of every tick, so each
            // tick begins with them at those values.
            inActiveTicks = INACTIVE_TICKS;
            return_to_spawn_ticks = RETURN_TO_SPAWN_TICKS;
        }
    }

    @Inject(method = "setHealth(F)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void cyrivan$restoreServantHealth(float health, CallbackInfo callback) {
        Mob minion = (Mob) (Object) this;
        // NaN or infinite health skips this branch, and the original setHealth runs unchanged.
        if (!minion.level().isClientSide() && GodCombatLogic.isUndeathMinion(minion) && Float.isFinite(health)) {
            // Example: with max health 40, a request of 55 becomes 40 with damage taken 0. A
            // request of 12 gives damage taken 28.
            float target = Mth.clamp(health, 0.0F, minion.getMaxHealth());
            totalDamageTaken = Math.max(0.0F, minion.getMaxHealth() - target);
            loadedFromNBT = false;
            // The health value is written through the LivingEntity accessor because the original
            // method body is cancelled just below.
            minion.getEntityData().set(LivingEntityCombatAccessor.cyrivan$healthData(), target);
            callback.cancel();
        }
    }
}

/*
 * Applies Undeath allegiance to a Warden through its brain memories and anger.
 * clearFriendlyMemories erases attack and roar memories and anger aimed at ignored targets, and
 * keeps a dig cooldown on minion wardens. commandTarget raises anger at an ordered target and
 * makes it the attack target. Both methods do nothing for a warden with no stored owner.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.game.player.GodCombatLogic;

import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.warden.AngerLevel;
import net.minecraft.world.entity.monster.warden.Warden;

/** Warden hostility and anger governed by its Undeath owner. */
public final class UndeathWardenLogic {
    private UndeathWardenLogic() {}
    public static boolean friendly(Warden warden, Entity target) {
        return target instanceof LivingEntity living
                && UndeathSummonAllegiance.friendly(UndeathSummonAllegiance.storedOwner(warden), living);
    }

    public static boolean ignoresTarget(Warden warden, Entity target) {
        return UndeathAllegianceLogic.ignoresTarget(warden, target);
    }

    /** Drops attack, roar and anger memories aimed at targets the warden must ignore. */
    public static void clearFriendlyMemories(Warden warden) {
        if (UndeathSummonAllegiance.storedOwner(warden) == null) return;
        // Minion wardens keep a dig cooldown so they never burrow away
        if (GodCombatLogic.isUndeathMinion(warden)
                && (warden.tickCount % 20 == 0 || !warden.getBrain().hasMemoryValue(MemoryModuleType.DIG_COOLDOWN)))
            warden.getBrain().setMemoryWithExpiry(MemoryModuleType.DIG_COOLDOWN, Unit.INSTANCE, 1200L);
        clearFriendlyMemory(warden, MemoryModuleType.ATTACK_TARGET);
        clearFriendlyMemory(warden, MemoryModuleType.ROAR_TARGET);
        // Anger at an ignored entity is cleared even when that entity is not held as an attack or
        // roar target.
        warden.getEntityAngryAt().filter(target -> ignoresTarget(warden, target))
                .ifPresent(warden::clearAnger);
    }

    private static void clearFriendlyMemory(Warden warden,
            MemoryModuleType<LivingEntity> type) {
        // Clears anger at the target along with the memory, so anger does not remain pointed at
        // it.
        warden.getBrain().getMemory(type).filter(target -> ignoresTarget(warden, target))
                .ifPresent(target -> {
                    warden.clearAnger(target);
                    warden.getBrain().eraseMemory(type);
                });
    }

    /** Turns the warden on the commanded target, or clears its attack memories if none is valid. */
    public static void commandTarget(Warden warden, LivingEntity target) {
        if (UndeathSummonAllegiance.storedOwner(warden) == null) return;
        if (target == null || !warden.canTargetEntity(target)) {
            warden.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            warden.getBrain().eraseMemory(MemoryModuleType.ROAR_TARGET);
            return;
        }
        boolean changed = warden.getTarget() != target;
        // An anger value of ANGRY's minimum plus 20 puts the warden above the angry threshold.
        // Anger is raised only for a new target or a calm warden, and setAttackTarget is called
        // only when the target changes.
        if (changed || !warden.getAngerLevel().isAngry())
            warden.increaseAngerAt(target, AngerLevel.ANGRY.getMinimumAnger() + 20, false);
        if (changed) warden.setAttackTarget(target);
    }
}

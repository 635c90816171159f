/*
 * Decides which entities a summoned undead mob must leave alone and scrubs such targets from its
 * state. friendly defers to UndeathSummonAllegiance with the mob's stored owner. ignoresTarget
 * also covers dead, dying and corpse entities for owned mobs. clearFriendlyTargets applies that
 * test to the vanilla target, the last attacker, brain memories and neutral-mob anger.
 */
package com.cyrivan.game.undeath;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public final class UndeathAllegianceLogic {
  private UndeathAllegianceLogic() {
  }

  public static boolean friendly(Entity attacker, Entity candidate) {
    // Only mobs count as attackers. The stored owner is passed on as is, even when null.
    return attacker instanceof Mob && candidate instanceof LivingEntity target
        && UndeathSummonAllegiance.friendly(UndeathSummonAllegiance.storedOwner(attacker), target);
  }

  public static boolean ignoresTarget(Entity attacker, Entity candidate) {
    if (friendly(attacker, candidate)) return true;
    // Unowned mobs keep normal targeting of dead or corpse entities.
    if (!(attacker instanceof Mob) || UndeathSummonAllegiance.storedOwner(attacker) == null) return false;
    return candidate instanceof LivingEntity target
        && (!target.isAlive() || target.isDeadOrDying() || GodUndeathLogic.isUndeathCorpse(target));
  }

  public static void clearFriendlyTargets(Mob mob) {
    UUID owner = UndeathSummonAllegiance.storedOwner(mob);
    // Needs a stored owner and a server level, because the anger memories hold UUIDs that must be
    // resolved through the level.
    if (owner == null || !(mob.level() instanceof ServerLevel world)) return;
    if (ignoresTarget(mob, mob.getTarget())) {
      // Clearing only the target would leave the mob chasing, so navigation and the aggressive
      // flag are reset as well.
      mob.setTarget(null);
      mob.getNavigation().stop();
      mob.setAggressive(false);
    }
    if (ignoresTarget(mob, mob.getLastHurtByMob())) mob.setLastHurtByMob(null);
    clearMemory(mob, MemoryModuleType.ATTACK_TARGET);
    clearMemory(mob, MemoryModuleType.ROAR_TARGET);
    clearMemory(mob, MemoryModuleType.HURT_BY_ENTITY);

    var brain = mob.getBrain();
    // The owner's UUID is always dropped, even when the owner is not loaded. Any other UUID is
    // resolved and then tested.
    if (brain.checkMemory(MemoryModuleType.ANGRY_AT, MemoryStatus.VALUE_PRESENT)
        && ignoredTargetId(world, mob, owner, brain.getMemory(MemoryModuleType.ANGRY_AT).orElse(null))) {
      brain.eraseMemory(MemoryModuleType.ANGRY_AT);
    }
    if (brain.checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.VALUE_PRESENT)
        && brain.getMemory(MemoryModuleType.WALK_TARGET)
            .filter(walk -> walk.getTarget() instanceof EntityTracker tracker && ignoresTarget(mob, tracker.getEntity()))
            .isPresent()) {
      brain.eraseMemory(MemoryModuleType.WALK_TARGET);
      mob.getNavigation().stop();
    }
    if (brain.checkMemory(MemoryModuleType.LOOK_TARGET, MemoryStatus.VALUE_PRESENT)
        && brain.getMemory(MemoryModuleType.LOOK_TARGET)
            .filter(look -> look instanceof EntityTracker tracker && ignoresTarget(mob, tracker.getEntity()))
            .isPresent()) {
      brain.eraseMemory(MemoryModuleType.LOOK_TARGET);
    }
    // Neutral mobs keep their anger outside the brain, so both the anger target and the remaining
    // time are cleared.
    if (mob instanceof NeutralMob neutral && ignoredTargetId(world, mob, owner, neutral.getPersistentAngerTarget())) {
      neutral.setPersistentAngerTarget(null);
      neutral.setRemainingPersistentAngerTime(0);
    }
  }

  private static void clearMemory(Mob mob, MemoryModuleType<LivingEntity> memory) {
    var brain = mob.getBrain();
    if (brain.checkMemory(memory, MemoryStatus.VALUE_PRESENT)
        && brain.getMemory(memory).filter(target -> ignoresTarget(mob, target)).isPresent()) {
      brain.eraseMemory(memory);
    }
  }

  private static boolean ignoredTargetId(ServerLevel world, Mob mob, UUID owner, UUID targetId) {
    // A non-owner UUID that does not resolve to a loaded entity becomes null and is kept.
    return targetId != null && (owner.equals(targetId) || ignoresTarget(mob, world.getEntity(targetId)));
  }
}

/*
 * Drives an owned minion around the owner's saved guard point. Each call first checks the stored
 * point: it must exist, be in this dimension, and be in a loaded chunk. The call then drops a
 * target that is invalid or too far away. It looks for a new one, first from the territory's
 * shared threat and then by scanning near the post. Finally it attacks, walks back into formation,
 * or stands still. No state is kept here between calls: the target lives on the minion and the
 * post lives in saved data.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.player.GodCombatLogic;

import java.util.ArrayList;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class UndeathGuardPointLogic {
    /**
     * A new target must be within 12 blocks of the post, but a current one is kept until it leaves
     * the 16-block PURSUIT_RADIUS. This gap stops the minion switching targets at the edge.
     */
    public static final double ACQUIRE_RADIUS = 12.0;
    public static final double PURSUIT_RADIUS = 16.0;

    private UndeathGuardPointLogic() {}

    /**
     * Compares squared distances, so a radius of 3 is checked as at most 9.
     */
    public static boolean withinPost(Vec3 post, Vec3 position, double radius) {
        return position.distanceToSqr(post) <= radius * radius;
    }

    public static void drive(ServerLevel level, ServerPlayer owner, Mob minion) {
        GlobalPos state = CyriVanSavedData.get(level).getUndeathGuardPoint(owner.getUUID()).orElse(null);
        // Without a usable post the minion loses its target and its path, so it idles instead of
        // guarding a point in another dimension or in an unloaded area.
        if (state == null || !state.dimension().equals(level.dimension()) || !level.hasChunkAt(state.pos())) {
            clearTarget(minion);
            stop(minion);
            return;
        }

        Vec3 post = Vec3.atBottomCenterOf(state.pos());
        // The minion is returning once it is past 16 blocks, for example 17 blocks away, since 289
        // > 256. While returning it neither keeps nor acquires targets.
        boolean returning = !withinPost(post, minion.position(), PURSUIT_RADIUS);
        LivingEntity target = minion.getTarget();
        if (returning || !validTarget(owner, minion, target, post, PURSUIT_RADIUS)) {
            // The path is cut only when a chase is being dropped. A minion already walking home
            // keeps its current path.
            if (target != null) stop(minion);
            clearTarget(minion);
            target = null;
        }

        // Scans are throttled by UndeathMinionTargetPolicy.shouldScan with an interval argument of
        // 10. The shared threat is tried before any area scan.
        if (!returning && target == null && UndeathMinionTargetPolicy.shouldScan(minion.getUUID(), minion.tickCount, 10)) {
            LivingEntity shared = DeathTerritoryLogic.sharedThreat(minion);
            if (validTarget(owner, minion, shared, post, ACQUIRE_RADIUS)) target = shared;
        }

        if (!returning && target == null && UndeathMinionTargetPolicy.shouldScan(minion.getUUID(), minion.tickCount, 10)) {
            var candidates = new ArrayList<LivingEntity>();
            // The box is centred on the post, not on the minion, and spans 24 blocks per side. The
            // predicate then narrows it to the 12-block sphere and to entities in line of sight,
            // collecting at most 64.
            level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                    new AABB(post, post).inflate(ACQUIRE_RADIUS),
                    entity -> validTarget(owner, minion, entity, post, ACQUIRE_RADIUS) && minion.hasLineOfSight(entity),
                    candidates, 64);
            // The nearest candidate is picked by squared distance to the minion, not to the post.
            double nearest = Double.MAX_VALUE;
            for (LivingEntity candidate : candidates) {
                double distance = minion.distanceToSqr(candidate);
                if (distance < nearest) { nearest = distance; target = candidate; }
            }
        }

        if (target != null) {
            GodUndeathLogic.focusUndeathMinionOnTarget(minion, target, 1.15);
        } else if (!withinPost(post, minion.position(), 3.0)) {
            // The walk is re-issued only on every tenth tick, not each call.
            if (minion.tickCount % 10 == 0) {
                Vec3 formation = GodUndeathLogic.getUndeathFormationPosition(post, minion, 2.2);
                // The walk target memory is written only for brains that register it. Navigation
                // is driven directly in every case.
                if (minion.getBrain().checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED))
                    minion.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(formation, 1.1F, 1));
                minion.getNavigation().moveTo(formation.x, formation.y, formation.z, 1.1);
            }
        } else {
            stop(minion);
        }
    }

    /**
     * A target must be attackable, and for a Warden it must also be one the Warden can target. It
     * must count as a threat, stand within the given radius of the post, and pass the shared
     * minion-target check with a 32.0 range.
     */
    private static boolean validTarget(ServerPlayer owner, Mob minion, LivingEntity target, Vec3 post, double radius) {
        return target != null && !target.isInvulnerable() && minion.canAttack(target)
                && (!(minion instanceof Warden warden) || warden.canTargetEntity(target))
                && threat(owner, minion, target) && withinPost(post, target.position(), radius)
                && GodCombatLogic.isValidUndeathMinionTarget(owner, minion, minion, target, 32.0);
    }

    /**
     * A threat is any Enemy, any player, whatever last hurt the minion or the owner, or a mob
     * currently targeting the owner or one of the owner's minions.
     */
    private static boolean threat(ServerPlayer owner, Mob minion, LivingEntity target) {
        return target instanceof Enemy || target instanceof Player
                || target == minion.getLastHurtByMob() || target == owner.getLastHurtByMob()
                || target instanceof Mob mob && (mob.getTarget() == owner
                || mob.getTarget() instanceof Mob ally && GodCombatLogic.isOwnedUndeathMinion(owner, ally));
    }

    /**
     * Clears every place a target can live: Warden anger, the mob's target, the brain's attack,
     * roar, hurt-by and anger memories, and neutral-mob persistent anger. This keeps the old
     * target from coming back from one of those sources.
     */
    private static void clearTarget(Mob minion) {
        if (minion instanceof Warden warden) {
            warden.getEntityAngryAt().ifPresent(warden::clearAnger);
        }
        minion.setTarget(null);
        Brain<?> brain = minion.getBrain();
        brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        brain.eraseMemory(MemoryModuleType.ROAR_TARGET);
        brain.eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
        brain.eraseMemory(MemoryModuleType.ANGRY_AT);
        if (minion instanceof NeutralMob neutral) {
            neutral.setPersistentAngerTarget(null);
            neutral.setRemainingPersistentAngerTime(0);
        }
    }

    private static void stop(Mob minion) {
        minion.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        minion.getNavigation().stop();
    }
}

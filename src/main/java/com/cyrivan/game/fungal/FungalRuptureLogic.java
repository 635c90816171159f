/*
 * Detonates a cordyceps host. The host takes a blast scaled to its max health, and nearby harmable
 * entities take falloff damage, knockback and infection. The core site is picked from the host's
 * position before any damage and is rechecked by plantCore after the blast. A core is planted only
 * if the host ended up dead or dying, and the caster gets a message either way. Sites claimed in
 * FungalColonyCoreIndex within CORE_SPACING are refused, and each new core is registered there.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.block.fungal.FungalBiomassBlock;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/** Cordyceps rupture: a blast around the host that may plant a colony core where it burst. */
final class FungalRuptureLogic {

    /**
     * Used as a radius: victims are gathered within 6 blocks of the centre, and damage falls to
     * zero at 6.
     */
    private static final double DIAMETER = 6.0D;
    private static final int CORE_SPACING = 12;
    private static final int TARGET_LIMIT = 64;

    private FungalRuptureLogic() {
    }

    static void burst(ServerPlayer caster, LivingEntity host) {
        ServerLevel level = caster.serverLevel();
        if (host.level() != level || !FungalCordycepsLogic.mayHarm(caster, host)) {
            return;
        }
        // The blast centre sits at half the host's height, capped at one block up.
        Vec3 center = host.position().add(0, Math.min(1.0D, host.getBbHeight() * 0.5D), 0);
        BlockPos origin = host.blockPosition();
        // Picked before the host is hurt, so the site follows where the host stood when it burst.
        BlockPos site = coreSite(caster, origin);
        int food = Math.max(4, GodFungalLogic.calculateDominanceBiomass(level, host));
        DamageSource source = level.damageSources().explosion(host, caster);
        FungalInfectionGrowthLogic.burnOut(host);
        // The host takes at least blastDamage(1.0), which is 32.25, or four times its max health
        // capped at 4096. A host with 20 max health takes 80.
        host.hurt(source, Math.max(blastDamage(1.0D), Math.min(4096.0F, host.getMaxHealth() * 4.0F)));

        ArrayList<LivingEntity> victims = new ArrayList<>();
        // The box reaches 6 blocks along each axis and collects at most TARGET_LIMIT entities; the
        // loop below drops those at 6 blocks or farther from the centre.
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), new AABB(center, center).inflate(DIAMETER),
                target -> target != host && FungalCordycepsLogic.mayHarm(caster, target)
                        && !GodFungalLogic.isFungalAlly(level, target) && !GodUndeathLogic.isUndeathCorpse(target),
                victims, TARGET_LIMIT);
        for (LivingEntity target : victims) {
            double distance = target.distanceToSqr(center);
            if (distance >= DIAMETER * DIAMETER
                    || !level.hasChunksAt(BlockPos.containing(center), target.blockPosition())) {
                continue;
            }
            // Damage scales with closeness and with how much of the target the centre can see.
            // Example: a fully visible target 3 blocks away gets impact 0.5, and blastDamage gives
            // 12.
            double impact = (1.0D - Math.sqrt(distance) / DIAMETER) * Explosion.getSeenPercent(center, target);
            if (impact <= 0.0D || !target.hurt(source, blastDamage(impact))) {
                continue;
            }
            // Only targets that took damage and survived are infected; knockback still applies to
            // targets the blast killed.
            if (target.isAlive()) {
                GodFungalLogic.infectFromCordyceps(caster, target);
            }
            Vec3 direction = target.getEyePosition().subtract(center).normalize();
            target.push(direction.x * impact * 0.75D, direction.y * impact * 0.75D, direction.z * impact * 0.75D);
            // Marking the target hurt makes the server send its new velocity, so the client sees
            // the push.
            target.hurtMarked = true;
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z,
                1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                center.x, center.y, center.z, 55, 1.6, 0.7, 1.6, 0.06);
        level.playSound(null, origin, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.3F, 0.8F);

        // A core needs the host dead or dying, a site from coreSite and a successful placement;
        // anything else reports no_core.
        if (!host.isDeadOrDying() || site == null || !plantCore(caster, site, food)) {
            message(caster, "no_core");
            return;
        }
        message(caster, "core");
    }

    static float blastDamage(double impact) {
        // The raw value is truncated to an int before scaling. Example: impact 1 gives
        // (1+1)*0.5*42+1 = 43, and 43 times 0.75 is 32.25.
        return 0.75F * (int) ((impact * impact + impact) * 0.5D * 7.0D * DIAMETER + 1.0D);
    }

    private static BlockPos coreSite(ServerPlayer caster, BlockPos origin) {
        ServerLevel level = caster.serverLevel();
        // There is no site when mob griefing is off or a core already claims the origin. Otherwise
        // the origin is used, or else the first nearby cell within Manhattan distance 2 that
        // passes canPlantAt.
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                || FungalColonyCoreIndex.isClaimed(level, origin, CORE_SPACING)) {
            return null;
        }
        if (canPlantAt(caster, origin)) {
            return origin;
        }
        for (BlockPos candidate : BlockPos.withinManhattan(origin, 2, 2, 2)) {
            if (candidate.distManhattan(origin) <= 2 && canPlantAt(caster, candidate)) {
                // The iterator reuses one mutable position, so the chosen cell is copied.
                return candidate.immutable();
            }
        }
        return null;
    }

    private static boolean canPlantAt(ServerPlayer caster, BlockPos pos) {
        ServerLevel level = caster.serverLevel();
        BlockPos support = pos.below();
        return level.isLoaded(pos) && level.isLoaded(support)
                && level.getWorldBorder().isWithinBounds(pos)
                && level.mayInteract(caster, pos) && level.mayInteract(caster, support)
                && level.getBlockState(pos).isAir() && level.getFluidState(pos).isEmpty()
                && level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)
                && !FungalColonyCoreIndex.isClaimed(level, pos, CORE_SPACING);
    }

    private static boolean plantCore(ServerPlayer caster, BlockPos pos, int food) {
        if (!canPlantAt(caster, pos)) {
            return false;
        }
        ServerLevel level = caster.serverLevel();
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        BlockState state = GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState()
                .setValue(FungalBiomassBlock.FACE, Direction.UP);
        // Only clients are notified here; neighbours are updated after the block entity is
        // configured.
        if (!level.setBlock(pos, state, Block.UPDATE_CLIENTS)) {
            return false;
        }
        // A cancelled place event, or a missing biomass block entity, rolls the cell back to the
        // snapshot.
        if (EventHooks.onBlockPlace(caster, snapshot, Direction.UP)
                || !(level.getBlockEntity(pos) instanceof FungalBiomassBlockEntity core)) {
            snapshot.restore();
            return false;
        }
        core.setBodyAttachment(Direction.DOWN);
        core.setBiomass(food);
        // Toggling only when it is off ensures expansion mode ends up on.
        if (!core.isExpansionMode()) {
            core.toggleExpansionMode();
        }
        // Budding is held off for 1200 game ticks after planting.
        core.deferCoreBudding(level.getGameTime() + 1_200L);
        FungalColonyCoreIndex.markLoaded(level, pos);
        level.updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    private static void message(ServerPlayer player, String suffix) {
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.cordyceps." + suffix));
    }
}

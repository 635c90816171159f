/*
 * Runs a two-block snare plant that grabs the nearest enemy, pins it at the snare for a hold
 * period, then flings it away in a random horizontal direction. A player places it through place,
 * which writes both blocks and records the trap in world data. process is then called for each
 * trap and handles regrowth, holding, release and target scanning. It measures cooldown and
 * release against server tick values stored on the trap. handleBreak either drops the trap record
 * or only delays regrowth, depending on who broke it. Traps are keyed by their lower block, so
 * base maps an upper-half position down to it.
 */
package com.cyrivan.game.plant.snare;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.game.plant.vine.PlantVineLifecycle;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.world.GodEntityPresenceIndex;
import com.cyrivan.registry.GodBlocks;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PlantSnareLifecycle {
    private PlantSnareLifecycle() {
    }

    /**
     * The snare fills two blocks, so the support must be a valid vine support and both the base
     * and the block above it must be replaceable.
     */
    public static boolean canPlace(ServerLevel level, BlockPos support, BlockPos base) {
        return PlantVineLifecycle.isValidSupport(level.getBlockState(support))
            && level.getBlockState(base).canBeReplaced()
            && level.getBlockState(base.above()).canBeReplaced();
    }

    public static int place(ServerPlayer player, ServerLevel level, BlockHitResult hitResult) {
        // The clicked block acts as the support and the snare grows on top of it; the method
        // returns 1 on success and 0 when placement is refused.
        BlockPos base = hitResult.getBlockPos().above();
        if (!canPlace(level, hitResult.getBlockPos(), base)) {
            return 0;
        }
        placeBlocks(level, base);
        CyriVanWorldData.get(level).addPlantSnare(player.getUUID(), GodType.PLANT, level.dimension(), base);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.plant_snare"));
        return 1;
    }

    /**
     * Returns whether this call changed the trap or its blocks; for removal it passes through
     * removePlantSnare's result. allowTargetScan lets the caller skip the entity search while
     * captures and regrowth still advance.
     */
    public static boolean process(ServerLevel level, CyriVanWorldData worldData, CyriVanWorldData.PlantSnareTrap trap, boolean allowTargetScan) {
        MinecraftServer server = level.getServer();
        // A trap with either half missing regrows once its cooldown has passed and space allows.
        // The fresh cooldown set here keeps the regrown snare from capturing until it expires.
        if (!isPresent(level, trap.base())) {
            if (server.getTickCount() >= trap.cooldownTick() && canPlace(level, trap.base().below(), trap.base())) {
                placeBlocks(level, trap.base());
                trap.setCapturedEntityId(null);
                trap.setReleaseTick(0L);
                trap.setCooldownTick(server.getTickCount() + GodTuning.plantSnareCooldownTicks());
                return true;
            }
            // Without a valid support below, the trap can never regrow, so its record is removed;
            // otherwise it just waits.
            if (!PlantVineLifecycle.isValidSupport(level.getBlockState(trap.base().below()))) {
                return worldData.removePlantSnare(trap.dimension(), trap.base());
            }
            return false;
        }

        if (trap.capturedEntityId() != null) {
            Entity captured = level.getEntity(trap.capturedEntityId());
            if (captured instanceof LivingEntity livingEntity && livingEntity.isAlive()) {
                Vec3 snareCenter = Vec3.atCenterOf(trap.base()).add(0.0, 0.15, 0.0);
                // Until releaseTick, the victim is moved back to the snare and its velocity zeroed
                // on every call; hurtMarked makes the server send the velocity change to clients.
                if (server.getTickCount() < trap.releaseTick()) {
                    livingEntity.teleportTo(snareCenter.x, trap.base().getY(), snareCenter.z);
                    livingEntity.setDeltaMovement(Vec3.ZERO);
                    livingEntity.hurtMarked = true;
                    return false;
                }
                float releaseAngle = trap.releaseAngle();
                // The stored angle picks the fling direction, for example angle 0 gives (1, 0.22,
                // 0) scaled by 0.9, which is (0.9, 0.198, 0).
                livingEntity.setDeltaMovement(new Vec3(Math.cos(releaseAngle), 0.22, Math.sin(releaseAngle)).scale(0.9));
                livingEntity.hurtMarked = true;
                trap.setCapturedEntityId(null);
                trap.setCooldownTick(server.getTickCount() + GodTuning.plantSnareCooldownTicks());
                return true;
            }

            // The captured entity is gone, dead or not living, so the capture is cleared without
            // starting a cooldown and the trap may scan again on a later call.
            trap.setCapturedEntityId(null);
            return true;
        }

        if (!allowTargetScan || server.getTickCount() < trap.cooldownTick()) {
            return false;
        }

        // The box is the base block widened by the range horizontally and by 1 vertically, then
        // stretched one more block up; for a base at y=64 it spans y 63 to 67.
        AABB searchBox = new AABB(trap.base()).inflate(GodTuning.plantSnareRange(), 1.0, GodTuning.plantSnareRange()).expandTowards(0.0, 1.0, 0.0);
        LivingEntity target = GodEntityPresenceIndex.queryLivingEntities(level, searchBox, living -> isEnemy(trap, living)).stream()
            .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(Vec3.atCenterOf(trap.base()))))
            .orElse(null);
        if (target == null) {
            return false;
        }

        Vec3 snareCenter = Vec3.atCenterOf(trap.base()).add(0.0, 0.15, 0.0);
        // A mob serving as an undeath possession host is freed from that possession before it is
        // captured.
        if (target instanceof Mob mob) {
            GodUndeathLogic.releaseUndeathPossessionForHost(mob.getUUID(), server);
        }
        target.teleportTo(snareCenter.x, trap.base().getY(), snareCenter.z);
        target.setDeltaMovement(Vec3.ZERO);
        target.hurtMarked = true;
        trap.setCapturedEntityId(target.getUUID());
        trap.setReleaseTick(server.getTickCount() + GodTuning.plantSnareHoldTicks());
        // A random angle in [0, 2π) is stored now and used later when the victim is released.
        trap.setReleaseAngle(level.random.nextFloat() * ((float) Math.PI * 2.0F));
        GodEvents.broadcastServerParticles(level, ParticleTypes.COMPOSTER, snareCenter.x, snareCenter.y + 0.35, snareCenter.z, 8, 0.15, 0.2, 0.15, 0.0);
        return true;
    }

    /**
     * Plant-aligned breakers remove the trap for good. Anyone else only pushes back its regrowth,
     * for example a cooldown of 200 ticks with a multiplier of 3 gives 600 ticks. The in-place
     * change is then flagged dirty so it is saved.
     */
    public static void handleBreak(ServerLevel level, BlockPos position, boolean plantAligned) {
        CyriVanWorldData worldData = CyriVanWorldData.get(level);
        BlockPos basePos = base(level, position);
        if (plantAligned) {
            worldData.removePlantSnare(level.dimension(), basePos);
            return;
        }

        worldData.plantSnareAt(level.dimension(), basePos).ifPresent(trap -> {
            trap.setCooldownTick(level.getServer().getTickCount() + GodTuning.plantSnareCooldownTicks() * GodTuning.plantEnemyBreakRegrowthMultiplier());
            worldData.markPlantSnaresDirty();
        });
    }

    /**
     * Undeath-team members, monsters, and players who are not plant aligned count as enemies; dead
     * or null entities never do.
     */
    public static boolean isEnemy(CyriVanWorldData.PlantSnareTrap trap, LivingEntity entity) {
        return entity != null
            && entity.isAlive()
            && (GodAlignmentTeams.isOnUndeathTeam(entity)
                || entity instanceof Monster
                || (entity instanceof ServerPlayer player && !PlantDefensePolicy.isPlantAligned(player)));
    }

    /**
     * Both halves must be snare blocks; a lone half counts as absent, which sends process into its
     * regrowth branch.
     */
    public static boolean isPresent(ServerLevel level, BlockPos base) {
        return level.getBlockState(base).is(GodBlocks.PLANT_SNARE.get())
            && level.getBlockState(base.above()).is(GodBlocks.PLANT_SNARE.get());
    }

    public static BlockPos base(ServerLevel level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        // Only an upper snare half maps to the block below; any other position, even one without a
        // snare, is returned unchanged.
        if (state.is(GodBlocks.PLANT_SNARE.get()) && state.hasProperty(DoublePlantBlock.HALF) && state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER) {
            return position.below();
        }
        return position;
    }

    private static void placeBlocks(ServerLevel level, BlockPos base) {
        level.setBlock(base, GodBlocks.PLANT_SNARE.get().defaultBlockState(), Block.UPDATE_ALL);
        // The upper half is set explicitly, while the base uses the block's default state.
        level.setBlock(base.above(), GodBlocks.PLANT_SNARE.get().defaultBlockState().setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }
}

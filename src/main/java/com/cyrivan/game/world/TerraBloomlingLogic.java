/*
 * Manages a dormant flower block that becomes a TerraBloomlingEntity, and drives that entity's
 * defensive behaviour. A sneaking, plant-aligned player can pick the flower up as a seed item.
 * tryWakeDormant decides whether the flower should stay dormant; if not, wakeDormant spawns the
 * entity and tryWakeDormant then removes the flower. driveDefense picks one movement or attack
 * action per call and hands most spatial queries and per-entity state (skitter target, dormant
 * timer, ground drag, cooldown) to GodConsecrationLogic.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TerraBloomlingLogic {
    /**
     * Blocks tagged here count as cover. isBloomlingCoverBlock also accepts plant bramble states,
     * so the tag alone is not the full cover set.
     */
    public static final TagKey<Block> BLOOMLING_COVER = BlockTags.create(ResourceLocation.fromNamespaceAndPath("cyrivan", "bloomling_cover"));

    private TerraBloomlingLogic() {
    }

    /**
     * Returns true only when the flower was actually removed. Every gate (sneaking, not
     * spectating, plant-aligned, loaded chunk, correct block) is checked before anything in the
     * world changes.
     */
    public static boolean tryCollectDormantSeed(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (!player.isShiftKeyDown() || player.isSpectator() || !PlantDefensePolicy.isPlantAligned(player) || !level.hasChunkAt(pos)) {
            return false;
        }
        if (!level.getBlockState(pos).is(GodBlocks.TERRA_BLOOMLING_FLOWER.get())) {
            return false;
        }
        // The seed is created only after removal succeeds, so a failed removal never hands out a
        // seed.
        if (!level.removeBlock(pos, false)) {
            return false;
        }

        ItemStack seed = new ItemStack(GodItems.TERRA_BLOOMLING_SEED.get());
        // With a full inventory the seed is dropped at the player rather than lost.
        if (!player.addItem(seed)) {
            player.drop(seed, false);
        }
        return true;
    }

    public static boolean isBloomlingCoverBlock(BlockState state) {
        return state.is(BLOOMLING_COVER) || GodPlantLogic.isPlantBrambleState(state);
    }

    /**
     * Chooses at most one action per call, in priority order: an active tongue attack, then idle
     * behaviour when there is no target, then an existing skitter target, then cooldown handling,
     * then returning to cover, pursuit, backpedal, flanking, and finally a new tongue attack. The
     * tickCount modulo checks assume repeated calls, which spreads repositioning out over time.
     */
    public static void driveDefense(TerraBloomlingEntity bloomling) {
        if (!(bloomling.level() instanceof ServerLevel level)) {
            return;
        }
        // A true result means the ongoing attack used this call, so no movement logic may override
        // it.
        if (bloomling.tongueAttack().tick(level, bloomling)) {
            return;
        }
        boolean consecratedPlantDefender = GodConsecrationLogic.hasConsecratedGod(bloomling, com.cyrivan.game.alignment.GodType.PLANT);
        CyriVanWorldData.ConsecratedGroundNode consecratedNode = GodConsecrationLogic.getConsecratedNodeForDefender(level, bloomling);
        // Tentacles are released before any movement decision, so the moves below start without
        // overstretched attachments.
        GodConsecrationLogic.releaseOverstretchedBloomlingTentacles(bloomling);
        long gameTime = level.getGameTime();
        boolean coverSeeker = GodConsecrationLogic.isBloomlingInCover(level, bloomling.blockPosition());
        AABB localArea = bloomling.getBoundingBox().inflate(8.0);
        LivingEntity target = GodConsecrationLogic.findFloraBloomlingTarget(level, bloomling, localArea);
        BlockPos nearestCover = GodConsecrationLogic.findNearestBloomlingCoverPosition(level, bloomling, consecratedNode);
        BlockPos floraHome = GodConsecrationLogic.findBloomlingFloraHomePosition(level, bloomling, consecratedNode, nearestCover);
        // Prefers nearest cover over the flora home; null when neither was found.
        Vec3 home = nearestCover != null ? Vec3.atBottomCenterOf(nearestCover) : floraHome != null ? Vec3.atBottomCenterOf(floraHome) : null;
        if (target == null) {
            // Idle: settle into cover, head back toward it, or stop and wait.
            GodConsecrationLogic.clearBloomlingSkitterTarget(bloomling);
            if (coverSeeker || GodConsecrationLogic.canBloomlingBecomeDormantNearby(level, bloomling)) {
                GodConsecrationLogic.settleBloomlingAtCover(level, bloomling, true);
            } else if (nearestCover != null) {
                GodConsecrationLogic.moveBloomlingTowardCover(level, bloomling, nearestCover, gameTime);
            } else if ((consecratedPlantDefender || floraHome != null) && home != null && bloomling.position().distanceToSqr(home) > 4.0) {
                GodConsecrationLogic.moveBloomlingDirectlyToward(bloomling, home, 0.8624999999999999);
            } else {
                GodConsecrationLogic.clearBloomlingDormantTimer(bloomling);
                GodConsecrationLogic.clearBloomlingGroundDrag(bloomling);
                bloomling.getNavigation().stop();
            }
            return;
        }

        GodConsecrationLogic.clearBloomlingDormantTimer(bloomling);
        BlockPos cover = GodConsecrationLogic.findFloraBloomlingCoverPosition(level, bloomling, target);
        // Fallback chain: cover chosen relative to the target, then nearest cover, then the flora
        // home; it may still be null.
        BlockPos returnPos = cover != null ? cover : (nearestCover != null ? nearestCover : floraHome);
        double distance = bloomling.distanceTo(target);
        boolean tooClose = distance < 1.5;
        // The cooldown is stored as an absolute game time. For example, a stored 1200 with a
        // current gameTime of 1190 means it is still busy.
        boolean cooldownBusy = bloomling.getPersistentData().getLong("cyrivan_consecrated_bloomling_cooldown_until") > gameTime;
        // A non-null stored skitter target takes priority over every combat choice below, so the
        // entity finishes a reposition before it re-evaluates.
        BlockPos orbitTarget = GodConsecrationLogic.getBloomlingSkitterTarget(bloomling, gameTime);

        // Aims at 45% of the target's height, roughly its body rather than its feet.
        GodConsecrationLogic.facePositionDirectly(bloomling, target.position().add(0.0, target.getBbHeight() * 0.45, 0.0));
        if (orbitTarget != null) {
            GodConsecrationLogic.moveBloomlingTowardCombatPosition(level, bloomling, orbitTarget, gameTime);
            return;
        }

        // During cooldown the entity never attacks. It settles if it is in cover; otherwise it has
        // a 1-in-4 chance per call to skitter to a non-pursuit spot, and if that fails it retreats
        // toward returnPos.
        if (cooldownBusy) {
            if (coverSeeker) {
                GodConsecrationLogic.settleBloomlingAtCover(level, bloomling);
                return;
            }
            if (returnPos != null && bloomling.getRandom().nextInt(4) == 0) {
                BlockPos skitterTarget = GodConsecrationLogic.findBloomlingSkitterPosition(level, bloomling, target, returnPos, false);
                if (skitterTarget != null) {
                    GodConsecrationLogic.setBloomlingSkitterTarget(bloomling, skitterTarget, gameTime);
                    GodConsecrationLogic.moveBloomlingTowardCombatPosition(level, bloomling, skitterTarget, gameTime);
                    return;
                }
            }
            if (returnPos != null) {
                GodConsecrationLogic.moveBloomlingTowardCover(level, bloomling, returnPos, gameTime);
            } else {
                GodConsecrationLogic.clearBloomlingGroundDrag(bloomling);
            }
            return;
        }

        // Outside cover, any known return spot wins over fighting, so attacks happen only from
        // cover or when no cover or home exists.
        if (!coverSeeker && returnPos != null) {
            GodConsecrationLogic.moveBloomlingTowardCover(level, bloomling, returnPos, gameTime);
            return;
        }

        // Beyond 5.25 blocks, with no return spot it charges straight in at speed 1.15. Otherwise
        // it picks a pursuit spot only on every 12th tick and does nothing new on the other ticks.
        if (distance > 5.25) {
            if (returnPos == null) {
                GodConsecrationLogic.moveBloomlingDirectlyToward(bloomling, target.position(), 1.15);
            } else if (bloomling.tickCount % 12 == 0) {
                BlockPos pursuePos = GodConsecrationLogic.findBloomlingSkitterPosition(level, bloomling, target, returnPos, true);
                if (pursuePos != null) {
                    GodConsecrationLogic.setBloomlingSkitterTarget(bloomling, pursuePos, gameTime);
                    GodConsecrationLogic.moveBloomlingTowardCombatPosition(level, bloomling, pursuePos, gameTime);
                }
            }
            return;
        }

        // returnPos may be null here. Block-position squared distances are whole numbers, so the
        // check above 0.5 only requires the spot to be a different block.
        if (tooClose) {
            BlockPos backpedal = GodConsecrationLogic.findBloomlingSkitterPosition(level, bloomling, target, returnPos, false);
            if (backpedal != null && bloomling.blockPosition().distSqr(backpedal) > 0.5) {
                GodConsecrationLogic.setBloomlingSkitterTarget(bloomling, backpedal, gameTime);
                GodConsecrationLogic.moveBloomlingTowardCombatPosition(level, bloomling, backpedal, gameTime);
                return;
            }
        }

        // A squared distance above 1.25 means at least 2, so this move is skipped when the cover
        // is the entity's own block or a face neighbour.
        if (!coverSeeker && tooClose && cover != null && bloomling.blockPosition().distSqr(cover) > 1.25) {
            GodConsecrationLogic.moveBloomlingTowardCover(level, bloomling, cover, gameTime);
            return;
        }

        // In cover it tries a flanking reposition only on every 30th tick, so it mostly holds
        // position between attacks.
        if (coverSeeker && bloomling.tickCount % 30 == 0) {
            BlockPos flankPos = GodConsecrationLogic.findBloomlingSkitterPosition(level, bloomling, target, returnPos, true);
            if (flankPos != null && bloomling.blockPosition().distSqr(flankPos) > 0.5) {
                GodConsecrationLogic.setBloomlingSkitterTarget(bloomling, flankPos, gameTime);
                GodConsecrationLogic.moveBloomlingTowardCombatPosition(level, bloomling, flankPos, gameTime);
                return;
            }
        }

        GodConsecrationLogic.clearBloomlingGroundDrag(bloomling);
        bloomling.getNavigation().stop();
        if (distance > 5.25 || cooldownBusy) {
            return;
        }

        // Reached only when the target is within 5.25 blocks, no cooldown is running and no
        // reposition was chosen.
        GodConsecrationLogic.beginBloomlingTongueAttack(level, bloomling, target);
    }

    /**
     * The state passed in must still match the world, so a stale state is rejected. The flower
     * stays dormant only when its support is protected and nothing hostile is around; an unsafe
     * support wakes it even with no threat.
     */
    public static boolean tryWakeDormant(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.is(GodBlocks.TERRA_BLOOMLING_FLOWER.get()) || level.getBlockState(pos) != state) {
            return false;
        }

        Direction facing = state.getValue(DirectionalBlock.FACING);
        BlockPos supportPos = pos.relative(facing);
        CyriVanWorldData.ConsecratedGroundNode supportNode = GodConsecrationLogic.getConsecratedGroundNode(level, supportPos);
        boolean protectedSupport = isSafeDormantSupport(level, supportPos, facing)
                && (supportNode == null || supportNode.godType() == GodType.PLANT);
        // Plant-consecrated support uses territory threat rules; any other support falls back to a
        // local 8-block scan.
        boolean hostileAttention = supportNode != null && supportNode.godType() == GodType.PLANT
                ? FloraTerritoryThreats.shouldWake(level, pos, supportNode)
                : hasDormantThreat(level, pos);
        if (protectedSupport && !hostileAttention) {
            return false;
        }

        if (!wakeDormant(level, pos, state)) {
            return false;
        }

        // The flower is removed only if it is unchanged after spawning, so a block altered during
        // spawning is left alone.
        BlockState currentState = level.getBlockState(pos);
        if (currentState == state) {
            level.removeBlock(pos, false);
        }
        return true;
    }

    /**
     * Spawns the entity but leaves the flower block in place; tryWakeDormant handles removal.
     */
    public static boolean wakeDormant(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.is(GodBlocks.TERRA_BLOOMLING_FLOWER.get())) {
            return false;
        }

        BlockPos supportPos = pos.relative(state.getValue(DirectionalBlock.FACING));
        CyriVanWorldData.ConsecratedGroundNode supportNode = GodConsecrationLogic.getConsecratedGroundNode(level, supportPos);
        TerraBloomlingEntity bloomling = GodEntities.TERRA_BLOOMLING.get().create(level);
        if (bloomling == null) {
            return false;
        }
        // On plant-consecrated support the entity becomes a consecrated defender; otherwise it is
        // only marked persistent so it does not despawn.
        if (supportNode != null && supportNode.godType() == GodType.PLANT) {
            GodConsecrationLogic.prepareConsecratedDefender(bloomling, supportNode);
        } else {
            bloomling.setPersistenceRequired();
        }

        Vec3 spawn = Vec3.atCenterOf(pos);
        // Spawns 0.2 below the block centre with a random yaw in the range 0 to 360.
        bloomling.moveTo(spawn.x, spawn.y - 0.2, spawn.z, level.random.nextFloat() * 360.0F, 0.0F);
        // On a failed spawn the defender registration made above is undone so no node keeps a
        // reference to an entity that never joined the world.
        if (!level.addFreshEntity(bloomling) || bloomling.isRemoved()) {
            if (supportNode != null && supportNode.godType() == GodType.PLANT) {
                GodConsecrationLogic.detachConsecratedDefender(level.getServer(), bloomling);
            }
            return false;
        }

        return true;
    }

    private static boolean isSafeDormantSupport(ServerLevel level, BlockPos supportPos, Direction facing) {
        BlockState supportState = level.getBlockState(supportPos);
        // Sturdiness is tested on the support's face that points back toward the flower.
        return isBloomlingCoverBlock(supportState) || supportState.isFaceSturdy(level, supportPos, facing.getOpposite());
    }

    private static boolean hasDormantThreat(ServerLevel level, BlockPos pos) {
        AABB area = new AABB(pos).inflate(8.0);
        // Only whether any entity matches is needed; the box reaches 8 blocks around the flower
        // block.
        return GodEntityPresenceIndex.queryLivingEntities(level, area, entity -> isDormantThreat(level, entity)).stream().findFirst().isPresent();
    }

    /**
     * Creative and spectator players are never threats, while undeath-team members and monsters
     * always are. Other players count only when they have a non-plant alignment and stand on
     * plant-consecrated ground or near plant defenses; unaligned players and any other entities do
     * not count.
     */
    private static boolean isDormantThreat(ServerLevel level, LivingEntity entity) {
        if (entity == null || !entity.isAlive()) {
            return false;
        }
        if (entity instanceof ServerPlayer player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (GodAlignmentTeams.isOnUndeathTeam(entity) || entity instanceof Monster) {
            return true;
        }
        if (entity instanceof ServerPlayer player) {
            var alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
            return alignment != null
                    && alignment.godType() != com.cyrivan.game.alignment.GodType.PLANT
                    && (GodConsecrationLogic.isOnConsecratedGround(level, player.blockPosition(), com.cyrivan.game.alignment.GodType.PLANT)
                    || PlantDefensePolicy.hasNearbyDefense(level, player.blockPosition()));
        }
        return false;
    }
}

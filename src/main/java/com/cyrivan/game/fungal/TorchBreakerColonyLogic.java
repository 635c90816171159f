/*
 * Connects fungal colony cores with torch breakers on the server. A placed light touching fungus
 * is reported to the nearest expanding core. On each core tick, an obstructing-light report is
 * handed to an eligible nearby breaker. If no breaker is nearby and biomass allows, a new breaker
 * is spawned in darkness near the blocked growth and given the job. Light checks share one block
 * tag and a brightness threshold of 7.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.EventHooks;

public final class TorchBreakerColonyLogic {
    private static final TagKey<Block> LIGHT_TARGETS = TagKey.create(
            Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("cyrivan", "torch_breaker_targets"));

    public static boolean removableLight(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // A target must be tagged, currently emit light, have no block entity and be breakable; a
        // destroy speed of -1 marks an unbreakable block.
        return state.is(LIGHT_TARGETS)
                && state.getLightEmission(level, pos) > 0
                && !state.hasBlockEntity()
                && state.getDestroySpeed(level, pos) >= 0f;
    }

    public static boolean hasTrackedLight(ServerLevel level, BlockPos pos) {
        // Unlike removableLight, this checks only the tag, so an unlit tagged block still counts.
        return level.isLoaded(pos) && level.getBlockState(pos).is(LIGHT_TARGETS);
    }

    public static boolean growthBlockedByLight(ServerLevel level, BlockPos source) {
        // An active fungal faith age lifts the light limit entirely. Otherwise growth is blocked
        // above light 7, counting the block's own emission.
        return level.isLoaded(source)
                && !FaithAgeLogic.isActive(level, GodType.FUNGAL)
                && Math.max(level.getMaxLocalRawBrightness(source), level.getBlockState(source).getLightEmission(level, source)) > 7;
    }

    /** Growth counts as blocked by artificial light only when block light, not daylight, makes it too bright. */
    public static boolean artificialLightBlocksGrowth(ServerLevel level, BlockPos source) {
        if (!growthBlockedByLight(level, source)) {
            return false;
        }
        // Example: a spot lit to 12 by a torch at night, with sky 15 and darkening 11, needs
        // cleanup. The same torch at noon does not, because daylight alone would block growth.
        int actualBlockLight = Math.max(level.getBrightness(LightLayer.BLOCK, source),
                level.getBlockState(source).getLightEmission(level, source));
        return TorchBreakerCleanupPolicy.needsLightCleanup(actualBlockLight, level.getBrightness(LightLayer.SKY, source),
                level.getSkyDarken(), false);
    }

    /** A blocker qualifies only when its own emission is at least the block light at its position. */
    public static boolean dominantRemovableLight(ServerLevel level, BlockPos blocker) {
        return removableLight(level, blocker)
                && level.getBlockState(blocker).getLightEmission(level, blocker) >= level.getBrightness(LightLayer.BLOCK, blocker);
    }

    public static void lightPlaced(ServerLevel level, BlockPos pos) {
        if (!removableLight(level, pos)) {
            return;
        }
        boolean attachedToFungus = false;
        for (Direction side : Direction.values()) {
            BlockPos neighbor = pos.relative(side);
            if (level.isLoaded(neighbor)
                    && GodFungalLogic.isFungalGrowthOrTerrainBlock(level.getBlockState(neighbor))) {
                attachedToFungus = true;
                break;
            }
        }
        if (!attachedToFungus) {
            return;
        }
        FungalBiomassBlockEntity nearest = null;
        double bestDistance = Double.MAX_VALUE;
        // Picks the closest core within the search radius of 32 that is in expansion mode; a light
        // near no such core goes unreported.
        for (BlockPos corePos : FungalColonyCoreIndex.nearby(level, pos, 32)) {
            if (!(level.getBlockEntity(corePos) instanceof FungalBiomassBlockEntity core) || !core.isExpansionMode()) {
                continue;
            }
            double distance = corePos.distSqr(pos);
            if (distance < bestDistance) {
                nearest = core;
                bestDistance = distance;
            }
        }
        if (nearest != null) {
            nearest.reportPlacedLight(level, pos);
        }
    }

    public static void tick(ServerLevel level, BlockPos corePos, FungalBiomassBlockEntity core) {
        if (!core.isExpansionMode() || level.getDifficulty() == Difficulty.PEACEFUL
                || !level.hasNearbyAlivePlayer(corePos.getX(), corePos.getY(), corePos.getZ(), 32.0d)) {
            return;
        }

        // The first lookup accepts any candidate, so each report is offered to existing breakers
        // first.
        FungalObstructingLightSearch.Job report = core.obstructingLightJob(level, ignored -> true);
        if (report == null) {
            return;
        }
        List<TorchBreakerEntity> nearby = level.getEntitiesOfClass(TorchBreakerEntity.class,
                new AABB(corePos).inflate(48.0d));
        boolean hasRejectedOwner = false;
        for (TorchBreakerEntity breaker : nearby) {
            // A breaker of this colony that already rejected this source makes the core close the
            // inspection as unsuccessful, unless another breaker in the list accepts the job.
            if (breaker.canServeColony(core.getColonyId(), core.getConnectedCoreIds())
                    && breaker.rejectsCleanup(report.source())) {
                hasRejectedOwner = true;
                continue;
            }
            if (breaker.canAcceptColonyCleanup(core.getColonyId(), core.getConnectedCoreIds(), report.source())
                    && EventHooks.canEntityGrief(level, breaker)) {
                breaker.assignColonyCleanup(corePos, core.getColonyId(), report.source(), report.blockedGrowth());
                return;
            }
        }
        if (hasRejectedOwner) {
            core.finishLightInspection(report.blockedGrowth(), report.source(), false, level.getGameTime());
            return;
        }
        // A breaker is spawned only when none is in the box 48 blocks around the core and the core
        // holds at least 8 biomass.
        if (!nearby.isEmpty() || core.getBiomass() < 8) {
            return;
        }

        FungalObstructingLightSearch.Job spawnReport = core.obstructingLightJob(level,
                candidate -> artificialLightBlocksGrowth(level, candidate.blockedGrowth())
                && dominantRemovableLight(level, candidate.source()));
        if (spawnReport == null) {
            return;
        }

        TorchBreakerEntity breaker = GodEntities.TORCH_BREAKER.get().create(level);
        if (breaker == null) {
            return;
        }

        Vec3 bestPosition = null;
        float bestYaw = 0f;
        int bestCrouch = Integer.MAX_VALUE;
        double angleOrigin = level.random.nextDouble() * Math.PI * 2d;
        for (int attempt = 0; attempt < 8; attempt++) {
            // Attempt 0 tries the blocked growth cell itself. Later attempts step around by a
            // fixed angle at distances from 2.6 to 6.2, each with a random vertical offset from -1
            // to 1.
            double angle = angleOrigin + attempt * 2.399963229728653d;
            double distance = attempt == 0 ? 0d : 2d + attempt * 0.6d;
            BlockPos foot = spawnReport.blockedGrowth().offset((int) Math.round(Math.cos(angle) * distance),
                    level.random.nextInt(3) - 1, (int) Math.round(Math.sin(angle) * distance));
            BlockPos floor = findSpawnFooting(level, foot);
            if (floor == null) {
                continue;
            }

            float yaw = (float) Math.toDegrees(Math.atan2(
                    -(spawnReport.source().getX() - floor.getX()), spawnReport.source().getZ() - floor.getZ()));
            VoxelShape collision = level.getBlockState(floor).getCollisionShape(level, floor);
            double y = floor.getY() + (collision.isEmpty() ? 0d : collision.max(Direction.Axis.Y));
            // Feet rest on top of the floor's collision shape, facing the light source with the
            // same atan2(-dx, dz) convention as the cleanup facing tests.
            breaker.moveTo(floor.getX() + 0.5d, y, floor.getZ() + 0.5d, yaw, 0f);
            if (!EventHooks.canEntityGrief(level, breaker)
                    || level.getMaxLocalRawBrightness(breaker.blockPosition().above()) > 7) {
                continue;
            }
            boolean canStand = false;
            // A standing spawn is tried at four yaws 90 degrees apart and wins at once. Failing
            // that, the crouched placement with the lowest crouch step is kept across attempts.
            for (int standingTurn = 0; standingTurn < 4; standingTurn++) {
                float standingYaw = yaw + standingTurn * 90f;
                if (breaker.prepareStandingSpawn(level, standingYaw)) {
                    canStand = true;
                    bestCrouch = 0;
                    bestPosition = breaker.position();
                    bestYaw = standingYaw;
                    break;
                }
            }
            if (canStand) {
                break;
            }
            if (breaker.prepareSpawn(level, yaw) && breaker.crouchStep() < bestCrouch) {
                bestCrouch = breaker.crouchStep();
                bestPosition = breaker.position();
                bestYaw = yaw;
                if (bestCrouch == 0) {
                    break;
                }
            }
        }
        if (bestPosition == null) {
            return;
        }
        breaker.moveTo(bestPosition.x, bestPosition.y, bestPosition.z, bestYaw, 0f);
        // Later attempts move and re-prepare the same entity, so the best placement is restored
        // and prepared again before use.
        if (!breaker.prepareSpawn(level, bestYaw)) {
            return;
        }
        // Biomass is taken before the entity is added and refunded if adding fails. Funding and
        // the cleanup job are attached only to a breaker that entered the level.
        if (core.consumeBiomass(8)) {
            breaker.beginEmergence();
            if (level.addFreshEntity(breaker)) {
                breaker.setColonyFunding(corePos, core.getColonyId(), 8);
                breaker.assignColonyCleanup(corePos, core.getColonyId(), spawnReport.source(), spawnReport.blockedGrowth());
            } else {
                core.addBiomass(8);
            }
        }
    }

    private static BlockPos findSpawnFooting(ServerLevel level, BlockPos start) {
        final int maxFall = 8;
        for (int drop = 0; drop < maxFall; drop++) {
            // Scans from the start cell down through eight cells for a dark foot cell with an
            // infected block below it, where the foot cell and the cell above are loaded. Returns
            // null when no cell matches.
            BlockPos foot = start.below(drop);
            if (level.isLoaded(foot) && level.isLoaded(foot.above())
                    && TorchBreakerEntity.infected(level, foot.below())
                    && level.getMaxLocalRawBrightness(foot) <= 7) {
                return foot;
            }
        }
        return null;
    }

    private TorchBreakerColonyLogic() {
    }
}

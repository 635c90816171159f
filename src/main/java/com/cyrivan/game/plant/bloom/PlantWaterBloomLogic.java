/*
 * Places a plant-aligned water bloom block and later makes it spray and put out nearby fire
 * blocks, lit campfires and candles, and burning living entities. place puts the block down and
 * records a site in CyriVanWorldData. process is run per site: it regrows a missing block, drops a
 * site whose support is gone, or, once the site's action tick arrives, finds targets, draws
 * particle sprays and extinguishes them. handleBreak either removes the site or pushes its action
 * tick further out. The site's nextActionTick is the shared state that both paces spraying and
 * delays regrowth.
 */
package com.cyrivan.game.plant.bloom;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.bramble.PlantBrambleLifecycle;
import com.cyrivan.game.plant.root.PlantHeartCorePolicy;
import com.cyrivan.game.plant.vine.PlantVineLifecycle;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.registry.GodBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PlantWaterBloomLogic {
    private PlantWaterBloomLogic() {
    }

    /**
     * Used for first placement and for regrowth, so both follow the same rule: the block below
     * must pass the vine support check and the target spot must be replaceable.
     */
    public static boolean canPlace(ServerLevel level, BlockPos supportPos, BlockPos placePos) {
        return PlantVineLifecycle.isValidSupport(level.getBlockState(supportPos)) && level.getBlockState(placePos).canBeReplaced();
    }

    /**
     * Returns 1 if the bloom was placed and 0 if not. The bloom goes on the clicked face and stands
     * on the block below it, the support that regrowth checks. Its first spray waits one full
     * interval.
     */
    public static int place(ServerPlayer player, ServerLevel level, BlockHitResult hit) {
        // The target spot is the neighbour across the clicked face, so the clicked block itself is
        // never replaced.
        BlockPos placePos = hit.getBlockPos().relative(hit.getDirection());
        if (!canPlace(level, placePos.below(), placePos)) {
            return 0;
        }

        level.setBlock(placePos, GodBlocks.PLANT_WATER_BLOOM.get().defaultBlockState(), Block.UPDATE_ALL);
        // The site stores owner, god type, dimension and position, and it becomes the only record
        // process works from; the block alone does nothing.
        CyriVanWorldData.get(level).addPlantWaterBloom(
                player.getUUID(),
                GodType.PLANT,
                level.dimension(),
                placePos,
                level.getGameTime() + GodTuning.plantWaterBloomIntervalTicks()
        );
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.water_bloom"));
        return 1;
    }

    /**
     * Returns true when it regrew the block or ran a spray cycle, false when it only waited, and
     * otherwise passes on the result of removing the site.
     */
    public static boolean process(ServerLevel level, CyriVanWorldData worldData, CyriVanWorldData.PlantWaterBloomSite site) {
        if (!level.getBlockState(site.pos()).is(GodBlocks.PLANT_WATER_BLOOM.get())) {
            // Regrowth waits for the next action tick, so a delay set on break holds. After that
            // the block comes back as soon as the spot is replaceable again.
            if (level.getGameTime() >= site.nextActionTick() && canPlace(level, site.pos().below(), site.pos())) {
                level.setBlock(site.pos(), GodBlocks.PLANT_WATER_BLOOM.get().defaultBlockState(), Block.UPDATE_ALL);
                site.setNextActionTick(level.getGameTime() + GodTuning.plantWaterBloomIntervalTicks());
                return true;
            }

            // The block is still missing here, either because the tick has not arrived or because
            // the spot is blocked. Only lost support drops the site, so a bloom under a
            // temporarily blocked spot keeps waiting.
            if (!PlantVineLifecycle.isValidSupport(level.getBlockState(site.pos().below()))) {
                return worldData.removePlantWaterBloom(site.dimension(), site.pos());
            }
            return false;
        }

        if (level.getGameTime() < site.nextActionTick()) {
            return false;
        }

        List<BlockPos> fires = findFires(level, site.pos(), GodTuning.plantWaterBloomRange());
        List<LivingEntity> burningEntities = findBurningEntities(level, site.pos(), GodTuning.plantWaterBloomRange());
        // The next tick is set before any spraying, so the interval restarts even when both lists
        // are empty, and the method still reports true in that case.
        site.setNextActionTick(level.getGameTime() + GodTuning.plantWaterBloomIntervalTicks());

        // Both lists are sorted nearest first, so only the three nearest entities and the three
        // nearest fires get a visible spray, yet every target found is cleared below. Five burning
        // mobs give three sprays and five extinguished mobs.
        for (int i = 0; i < Math.min(3, burningEntities.size()); i++) {
            LivingEntity target = burningEntities.get(i);
            emitSpray(level, site.pos(), target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D));
        }
        for (int i = 0; i < Math.min(3, fires.size()); i++) {
            emitSpray(level, site.pos(), sprayTarget(level, site.pos(), fires.get(i)));
        }
        burningEntities.forEach(Entity::clearFire);
        fires.forEach(pos -> extinguish(level, pos));
        return true;
    }

    /**
     * An aligned breaker removes the site for good. Anyone else only delays it, and process will
     * not regrow the block before the new tick.
     */
    public static void handleBreak(ServerLevel level, BlockPos pos, boolean plantAligned) {
        CyriVanWorldData worldData = CyriVanWorldData.get(level);
        if (plantAligned) {
            worldData.removePlantWaterBloom(level.dimension(), pos);
            return;
        }

        worldData.plantWaterBloomAt(level.dimension(), pos).ifPresent(site -> {
            // Multiplying as long keeps a large product from overflowing int before it is added to
            // game time. With an interval of 100 and a multiplier of 3, regrowth waits 300 ticks.
            site.setNextActionTick(level.getGameTime()
                    + (long) GodTuning.plantWaterBloomIntervalTicks() * GodTuning.plantEnemyBreakRegrowthMultiplier());
            worldData.markPlantWaterBloomsDirty();
        });
    }

    /**
     * Scans a cube of side 2 * radius + 1 around origin. A radius of 4 checks 9 * 9 * 9 = 729
     * positions.
     */
    public static List<BlockPos> findFires(ServerLevel level, BlockPos origin, int radius) {
        List<BlockPos> targets = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-radius, -radius, -radius), origin.offset(radius, radius, radius))) {
            cursor.set(pos);
            if (isExtinguishable(level.getBlockState(cursor))) {
                // An immutable copy is stored because the position from the loop is reused between
                // iterations.
                targets.add(cursor.immutable());
            }
        }
        // Sorted by squared distance so process can take the nearest entries first.
        targets.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        return targets;
    }

    public static List<LivingEntity> findBurningEntities(ServerLevel level, BlockPos origin, int radius) {
        List<LivingEntity> targets = new ArrayList<>();
        // Searches the box around the origin block grown by radius on every side. It keeps only
        // entities that are on fire and stops after 64 matches, so a crowded area is cut at that
        // count before sorting.
        level.getEntities(
                        EntityTypeTest.forClass(LivingEntity.class),
                        new AABB(origin).inflate(radius),
                        Entity::isOnFire,
                        targets,
                        64
                );
        targets.sort(Comparator.comparingDouble(entity -> entity.blockPosition().distSqr(origin)));
        return targets;
    }

    /**
     * Checks run in the same order as isExtinguishable. A position that no longer holds a lit
     * target is left unchanged.
     */
    public static void extinguish(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
            level.removeBlock(pos, false);
            // Fire-extinguish sound event
            level.levelEvent(1009, pos, 0);
        } else if (state.hasProperty(CampfireBlock.LIT) && state.getValue(CampfireBlock.LIT)) {
            // dowse gives the dousing effects without changing the state, so the following
            // setBlock turns the block off.
            CampfireBlock.dowse(null, level, pos, state);
            level.setBlock(pos, state.setValue(CampfireBlock.LIT, false), Block.UPDATE_ALL);
        } else if (state.hasProperty(AbstractCandleBlock.LIT) && state.getValue(AbstractCandleBlock.LIT)) {
            AbstractCandleBlock.extinguish(null, state, level, pos);
        }
    }

    /**
     * Finds a point the spray can visibly reach. Starting at the target, it climbs up to six
     * blocks while the block above is see-through. At each level it tests the four horizontal
     * neighbours and keeps the see-through one whose centre, raised 0.1, is closest to the bloom.
     * Side candidates from all levels compete only by distance. With no side candidate, it aims
     * 0.35 above the highest level reached.
     */
    public static Vec3 sprayTarget(ServerLevel level, BlockPos origin, BlockPos target) {
        BlockPos sprayPos = target.immutable();
        Vec3 bestSideTarget = null;
        double bestSideDistance = Double.MAX_VALUE;
        for (int i = 0; i < 6; i++) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos sidePos = sprayPos.relative(direction);
                if (!isSprayTransparent(level.getBlockState(sidePos))) {
                    continue;
                }
                Vec3 candidate = Vec3.atCenterOf(sidePos).add(0.0D, 0.1D, 0.0D);
                double distance = candidate.distanceToSqr(Vec3.atCenterOf(origin));
                if (distance < bestSideDistance) {
                    bestSideDistance = distance;
                    bestSideTarget = candidate;
                }
            }

            BlockPos above = sprayPos.above();
            if (!isSprayTransparent(level.getBlockState(above))) {
                break;
            }
            sprayPos = above;
        }
        return bestSideTarget != null ? bestSideTarget : Vec3.atCenterOf(sprayPos).add(0.0D, 0.35D, 0.0D);
    }

    /**
     * Draws 16 evenly spaced points from 0.35 above the bloom's centre to the end, with i / 15
     * running from 0 to 1, so both ends are included. Bubbles appear at i = 0, 3, 6, 9, 12 and 15,
     * and an 8-particle splash marks the hit.
     */
    public static void emitSpray(ServerLevel level, BlockPos origin, Vec3 end) {
        Vec3 start = Vec3.atCenterOf(origin).add(0.0D, 0.35D, 0.0D);
        for (int i = 0; i < 16; i++) {
            Vec3 point = start.lerp(end, i / 15.0D);
            GodEvents.broadcastServerParticles(level, ParticleTypes.FALLING_WATER, point.x, point.y, point.z, 3, 0.03D, 0.03D, 0.03D, 0.02D);
            GodEvents.broadcastServerParticles(level, ParticleTypes.SPLASH, point.x, point.y, point.z, 2, 0.05D, 0.05D, 0.05D, 0.02D);
            if (i % 3 == 0) {
                GodEvents.broadcastServerParticles(level, ParticleTypes.BUBBLE, point.x, point.y, point.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
            }
        }
        GodEvents.broadcastServerParticles(level, ParticleTypes.SPLASH, end.x, end.y, end.z, 8, 0.12D, 0.12D, 0.12D, 0.04D);
    }

    /**
     * Decides what findFires collects. Campfires and candles count only while lit.
     */
    private static boolean isExtinguishable(BlockState state) {
        return state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || (state.hasProperty(CampfireBlock.LIT) && state.getValue(CampfireBlock.LIT))
                || (state.hasProperty(AbstractCandleBlock.LIT) && state.getValue(AbstractCandleBlock.LIT))
                || state.getBlock() instanceof CandleCakeBlock && state.hasProperty(CandleCakeBlock.LIT) && state.getValue(CandleCakeBlock.LIT);
    }

    /**
     * Lists the blocks the spray can aim through. The mod's plant blocks are included so they
     * neither stop the climb in sprayTarget nor rule out a side.
     */
    private static boolean isSprayTransparent(BlockState state) {
        return state.isAir()
                || state.canBeReplaced()
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || PlantBrambleLifecycle.isState(state)
                || PlantHeartCorePolicy.isFoliage(state)
                || state.is(GodBlocks.PLANT_SNARE.get())
                || state.is(GodBlocks.PLANT_VINE.get())
                || state.is(GodBlocks.PLANT_TENTACLE.get())
                || state.is(GodBlocks.PLANT_WATER_BLOOM.get());
    }
}

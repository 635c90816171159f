/*
 * Turns mushroom growth into biomass for the nearest colony core. Cycle lengths are configured
 * intervals times 1200 ticks, and each position's cycle is offset by a phase derived from its
 * hash. deliver and deliverConvertedTree both locate a core within range and then call
 * deliverYield, which checks light, adds a capped yield to the core's block entity and shows
 * visuals.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.config.GodConfig;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.fungal.colony.FungalHabitatPolicy;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.block.entity.fungal.FungalMushroomProductionBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public final class FungalMushroomBiomass {
    private static final int GIANT_MUSHROOM_BIOMASS_RANGE = 16;
    /**
     * One interval unit is 20 ticks * 60 = 1200 ticks, so an interval of 3 gives a 3600-tick
     * cycle.
     */
    private static final int MUSHROOM_BIOMASS_INTERVAL_UNIT_TICKS = 20 * 60;

    private FungalMushroomBiomass() {}

    private static int giantMushroomBiomassInterval() { return GodConfig.fungalGiantMushroomBiomassInterval(3); }
    private static int lesserMushroomBiomassInterval() { return GodConfig.fungalLesserMushroomBiomassInterval(9); }

    public static int giantCycleTicks() {
        return giantMushroomBiomassInterval() * MUSHROOM_BIOMASS_INTERVAL_UNIT_TICKS;
    }

    public static int lesserCycleTicks() {
        return lesserMushroomBiomassInterval() * MUSHROOM_BIOMASS_INTERVAL_UNIT_TICKS;
    }

    public static int deliveryDelayTicks(BlockPos pos, long gameTime, boolean giant) {
        int cycleTicks = giant ? giantCycleTicks() : lesserCycleTicks();
        // Positions with different phases deliver on different ticks. With a cycle of 3600, a
        // phase of 100 and gameTime 1000, elapsed is 900 and the delay is 2700. At gameTime 100,
        // elapsed is 0 and the full 3600 is returned instead of 0, so the result stays within
        // 1..cycleTicks.
        int phase = Math.floorMod(pos.hashCode() * 31, cycleTicks);
        int elapsed = Math.floorMod((int) gameTime - phase, cycleTicks);
        return elapsed == 0 ? cycleTicks : cycleTicks - elapsed;
    }

    public static int secondsUntilDelivery(BlockPos pos, long gameTime, boolean giant) {
        // Rounds up, so 2710 ticks gives 135.5, which becomes 136 seconds.
        return Mth.ceil(deliveryDelayTicks(pos, gameTime, giant) / 20.0F);
    }

    public static boolean deliver(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState mushroom = level.getBlockState(pos);
        // The mushroom's support is the block behind its facing. Without FACING, the mushroom is
        // treated as sitting on the block below.
        Direction face = mushroom.hasProperty(BlockStateProperties.FACING)
            ? mushroom.getValue(BlockStateProperties.FACING)
            : Direction.UP;
        BlockPos supportPos = pos.relative(face.getOpposite());
        if (!FungalSurfaceGrowth.canSupportMushroom(level.getBlockState(supportPos))) return false;

        BlockPos colonyPos = findProductionCore(level, pos);
        if (colonyPos == null || !(level.getBlockEntity(colonyPos) instanceof FungalBiomassBlockEntity be)) {
            return false;
        }

        // Without a production block entity, the mushroom counts as a single source.
        int sources = level.getBlockEntity(pos) instanceof FungalMushroomProductionBlockEntity production
            ? production.nextProduction(level.getGameTime(), lesserCycleTicks(), giantCycleTicks())
            : 1;

        return deliverYield(level, pos, colonyPos, be, sources, random);
    }

    /**
     * Searches for a core around the root, but checks light and starts the visual at the cap.
     */
    static boolean deliverConvertedTree(ServerLevel level, BlockPos root, BlockPos cap) {
        BlockPos colonyPos = findProductionCore(level, root);
        return colonyPos != null
            && level.getBlockEntity(colonyPos) instanceof FungalBiomassBlockEntity be
            && deliverYield(level, cap, colonyPos, be, 1, level.random);
    }

    private static boolean deliverYield(
        ServerLevel level,
        BlockPos pos,
        BlockPos colonyPos,
        FungalBiomassBlockEntity be,
        int sources,
        RandomSource random
    ) {
        // Zero or fewer sources return before the light check, so nothing is reported.
        if (sources <= 0) return false;
        if (TorchBreakerColonyLogic.growthBlockedByLight(level, pos)) {
            be.reportSuppressedMushroom(level, pos);
            return false;
        }

        // Multiplying as a long avoids int overflow, and the result is capped at 10000. For
        // example, 3 sources with a yield of 40 give 120.
        int yield = (int) Math.min(10_000L, (long) sources
            * FungalHabitatPolicy.mushroomBiomassYield(GodFungalLogic.fungalShelterTier(level, pos)));
        // addBiomass may accept less than the requested yield. The light report is cancelled
        // whenever light did not block growth.
        int generated = be.addBiomass(yield);
        be.cancelLightReport(pos);

        if (generated <= 0) return false;

        GodFungalLogic.sendBiomassCarrierVisual(level, Vec3.atCenterOf(pos), Vec3.atCenterOf(colonyPos), generated);

        // Particles appear on about one delivery in four.
        if (random.nextInt(4) == 0) {
            GodEvents.broadcastServerParticles(
                level,
                ParticleTypes.MYCELIUM,
                (double) pos.getX() + 0.5D,
                (double) pos.getY() + 0.45D,
                (double) pos.getZ() + 0.5D,
                3,
                0.22D,
                0.18D,
                0.22D,
                0.0D
            );
        }
        return true;
    }

    private static BlockPos findProductionCore(ServerLevel level, BlockPos origin) {
        int range = GIANT_MUSHROOM_BIOMASS_RANGE;
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Queries the index with radius (16*3+1)/2 = 24, then keeps only cores within 16 blocks
        // horizontally and 8 vertically. The closest core by squared distance is returned, with
        // ties going to the earlier candidate, or null if none qualifies.
        for (BlockPos candidate : FungalColonyCoreIndex.nearby(
            level,
            origin,
            (range * 3 + 1) / 2
        )) {
            if (Math.abs(candidate.getX() - origin.getX()) > range
                || Math.abs(candidate.getY() - origin.getY()) > range / 2
                || Math.abs(candidate.getZ() - origin.getZ()) > range) {
                continue;
            }
            double distance = origin.distSqr(candidate);
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}

package com.cyrivan.game.fungal;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fungal.FungalBiomassCarrierVisualPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/*
 * Helpers for finding, checking and settling fungal terrain, crawler targets and
 * colony cores, plus a nested class that maintains passive effects for players
 * on fungal ground.
 */
public final class GodFungalLogic {

    /**
     * Checks the feet block, the block under it, a point 0.2 below the feet, the block stood on
     * and the block above that. It then probes just outside each of the six faces of the bounding
     * box, so fungus beside, above or below the entity counts. Returns false on any non-server
     * level.
     */
    public static boolean isTouchingFungalTerrain(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) {
            BlockPos feet = entity.blockPosition();
            BlockPos belowFeet = BlockPos.containing(entity.getX(), entity.getY() - 0.2, entity.getZ());
            BlockPos onPos = entity.getOnPos();
            if (isActiveFungalGrowthAt(level, feet) || isActiveFungalGrowthAt(level, feet.below())
                    || isActiveFungalGrowthAt(level, belowFeet) || isActiveFungalGrowthAt(level, onPos)
                    || isActiveFungalGrowthAt(level, onPos.above())) {
                return true;
            } else {
                AABB bounds = entity.getBoundingBox();
                Vec3 center = bounds.getCenter();

                for (Direction face : Direction.values()) {
                    double extent;
                    switch (face.getAxis()) {
                        case X:
                            extent = bounds.getXsize() * 0.5;
                            break;
                        case Y:
                            extent = bounds.getYsize() * 0.5;
                            break;
                        case Z:
                            extent = bounds.getZsize() * 0.5;
                            break;
                        default:
                            throw new MatchException(null, null);
                    }

                    // The probe point is the box centre moved half the box size plus 0.05 along
                    // the face normal, which lands just past the face. For a box 0.6 wide, the X
                    // probes sit 0.35 from the centre.
                    BlockPos contact = BlockPos.containing(center.add(Vec3.atLowerCornerOf(face.getNormal()).scale(extent + 0.05)));
                    // The probes are limited to loaded positions, so this check never reads into
                    // unloaded chunks.
                    if (level.isLoaded(contact) && isActiveFungalGrowthAt(level, contact)) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    @Nullable
    private static BlockPos findNearestFungalTerrain(ServerLevel level, BlockPos origin, int range) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-range, -4, -range), origin.offset(range, 4, range))) {
            if (level.hasChunkAt(candidate) && isFungalGrowthOrTerrainBlock(level.getBlockState(candidate))) {
                double distance = origin.distSqr(candidate);
                if (distance < nearestDistance) {
                    nearest = candidate.immutable();
                    nearestDistance = distance;
                }
            }
        }

        return nearest;
    }

    /**
     * Nothing is sent when amount is zero or negative. Viewers are picked by distance to the path
     * midpoint, and 4096 is 64 blocks squared. Every viewer receives the same packet, so they all
     * share one seed.
     */
    public static void sendBiomassCarrierVisual(ServerLevel level, Vec3 source, Vec3 target, int amount) {
        if (amount > 0) {
            double rangeSqr = 4096.0;
            Vec3 midpoint = source.add(target).scale(0.5);
            long seed = level.random.nextLong();
            FungalBiomassCarrierVisualPacket packet = new FungalBiomassCarrierVisualPacket(source, target, amount, seed);

            for (ServerPlayer viewer : level.players()) {
                if (viewer.distanceToSqr(midpoint) <= rangeSqr) {
                    CyriVanNetwork.sendToPlayer(viewer, packet);
                }
            }
        }
    }

    @Nullable
    private static BlockPos getCachedCrawlerSettleTarget(ServerLevel level, Mob crawler, CompoundTag tag, @Nullable BlockPos colonyPos) {
        if (tag.contains("cyrivan_fungal_crawler_settle_x") && tag.contains("cyrivan_fungal_crawler_settle_y") && tag.contains("cyrivan_fungal_crawler_settle_z")) {
            BlockPos pos = new BlockPos(
                tag.getInt("cyrivan_fungal_crawler_settle_x"), tag.getInt("cyrivan_fungal_crawler_settle_y"), tag.getInt("cyrivan_fungal_crawler_settle_z")
            );
            boolean valid = colonyPos == null
                ? isValidCrawlerSettleTarget(level, pos, null, false)
                : isConnectedCrawlerSettleTarget(level, pos, colonyPos, false);
            if (!(crawler.blockPosition().distSqr(pos) > 576.0) && valid) {
                return pos;
            } else {
                cacheCrawlerSettleTarget(tag, null);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Passing null clears all three keys, so later reads treat the target as absent.
     */
    private static void cacheCrawlerSettleTarget(CompoundTag tag, @Nullable BlockPos pos) {
        if (pos == null) {
            tag.remove("cyrivan_fungal_crawler_settle_x");
            tag.remove("cyrivan_fungal_crawler_settle_y");
            tag.remove("cyrivan_fungal_crawler_settle_z");
        } else {
            tag.putInt("cyrivan_fungal_crawler_settle_x", pos.getX());
            tag.putInt("cyrivan_fungal_crawler_settle_y", pos.getY());
            tag.putInt("cyrivan_fungal_crawler_settle_z", pos.getZ());
        }
    }

    @Nullable
    private static BlockPos getCachedCrawlerReturnTarget(ServerLevel level, Mob crawler, CompoundTag tag) {
        if (tag.contains("cyrivan_fungal_crawler_return_x") && tag.contains("cyrivan_fungal_crawler_return_y") && tag.contains("cyrivan_fungal_crawler_return_z")) {
            BlockPos pos = new BlockPos(
                tag.getInt("cyrivan_fungal_crawler_return_x"), tag.getInt("cyrivan_fungal_crawler_return_y"), tag.getInt("cyrivan_fungal_crawler_return_z")
            );
            if (!(crawler.blockPosition().distSqr(pos) > 576.0) && isFungalGrowthOrTerrainBlock(level.getBlockState(pos))) {
                return pos;
            } else {
                cacheCrawlerReturnTarget(tag, null);
                return null;
            }
        } else {
            return null;
        }
    }

    private static void cacheCrawlerReturnTarget(CompoundTag tag, @Nullable BlockPos pos) {
        if (pos == null) {
            tag.remove("cyrivan_fungal_crawler_return_x");
            tag.remove("cyrivan_fungal_crawler_return_y");
            tag.remove("cyrivan_fungal_crawler_return_z");
        } else {
            tag.putInt("cyrivan_fungal_crawler_return_x", pos.getX());
            tag.putInt("cyrivan_fungal_crawler_return_y", pos.getY());
            tag.putInt("cyrivan_fungal_crawler_return_z", pos.getZ());
        }
    }

    @Nullable
    private static BlockPos findCrawlerSettleTarget(ServerLevel level, BlockPos origin, @Nullable BlockPos colonyPos) {
        if (colonyPos == null) {
            return findCrawlerFoundingTarget(level, origin);
        } else {
            BlockPos connected = findConnectedCrawlerSettleTarget(level, origin, colonyPos);
            return connected != null ? connected : findCoreAdjacentSettleTarget(level, origin, colonyPos);
        }
    }

    @Nullable
    private static BlockPos findConnectedCrawlerSettleTarget(ServerLevel level, BlockPos origin, BlockPos colonyPos) {
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        RandomSource random = level.random;

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(colonyPos);
        visited.add(colonyPos);

        while (!queue.isEmpty() && visited.size() <= 4096) {
            BlockPos territory = queue.removeFirst();

            for (Direction face : Direction.values()) {
                BlockPos candidate = territory.relative(face);
                if (level.isLoaded(candidate)
                    && !(origin.distSqr(candidate) > 576.0)
                    && isValidCrawlerSettleTarget(level, candidate, colonyPos, true)
                    && canSupportFungalBiomassAt(level, candidate, face.getOpposite())) {
                    // Distance from the core is capped at 18, so distance from the crawler still
                    // matters far out. Example: 10 from the core and 5 from the crawler scores 8.5
                    // - 2.1 = 6.4, plus a random 0 to 4.
                    double score = Math.min(Math.sqrt(colonyPos.distSqr(candidate)), 18.0) * 0.85
                        - Math.sqrt(origin.distSqr(candidate)) * 0.42
                        + random.nextDouble() * 4.0;
                    if (score > bestScore) {
                        bestScore = score;
                        best = candidate.immutable();
                    }
                }
            }

            // These raised steps also gain 2.4 times the expansion edge score, which pulls
            // settling toward the colony border.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = territory.relative(direction).above();
                if (isConnectedCrawlerSettleTarget(level, candidate, colonyPos, true) && origin.distSqr(candidate) <= 576.0) {
                    double distanceFromCrawler = Math.sqrt(origin.distSqr(candidate));
                    double distanceFromCore = Math.sqrt(colonyPos.distSqr(candidate));
                    double edgeScore = fungalExpansionCandidateScore(level, candidate, colonyPos);
                    double score = Math.min(distanceFromCore, 18.0) * 0.85
                        + edgeScore * 2.4
                        - distanceFromCrawler * 0.42
                        + random.nextDouble() * 4.0;
                    if (score > bestScore) {
                        bestScore = score;
                        best = candidate.immutable();
                    }
                }
            }

            for (Direction direction : Direction.values()) {
                BlockPos next = territory.relative(direction);
                if (!visited.contains(next) && withinColonyDeliveryRange(next, colonyPos) && level.isLoaded(next) && isFungalTerrainBlock(level.getBlockState(next))) {
                    visited.add(next.immutable());
                    queue.add(next.immutable());
                }
            }
        }

        return best;
    }

    @Nullable
    private static BlockPos findCoreAdjacentSettleTarget(ServerLevel level, BlockPos origin, BlockPos colonyPos) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;

        for (Direction direction : Direction.values()) {
            BlockPos candidate = colonyPos.relative(direction);
            if (isValidCrawlerSettleTarget(level, candidate, colonyPos, false)) {
                double distance = origin.distSqr(candidate);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate.immutable();
                }
            }
        }

        return best;
    }

    /**
     * A cell next to the core counts once it is valid. That shortcut can only fire when
     * preferAwayFromCore is false, since true rejects anything within 4 blocks. Otherwise the cell
     * needs connected terrain on a supporting face or directly below it. Failing that, it needs
     * infectable ground below with connected terrain beside that ground.
     */
    private static boolean isConnectedCrawlerSettleTarget(ServerLevel level, BlockPos pos, BlockPos colonyPos, boolean preferAwayFromCore) {
        if (isValidCrawlerSettleTarget(level, pos, colonyPos, preferAwayFromCore) && withinColonyDeliveryRange(pos, colonyPos)) {
            BlockPos support = pos.below();
            if (pos.distManhattan(colonyPos) == 1) {
                return true;
            } else {
                for (Direction face : Direction.values()) {
                    BlockPos surface = pos.relative(face);
                    if (level.isLoaded(surface) && isFungalTerrainBlock(level.getBlockState(surface)) && canSupportFungalBiomassAt(level, pos, face) && isConnectedFungalBlockToCore(
                        level, surface, colonyPos
                    )) {
                        return true;
                    }
                }

                if (isFungalTerrainBlock(level.getBlockState(support)) && isConnectedFungalBlockToCore(level, support, colonyPos)) {
                    return true;
                } else if (!canInfectTerrain(level, support)) {
                    return false;
                } else {
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        BlockPos neighboringTerritory = support.relative(direction);
                        if (isFungalTerrainBlock(level.getBlockState(neighboringTerritory)) && isConnectedFungalBlockToCore(level, neighboringTerritory, colonyPos)) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true only if the walk through fungal terrain steps onto colonyPos. It reports false
     * once more than 4096 blocks have been visited, so a very large network can read as
     * disconnected.
     */
    private static boolean isConnectedFungalBlockToCore(ServerLevel level, BlockPos start, BlockPos colonyPos) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(start);
        visited.add(start);

        while (!queue.isEmpty() && visited.size() <= 4096) {
            BlockPos current = queue.removeFirst();
            if (current.equals(colonyPos)) {
                return true;
            }

            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                if (!visited.contains(next) && withinColonyDeliveryRange(next, colonyPos) && level.isLoaded(next) && isFungalTerrainBlock(level.getBlockState(next))) {
                    visited.add(next.immutable());
                    queue.add(next.immutable());
                }
            }
        }

        return false;
    }

    /**
     * The box is inclusive, 24 blocks each way horizontally and 12 vertically, which makes a 49 by
     * 25 by 49 region around the core.
     */
    private static boolean withinColonyDeliveryRange(BlockPos pos, BlockPos colonyPos) {
        return Math.abs(pos.getX() - colonyPos.getX()) <= 24
            && Math.abs(pos.getY() - colonyPos.getY()) <= 12
            && Math.abs(pos.getZ() - colonyPos.getZ()) <= 24;
    }

    @Nullable
    private static BlockPos findCrawlerFoundingTarget(ServerLevel level, BlockPos origin) {
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        RandomSource random = level.random;

        for (int attempt = 0; attempt < 36; attempt++) {
            BlockPos sample = origin.offset(random.nextInt(13) - 6, random.nextInt(7) - 3, random.nextInt(13) - 6);
            BlockPos candidate = findFoundingSurfaceAir(level, sample);
            if (candidate != null && isValidCrawlerSettleTarget(level, candidate, null, false)) {
                double score = -Math.sqrt(origin.distSqr(candidate)) + random.nextDouble() * 1.25;
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate.immutable();
                }
            }
        }

        return best != null ? best : findFoundingSurfaceAir(level, origin);
    }

    private static boolean isValidCrawlerSettleTarget(ServerLevel level, BlockPos pos, @Nullable BlockPos colonyPos, boolean preferAwayFromCore) {
        // A distance squared under 16 means closer than 4 blocks. For example, (3,2,0) gives 13
        // and is rejected, while (4,0,0) gives 16 and passes.
        if (preferAwayFromCore && colonyPos != null && pos.distSqr(colonyPos) < 16.0) {
            return false;
        } else if (level.isLoaded(pos) && canReplaceWithFungalBiomass(level.getBlockState(pos))) {
            for (Direction face : Direction.values()) {
                BlockPos surface = pos.relative(face);
                if (level.isLoaded(surface) && isFungalTerrainBlock(level.getBlockState(surface)) && canSupportFungalBiomassAt(level, pos, face)) {
                    return true;
                }
            }

            // With no fungal face to cling to, the cell needs supporting ground below. When a
            // colony is given, it also needs fungal terrain close by. Founding spots need only the
            // ground.
            BlockPos belowPos = pos.below();
            if (!level.isLoaded(belowPos)) {
                return false;
            } else {
                BlockState below = level.getBlockState(belowPos);
                return canSupportFungalBiomass(level, belowPos, below) && (colonyPos == null || hasFungalTerritoryNearby(level, pos));
            }
        } else {
            return false;
        }
    }

    private static boolean hasFungalTerritoryNearby(ServerLevel level, BlockPos pos) {
        // The box is 5 by 4 by 5 and reaches one block up and two blocks down. It does not check
        // whether the positions are loaded.
        for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-2, -2, -2), pos.offset(2, 1, 2))) {
            if (isFungalTerrainBlock(level.getBlockState(candidate))) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    private static BlockPos findFungalSurfaceAir(ServerLevel level, BlockPos sample) {
        // Scans eight cells from 3 above to 4 below the sample, top first, so the highest match
        // wins.
        for (int yOffset = 3; yOffset >= -4; yOffset--) {
            BlockPos pos = sample.offset(0, yOffset, 0);
            BlockState state = level.getBlockState(pos);
            BlockPos belowPos = pos.below();
            BlockState below = level.getBlockState(belowPos);
            if (canReplaceWithFungalBiomass(state) && canSupportFungalBiomass(level, belowPos, below) && hasFungalTerritoryNearby(level, pos)) {
                return pos.immutable();
            }
        }

        return null;
    }

    @Nullable
    private static BlockPos findFoundingSurfaceAir(ServerLevel level, BlockPos sample) {
        for (int yOffset = 3; yOffset >= -4; yOffset--) {
            BlockPos pos = sample.offset(0, yOffset, 0);
            BlockState state = level.getBlockState(pos);
            BlockPos belowPos = pos.below();
            BlockState below = level.getBlockState(belowPos);
            if (canReplaceWithFungalBiomass(state) && canSupportFungalBiomass(level, belowPos, below)) {
                return pos.immutable();
            }
        }

        return null;
    }

    @Nullable
    private static BlockPos getCachedColonyCore(ServerLevel level, Mob crawler, CompoundTag tag) {
        if (tag.contains("cyrivan_fungal_crawler_colony_x") && tag.contains("cyrivan_fungal_crawler_colony_y") && tag.contains("cyrivan_fungal_crawler_colony_z")) {
            BlockPos pos = new BlockPos(tag.getInt("cyrivan_fungal_crawler_colony_x"), tag.getInt("cyrivan_fungal_crawler_colony_y"), tag.getInt("cyrivan_fungal_crawler_colony_z"));
            if (!level.isLoaded(pos)) {
                return null;
            } else if (level.getBlockState(pos).is((Block) GodBlocks.FUNGAL_COLONY_CORE.get()) && !(crawler.blockPosition().distSqr(pos) > 576.0)) {
                return pos;
            } else {
                cacheColonyCore(tag, null);
                return null;
            }
        } else {
            return null;
        }
    }

    @Nullable
    static BlockPos hunterHome(ServerLevel level, FungalCrawlerEntity hunter) {
        return getCachedColonyCore(level, hunter, hunter.getPersistentData());
    }

    static boolean settleHuntedCorpse(ServerLevel level, BlockPos core, FungalCrawlerEntity corpse) {
        // The mass is at least 1 even when the biomass key is missing, zero or negative. If the
        // store cannot be placed, the corpse is left untouched. On success it is flagged as
        // collapsed before being discarded.
        int mass = Math.max(1, corpse.getPersistentData().getInt("cyrivan_fungal_crawler_biomass"));
        if (!placeBiomassStore(level, core, mass, corpse)) {
            return false;
        } else {
            corpse.getPersistentData().putBoolean("cyrivan_fungal_crawler_collapsed", true);
            corpse.discard();
            return true;
        }
    }

    private static void cacheColonyCore(CompoundTag tag, @Nullable BlockPos pos) {
        if (pos == null) {
            tag.remove("cyrivan_fungal_crawler_colony_x");
            tag.remove("cyrivan_fungal_crawler_colony_y");
            tag.remove("cyrivan_fungal_crawler_colony_z");
        } else {
            tag.putInt("cyrivan_fungal_crawler_colony_x", pos.getX());
            tag.putInt("cyrivan_fungal_crawler_colony_y", pos.getY());
            tag.putInt("cyrivan_fungal_crawler_colony_z", pos.getZ());
        }
    }

    @Nullable
    private static BlockPos findNearestColonyCore(ServerLevel level, BlockPos origin, int range) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        // The index is queried with radius (range*3+1)/2, for example 24 for a range of 16.
        // Results are then kept only inside the box, whose vertical limit uses integer division,
        // so a range of 5 allows 2 blocks.
        for (BlockPos candidate : FungalColonyCoreIndex.nearby(level, origin, (range * 3 + 1) / 2)) {
            if (Math.abs(candidate.getX() - origin.getX()) <= range
                && Math.abs(candidate.getY() - origin.getY()) <= range / 2
                && Math.abs(candidate.getZ() - origin.getZ()) <= range) {
                double distance = origin.distSqr(candidate);
                if (distance < nearestDistance) {
                    nearest = candidate;
                    nearestDistance = distance;
                }
            }
        }

        return nearest;
    }

    @Nullable
    private static FungalBiomassBlockEntity findNearestColonyWithBiomass(ServerLevel level, BlockPos origin, int range) {
        FungalBiomassBlockEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        // Cores whose block entity is not biomass storage, or whose biomass is zero, are skipped.
        for (BlockPos candidatePos : FungalColonyCoreIndex.nearby(level, origin, (range * 3 + 1) / 2)) {
            if (Math.abs(candidatePos.getX() - origin.getX()) <= range
                && Math.abs(candidatePos.getY() - origin.getY()) <= range / 2
                && Math.abs(candidatePos.getZ() - origin.getZ()) <= range
                && level.getBlockEntity(candidatePos) instanceof FungalBiomassBlockEntity blockEntity
                && blockEntity.getBiomass() > 0) {
                double distance = origin.distSqr(candidatePos);
                if (distance < nearestDistance) {
                    nearest = blockEntity;
                    nearestDistance = distance;
                }
            }
        }

        return nearest;
    }


    private static String randomFungalSoulRejectionKey(int seed) {
        // floorMod keeps negative seeds in 0 to 2. For example, -1 maps to 2, which is the
        // other_will key.
        return switch (Math.floorMod(seed, 3)) {
            case 0 -> "cyrivan.fungal.rejection.no_soul";
            case 1 -> "cyrivan.fungal.rejection.twitches";
            default -> "cyrivan.fungal.rejection.other_will";
        };
    }

    private static final class GodSharedFungalEffects {
        /**
         * Touching fungal earth grants speed in normal form or strength II in scourge form.
         * Standing on fungal ground grants haste, and being off it applies slowness.
         */
        private static void maintain(ServerPlayer player, boolean onFungalGround, boolean touchingFungalEarth, boolean inScourgeForm) {
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.MOVEMENT_SPEED, 0, touchingFungalEarth && !inScourgeForm);
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.DAMAGE_BOOST, 1, touchingFungalEarth && inScourgeForm);
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.DIG_SPEED, 0, onFungalGround);
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.MOVEMENT_SLOWDOWN, 0, !onFungalGround);

            int hungerAmplifier = FungalHungerPolicy.terrainHungerAmplifier(onFungalGround, player.getFoodData().getFoodLevel());
            MobEffectInstance existing = player.getEffect(MobEffects.HUNGER);
            int duration = GodTuning.passiveEffectDurationTicks();
            // Only hunger that matches the hidden self-applied instance at amplifier 2 or 4 counts
            // as terrain hunger. An existing effect that doesn't match those is left to the policy
            // to keep. A missing effect is passed as -1.
            boolean ownHunger = GodSharedLogic.isHiddenSelfEffect(existing, 2, duration) || GodSharedLogic.isHiddenSelfEffect(existing, 4, duration);
            if (FungalHungerPolicy.shouldClearTerrainHunger(
                ownHunger,
                existing == null ? -1 : existing.getAmplifier(),
                hungerAmplifier
            )) {
                player.removeEffect(MobEffects.HUNGER);
            }

            // A negative amplifier means no terrain hunger applies. Any removal happens before the
            // reapply, so a change of amplifier takes effect.
            if (hungerAmplifier >= 0) {
                GodSharedLogic.maintainPassiveEffect(player, MobEffects.HUNGER, hungerAmplifier, true);
            }
        }
    }
}

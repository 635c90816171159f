package com.cyrivan.game.fungal;
import com.cyrivan.game.GodEvents;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.block.fungal.FungalBiomassBlock;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers for fungal colonies. They place colony cores and biomass stores, lay the soil
 * footprint of a digested body, grow mushrooms from corpses and bud new cores.
 */
public final class GodFungalLogic {
    private static final int COLONY_ATTACH_RANGE = 24;
    private static final int COLONY_CORE_BIOMASS_COST = 24;
    private static final int COLONY_CORE_INITIAL_BIOMASS = 8;

    /**
     * If a core lies within COLONY_ATTACH_RANGE, the biomass settles near the origin, or half of
     * it feeds that core. Otherwise a new core takes a third (at least 4) and the body keeps the
     * rest. If no core fits, everything becomes a plain store at the origin.
     */
    private static void placeOrFeedColony(ServerLevel level, BlockPos origin, int biomass, LivingEntity source) {
        BlockPos colonyPos = findNearestColonyCore(level, origin, COLONY_ATTACH_RANGE);
        if (colonyPos != null) {
            tryInfectTerrain(level, colonyPos.below());
            BlockPos settlePos = findCrawlerSettleTarget(level, origin, colonyPos);
            if (settlePos == null || !placeBiomassStore(level, settlePos, biomass, source)) {
                // Half the biomass, at least 1. feedColonyCore raises anything under 4 to 4, so a
                // body of 1 still adds 4.
                feedColonyCore(level, colonyPos, Math.max(1, biomass / 2), Vec3.atCenterOf(origin));
            }
            return;
        }

        BlockPos newCore = placeColonyCore(level, origin, Math.max(4, biomass / 3));
        if (newCore != null) {
            // The minimum of 4 on each share can create biomass. For 30 the core gets 10 and the
            // body 20; for 6 the core gets 4 and the body 4, which totals 8.
            int bodyBiomass = Math.max(4, biomass - Math.max(4, biomass / 3));
            BlockPos bodyPos = findCoreAdjacentSettleTarget(level, origin, newCore);
            if (bodyPos == null || !placeBiomassStore(level, bodyPos, bodyBiomass, source)) {
                feedColonyCore(level, newCore, bodyBiomass, Vec3.atCenterOf(origin));
            }
        } else {
            placeBiomassStore(level, origin, biomass, source);
        }
    }

    private static BlockPos placeColonyCore(ServerLevel level, BlockPos origin, int biomass) {
        return placeColonyCore(level, origin, biomass, null);
    }

    /**
     * Scans the 3x3x3 cube around the origin and returns the first cell that takes a core. Cells
     * overlapping the remaining body's bounding box are skipped so the core never forms inside it.
     */
    private static BlockPos placeColonyCore(ServerLevel level, BlockPos origin, int biomass, LivingEntity remainingBody) {
        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-1, -1, -1), origin.offset(1, 1, 1))) {
            if (remainingBody != null && new AABB(candidate).intersects(remainingBody.getBoundingBox())) {
                continue;
            }

            // betweenClosed hands out one reused mutable position, so each stored or returned
            // position has to be made immutable.
            if (tryPlaceBiomassStore(level, candidate.immutable(), biomass, true)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    private static void feedColonyCore(ServerLevel level, BlockPos colonyPos, int biomass, Vec3 source) {
        if (!level.getBlockState(colonyPos).is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
            return;
        }

        if (level.getBlockEntity(colonyPos) instanceof FungalBiomassBlockEntity blockEntity) {
            int transferred = blockEntity.addBiomass(Math.max(4, biomass));
            // No carrier visual or particles are sent when nothing was transferred.
            if (transferred <= 0) {
                return;
            }
            sendBiomassCarrierVisual(level, source.add(0.0D, 0.18D, 0.0D), Vec3.atCenterOf(colonyPos), transferred);
            GodEvents.broadcastServerParticles(
                level,
                ParticleTypes.MYCELIUM,
                colonyPos.getX() + 0.5D,
                colonyPos.getY() + 0.35D,
                colonyPos.getZ() + 0.5D,
                10,
                0.45D,
                0.20D,
                0.45D,
                0.0D
            );
        }
    }

    public static void finishBodyDigestion(ServerLevel level, BlockPos pos, int remainingBiomass) {
        tryInfectTerrain(level, pos.below());
        sproutDigestedCorpseGrowth(level, pos, remainingBiomass);
        tryPlaceFungalVeins(level, pos);
    }

    /**
     * Returns true when something sprouted, or when the body was too small to require growth
     * (under 8). Bodies under 8 only get a 1-in-3 chance of a radius-3 attempt. Bodies of 24 or
     * more also get a radius-5 attempt.
     */
    public static boolean sproutDigestedCorpseGrowth(ServerLevel level, BlockPos pos, int remainingBiomass) {
        boolean sprouted = false;
        if (remainingBiomass >= 8 || level.random.nextInt(3) == 0) {
            sprouted = tryGrowFungalMushroomFromCorpse(level, pos, level.random, 3);
        }
        if (remainingBiomass >= 24) {
            // The call comes before "|| sprouted" so the second attempt runs even if the first
            // succeeded.
            sprouted = tryGrowFungalMushroomFromCorpse(level, pos, level.random, 5) || sprouted;
        }
        return sprouted || remainingBiomass < 8;
    }

    /**
     * First tries the surface near the origin. Then it makes 18 tries at a random support cell in
     * a (2r+1)^2 square across three layers around origin.below(). The cell above the support must
     * be replaceable, not already fungal, and not the corpse cell itself.
     */
    private static boolean tryGrowFungalMushroomFromCorpse(ServerLevel level, BlockPos origin, RandomSource random, int radius) {
        if (tryGrowFungalMushroomNear(level, origin, random, radius)) {
            return true;
        }

        for (int attempt = 0; attempt < 18; attempt++) {
            BlockPos supportPos = origin.below().offset(
                random.nextInt(radius * 2 + 1) - radius,
                random.nextInt(3) - 1,
                random.nextInt(radius * 2 + 1) - radius
            );
            BlockPos growthPos = supportPos.above();
            BlockState growthSpace = level.getBlockState(growthPos);
            if (growthPos.equals(origin)
                || !growthSpace.canBeReplaced()
                || isFungalGrowthOrTerrainBlock(growthSpace)) {
                continue;
            }
            // Growth is only tried where the support could be infected first.
            if (tryInfectTerrain(level, supportPos) && tryGrowFungalMushroom(level, growthPos, random)) {
                return true;
            }
        }
        return false;
    }

    private static boolean tryGrowFungalMushroomNear(ServerLevel level, BlockPos origin, RandomSource random, int radius) {
        if (tryGrowFungalMushroom(level, origin.above(), random)) {
            return true;
        }
        for (int attempt = 0; attempt < 18; attempt++) {
            BlockPos base = origin.offset(
                random.nextInt(radius * 2 + 1) - radius,
                random.nextInt(3) - 1,
                random.nextInt(radius * 2 + 1) - radius
            );
            BlockPos growthPos = findFungalSurfaceAir(level, base);
            if (growthPos != null && tryGrowFungalMushroom(level, growthPos, random)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every loaded, replaceable cell in the 3x3x3 cube paired with each face that can
     * hold it. Score = squared distance + preference + jitter below 0.18. The jitter only breaks
     * ties, because squared distances differ by whole numbers.
     */
    private static boolean placeBiomassStore(ServerLevel level, BlockPos origin, int biomass, LivingEntity source) {
        List<BodyPlacement> placements = new ArrayList<>();
        // For non-crawler sources, about 35% of calls favour wall or ceiling attachments over
        // floors.
        boolean preferVerticalSurface = level.random.nextFloat() < 0.35F;
        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-1, -1, -1), origin.offset(1, 1, 1))) {
            BlockPos bodyPos = candidate.immutable();
            if (!level.isLoaded(bodyPos) || !canReplaceWithFungalBiomass(level.getBlockState(bodyPos))) {
                continue;
            }
            for (Direction attachment : Direction.values()) {
                if (!canSupportFungalBiomassAt(level, bodyPos, attachment)) {
                    continue;
                }
                boolean unusualSurface = attachment != Direction.DOWN;
                Direction attachedFace = source instanceof FungalCrawlerEntity crawler ? crawler.limbSurface().getOpposite() : null;
                // A crawler clinging to a wall or ceiling strongly prefers that same face, with a
                // penalty of 2. Otherwise a mismatch costs 1.15, a little more than one unit of
                // squared distance.
                double preference = attachedFace != null && attachedFace != Direction.DOWN
                    ? (attachment == attachedFace ? 0.0D : 2.0D)
                    : (unusualSurface == preferVerticalSurface ? 0.0D : 1.15D);
                double distance = bodyPos.distSqr(origin);
                placements.add(new BodyPlacement(bodyPos, attachment, distance + preference + level.random.nextDouble() * 0.18D));
            }
        }
        placements.sort(Comparator.comparingDouble(BodyPlacement::score));
        for (BodyPlacement placement : placements) {
            if (tryPlaceBiomassStore(level, placement.pos(), biomass, false, source, placement.attachment())) {
                if (source != null) {
                    // Only real bodies lay a soil footprint; a null source places just the single
                    // store.
                    placeBodySoilFootprint(level, placement.pos(), biomass, source, placement.attachment());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Spreads the body's collapsed shape as extra biomass cells around the store already placed at
     * center. The seed depends only on center and body size, so the same body at the same spot
     * always yields the same outline.
     */
    private static void placeBodySoilFootprint(ServerLevel level, BlockPos center, int biomass, LivingEntity source, Direction attachment) {
        float width = sourceBodyWidth(source);
        float height = sourceBodyHeight(source);
        int footprintBlocks = bodyFootprintBlockCount(width, height);
        int extraBlocks = footprintBlocks - 1;
        if (extraBlocks <= 0) {
            return;
        }

        // Models the body lying flat. For width 0.6 and height 1.8, length = 1.296, width = 0.55
        // and radius = ceil(0.71) + 1 = 2.
        double collapsedLength = Math.max(width, height * 0.72D);
        double collapsedWidth = Math.max(0.55D, width * 0.85D);
        double angle = Math.toRadians(source.getYRot() + 90.0F);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        int radius = Mth.clamp((int) Math.ceil(Math.max(collapsedLength, collapsedWidth) * 0.55D) + 1, 1, 5);
        long seed = center.asLong()
            ^ (long) Float.floatToIntBits(width) * 0x9E3779B9L
            ^ (long) Float.floatToIntBits(height) * 0x85EBCA6BL;
        List<BodyFootprintCandidate> candidates = new ArrayList<>();
        // On a wall the outline runs upward from the attachment row and sideways within the wall
        // plane. The lateral offset goes on X for a Z-axis wall and on Z for an X-axis wall.
        if (attachment.getAxis().isHorizontal()) {
            int verticalReach = Mth.clamp((int) Math.ceil(collapsedLength), 1, 8);
            int lateralReach = Mth.clamp((int) Math.ceil(collapsedWidth * 0.65D), 1, 4);
            for (int vertical = 0; vertical <= verticalReach; vertical++) {
                for (int lateral = -lateralReach; lateral <= lateralReach; lateral++) {
                    if (vertical == 0 && lateral == 0) {
                        continue;
                    }
                    double along = vertical;
                    double side = lateral;
                    // This is an ellipse test. The 0.001 floor avoids division by zero for a
                    // zero-size body. Cells pass up to 1.08 plus up to 0.34 of jitter, which
                    // roughens the edge.
                    double normalized = (along * along) / Math.max(0.001D, collapsedLength * collapsedLength)
                        + (side * side) / Math.max(0.001D, collapsedWidth * collapsedWidth);
                    double jitter = hashedUnit(seed, vertical, lateral, 0) * 0.34D;
                    if (normalized > 1.08D + jitter) {
                        continue;
                    }
                    int x = attachment.getAxis() == Direction.Axis.Z ? lateral : 0;
                    int z = attachment.getAxis() == Direction.Axis.X ? lateral : 0;
                    candidates.add(new BodyFootprintCandidate(
                        x,
                        vertical,
                        z,
                        normalized + hashedUnit(seed, vertical, lateral, 1) * 0.18D
                    ));
                }
            }
        } else {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x == 0 && z == 0) {
                    continue;
                }

                double along = x * cos + z * sin;
                double side = -x * sin + z * cos;
                double normalized = (along * along) / Math.max(0.001D, collapsedLength * collapsedLength)
                    + (side * side) / Math.max(0.001D, collapsedWidth * collapsedWidth);
                double jitter = hashedUnit(seed, x, z, 0) * 0.34D;
                if (normalized > 1.08D + jitter) {
                    continue;
                }
                // Cells behind the body's facing get a penalty of 0.70 to 1.15, so the outline
                // extends mostly forward.
                double behindFeetPenalty = along < -0.05D ? 0.70D + Math.min(0.45D, -along * 0.24D) : 0.0D;
                candidates.add(new BodyFootprintCandidate(x, 0, z, normalized + hashedUnit(seed, x, z, 1) * 0.18D + behindFeetPenalty));
            }
        }
        }
        candidates.sort(Comparator.comparingDouble(BodyFootprintCandidate::score));
        // Biomass per soil cell, with the divisor at least 4 and a result of at least 2. A body of
        // 20 covering 2 blocks gives each extra cell 5.
        int soilBiomass = Math.max(2, biomass / Math.max(4, footprintBlocks));

        int placed = 0;
        for (BodyFootprintCandidate candidate : candidates) {
            if (tryPlaceBodySoil(level, center.offset(candidate.x(), candidate.y(), candidate.z()), soilBiomass, source, attachment, center)) {
                placed++;
                // Stops after extraBlocks placements. If candidates run out first, the footprint
                // stays smaller.
                if (placed >= extraBlocks) {
                    return;
                }
            }
        }
    }

    /**
     * Bodies up to about 1.05 wide and 1.15 tall take one block. Otherwise ceil of the larger of
     * width² and width·height·1.05, clamped to 1..16. For 0.6 by 1.8 that is ceil(1.134) = 2.
     */
    private static int bodyFootprintBlockCount(float width, float height) {
        if (width <= 1.05F && height <= 1.15F) {
            return 1;
        }
        double collapsedArea = Math.max(width * width, width * height * 1.05D);
        return Mth.clamp((int) Math.ceil(collapsedArea), 1, 16);
    }

    // Deterministic per-cell noise in [0, 1).
    private static double hashedUnit(long seed, int x, int z, int salt) {
        // Salt 0 drives the edge threshold and salt 1 the score, so the two noises on one cell are
        // independent.
        long value = seed
            + x * 0x9E3779B97F4A7C15L
            + z * 0xBF58476D1CE4E5B9L
            + salt * 0x94D049BB133111EBL;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return (value >>> 11) * 0x1.0p-53D;
    }

    private static float sourceBodyWidth(LivingEntity source) {
        return source instanceof FungalCrawlerEntity crawler ? crawler.getSourceWidth() : source.getBbWidth();
    }

    private static float sourceBodyHeight(LivingEntity source) {
        return source instanceof FungalCrawlerEntity crawler ? crawler.getSourceHeight() : source.getBbHeight();
    }

    /**
     * Places one footprint cell tied to the anchor store. It is marked as not the main body and
     * keeps the given attachment face.
     */
    private static boolean tryPlaceBodySoil(ServerLevel level, BlockPos pos, int biomass, LivingEntity source, Direction attachment, BlockPos anchorPos) {
        if (level.getBlockState(pos).is(GodBlocks.FUNGAL_BIOMASS.get()) || level.getBlockState(pos).is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!canReplaceWithFungalBiomass(state)) {
            return false;
        }
        if (!canSupportFungalBiomassAt(level, pos, attachment)) {
            return false;
        }

        level.setBlock(pos, GodBlocks.FUNGAL_BIOMASS.get().defaultBlockState(), 3);
        tryInfectTerrain(level, pos.relative(attachment));
        if (level.getBlockEntity(pos) instanceof FungalBiomassBlockEntity blockEntity) {
            blockEntity.setBodyBiomass(biomass);
            setBodySource(blockEntity, source, false);
            blockEntity.setBodyAttachment(attachment);
            blockEntity.linkToBodyAnchor(anchorPos);
            setBodyOwner(blockEntity, source);
        }
        return true;
    }

    private record BodyFootprintCandidate(int x, int y, int z, double score) {
    }
    private record BodyPlacement(BlockPos pos, Direction attachment, double score) {
    }

    private static boolean tryPlaceBiomassStore(ServerLevel level, BlockPos pos, int biomass, boolean colonyCore) {
        return tryPlaceBiomassStore(level, pos, biomass, colonyCore, null);
    }

    /**
     * Cores try all six faces in Direction.values() order; plain stores always rest on the floor.
     */
    private static boolean tryPlaceBiomassStore(ServerLevel level, BlockPos pos, int biomass, boolean colonyCore, LivingEntity source) {
        if (colonyCore) {
            for (Direction attachment : Direction.values()) {
                if (tryPlaceBiomassStore(level, pos, biomass, true, source, attachment)) {
                    return true;
                }
            }
            return false;
        }
        return tryPlaceBiomassStore(level, pos, biomass, colonyCore, source, Direction.DOWN);
    }

    private static boolean tryPlaceBiomassStore(ServerLevel level, BlockPos pos, int biomass, boolean colonyCore, LivingEntity source, Direction attachment) {
        // Both the cell and its support must be loaded and the cell inside the world border before
        // any block is read.
        if (!level.isLoaded(pos) || !level.isLoaded(pos.relative(attachment)) || !level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        if (!canReplaceWithFungalBiomass(state)) {
            return false;
        }
        if (!canSupportFungalBiomassAt(level, pos, attachment)) {
            return false;
        }

        BlockState placed = (colonyCore ? GodBlocks.FUNGAL_COLONY_CORE.get() : GodBlocks.FUNGAL_BIOMASS.get()).defaultBlockState();
        if (colonyCore) {
            // The core's FACE points away from its support.
            placed = placed.setValue(FungalBiomassBlock.FACE, attachment.getOpposite());
        }
        if (!level.setBlock(pos, placed, 3)) {
            return false;
        }

        // Infection runs only after the block was actually set.
        tryInfectTerrain(level, pos.relative(attachment));

        if (level.getBlockEntity(pos) instanceof FungalBiomassBlockEntity blockEntity) {
            if (colonyCore) {
                // Cores hold at least 4 biomass, bodies at least 1.
                blockEntity.setBiomass(Math.max(4, biomass));
                blockEntity.setBodyAttachment(attachment);
            } else {
                blockEntity.setBodyBiomass(Math.max(1, biomass));
                setBodySource(blockEntity, source, true);
                blockEntity.setBodyAttachment(attachment);
                setBodyOwner(blockEntity, source);
            }
        }
        return true;
    }

    /**
     * A core buds a child at least 16 blocks away (distSqr 256) on dark fungal terrain. The child
     * needs no other core within 16 besides the parent, and mob griefing must be on. The parent
     * pays COLONY_CORE_BIOMASS_COST only once a child is placed.
     */
    public static boolean tryBudColonyCore(ServerLevel level, BlockPos parent, BlockPos support, FungalBiomassBlockEntity core) {
        if (!level.isLoaded(support)
            || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
            || core.getBiomass() < COLONY_CORE_BIOMASS_COST
            || support.distSqr(parent) < 256.0D
            || !isInFungalDarkness(level, support)
            || !isFungalTerrainBlock(level.getBlockState(support))) {
            return false;
        }

        if (FungalColonyCoreIndex.nearby(level, support, 16).stream().anyMatch(pos -> !pos.equals(parent))) {
            return false;
        }

        for (Direction face : Direction.values()) {
            BlockPos pos = support.relative(face);
            // Each neighbour is rechecked, since it can be nearer the parent, in sunlight or near
            // another core even when the support is not.
            if (!level.isLoaded(pos)
                || pos.distSqr(parent) < 256.0D
                || isInDestructiveSunlight(level, pos)
                || FungalColonyCoreIndex.nearby(level, pos, 16).stream().anyMatch(other -> !other.equals(parent))) {
                continue;
            }

            if (!tryPlaceBiomassStore(level, pos, COLONY_CORE_INITIAL_BIOMASS, true, null, face.getOpposite())) {
                continue;
            }

            core.consumeBiomass(COLONY_CORE_BIOMASS_COST);
            if (level.getBlockEntity(pos) instanceof FungalBiomassBlockEntity child) {
                if (!child.isExpansionMode()) {
                    child.toggleExpansionMode();
                }
                // The new core starts in expansion mode and cannot bud for 1200 ticks, one minute
                // at 20 ticks per second.
                child.deferCoreBudding(level.getGameTime() + 1_200L);
                FungalColonyCoreIndex.markLoaded(level, pos);
            }
            return true;
        }
        return false;
    }

    private static void setBodySource(FungalBiomassBlockEntity blockEntity, LivingEntity source, boolean mainBody) {
        // A crawler passes on the stats it recorded from its source; other entities give their
        // registry id and live size.
        if (source instanceof FungalCrawlerEntity crawler) {
            blockEntity.setBodySource(
                crawler.getSourceEntityTypeId(),
                crawler.isSourceBaby(),
                crawler.getSourceWidth(),
                crawler.getSourceHeight(),
                crawler.getYRot(),
                mainBody
            );
        } else if (source != null) {
            net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(source.getType());
            blockEntity.setBodySource(id.toString(), source.isBaby(), source.getBbWidth(), source.getBbHeight(), source.getYRot(), mainBody);
        }
    }

    private static void setBodyOwner(FungalBiomassBlockEntity blockEntity, LivingEntity source) {
        if (source == null) {
            return;
        }
        CompoundTag tag = source.getPersistentData();
        // The owner is copied only when the source's persistent data carries the key.
        if (tag.hasUUID("cyrivan_fungal_crawler_owner")) {
            blockEntity.setBodyOwner(tag.getUUID("cyrivan_fungal_crawler_owner"));
        }
    }

    private static boolean canSupportFungalBiomass(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.is(GodBlocks.FUNGAL_BIOMASS.get())
            && !state.is(GodBlocks.FUNGAL_COLONY_CORE.get())
            && (state.isFaceSturdy(level, pos, Direction.UP) || isFungalTerrainBlock(state));
    }

    private static boolean canSupportFungalBiomassAt(ServerLevel level, BlockPos bodyPos, Direction attachment) {
        BlockPos supportPos = bodyPos.relative(attachment);
        if (!level.isLoaded(bodyPos) || !level.isLoaded(supportPos)) {
            return false;
        }
        BlockState support = level.getBlockState(supportPos);
        return !support.is(GodBlocks.FUNGAL_BIOMASS.get())
            && !support.is(GodBlocks.FUNGAL_COLONY_CORE.get())
            && (support.isFaceSturdy(level, supportPos, attachment.getOpposite()) || isFungalTerrainBlock(support));
    }

    private static boolean canReplaceWithFungalBiomass(BlockState state) {
        // Mushrooms are never overwritten, even when replaceable; mulch and veins may be.
        return !isFungalMushroomBlock(state)
            && (state.canBeReplaced()
            || state.is(GodBlocks.FUNGAL_MULCH.get())
            || state.is(GodBlocks.FUNGAL_VEINS.get()));
    }

    private static boolean isFungalMushroomBlock(BlockState state) {
        return state.is(GodBlocks.FUNGAL_MUSHROOM.get())
            || state.is(GodBlocks.FUNGAL_SPORE_POD.get())
            || state.is(GodBlocks.FUNGAL_GIANT_MUSHROOM.get())
            || state.is(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get());
    }

    private static boolean isTouchingFungalTerrain(ServerPlayer player) {
        return isTouchingFungalTerrain((LivingEntity) player);
    }

    private static boolean isNearFungalNourishmentTerrain(ServerPlayer player, int range) {
        if (player == null) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        // Scans range blocks to each side and below but only one above. Range 3 checks 7x5x7 = 245
        // cells.
        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-range, -range, -range), origin.offset(range, 1, range))) {
            if (isActiveFungalGrowthAt(level, candidate)) {
                return true;
            }
        }
        return false;
    }

}

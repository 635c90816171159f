package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.colony.FungalHabitatPolicy;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.block.entity.fungal.FungalMushroomProductionBlockEntity;
import com.cyrivan.world.block.fungal.FungalMulchBlock;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class GodFungalLogic {
    public static final TagKey<net.minecraft.world.level.block.Block> MYCELIAL_OVERLAY_SUBSTRATES = BlockTags.create(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "mycelial_overlay_substrates")
    );

    /**
     * Reached through reflection so this shared class never links the client class. Any reflective
     * failure, such as the class being absent on a dedicated server, yields null, as does a
     * non-dimensions result.
     */
    private static EntityDimensions getClientCarrionMantleDimensions(Player player) {
        try {
            Class<?> clientLogic = Class.forName("com.cyrivan.client.CyriVanClient");
            Object dimensions = clientLogic.getMethod("getClientCarrionMantleDimensions", Player.class).invoke(null, player);
            return dimensions instanceof EntityDimensions value ? value : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static boolean isFungalInfectionBlock(BlockState state) {
        return state.is(GodBlocks.FUNGAL_BIOMASS.get())
                || state.is(GodBlocks.FUNGAL_COLONY_CORE.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_EARTH.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_STONE.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get());
    }

    public static boolean isFungalSurfaceGrowthBlock(BlockState state) {
        return state.is(GodBlocks.FUNGAL_MULCH.get())
                || state.is(GodBlocks.FUNGAL_SPORE_POD.get())
                || state.is(GodBlocks.FUNGAL_VEINS.get())
                || state.is(GodBlocks.FUNGAL_MUSHROOM.get())
                || state.is(GodBlocks.FUNGAL_GIANT_MUSHROOM.get())
                || state.is(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get())
                || state.is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get());
    }

    public static boolean isFungalTerrainBlock(BlockState state) {
        return isFungalInfectionBlock(state) || state.is(Blocks.MYCELIUM);
    }

    public static boolean isFungalGrowthOrTerrainBlock(BlockState state) {
        return isFungalTerrainBlock(state) || isFungalSurfaceGrowthBlock(state);
    }

    public static boolean isActiveFungalGrowthBlock(BlockState state) {
        if (FungalTerrainPolicy.isPassiveVanillaSubstrate(state)) {
            return false;
        }
        return isFungalInfectionBlock(state) || isFungalSurfaceGrowthBlock(state);
    }

    public static boolean isActiveFungalGrowthAt(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (isActiveFungalGrowthBlock(state)) {
            return true;
        }
        // Passive vanilla substrate only counts as active growth inside the claimed radius of a
        // colony core.
        return FungalTerrainPolicy.isPassiveVanillaSubstrate(state)
                && FungalColonyCoreIndex.isClaimed(level, pos, FungalBiomassBlockEntity.colonyExpansionRadius());
    }

    public static boolean canSupportFungalMushroom(BlockState state) {
        return state.is(Blocks.MYCELIUM)
                || state.is(GodBlocks.FUNGAL_COLONY_CORE.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_EARTH.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_STONE.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())
                || isMycelialOverlaySubstrate(state);
    }

    public static boolean isMycelialOverlaySubstrate(BlockState state) {
        return state.is(MYCELIAL_OVERLAY_SUBSTRATES);
    }

    /**
     * Order of refusals: overlay substrates, blocks with no infected form, then leaves. Logs also
     * need a tree conversion core, and a converted log always becomes infested wood rather than
     * the state infectedTerrainState returned.
     */
    public static boolean tryInfectTerrain(ServerLevel level, BlockPos pos) {
        BlockState current = level.getBlockState(pos);
        if (isMycelialOverlaySubstrate(current)) {
            return false;
        }
        BlockState infected = infectedTerrainState(level, current, pos);
        if (infected == null) {
            return false;
        }
        if (current.is(BlockTags.LEAVES)) {
            return false;
        }
        BlockPos treeCore = null;
        if (current.is(BlockTags.LOGS)) {
            treeCore = findTreeConversionCore(level, pos);
            if (treeCore == null) {
                return false;
            }
        }
        if (current.is(BlockTags.LOGS)) {
            level.setBlock(pos, GodBlocks.FUNGAL_INFESTED_WOOD.get().defaultBlockState(), Block.UPDATE_ALL);
        } else {
            level.setBlock(pos, infected, Block.UPDATE_ALL);
        }
        return true;
    }

    /**
     * Mirrors the refusals in tryInfectTerrain except the log rule, so true here does not promise
     * success: a log with no tree conversion core still fails there.
     */
    public static boolean canInfectTerrain(ServerLevel level, BlockPos pos) {
        BlockState current = level.getBlockState(pos);
        return !isMycelialOverlaySubstrate(current)
                && !current.is(BlockTags.LEAVES)
                && infectedTerrainState(level, current, pos) != null;
    }

    /**
     * Example: edge 2.35, corpse 0.5, distance 5 gives 4.7 + 1.7 + 0.4 = 6.8. Nearby bodies weigh
     * most per unit, and farther spots from the source score slightly higher.
     */
    public static double fungalExpansionCandidateScore(ServerLevel level, BlockPos pos, BlockPos source) {
        double edge = fungalEdgeScore(level, pos);
        double corpse = nearbyDecomposingBodyScore(level, pos, 3);
        double distance = Math.sqrt(Math.max(0.0, source.distSqr(pos)));
        return edge * 2.0 + corpse * 3.4 + distance * 0.08;
    }

    private static double fungalEdgeScore(ServerLevel level, BlockPos pos) {
        // For a replaceable spot such as air, the ground under it is what gets scored.
        BlockPos soilPos = level.getBlockState(pos).canBeReplaced() ? pos.below() : pos;
        int fungalNeighbors = 0;
        int vacantName = 0;
        for (var direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = soilPos.relative(direction);
            if (!level.isLoaded(neighbor) || !level.isLoaded(neighbor.above())) {
                continue;
            }
            BlockState state = level.getBlockState(neighbor);
            if (isFungalGrowthOrTerrainBlock(state)) {
                fungalNeighbors++;
            } else if (canInfectTerrain(level, neighbor) || level.getBlockState(neighbor.above()).canBeReplaced()) {
                vacantName++;
            }
        }
        // Zero unless the spot touches both fungus and somewhere to spread. Example: 3 vacant plus
        // 1 fungal gives 3 + 0.35 = 3.35.
        return fungalNeighbors <= 0 || vacantName <= 0 ? 0.0 : vacantName + fungalNeighbors * 0.35;
    }

    private static double nearbyDecomposingBodyScore(ServerLevel level, BlockPos pos, int radius) {
        double score = 0.0;
        // Radius horizontally but only one block up and down; radius 3 scans 7 × 3 × 7 = 147
        // positions.
        for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-radius, -1, -radius), pos.offset(radius, 1, radius))) {
            if (!level.isLoaded(candidate) || !level.getBlockState(candidate).is(GodBlocks.FUNGAL_BIOMASS.get())) {
                continue;
            }
            if (level.getBlockEntity(candidate) instanceof FungalBiomassBlockEntity biomass
                    && (biomass.isDecomposingBody() || biomass.isDigestedRemains())) {
                // Each body adds 1 / distance, capped at 1 for adjacent ones; a body 4 blocks away
                // adds 0.25.
                score += 1.0 / Math.max(1.0, Math.sqrt(pos.distSqr(candidate)));
            }
        }
        return score;
    }

    public static boolean tryGrowFungalMushroom(ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState defaultDecoration = GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState();
        // One attempt in 12 grows a spore pod instead. The space-for-growth check below only
        // applies to mushrooms.
        if (defaultDecoration.is(GodBlocks.FUNGAL_MUSHROOM.get()) && random.nextInt(12) == 0) {
            defaultDecoration = GodBlocks.FUNGAL_SPORE_POD.get().defaultBlockState();
        }
        Direction[] directions = Direction.values();
        // Starting at a random direction and wrapping round tries all six exactly once without
        // favouring any side.
        int offset = random.nextInt(directions.length);
        for (int index = 0; index < directions.length; index++) {
            Direction direction = directions[(offset + index) % directions.length];
            if (defaultDecoration.is(GodBlocks.FUNGAL_MUSHROOM.get())
                    && !FungalMushroomMaturation.spaceForGrowth(level, pos, direction, false)) {
                continue;
            }
            BlockPos support = pos.relative(direction.getOpposite());
            if (!level.isLoaded(support)) {
                continue;
            }
            BlockState supportState = level.getBlockState(support);
            if (!canSupportFungalMushroom(supportState)
                    || (!isMycelialOverlaySubstrate(supportState) && !supportState.isFaceSturdy(level, support, direction))) {
                continue;
            }
            BlockState candidate = defaultDecoration;
            if (candidate.hasProperty(BlockStateProperties.FACING)) {
                candidate = candidate.setValue(BlockStateProperties.FACING, direction);
            }
            if (tryPlaceGeneratedSurfaceGrowth(level, pos, candidate)) {
                return true;
            }
        }
        return false;
    }

    public static boolean tryGrowFungalMushroomAround(ServerLevel level, BlockPos supportPos, RandomSource random) {
        Direction[] directions = Direction.values();
        int offset = random.nextInt(directions.length);
        for (int index = 0; index < directions.length; index++) {
            // Only replaceable neighbours are tried, each once, from a random start.
            BlockPos stemPos = supportPos.relative(directions[(offset + index) % directions.length]);
            if (level.getBlockState(stemPos).canBeReplaced() && tryGrowFungalMushroom(level, stemPos, random)) {
                return true;
            }
        }
        return false;
    }

    public static boolean tryPlaceFungalVeins(ServerLevel level, BlockPos pos) {
        BlockState floor = level.getBlockState(pos.below());
        // Veins only go on a sturdy top face that is not already fungal terrain.
        if (isFungalTerrainBlock(floor) || !floor.isFaceSturdy(level, pos.below(), Direction.UP)) {
            return false;
        }
        return tryPlaceGeneratedSurfaceGrowth(level, pos, GodBlocks.FUNGAL_VEINS.get().defaultBlockState());
    }

    public static boolean canPlaceFungalForerunner(ServerLevel level, BlockPos supportPos, Direction direction) {
        if (!level.isLoaded(supportPos) || !level.isLoaded(supportPos.relative(direction))) {
            return false;
        }
        BlockState support = level.getBlockState(supportPos);
        if (isFungalTerrainBlock(support)
                || (!isMycelialOverlaySubstrate(support) && !support.isFaceSturdy(level, supportPos, direction))) {
            return false;
        }
        BlockPos growthPos = supportPos.relative(direction);
        BlockState growth = level.getBlockState(growthPos);
        if (isInDestructiveSunlight(level, growthPos)) {
            return false;
        }
        // Where fungus already fills the growth spot, the forerunner infects the support block
        // instead of placing mulch.
        return isFungalGrowthOrTerrainBlock(growth)
                ? canInfectTerrain(level, supportPos)
                : growth.canBeReplaced();
    }

    public static boolean tryPlaceFungalForerunner(ServerLevel level, BlockPos supportPos, Direction direction) {
        if (!canPlaceFungalForerunner(level, supportPos, direction)) {
            return false;
        }
        BlockPos growthPos = supportPos.relative(direction);
        if (isFungalGrowthOrTerrainBlock(level.getBlockState(growthPos))) {
            return tryInfectTerrain(level, supportPos);
        }
        BlockState mulch = GodBlocks.FUNGAL_MULCH.get().defaultBlockState()
                .setValue(FungalMulchBlock.FACE, direction);
        return tryPlaceGeneratedSurfaceGrowth(level, growthPos, mulch);
    }

    public static void replaceSpentFungalBiomass(ServerLevel level, BlockPos pos) {
        BlockState mulch = GodBlocks.FUNGAL_MULCH.get().defaultBlockState();
        // Falls back to plain removal where mulch could not stay.
        if (mulch.canSurvive(level, pos)) {
            level.setBlock(pos, mulch, Block.UPDATE_ALL);
        } else {
            level.removeBlock(pos, false);
        }
    }

    public static void clearSpentFungalBody(ServerLevel level, BlockPos pos) {
        if (level.getBlockState(pos).is(GodBlocks.FUNGAL_BIOMASS.get())) {
            level.removeBlock(pos, false);
        }
    }

    private static boolean tryPlaceGeneratedSurfaceGrowth(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState current = level.getBlockState(pos);
        // Never overwrites existing fungal growth, and nothing is placed in destructive sunlight.
        // The result of setBlock is returned as is.
        if (isInDestructiveSunlight(level, pos)
                || !current.canBeReplaced()
                || isFungalGrowthOrTerrainBlock(current)
                || !state.canSurvive(level, pos)) {
            return false;
        }
        return level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Giant and lesser mushrooms share one path; their cycle lengths are both passed to
     * nextProduction.
     */
    public static boolean deliverGiantMushroomBiomass(ServerLevel level, BlockPos pos, RandomSource random) {
        return deliverMushroomBiomass(level, pos, random);
    }

    public static boolean deliverLesserMushroomBiomass(ServerLevel level, BlockPos pos, RandomSource random) {
        return deliverMushroomBiomass(level, pos, random);
    }

    private static boolean deliverMushroomBiomass(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState mushroom = level.getBlockState(pos);
        Direction facing = mushroom.hasProperty(BlockStateProperties.FACING)
                ? mushroom.getValue(BlockStateProperties.FACING)
                : Direction.UP;
        BlockPos support = pos.relative(facing.getOpposite());
        if (!canSupportFungalMushroom(level.getBlockState(support))) {
            return false;
        }
        BlockPos colonyPos = findMushroomProductionCore(level, pos);
        if (colonyPos == null || !(level.getBlockEntity(colonyPos) instanceof FungalBiomassBlockEntity colony)) {
            return false;
        }
        // Without a production block entity a mushroom yields 1 per delivery.
        int productionAmount = level.getBlockEntity(pos) instanceof FungalMushroomProductionBlockEntity production
                ? production.nextProduction(level.getGameTime(), lesserMushroomBiomassCycleTicks(), giantMushroomBiomassCycleTicks())
                : 1;
        if (productionAmount <= 0) {
            return false;
        }
        // A lit mushroom reports itself to the colony instead of delivering. A successful or
        // zero-yield delivery clears that report.
        if (TorchBreakerColonyLogic.growthBlockedByLight(level, pos)) {
            colony.reportSuppressedMushroom(level, pos);
            return false;
        }
        // Multiplied as long and capped at 10000 before the int cast, so a large production times
        // yield cannot overflow. Example: production 3 at yield 5 adds 15.
        int added = colony.addBiomass((int) Math.min(10000L,
                (long) productionAmount * FungalHabitatPolicy.mushroomBiomassYield(fungalShelterTier(level, pos))));
        colony.cancelLightReport(pos);
        if (added <= 0) {
            return false;
        }
        sendBiomassCarrierVisual(level, Vec3.atCenterOf(pos), Vec3.atCenterOf(colonyPos), added);
        // Particles on about one delivery in four.
        if (random.nextInt(4) == 0) {
            GodEvents.broadcastServerParticles(
                    level,
                    ParticleTypes.MYCELIUM,
                    pos.getX() + 0.5D,
                    pos.getY() + 0.45D,
                    pos.getZ() + 0.5D,
                    3,
                    0.22D,
                    0.18D,
                    0.22D,
                    0.0D
            );
        }
        return true;
    }

    /**
     * The box is 16 blocks each way horizontally and 8 vertically. The index is queried at (16 * 3
     * + 1) / 2 = 24, the distance to the box corner: sqrt(16² + 16² + 8²) = 24. Hits outside the
     * box are dropped, and on equal distance the first core found is kept.
     */
    private static BlockPos findMushroomProductionCore(ServerLevel level, BlockPos mushroomPos) {
        int radius = 16;
        int verticalRadius = radius / 2;
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (BlockPos candidate : FungalColonyCoreIndex.nearby(level, mushroomPos, (radius * 3 + 1) / 2)) {
            if (Math.abs(candidate.getX() - mushroomPos.getX()) > radius
                    || Math.abs(candidate.getY() - mushroomPos.getY()) > verticalRadius
                    || Math.abs(candidate.getZ() - mushroomPos.getZ()) > radius) {
                continue;
            }
            double distance = mushroomPos.distSqr(candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Returns true when the death produced a crawler or was a crawler's own collapse. Client-side
     * deaths, players and uninfected victims with no eligible hauler return false.
     */
    public static boolean onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) {
            return false;
        }
        if (isFungalCrawler(victim)) {
            if (victim.level() instanceof ServerLevel level) {
                collapseCrawler(level, victim);
            }
            return true;
        }
        if (victim instanceof ServerPlayer player) {
            clearCarrionMantle(player);
            return false;
        }
        var persistent = victim.getPersistentData();
        // A kill only counts for hauling when the killer is a crawler flagged as a colony hunter
        // and not already busy hauling.
        FungalCrawlerEntity hauler = event.getSource().getEntity() instanceof FungalCrawlerEntity hunter
                && hunter.getPersistentData().getBoolean("cyrivan_fungal_colony_hunter")
                && !FungalHunterHaulingLogic.busy(hunter) ? hunter : null;
        boolean infected = persistent.getBoolean("cyrivan_fungal_wildlife_infected");
        boolean playerInfected = hasFungalInfection(victim);
        if (!playerInfected && !infected && hauler == null) {
            return false;
        }
        if (!(victim.level() instanceof ServerLevel level)) {
            return false;
        }
        // Only an environmental infection can lapse: no hauler, no wildlife flag, no active
        // effect, and game time past the stored deadline. A missing deadline reads as 0 from
        // getLong, so it counts as already expired.
        if (hauler == null && !infected
                && !victim.hasEffect(GodEffects.FUNGAL_INFECTION)
                && level.getGameTime() > persistent.getLong("cyrivan_fungal_infection_expires_at")) {
            clearInfection(victim);
            return false;
        }
        // An owner is only read when no hauler took the kill, so a hauled body never rewards a
        // player.
        UUID ownerId = hauler == null && persistent.hasUUID("cyrivan_fungal_infection_owner")
                ? persistent.getUUID("cyrivan_fungal_infection_owner") : null;
        // Biomass is measured before clearInfection runs on the victim.
        int totalBiomass = calculateDominanceBiomass(level, victim);
        clearInfection(victim);
        spawnCrawler(level, victim, ownerId, totalBiomass, hauler);
        ServerPlayer player = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        if (player != null) {
            CyriVanSavedData data = CyriVanSavedData.get(level);
            // The owner gets a quarter of the body's biomass, at least 1: 10 gives 2, 3 gives 1.
            // An owner who is not online gets nothing.
            int biomassGain = Math.max(1, totalBiomass / 4);
            addPlayerBiomass(player, biomassGain);
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable(
                    "cyrivan.fungal.biomass_gain",
                    biomassGain,
                    playerBiomass(player)
            ));
            GodPlayerStateLogic.syncHud(player, data);
        }
        return true;
    }

    public static void infectFromFungalGround(LivingEntity target) {
        if (FungalInfectionGrowthLogic.protectedFromExposure(target)) {
            return;
        }
        // This branch refreshes duration but keeps the existing amplifier and flags. It runs
        // before the server-side and death checks below.
        if (FungalPlayerInfectionChoices.surrendered(target)) {
            var existing = target.getEffect(GodEffects.FUNGAL_INFECTION);
            target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, infectionDurationTicks(), existing.getAmplifier(),
                    existing.isAmbient(), existing.isVisible(), existing.showIcon()));
            FungalInfectionGrowthLogic.expose(target, 1);
            return;
        }
        if (!(target.level() instanceof ServerLevel level) || target.isDeadOrDying() || isFungalCrawler(target)) {
            return;
        }
        var persistent = target.getPersistentData();
        if (target instanceof ServerPlayer player) {
            CyriVanSavedData data = CyriVanSavedData.get(level);
            var alignment = data.getAlignment(player.getUUID()).orElse(null);
            if (alignment != null && alignment.godType() == GodType.FUNGAL) {
                // Fungal-aligned players get 60-tick Speed II and Strength II renewed every 20
                // ticks, so the buffs never lapse while they stay on fungal ground. Any infection
                // they carry is cleared.
                if (player.tickCount % 20 == 0) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, true, true, true));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, true, true, true));
                }
                clearInfection(player);
                return;
            }
        }
        // Neutral mobs that were not provoked are spared unless already infected.
        if (isUnprovokedNeutralMob(target) && !hasFungalInfection(target)) {
            return;
        }
        // An owned infection is only refreshed; it keeps no expiry deadline.
        if (persistent.hasUUID("cyrivan_fungal_infection_owner")) {
            target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, infectionDurationTicks(), 0, true, true, true));
            FungalInfectionGrowthLogic.expose(target, 1);
            return;
        }
        // Environmental infection lapses 160 ticks (8 seconds) after the last exposure. Each
        // contact pushes the deadline forward.
        long expiresAt = level.getGameTime() + 160L;
        persistent.putBoolean("cyrivan_fungal_infection_environment", true);
        persistent.putLong("cyrivan_fungal_infection_expires_at", expiresAt);
        target.addEffect(new MobEffectInstance(
                GodEffects.FUNGAL_INFECTION,
                infectionDurationTicks(),
                0,
                true,
                true,
                true
        ));
        FungalInfectionGrowthLogic.expose(target, 1);
        // Penalties are applied at most once per 20 ticks, each lasting 60.
        if (target.tickCount % 20 == 0) {
            FungalInfectionPenalties.apply(target, 60);
        }
    }

    public static void infectFromCarrionMantleAttack(ServerPlayer owner, LivingEntity target) {
        if (owner == null || target == null || target.level().isClientSide || target.isDeadOrDying()
                || !hasActiveCarrionMantle(owner)) {
            return;
        }
        // The infection deadline is one full infection duration from now.
        infectTarget(owner, target, owner.serverLevel().getGameTime() + infectionDurationTicks());
    }
}

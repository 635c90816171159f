package com.cyrivan.game.fungal;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.colony.FungalHabitatPolicy;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class GodFungalLogic {
    public static final TagKey<Block> MYCELIAL_OVERLAY_SUBSTRATES = BlockTags.create(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "mycelial_overlay_substrates")
    );

    /**
     * These strings are keys in entity persistent data, which is saved with the entity. Renaming a
     * key drops the state already stored under it.
     */
    public static final String FUNGAL_INFECTION_OWNER = "cyrivan_fungal_infection_owner";
    public static final String FUNGAL_INFECTION_EXPIRES_AT = "cyrivan_fungal_infection_expires_at";
    public static final String FUNGAL_INFECTION_ENVIRONMENT = "cyrivan_fungal_infection_environment";
    public static final String FUNGAL_WILDLIFE_EXPOSURE = "cyrivan_fungal_wildlife_exposure";
    public static final String FUNGAL_WILDLIFE_INFECTED = "cyrivan_fungal_wildlife_infected";
    public static final String FUNGAL_CRAWLER = "cyrivan_fungal_crawler";
    public static final String FUNGAL_CARRION_MASS = "cyrivan_fungal_carrion_mass";
    public static final String FUNGAL_BIOMASS_GUARDIAN = "cyrivan_fungal_biomass_guardian";
    public static final String FUNGAL_CRAWLER_OWNER = "cyrivan_fungal_crawler_owner";
    public static final String FUNGAL_CRAWLER_BIOMASS = "cyrivan_fungal_crawler_biomass";
    static final String FUNGAL_CRAWLER_TARGET = "cyrivan_fungal_crawler_target";
    private static final String FUNGAL_CRAWLER_COLLAPSE_AT = "cyrivan_fungal_crawler_collapse_at";
    private static final String FUNGAL_CRAWLER_COLLAPSED = "cyrivan_fungal_crawler_collapsed";
    private static final String FUNGAL_CRAWLER_SETTLE_RETRY_AT = "cyrivan_fungal_crawler_settle_retry_at";
    private static final String FUNGAL_HUNTER_IDLE_TICKS = "cyrivan_fungal_hunter_idle_ticks";
    private static final String FUNGAL_CRAWLER_COLONY_X = "cyrivan_fungal_crawler_colony_x";
    private static final String FUNGAL_CRAWLER_COLONY_Y = "cyrivan_fungal_crawler_colony_y";
    private static final String FUNGAL_CRAWLER_COLONY_Z = "cyrivan_fungal_crawler_colony_z";
    private static final String FUNGAL_CRAWLER_SETTLE_X = "cyrivan_fungal_crawler_settle_x";
    private static final String FUNGAL_CRAWLER_SETTLE_Y = "cyrivan_fungal_crawler_settle_y";
    private static final String FUNGAL_CRAWLER_SETTLE_Z = "cyrivan_fungal_crawler_settle_z";
    private static final String FUNGAL_CRAWLER_RETURN_X = "cyrivan_fungal_crawler_return_x";
    private static final String FUNGAL_CRAWLER_RETURN_Y = "cyrivan_fungal_crawler_return_y";
    private static final String FUNGAL_CRAWLER_RETURN_Z = "cyrivan_fungal_crawler_return_z";
    private static final String FUNGAL_SUN_EXPOSURE = "cyrivan_fungal_sun_exposure";
    private static final String FUNGAL_MANTLE_ACTIVE = "cyrivan_fungal_mantle_active";
    private static final String FUNGAL_MANTLE_MASS = "cyrivan_fungal_mantle_mass";
    private static final String FUNGAL_MANTLE_CHARGING = "cyrivan_fungal_mantle_charging";
    private static final String FUNGAL_MANTLE_CHARGE_TICKS = "cyrivan_fungal_mantle_charge_ticks";
    private static final String FUNGAL_MANTLE_SEED = "cyrivan_fungal_mantle_seed";
    private static final String FUNGAL_MANTLE_LAST_SYNC_TICK = "cyrivan_fungal_mantle_last_sync_tick";
    static final String FUNGAL_COLONY_HUNTER = "cyrivan_fungal_colony_hunter";
    private static final String FUNGAL_SOLDIER_RETIRING = "cyrivan_fungal_soldier_retiring";
    private static final String FUNGAL_SOLDIER_RETURN_AT = "cyrivan_fungal_soldier_return_at";
    private static final String FUNGAL_SOLDIER_MILITARY_COST = "cyrivan_fungal_soldier_military_cost";
    private static final String FUNGAL_LAST_ANATOMY_WOUND_TICK = "cyrivan_fungal_last_anatomy_wound_tick";
    private static final float CARRION_MANTLE_UNIFORM_SCALE = 1.018173F;
    /**
     * Used as the fixed mantle hitbox in getCarrionMantleDimensions. The eye height is kept below
     * this height.
     */
    public static final float CARRION_MANTLE_WIDTH = 0.91635567F;
    public static final float CARRION_MANTLE_HEIGHT = 3.054519F;
    public static final float CARRION_MANTLE_EYE_HEIGHT = 2.667613F;
    public static final double CARRION_MANTLE_STEP_HEIGHT_TOTAL = 1.35D;

    private static final int INFECTION_DURATION_TICKS = 400;
    private static final int CRAWLER_LIFETIME_TICKS = 900;
    private static final int CRAWLER_ATTACK_INTERVAL_TICKS = 18;
    private static final String FUNGAL_STALKER_ATTACK_UNTIL = "cyrivan_stalker_attack_until";
    private static final int COLONY_HUNTER_BREATH_INTERVAL_TICKS = 40;
    private static final int INFECTION_PARTICLE_INTERVAL_TICKS = 20;
    private static final int TERRAIN_INFECTION_POLL_INTERVAL_TICKS = 10;
    private static final int COLONY_SEARCH_RANGE = 24;
    private static final int CRAWLER_SETTLE_SEARCH_RANGE = 24;
    private static final int CRAWLER_FOUNDING_SEARCH_RANGE = 6;
    private static final int CRAWLER_RETURN_SEARCH_INTERVAL_TICKS = 10;
    private static final int COLONY_FEAST_RANGE = 32;
    private static final int BIOMASS_FEAST_COST = 8;
    private static final int PERSONAL_BIOMASS_MAX = 20;
    private static final int GIANT_MUSHROOM_BIOMASS_RANGE = 16;
    private static final int MUSHROOM_BIOMASS_INTERVAL_UNIT_TICKS = 1200;
    private static final int FUNGAL_TREE_LOG_LIMIT = 512;
    private static final int FUNGAL_TREE_CAP_SUPPORT_RANGE = 6;
    private static final Direction[] FUNGAL_TREE_CAP_DIRECTIONS = Direction.values();
    private static final BlockPos[] FUNGAL_TREE_TOUCHING_OFFSETS = createTouchingOffsets();
    private static final int WILDLIFE_CLAIM_EXPOSURE_SECONDS = 180;
    private static final int WILDLIFE_BIOMASS_FEED_INTERVAL_TICKS = 40;
    private static final int WILDLIFE_TETHER_INTERVAL_TICKS = 20;
    private static final int WILDLIFE_THREAT_INTERVAL_TICKS = 20;
    private static final int WILDLIFE_TETHER_RANGE = 10;
    private static final int WILDLIFE_HOSTILITY_RANGE = 8;
    private static final int MANTLE_MIN_MASS = 4;
    private static final int MANTLE_VISUAL_MASS_CAP = 338;
    private static final int MANTLE_MAX_CHARGE_TICKS = 80;
    private static final int MANTLE_FUEL_INTERVAL_TICKS = 100;
    private static final int MANTLE_STRAY_FUEL_INTERVAL_TICKS = 40;
    private static final int MANTLE_CHARGING_FUEL_INTERVAL_TICKS = 20;
    private static final int MANTLE_REMAINS_DRAW_RANGE = 10;
    private static final int MANTLE_REMAINS_DRAW_MAX = 96;
    private static final int CARRION_MASS_MIN_MASS = 8;
    private static final int CARRION_MASS_MAX_COUNT = 4;
    private static final int CARRION_RAISE_MAX_COUNT = 8;
    private static final int CARRION_MASS_MAX_MASS = 48;
    private static final int CARRION_MASS_LIFETIME_TICKS = 1800;
    private static final int COLONY_BIOMASS_GUARDIAN_COST = 18;
    private static final int COLONY_BIOMASS_GUARDIAN_RANGE = 14;
    private static final int COLONY_HUNTER_WAKE_INTERVAL_TICKS = 100;
    private static final int COLONY_SOLDIER_REPAIR_INTERVAL_TICKS = 100;
    private static final int COLONY_SKITTERER_LUNGE_INTERVAL_TICKS = 34;
    private static final int COLONY_HUNTER_MAX_COUNT = 3;
    private static final int COLONY_HUNTER_MASS_COST = 8;
    private static final int ACTIVE_CRAWLER_SOFT_CAP = 24;
    private static final int ACTIVE_AGENT_VISIBILITY_CHECK_INTERVAL_TICKS = 20;
    private static final int CRAWLER_CONNECTED_TERRITORY_SCAN_LIMIT = 4096;
    private static final double FUNGAL_ACTIVE_PLAYER_RANGE = 128.0D;
    private static final double COLONY_FEED_DISTANCE = 1.8D;
    private static final double CRAWLER_SETTLE_DISTANCE = 2.15D;
    private static final double SPORE_BREATH_RANGE = 9.0D;
    private static final double SPORE_BREATH_START_RADIUS = 0.45D;
    private static final double SPORE_BREATH_END_RADIUS = 2.35D;
    private static final int SPORE_BREATH_CHEESE_ACCELERATION_TICKS = 240;
    private static final double COLONY_HUNTER_BREATH_RANGE = 6.5D;

    private GodFungalLogic() {
    }

    /**
     * The configured duration is passed through the growth policy, so the applied effect length
     * may differ from the raw config value.
     */
    private static int infectionDurationTicks() {
        return FungalInfectionGrowthPolicy
                .effectDuration(GodConfig.fungalInfectionDurationTicks(INFECTION_DURATION_TICKS));
    }
    private static int crawlerLifetimeTicks() { return GodConfig.fungalCrawlerLifetimeTicks(CRAWLER_LIFETIME_TICKS); }

    private static int biomassFeastCost() { return GodConfig.fungalBiomassFeastCost(8); }
    /**
     * A shift feast costs three times the base cost, which is 24 with the default of 8.
     */
    private static int biomassFeastShiftCost() { return biomassFeastCost() * 3; }
    /**
     * Unlike the neighbouring limits, this cap is fixed and does not read from config.
     */
    private static int personalBiomassMax() { return PERSONAL_BIOMASS_MAX; }
    private static int carrionMassMaxCount() { return GodConfig.fungalCarrionMassMaxCount(4); }
    private static int carrionRaiseMaxCount() { return GodConfig.fungalCarrionRaiseMaxCount(8); }
    private static int carrionMassLifetimeTicks() { return GodConfig.fungalCarrionMassLifetimeTicks(CARRION_MASS_LIFETIME_TICKS); }
    // The configured intervals are in minutes per Biomass point.
    private static int giantMushroomBiomassInterval() { return GodConfig.fungalGiantMushroomBiomassInterval(3); }
    private static int lesserMushroomBiomassInterval() { return GodConfig.fungalLesserMushroomBiomassInterval(9); }
    /**
     * One configured minute is 1200 ticks, so the default of 3 gives a 3600-tick cycle.
     */
    public static int giantMushroomBiomassCycleTicks() { return giantMushroomBiomassInterval() * MUSHROOM_BIOMASS_INTERVAL_UNIT_TICKS; }
    /**
     * With the default of 9, the lesser cycle is 10800 ticks.
     */
    public static int lesserMushroomBiomassCycleTicks() { return lesserMushroomBiomassInterval() * MUSHROOM_BIOMASS_INTERVAL_UNIT_TICKS; }

    /**
     * Returns a delay in the range 1..cycle ticks. A cycle of zero would make floorMod throw, so
     * both configured intervals must be positive. Example: cycle 3600, phase 100, game time 1000
     * gives offset 900 and a delay of 2700.
     */
    public static int mushroomBiomassDeliveryDelayTicks(ServerLevel level, BlockPos pos, boolean giant) {
        int cycle = giant ? giantMushroomBiomassCycleTicks() : lesserMushroomBiomassCycleTicks();
        // Each position gets its own phase within the cycle.
        int phase = Math.floorMod(pos.hashCode() * 31, cycle);
        // The game time is cast to int before the subtraction, and floorMod keeps the result
        // non-negative even when that cast wraps.
        int offset = Math.floorMod((int) level.getGameTime() - phase, cycle);
        // When the phase lines up exactly with the current tick, this reports a full cycle rather
        // than zero. That way the delay never reaches zero.
        return offset == 0 ? cycle : cycle - offset;
    }

    public static int secondsUntilMushroomBiomassDelivery(ServerLevel level, BlockPos pos, boolean giant) {
        // Rounds up, so any leftover tick counts as a second. For example, 2700 ticks shows as 135
        // s and 1 tick shows as 1 s.
        return Mth.ceil(mushroomBiomassDeliveryDelayTicks(level, pos, giant) / 20.0F);
    }

    private static int treeSpreadInterval() {
        return GodConfig.fungalTreeSpreadInterval(3);
    }

    private static int treeLogConversionsPerTick() {
        return GodConfig.fungalTreeLogConversionsPerTick(1);
    }

    private static int treeCapConversionsPerTick() {
        return GodConfig.fungalTreeCapConversionsPerTick(3);
    }

    private static int biomassGuardianCost() { return GodConfig.fungalBiomassGuardianCost(18); }
    private static int biomassGuardianRange() { return GodConfig.fungalBiomassGuardianRange(14); }
    private static double fungalActivePlayerRange() { return GodConfig.fungalActivePlayerRange(FUNGAL_ACTIVE_PLAYER_RANGE); }
    private static int activeCrawlerSoftCap() {
        return GodConfig.fungalActiveCrawlerSoftCap(ACTIVE_CRAWLER_SOFT_CAP);
    }

    public static int activateFungalAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment,
                                             String abilityId) {
        // An unknown ability id does nothing and returns 0.
        return switch (abilityId) {
            case "spore_burst" -> activateSporeBurst(player, alignment);
            case "biomass_feast" -> activateBiomassFeast(player, alignment);
            case "corpse_recall" -> activateCorpseRecall(player, alignment);
            case "hive_hunt" -> FungalHiveHuntLogic.activate(player);
            case "forge_fungal_essence" -> activateForgeFungalEssence(player, alignment);
            default -> 0;
        };
    }

    public static void applyFungalPassive(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null || alignment.godType() != GodType.FUNGAL) {
            return;
        }
        // Night vision is granted in darkness or on allied consecrated ground, and is removed
        // again once neither holds.
        boolean darkAwareness = GodSharedLogic.hasCondition(player, GodSharedLogic.DivineCondition.DARKNESS)
                || GodSharedLogic.isOnAlliedConsecratedGround(player, GodType.FUNGAL);
        GodSharedLogic.maintainPassiveEffect(player, MobEffects.NIGHT_VISION, 0, darkAwareness);
        boolean onFungalGround = isOnFungalNourishment(player);
        boolean infestedGround = isTouchingFungalTerrain(player);
        boolean carrionMantleActive = hasActiveCarrionMantle(player);
        GodSharedFungalEffects.maintain(player, onFungalGround, infestedGround, carrionMantleActive);
    }

    /**
     * Besides consecrated ground and direct contact, fungal terrain within 2 blocks also counts as
     * nourishment.
     */
    public static boolean isOnFungalNourishment(ServerPlayer player) {
        return player != null
                && (GodConsecrationLogic.isOnConsecratedGround(player, GodType.FUNGAL)
                || isTouchingFungalTerrain(player)
                || isNearFungalNourishmentTerrain(player, 2));
    }

    public static boolean isColonySimulationActive(ServerLevel level, BlockPos anchorPos) {
        // The colony only simulates while a player is within the active range, which defaults to
        // 128 blocks.
        return hasNearbyActivePlayer(level, Vec3.atCenterOf(anchorPos));
    }

    public static void tickFungalPlayer(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        // A player who is no longer fungal has the mantle cleared here, so a stale mantle flag
        // does not persist after the alignment changes.
        if (alignment == null || alignment.godType() != GodType.FUNGAL) {
            clearCarrionMantle(player);
            return;
        }
        tickCarrionMantle(player, alignment);
    }

    public static void tickFungalLiving(LivingEntity living) {
        CompoundTag tag = living.getPersistentData();
        // Crawlers never pick up ground infection. For other entities, terrain contact is only
        // polled every 10 ticks to limit block lookups.
        if (!isFungalCrawler(living) && living.tickCount % TERRAIN_INFECTION_POLL_INTERVAL_TICKS == 0 && isTouchingFungalTerrain(living)) {
            infectFromFungalGround(living);
        }

        boolean infected = hasFungalInfection(living);
        if (infected && living.level() instanceof ServerLevel serverLevel) {
            // Both conditions must hold before the infection is cleared: the effect must be gone
            // and the stored expiry must have passed. A missing expiry reads as 0, so an entity
            // without the effect is cleared at once.
            if (!living.hasEffect(GodEffects.FUNGAL_INFECTION)
                    && serverLevel.getGameTime() >= tag.getLong(FUNGAL_INFECTION_EXPIRES_AT)) {
                clearInfection(living);
            } else if (living.tickCount % INFECTION_PARTICLE_INTERVAL_TICKS == 0) {
                GodEvents.broadcastServerParticles(serverLevel, ParticleTypes.MYCELIUM, living.getX(),
                        living.getY() + living.getBbHeight() * 0.55D, living.getZ(), 3,
                        living.getBbWidth() * 0.35D, living.getBbHeight() * 0.25D, living.getBbWidth() * 0.35D, 0.0D);
            }
        }

        if (living.level() instanceof ServerLevel serverLevel) {
            // Claimed wildlife takes its own tick path. Only unclaimed entities have their
            // exposure decay.
            if (tag.getBoolean(FUNGAL_WILDLIFE_INFECTED)) {
                tickClaimedFungalWildlife(living, serverLevel);
            } else if (tag.contains(FUNGAL_WILDLIFE_EXPOSURE)
                    && living.tickCount % INFECTION_PARTICLE_INTERVAL_TICKS == 0
                    && !isTouchingFungalTerrain(living)) {
                // Exposure drops by one every 20 ticks, which is one per second, and only while
                // the entity is off fungal terrain.
                int exposure = tag.getInt(FUNGAL_WILDLIFE_EXPOSURE) - 1;
                if (exposure <= 0) {
                    // The key is removed at zero so the contains check above stops matching.
                    tag.remove(FUNGAL_WILDLIFE_EXPOSURE);
                } else {
                    tag.putInt(FUNGAL_WILDLIFE_EXPOSURE, exposure);
                }
            }
        }

        // Each tick, infected creepers lose their target and have their swell reversed, so they
        // cannot finish an explosion while infected.
        if (living instanceof Creeper creeper && infected) {
            creeper.setTarget(null);
            creeper.setSwellDir(-1);
        }

        if (living instanceof Mob mob && isFungalCrawler(mob)) {
            tickCrawler(mob);
        }
    }

    public static boolean isFungalCrawler(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(FUNGAL_CRAWLER);
    }

    public static boolean isFungalCorpseLike(Entity entity) {
        return isFungalCrawler(entity);
    }

    /**
     * Sunlight is destructive only when the fungal faith age is inactive and it is daytime. The
     * dimension must also have skylight, the block above must see the sky, and it must not be
     * raining. The check uses the block above, so the fungal block itself may be opaque.
     */
    public static boolean isInDestructiveSunlight(ServerLevel level, BlockPos pos) {
        BlockPos lightPos = pos.above();
        return !FaithAgeLogic.isActive(level, GodType.FUNGAL)
                && level.isDay()
                && level.dimensionType().hasSkyLight()
                && level.canSeeSky(lightPos)
                && !level.isRaining();
    }

    public static boolean isInFungalDarkness(ServerLevel level, BlockPos pos) {
        // Darkness means light level 7 or less above the block, outside destructive sunlight.
        return !isInDestructiveSunlight(level, pos)
                && level.getMaxLocalRawBrightness(pos.above()) <= 7;
    }

    public static int fungalShelterTier(ServerLevel level, BlockPos pos) {
        BlockPos lightPos = pos.above();
        // Depth counts blocks below sea level. At or above sea level it is 0.
        int depth = Math.max(0, level.getSeaLevel() - pos.getY());
        return FungalHabitatPolicy
                .shelterTier(level.getMaxLocalRawBrightness(lightPos), depth);
    }

    public static boolean tryDecayFungalBlockInSunlight(ServerLevel level, BlockPos pos,
                                                         BlockState state, RandomSource random, int oneInChance) {
        // The max guard keeps nextInt from receiving zero or a negative bound, which would throw.
        // A chance of 1 or less always passes the roll.
        if (!isInDestructiveSunlight(level, pos)
                || random.nextInt(Math.max(1, oneInChance)) != 0) {
            return false;
        }
        // The random roll has already been consumed even when the block turns out not to decay.
        BlockState replacement = sunlightDecayReplacement(state);
        if (replacement == null) {
            return false;
        }
        // UPDATE_ALL notifies neighbours and clients of the replacement.
        level.setBlock(pos, replacement, Block.UPDATE_ALL);
        GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, pos.getX() + 0.5D,
                pos.getY() + 0.55D, pos.getZ() + 0.5D, 3, 0.22D, 0.16D, 0.22D, 0.01D);
        return true;
    }

    private static BlockState sunlightDecayReplacement(BlockState state) {
        if (state.is(GodBlocks.FUNGAL_SPORE_POD.get())) return Blocks.AIR.defaultBlockState();
        if (state.is(GodBlocks.FUNGAL_INFESTED_STONE.get())) return Blocks.STONE.defaultBlockState();
        if (state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) return Blocks.OAK_LOG.defaultBlockState();
        if (state.is(GodBlocks.FUNGAL_MULCH.get()) || state.is(GodBlocks.FUNGAL_VEINS.get())
                || state.is(GodBlocks.FUNGAL_MUSHROOM.get())
                || state.is(GodBlocks.FUNGAL_GIANT_MUSHROOM.get())
                || state.is(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get())
                || state.is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get())) {
            return Blocks.AIR.defaultBlockState();
        }
        // Other blocks do not decay in sunlight.
        return null;
    }

    public static boolean hasActiveCarrionMantle(ServerPlayer player) {
        return player != null && player.getPersistentData().getBoolean(FUNGAL_MANTLE_ACTIVE);
    }

    public static EntityDimensions getCarrionMantleDimensions(Player player) {
        if (player == null) return null;
        // On the client, dimensions from the client side take priority. If there are none, the
        // persistent-data flag decides.
        if (player.level().isClientSide) {
            EntityDimensions clientDimensions = getClientCarrionMantleDimensions(player);
            if (clientDimensions != null) return clientDimensions;
        }
        // A null result means no mantle override applies and the normal player dimensions stay in
        // effect.
        return player.getPersistentData().getBoolean(FUNGAL_MANTLE_ACTIVE)
                ? EntityDimensions.fixed(CARRION_MANTLE_WIDTH, CARRION_MANTLE_HEIGHT)
                : null;
    }

    public static float getCarrionMantleEyeHeight(Player player) {
        EntityDimensions dimensions = getCarrionMantleDimensions(player);
        // The player must not be null. A null player yields null dimensions, and the fallback then
        // calls getEyeHeight on it.
        return dimensions != null ? CARRION_MANTLE_EYE_HEIGHT : player.getEyeHeight();
    }
}

/*
 * Server-side fungal god rules, called from entity ticks, death and drop events, ability
 * activation, block ticks and client control packets. Infection lives in persistent-data keys plus
 * a mob effect. When an infected or hunter-killed mob dies, it rises as a crawler entity carrying
 * biomass; the crawler later settles as a biomass store near a colony core, feeds a core, or
 * founds a new one. Colony cores spend military biomass and carrion stock on hunter and guardian
 * crawlers, and take them back when they retire or die. Players spend personal biomass, held in
 * the food level, and carrion part mass from saved data on abilities and on the carrion mantle
 * form, whose state is mirrored to nearby clients by packets. Terrain helpers decide what counts
 * as fungal ground, convert blocks and trees, and decay growth in sunlight.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.DivineRole;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.colony.FungalHabitatPolicy;
import com.cyrivan.game.fungal.corpse.FungalCarrionLedger;
import com.cyrivan.game.fungal.soldier.FungalCrawlerLifecyclePolicy;
import com.cyrivan.game.fungal.soldier.FungalMeleePolicy;
import com.cyrivan.game.fungal.soldier.FungalSoldierAnatomy;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fungal.FungalBiomassCarrierVisualPacket;
import com.cyrivan.network.fungal.FungalMantleControlPacket;
import com.cyrivan.network.fungal.FungalMantleSyncPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.registry.GodItems;
import com.cyrivan.registry.GodSounds;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.block.entity.fungal.FungalMushroomProductionBlockEntity;
import com.cyrivan.world.block.fungal.FungalBiomassBlock;
import com.cyrivan.world.block.fungal.FungalMulchBlock;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/*
 * Helpers for finding, checking and settling fungal terrain, crawler targets and
 * colony cores, plus a nested class that maintains passive effects for players
 * on fungal ground.
 */
public final class GodFungalLogic {
    /**
     * Tag of blocks that take a mycelial overlay instead of being converted. tryInfectTerrain and
     * canInfectTerrain refuse them. canSupportFungalMushroom accepts them, and the mushroom and
     * forerunner placers skip the sturdy-face test for them.
     */
    public static final TagKey<Block> MYCELIAL_OVERLAY_SUBSTRATES = BlockTags.create(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "mycelial_overlay_substrates")
    );

    /**
     * Keys in entity persistent data that carry infection, wildlife and crawler state between
     * ticks and across saves. The methods below also write most of these keys as literal strings,
     * so a changed value has to be changed at every literal as well.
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
    /**
     * Package-private, so other classes of this package can reach the crawler's stored target key.
     */
    static final String FUNGAL_CRAWLER_TARGET = "cyrivan_fungal_crawler_target";
    /**
     * Collapse time, collapsed flag and settle retry time decide when a crawler turns back into
     * biomass. The collapsed flag makes collapseCrawler and feedCrawlerToTerritory deposit at most
     * once per crawler.
     */
    private static final String FUNGAL_CRAWLER_COLLAPSE_AT = "cyrivan_fungal_crawler_collapse_at";
    private static final String FUNGAL_CRAWLER_COLLAPSED = "cyrivan_fungal_crawler_collapsed";
    private static final String FUNGAL_CRAWLER_SETTLE_RETRY_AT = "cyrivan_fungal_crawler_settle_retry_at";
    private static final String FUNGAL_HUNTER_IDLE_TICKS = "cyrivan_fungal_hunter_idle_ticks";
    /**
     * Cached colony core, settle target and return target are each stored as three int keys; the
     * cache readers treat a position as present only when all three keys exist.
     */
    private static final String FUNGAL_CRAWLER_COLONY_X = "cyrivan_fungal_crawler_colony_x";
    private static final String FUNGAL_CRAWLER_COLONY_Y = "cyrivan_fungal_crawler_colony_y";
    private static final String FUNGAL_CRAWLER_COLONY_Z = "cyrivan_fungal_crawler_colony_z";
    private static final String FUNGAL_CRAWLER_SETTLE_X = "cyrivan_fungal_crawler_settle_x";
    private static final String FUNGAL_CRAWLER_SETTLE_Y = "cyrivan_fungal_crawler_settle_y";
    private static final String FUNGAL_CRAWLER_SETTLE_Z = "cyrivan_fungal_crawler_settle_z";
    private static final String FUNGAL_CRAWLER_RETURN_X = "cyrivan_fungal_crawler_return_x";
    private static final String FUNGAL_CRAWLER_RETURN_Y = "cyrivan_fungal_crawler_return_y";
    private static final String FUNGAL_CRAWLER_RETURN_Z = "cyrivan_fungal_crawler_return_z";
    /**
     * Sunlight dose of a crawler, raised and lowered once a second by tickCrawlerSunlightDecay and
     * kept between 0 and 600.
     */
    private static final String FUNGAL_SUN_EXPOSURE = "cyrivan_fungal_sun_exposure";
    /**
     * Carrion mantle state lives on the player's persistent data. It is set up by
     * activateCorpseRecall, updated each tick, sent to clients by syncCarrionMantle and removed
     * all at once by clearCarrionMantle.
     */
    private static final String FUNGAL_MANTLE_ACTIVE = "cyrivan_fungal_mantle_active";
    private static final String FUNGAL_MANTLE_MASS = "cyrivan_fungal_mantle_mass";
    private static final String FUNGAL_MANTLE_CHARGING = "cyrivan_fungal_mantle_charging";
    private static final String FUNGAL_MANTLE_CHARGE_TICKS = "cyrivan_fungal_mantle_charge_ticks";
    private static final String FUNGAL_MANTLE_SEED = "cyrivan_fungal_mantle_seed";
    private static final String FUNGAL_MANTLE_LAST_SYNC_TICK = "cyrivan_fungal_mantle_last_sync_tick";
    static final String FUNGAL_COLONY_HUNTER = "cyrivan_fungal_colony_hunter";
    /**
     * Retirement flag and next reabsorb attempt time of a colony soldier, plus the military
     * biomass its core gets back for it.
     */
    private static final String FUNGAL_SOLDIER_RETIRING = "cyrivan_fungal_soldier_retiring";
    private static final String FUNGAL_SOLDIER_RETURN_AT = "cyrivan_fungal_soldier_return_at";
    private static final String FUNGAL_SOLDIER_MILITARY_COST = "cyrivan_fungal_soldier_military_cost";
    private static final String FUNGAL_LAST_ANATOMY_WOUND_TICK = "cyrivan_fungal_last_anatomy_wound_tick";
    /**
     * Fixed size of a player in carrion mantle form, returned by getCarrionMantleDimensions and
     * getCarrionMantleEyeHeight in place of the normal player box.
     */
    private static final float CARRION_MANTLE_UNIFORM_SCALE = 1.018173F;
    public static final float CARRION_MANTLE_WIDTH = 0.91635567F;
    public static final float CARRION_MANTLE_HEIGHT = 3.054519F;
    public static final float CARRION_MANTLE_EYE_HEIGHT = 2.667613F;
    public static final double CARRION_MANTLE_STEP_HEIGHT_TOTAL = 1.35D;

    /**
     * Defaults handed to the GodConfig getters below; the getters' return value is what the logic
     * actually uses.
     */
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
    /**
     * Six face directions, used by the cap walk after its first step.
     */
    private static final Direction[] FUNGAL_TREE_CAP_DIRECTIONS = Direction.values();
    /**
     * The 26 cells touching a block by face, edge or corner, built once by createTouchingOffsets;
     * the order is fixed, and callers rotate their start index by a random offset.
     */
    private static final BlockPos[] FUNGAL_TREE_TOUCHING_OFFSETS = createTouchingOffsets();
    /**
     * Once-per-second exposure steps an animal needs before it is claimed: 180 steps of 20 ticks
     * make 3600 ticks, three minutes on fungal ground.
     */
    private static final int WILDLIFE_CLAIM_EXPOSURE_SECONDS = 180;
    private static final int WILDLIFE_BIOMASS_FEED_INTERVAL_TICKS = 40;
    private static final int WILDLIFE_TETHER_INTERVAL_TICKS = 20;
    private static final int WILDLIFE_THREAT_INTERVAL_TICKS = 20;
    private static final int WILDLIFE_TETHER_RANGE = 10;
    private static final int WILDLIFE_HOSTILITY_RANGE = 8;
    /**
     * Minimum total mantle mass; the mantle checks below use the literal 4 for this same
     * threshold.
     */
    private static final int MANTLE_MIN_MASS = 4;
    /**
     * Upper bound of the mantle mass stored for display; the available mass itself is not reduced
     * by it.
     */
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
    /**
     * Default radius in blocks within which a player keeps fungal agents and colonies active.
     */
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
     * Configured infection length, default 400 ticks, reshaped by
     * FungalInfectionGrowthPolicy.effectDuration. Used both as the effect duration and as the
     * expiry offset of owned infections.
     */
    private static int infectionDurationTicks() {
        return FungalInfectionGrowthPolicy
                .effectDuration(GodConfig.fungalInfectionDurationTicks(INFECTION_DURATION_TICKS));
    }
    private static int crawlerLifetimeTicks() { return GodConfig.fungalCrawlerLifetimeTicks(CRAWLER_LIFETIME_TICKS); }

    /**
     * Feast takes 8 biomass by default; with shift held the cost is tripled, so 8 becomes 24.
     */
    private static int biomassFeastCost() { return GodConfig.fungalBiomassFeastCost(8); }
    private static int biomassFeastShiftCost() { return biomassFeastCost() * 3; }
    /**
     * Personal biomass is stored in the vanilla food level, so it shares that meter's ceiling of
     * 20.
     */
    private static int personalBiomassMax() { return PERSONAL_BIOMASS_MAX; }
    private static int carrionMassMaxCount() { return GodConfig.fungalCarrionMassMaxCount(4); }
    private static int carrionRaiseMaxCount() { return GodConfig.fungalCarrionRaiseMaxCount(8); }
    private static int carrionMassLifetimeTicks() { return GodConfig.fungalCarrionMassLifetimeTicks(CARRION_MASS_LIFETIME_TICKS); }
    // The configured intervals are in minutes per Biomass point.
    private static int giantMushroomBiomassInterval() { return GodConfig.fungalGiantMushroomBiomassInterval(3); }
    private static int lesserMushroomBiomassInterval() { return GodConfig.fungalLesserMushroomBiomassInterval(9); }
    /**
     * One interval unit is 1200 ticks, a minute at 20 ticks per second: the default giant interval
     * of 3 gives a 3600-tick cycle, and the lesser default of 9 gives 10800.
     */
    public static int giantMushroomBiomassCycleTicks() { return giantMushroomBiomassInterval() * MUSHROOM_BIOMASS_INTERVAL_UNIT_TICKS; }
    public static int lesserMushroomBiomassCycleTicks() { return lesserMushroomBiomassInterval() * MUSHROOM_BIOMASS_INTERVAL_UNIT_TICKS; }

    /**
     * Ticks until the mushroom at pos next delivers. Every mushroom keeps the same cycle length
     * but its own phase, so deliveries from many mushrooms do not fall on one tick.
     */
    public static int mushroomBiomassDeliveryDelayTicks(ServerLevel level, BlockPos pos, boolean giant) {
        int cycle = giant ? giantMushroomBiomassCycleTicks() : lesserMushroomBiomassCycleTicks();
        // Each position gets its own phase within the cycle.
        int phase = Math.floorMod(pos.hashCode() * 31, cycle);
        // Ticks already elapsed in the current cycle for this position: with cycle 3600, phase 100
        // and game time 3650, the offset is 3550.
        int offset = Math.floorMod((int) level.getGameTime() - phase, cycle);
        // An offset of 3550 leaves 50 ticks. An offset of exactly 0 means a delivery is due now
        // and yields a full cycle, so the result always lies between 1 and cycle.
        return offset == 0 ? cycle : cycle - offset;
    }

    /**
     * Whole seconds, rounded up: 50 ticks are 2.5 seconds and show as 3.
     */
    public static int secondsUntilMushroomBiomassDelivery(ServerLevel level, BlockPos pos, boolean giant) {
        return Mth.ceil(mushroomBiomassDeliveryDelayTicks(level, pos, giant) / 20.0F);
    }

    /**
     * Wood conversion runs on one call in this many, chosen by random.nextInt in
     * tickInfestedWoodConversion; the default 3 gives a one-in-three chance.
     */
    private static int treeSpreadInterval() {
        return GodConfig.fungalTreeSpreadInterval(3);
    }

    /**
     * Upper bound on logs converted per successful conversion call; default 1.
     */
    private static int treeLogConversionsPerTick() {
        return GodConfig.fungalTreeLogConversionsPerTick(1);
    }

    /**
     * Upper bound on leaves turned into caps per successful conversion call; zero or less turns
     * the cap spread off.
     */
    private static int treeCapConversionsPerTick() {
        return GodConfig.fungalTreeCapConversionsPerTick(3);
    }

    private static int biomassGuardianCost() { return GodConfig.fungalBiomassGuardianCost(18); }
    private static int biomassGuardianRange() { return GodConfig.fungalBiomassGuardianRange(14); }
    private static double fungalActivePlayerRange() { return GodConfig.fungalActivePlayerRange(FUNGAL_ACTIVE_PLAYER_RANGE); }
    /**
     * Configured cap on live unassembled crawlers near a new crawler's spot, default 24; zero or
     * less sends every new crawler straight to biomass.
     */
    private static int activeCrawlerSoftCap() {
        return GodConfig.fungalActiveCrawlerSoftCap(ACTIVE_CRAWLER_SOFT_CAP);
    }

    /**
     * Dispatches by ability id; unknown ids return 0. The handlers here return 0 on refusal and 1
     * on success, and return 2 only when corpse_recall releases an active mantle.
     */
    public static int activateFungalAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment,
                                             String abilityId) {
        return switch (abilityId) {
            case "spore_burst" -> activateSporeBurst(player, alignment);
            case "biomass_feast" -> activateBiomassFeast(player, alignment);
            case "corpse_recall" -> activateCorpseRecall(player, alignment);
            case "hive_hunt" -> FungalHiveHuntLogic.activate(player);
            case "forge_fungal_essence" -> activateForgeFungalEssence(player, alignment);
            default -> 0;
        };
    }

    /**
     * Shift only matters to cordyceps: ending a drive with shift held bursts the host.
     */
    public static int activateFungalAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment,
                                             String abilityId, boolean shiftDown) {
        // fungal_blessing, mushroom_shift and cordyceps are reachable only through this overload;
        // every other id goes on to the three-argument dispatch.
        return switch (abilityId) {
            case "fungal_blessing" -> FungalBlessingLogic.activate(player);
            case "mushroom_shift" -> FungalMushroomShiftLogic.activate(player);
            case "cordyceps" -> FungalCordycepsLogic.activate(player, shiftDown);
            default -> activateFungalAbility(player, alignment, abilityId);
        };
    }

    /**
     * Refreshes the fungal passive effects. Non-fungal alignments return before any effect is
     * touched, so this method does not remove effects it granted earlier.
     */
    public static void applyFungalPassive(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null || alignment.godType() != GodType.FUNGAL) {
            return;
        }
        // Night vision is kept while the player has the darkness condition or stands on
        // consecrated ground of an allied fungal faith.
        boolean darkAwareness = GodSharedLogic.hasCondition(player, GodSharedLogic.DivineCondition.DARKNESS)
                || GodSharedLogic.isOnAlliedConsecratedGround(player, GodType.FUNGAL);
        GodSharedLogic.maintainPassiveEffect(player, MobEffects.NIGHT_VISION, 0, darkAwareness);
        // onFungalGround is the wider test: consecrated ground, touch, or active growth within 2
        // blocks. infestedGround needs direct contact. The two flags feed different effects in
        // GodSharedFungalEffects.
        boolean onFungalGround = isOnFungalNourishment(player);
        boolean infestedGround = isTouchingFungalTerrain(player);
        boolean carrionMantleActive = hasActiveCarrionMantle(player);
        GodSharedFungalEffects.maintain(player, onFungalGround, infestedGround, carrionMantleActive);
        FungalScourgeCombat.maintain(player, carrionMantleActive);
    }

    /**
     * Null-safe nourishment test: fungal consecrated ground, touching active growth, or active
     * growth within a 5 by 4 by 5 box around the player's feet.
     */
    public static boolean isOnFungalNourishment(ServerPlayer player) {
        return player != null
                && (GodConsecrationLogic.isOnConsecratedGround(player, GodType.FUNGAL)
                || isTouchingFungalTerrain(player)
                || isNearFungalNourishmentTerrain(player, 2));
    }

    /**
     * A colony ticks its simulation only while a living, non-spectator player is within the active
     * range of its centre.
     */
    public static boolean isColonySimulationActive(ServerLevel level, BlockPos anchorPos) {
        return hasNearbyActivePlayer(level, Vec3.atCenterOf(anchorPos));
    }

    /**
     * Per-tick player hook. A player without a fungal alignment has the mantle cleared each tick;
     * this costs nothing when no mantle is active, because clearCarrionMantle only transitions an
     * active form.
     */
    public static void tickFungalPlayer(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null || alignment.godType() != GodType.FUNGAL) {
            clearCarrionMantle(player);
            return;
        }
        FungalMushroomShiftLogic.tick(player);
        tickCarrionMantle(player, alignment);
    }

    /**
     * Per-tick hook for every living entity, run in a fixed order: ground infection, infection
     * expiry and particles, wildlife upkeep, creeper calming, then crawler AI.
     */
    public static void tickFungalLiving(LivingEntity living) {
        CompoundTag tag = living.getPersistentData();
        // Ground exposure is polled every 10 ticks, and never for crawlers, which keeps the
        // terrain scan cheap.
        if (!isFungalCrawler(living) && living.tickCount % TERRAIN_INFECTION_POLL_INTERVAL_TICKS == 0 && isTouchingFungalTerrain(living)) {
            infectFromFungalGround(living);
        }

        // An entity counts as infected with either the effect or a persistent owner or environment
        // marker.
        boolean infected = hasFungalInfection(living);
        if (infected && living.level() instanceof ServerLevel serverLevel) {
            // The markers are dropped only once the effect has run out and the stored expiry has
            // passed. A missing expiry key reads as 0, so in that case clearing happens as soon as
            // the effect ends.
            if (!living.hasEffect(GodEffects.FUNGAL_INFECTION)
                    && serverLevel.getGameTime() >= tag.getLong(FUNGAL_INFECTION_EXPIRES_AT)) {
                clearInfection(living);
            } else if (living.tickCount % INFECTION_PARTICLE_INTERVAL_TICKS == 0) {
                GodEvents.broadcastServerParticles(serverLevel, ParticleTypes.MYCELIUM, living.getX(),
                        living.getY() + living.getBbHeight() * 0.55D, living.getZ(), 3,
                        living.getBbWidth() * 0.35D, living.getBbHeight() * 0.25D, living.getBbWidth() * 0.35D, 0.0D);
            }
        }

        // Claimed wildlife runs its own upkeep. Unclaimed animals off fungal terrain lose one
        // exposure step per second until the key is removed at zero.
        if (living.level() instanceof ServerLevel serverLevel) {
            if (tag.getBoolean(FUNGAL_WILDLIFE_INFECTED)) {
                tickClaimedFungalWildlife(living, serverLevel);
            } else if (tag.contains(FUNGAL_WILDLIFE_EXPOSURE)
                    && living.tickCount % INFECTION_PARTICLE_INTERVAL_TICKS == 0
                    && !isTouchingFungalTerrain(living)) {
                int exposure = tag.getInt(FUNGAL_WILDLIFE_EXPOSURE) - 1;
                if (exposure <= 0) {
                    tag.remove(FUNGAL_WILDLIFE_EXPOSURE);
                } else {
                    tag.putInt(FUNGAL_WILDLIFE_EXPOSURE, exposure);
                }
            }
        }

        // Infected creepers drop their target and get a negative swell direction every tick, so
        // their fuse winds back instead of reaching the explosion.
        if (living instanceof Creeper creeper && infected) {
            creeper.setTarget(null);
            creeper.setSwellDir(-1);
        }

        // Crawler AI runs last, after infection handling has seen this tick.
        if (living instanceof Mob mob && isFungalCrawler(mob)) {
            tickCrawler(mob);
        }
    }

    /**
     * Crawlers are recognised only by a persistent flag, so any entity carrying it is treated as a
     * crawler, whatever its type.
     */
    public static boolean isFungalCrawler(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(FUNGAL_CRAWLER);
    }

    public static boolean isFungalCorpseLike(Entity entity) {
        return isFungalCrawler(entity);
    }

    /**
     * Sunlight hurts fungal growth only outside a fungal faith age, by day, in dimensions with sky
     * light, with open sky above the block, and while it is not raining.
     */
    public static boolean isInDestructiveSunlight(ServerLevel level, BlockPos pos) {
        BlockPos lightPos = pos.above();
        return !FaithAgeLogic.isActive(level, GodType.FUNGAL)
                && level.isDay()
                && level.dimensionType().hasSkyLight()
                && level.canSeeSky(lightPos)
                && !level.isRaining();
    }

    /**
     * Dark means no destructive sunlight and a maximum raw brightness of at most 7 in the block
     * above; a sky-open block at night can pass.
     */
    public static boolean isInFungalDarkness(ServerLevel level, BlockPos pos) {
        return !isInDestructiveSunlight(level, pos)
                && level.getMaxLocalRawBrightness(pos.above()) <= 7;
    }

    /**
     * Depth is how far pos lies below sea level, zero at or above it: sea level 63 and y 40 give
     * depth 23. FungalHabitatPolicy turns brightness and depth into the tier.
     */
    public static int fungalShelterTier(ServerLevel level, BlockPos pos) {
        BlockPos lightPos = pos.above();
        int depth = Math.max(0, level.getSeaLevel() - pos.getY());
        return FungalHabitatPolicy
                .shelterTier(level.getMaxLocalRawBrightness(lightPos), depth);
    }

    /**
     * Sunlight is checked before the random roll. The roll is one in oneInChance; a value of 1, 0
     * or less gives nextInt(1), which returns 0, so the decay then happens on every call in
     * sunlight.
     */
    public static boolean tryDecayFungalBlockInSunlight(ServerLevel level, BlockPos pos,
                                                         BlockState state, RandomSource random, int oneInChance) {
        if (!isInDestructiveSunlight(level, pos)
                || random.nextInt(Math.max(1, oneInChance)) != 0) {
            return false;
        }
        BlockState replacement = sunlightDecayReplacement(state);
        // States with no sunlight replacement stay as they are, and the method reports false.
        if (replacement == null) {
            return false;
        }
        // Block.UPDATE_ALL notifies neighbours and clients of the swap.
        level.setBlock(pos, replacement, Block.UPDATE_ALL);
        GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, pos.getX() + 0.5D,
                pos.getY() + 0.55D, pos.getZ() + 0.5D, 3, 0.22D, 0.16D, 0.22D, 0.01D);
        return true;
    }

    /**
     * Spore pods, surface growth and caps vanish to air. Infested stone reverts to stone, and
     * infested wood to an oak log whatever the tree was. Infested earth, biomass and colony cores
     * have no entry.
     */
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

    /**
     * Null-safe read of the mantle flag on the server copy of persistent data.
     */
    public static boolean hasActiveCarrionMantle(ServerPlayer player) {
        return player != null && player.getPersistentData().getBoolean(FUNGAL_MANTLE_ACTIVE);
    }

    /**
     * Returns null when no mantle form applies, so callers keep the normal size. On the client the
     * client class is asked first; if it answers null, or on the server, the persistent flag
     * decides.
     */
    public static EntityDimensions getCarrionMantleDimensions(Player player) {
        if (player == null) return null;
        if (player.level().isClientSide) {
            EntityDimensions clientDimensions = getClientCarrionMantleDimensions(player);
            if (clientDimensions != null) return clientDimensions;
        }
        return player.getPersistentData().getBoolean(FUNGAL_MANTLE_ACTIVE)
                ? EntityDimensions.fixed(CARRION_MANTLE_WIDTH, CARRION_MANTLE_HEIGHT)
                : null;
    }

    /**
     * The mantle eye height applies only while mantle dimensions are returned.
     */
    public static float getCarrionMantleEyeHeight(Player player) {
        EntityDimensions dimensions = getCarrionMantleDimensions(player);
        return dimensions != null ? CARRION_MANTLE_EYE_HEIGHT : player.getEyeHeight();
    }

    /**
     * Looked up by class name through reflection, so this common code has no compile-time link to
     * the client class. A missing class or method, or an exception thrown by the method, yields
     * null.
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

    /**
     * Blocks that are themselves converted fungal ground or fungal stores: biomass, colony core,
     * and the infested earth, stone, wood and cap blocks.
     */
    public static boolean isFungalInfectionBlock(BlockState state) {
        return state.is(GodBlocks.FUNGAL_BIOMASS.get())
                || state.is(GodBlocks.FUNGAL_COLONY_CORE.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_EARTH.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_STONE.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get());
    }

    /**
     * Thin growth that sits on a support block rather than replacing it.
     */
    public static boolean isFungalSurfaceGrowthBlock(BlockState state) {
        return state.is(GodBlocks.FUNGAL_MULCH.get())
                || state.is(GodBlocks.FUNGAL_SPORE_POD.get())
                || state.is(GodBlocks.FUNGAL_VEINS.get())
                || state.is(GodBlocks.FUNGAL_MUSHROOM.get())
                || state.is(GodBlocks.FUNGAL_GIANT_MUSHROOM.get())
                || state.is(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get())
                || state.is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get());
    }

    /**
     * Fungal terrain adds vanilla mycelium to the infection blocks; surface growth is not
     * included.
     */
    public static boolean isFungalTerrainBlock(BlockState state) {
        return isFungalInfectionBlock(state) || state.is(Blocks.MYCELIUM);
    }

    public static boolean isFungalGrowthOrTerrainBlock(BlockState state) {
        return isFungalTerrainBlock(state) || isFungalSurfaceGrowthBlock(state);
    }

    /**
     * Passive vanilla substrates are excluded first, so a state that is both a substrate and a
     * listed block counts as inactive here.
     */
    public static boolean isActiveFungalGrowthBlock(BlockState state) {
        if (FungalTerrainPolicy.isPassiveVanillaSubstrate(state)) {
            return false;
        }
        return isFungalInfectionBlock(state) || isFungalSurfaceGrowthBlock(state);
    }

    /**
     * Unloaded positions are never active. A passive vanilla substrate counts as active growth
     * only inside a claimed colony radius.
     */
    public static boolean isActiveFungalGrowthAt(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (isActiveFungalGrowthBlock(state)) {
            return true;
        }
        return FungalTerrainPolicy.isPassiveVanillaSubstrate(state)
                && FungalColonyCoreIndex.isClaimed(level, pos, FungalBiomassBlockEntity.colonyExpansionRadius());
    }

    /**
     * Mushrooms may grow from mycelium, the colony core, infested earth, stone or wood, and
     * overlay substrates; biomass blocks and caps are not supports.
     */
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
     * Converts one block. The order of checks refuses overlay substrates and leaves, and converts
     * logs only when a colony core is within tree reach.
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
        // A log needs an indexed colony core within the expansion radius of its column; the core
        // position only gates the change here.
        if (current.is(BlockTags.LOGS)) {
            treeCore = findTreeConversionCore(level, pos);
            if (treeCore == null) {
                return false;
            }
        }
        // Logs become infested wood, which matches their entry in infectedTerrainState; other
        // blocks take the mapped state.
        if (current.is(BlockTags.LOGS)) {
            level.setBlock(pos, GodBlocks.FUNGAL_INFESTED_WOOD.get().defaultBlockState(), Block.UPDATE_ALL);
        } else {
            level.setBlock(pos, infected, Block.UPDATE_ALL);
        }
        return true;
    }

    /**
     * Runs the same tests as tryInfectTerrain without the colony core check for logs, so it can
     * report true for a log that tryInfectTerrain then refuses.
     */
    public static boolean canInfectTerrain(ServerLevel level, BlockPos pos) {
        BlockState current = level.getBlockState(pos);
        return !isMycelialOverlaySubstrate(current)
                && !current.is(BlockTags.LEAVES)
                && infectedTerrainState(level, current, pos) != null;
    }

    /**
     * Weights for picking where a colony grows next: edges count double, nearby bodies 3.4, and
     * distance from the source a little. Edge 2.35, body score 0.5 and distance 5 give 4.7 + 1.7 +
     * 0.4 = 6.8.
     */
    public static double fungalExpansionCandidateScore(ServerLevel level, BlockPos pos, BlockPos source) {
        double edge = fungalEdgeScore(level, pos);
        double corpse = nearbyDecomposingBodyScore(level, pos, 3);
        double distance = Math.sqrt(Math.max(0.0, source.distSqr(pos)));
        return edge * 2.0 + corpse * 3.4 + distance * 0.08;
    }

    /**
     * Scores a block on the rim of fungal ground; an open cell is judged by the soil below it.
     * Each loaded horizontal neighbour is either fungal, or open (infectable, or with replaceable
     * space above).
     */
    private static double fungalEdgeScore(ServerLevel level, BlockPos pos) {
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
        // The score is zero unless the cell has both kinds of neighbours; two fungal and two open
        // neighbours give 2 + 0.7 = 2.7.
        return fungalNeighbors <= 0 || vacantName <= 0 ? 0.0 : vacantName + fungalNeighbors * 0.35;
    }

    /**
     * Over decomposing or digested biomass bodies in a (2r+1) by 3 by (2r+1) box, sums the inverse
     * of each body's distance, with distance floored at 1; a body 2 blocks away adds 0.5.
     */
    private static double nearbyDecomposingBodyScore(ServerLevel level, BlockPos pos, int radius) {
        double score = 0.0;
        for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-radius, -1, -radius), pos.offset(radius, 1, radius))) {
            if (!level.isLoaded(candidate) || !level.getBlockState(candidate).is(GodBlocks.FUNGAL_BIOMASS.get())) {
                continue;
            }
            if (level.getBlockEntity(candidate) instanceof FungalBiomassBlockEntity biomass
                    && (biomass.isDecomposingBody() || biomass.isDigestedRemains())) {
                score += 1.0 / Math.max(1.0, Math.sqrt(pos.distSqr(candidate)));
            }
        }
        return score;
    }

    /**
     * Tries to place a mushroom, or on a 1-in-12 roll a spore pod, at pos, attached to any
     * suitable support around it.
     */
    public static boolean tryGrowFungalMushroom(ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockState defaultDecoration = GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState();
        // The first test holds for the default state just built, so the spore pod roll runs on
        // every call.
        if (defaultDecoration.is(GodBlocks.FUNGAL_MUSHROOM.get()) && random.nextInt(12) == 0) {
            defaultDecoration = GodBlocks.FUNGAL_SPORE_POD.get().defaultBlockState();
        }
        // Starts at a random direction, so no support side is favoured.
        Direction[] directions = Direction.values();
        int offset = random.nextInt(directions.length);
        for (int index = 0; index < directions.length; index++) {
            Direction direction = directions[(offset + index) % directions.length];
            // Mushrooms also need free room in the growth direction; spore pods skip that test.
            if (defaultDecoration.is(GodBlocks.FUNGAL_MUSHROOM.get())
                    && !FungalMushroomMaturation.spaceForGrowth(level, pos, direction, false)) {
                continue;
            }
            // The support sits opposite the growth direction: an upward mushroom needs its support
            // below.
            BlockPos support = pos.relative(direction.getOpposite());
            if (!level.isLoaded(support)) {
                continue;
            }
            BlockState supportState = level.getBlockState(support);
            // The support must be a mushroom-bearing block and sturdy on the face toward the
            // mushroom; overlay substrates are exempt from the sturdy test.
            if (!canSupportFungalMushroom(supportState)
                    || (!isMycelialOverlaySubstrate(supportState) && !supportState.isFaceSturdy(level, support, direction))) {
                continue;
            }
            BlockState candidate = defaultDecoration;
            // Directional growth points away from its support.
            if (candidate.hasProperty(BlockStateProperties.FACING)) {
                candidate = candidate.setValue(BlockStateProperties.FACING, direction);
            }
            if (tryPlaceGeneratedSurfaceGrowth(level, pos, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries each face neighbour of supportPos in random order, and stops at the first replaceable
     * cell where a mushroom takes.
     */
    public static boolean tryGrowFungalMushroomAround(ServerLevel level, BlockPos supportPos, RandomSource random) {
        Direction[] directions = Direction.values();
        int offset = random.nextInt(directions.length);
        for (int index = 0; index < directions.length; index++) {
            BlockPos stemPos = supportPos.relative(directions[(offset + index) % directions.length]);
            if (level.getBlockState(stemPos).canBeReplaced() && tryGrowFungalMushroom(level, stemPos, random)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Veins spread only onto ground that is not yet fungal terrain and has a sturdy top face.
     */
    public static boolean tryPlaceFungalVeins(ServerLevel level, BlockPos pos) {
        BlockState floor = level.getBlockState(pos.below());
        if (isFungalTerrainBlock(floor) || !floor.isFaceSturdy(level, pos.below(), Direction.UP)) {
            return false;
        }
        return tryPlaceGeneratedSurfaceGrowth(level, pos, GodBlocks.FUNGAL_VEINS.get().defaultBlockState());
    }

    /**
     * A forerunner is the first mulch laid onto non-fungal ground. The support must be loaded, not
     * yet fungal terrain, and sturdy on the growth side unless it is an overlay substrate. The
     * growth cell must be out of destructive sunlight.
     */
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
        // If fungal growth already fills the growth cell, the support itself must be infectable
        // instead; otherwise the cell must be replaceable to take mulch.
        return isFungalGrowthOrTerrainBlock(growth)
                ? canInfectTerrain(level, supportPos)
                : growth.canBeReplaced();
    }

    /**
     * Mirrors canPlaceFungalForerunner: an occupied growth cell leads to infecting the support;
     * otherwise mulch is laid facing away from the support.
     */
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

    /**
     * A spent body turns into mulch where mulch can survive; otherwise the cell is emptied.
     */
    public static void replaceSpentFungalBiomass(ServerLevel level, BlockPos pos) {
        BlockState mulch = GodBlocks.FUNGAL_MULCH.get().defaultBlockState();
        if (mulch.canSurvive(level, pos)) {
            level.setBlock(pos, mulch, Block.UPDATE_ALL);
        } else {
            level.removeBlock(pos, false);
        }
    }

    /**
     * Removes the block only while it is still fungal biomass, so a later replacement is not
     * cleared.
     */
    public static void clearSpentFungalBody(ServerLevel level, BlockPos pos) {
        if (level.getBlockState(pos).is(GodBlocks.FUNGAL_BIOMASS.get())) {
            level.removeBlock(pos, false);
        }
    }

    /**
     * Shared gate for generated growth: only out of sunlight, into a replaceable cell that holds
     * no fungal block, and only where the new state can survive.
     */
    private static boolean tryPlaceGeneratedSurfaceGrowth(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState current = level.getBlockState(pos);
        if (isInDestructiveSunlight(level, pos)
                || !current.canBeReplaced()
                || isFungalGrowthOrTerrainBlock(current)
                || !state.canSurvive(level, pos)) {
            return false;
        }
        return level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Giant and lesser mushrooms share one delivery path; their amounts differ through the
     * production block entity.
     */
    public static boolean deliverGiantMushroomBiomass(ServerLevel level, BlockPos pos, RandomSource random) {
        return deliverMushroomBiomass(level, pos, random);
    }

    public static boolean deliverLesserMushroomBiomass(ServerLevel level, BlockPos pos, RandomSource random) {
        return deliverMushroomBiomass(level, pos, random);
    }

    /**
     * Delivers one due batch from the mushroom at pos to the nearest colony core, scaled by how
     * sheltered the mushroom is.
     */
    private static boolean deliverMushroomBiomass(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState mushroom = level.getBlockState(pos);
        // Blocks without FACING count as upward mushrooms.
        Direction facing = mushroom.hasProperty(BlockStateProperties.FACING)
                ? mushroom.getValue(BlockStateProperties.FACING)
                : Direction.UP;
        BlockPos support = pos.relative(facing.getOpposite());
        // A mushroom whose support was changed no longer feeds the colony.
        if (!canSupportFungalMushroom(level.getBlockState(support))) {
            return false;
        }
        // Only cores within 16 blocks horizontally and 8 vertically can receive.
        BlockPos colonyPos = findMushroomProductionCore(level, pos);
        if (colonyPos == null || !(level.getBlockEntity(colonyPos) instanceof FungalBiomassBlockEntity colony)) {
            return false;
        }
        // The production block entity works out how many units are due from the game time and both
        // cycle lengths; a mushroom without one counts as a single unit.
        int productionAmount = level.getBlockEntity(pos) instanceof FungalMushroomProductionBlockEntity production
                ? production.nextProduction(level.getGameTime(), lesserMushroomBiomassCycleTicks(), giantMushroomBiomassCycleTicks())
                : 1;
        if (productionAmount <= 0) {
            return false;
        }
        // Blocked light suppresses this delivery, and the colony is told about it.
        if (TorchBreakerColonyLogic.growthBlockedByLight(level, pos)) {
            colony.reportSuppressedMushroom(level, pos);
            return false;
        }
        // The product is taken as a long and capped at 10000, so a large yield cannot overflow; 3
        // units at a yield of 5 add 15.
        int added = colony.addBiomass((int) Math.min(10000L,
                (long) productionAmount * FungalHabitatPolicy.mushroomBiomassYield(fungalShelterTier(level, pos))));
        // Any earlier light report is cleared once the mushroom delivers in the dark, even when
        // the core accepts nothing.
        colony.cancelLightReport(pos);
        if (added <= 0) {
            return false;
        }
        // The visual shows the amount actually added, not the amount offered.
        sendBiomassCarrierVisual(level, Vec3.atCenterOf(pos), Vec3.atCenterOf(colonyPos), added);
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
     * Finds the nearest indexed core in a 16 by 8 by 16 box around the mushroom. The index is
     * queried with radius (16*3+1)/2 = 24, wider than the box, and the box test does the exact
     * filtering.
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
     * Death hook; true means the death was turned into fungal output. Crawlers collapse into
     * biomass and players lose the mantle. Other victims need an infection, the wildlife flag, or
     * a colony hunter killer that is not already hauling.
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
        // A free colony hunter that lands the killing blow hauls the body, so the crawler needs no
        // infection on the victim.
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
        // An environment infection whose effect has ended and whose expiry has passed gets cleared
        // and produces nothing; wildlife and hauled kills skip this test.
        if (hauler == null && !infected
                && !victim.hasEffect(GodEffects.FUNGAL_INFECTION)
                && level.getGameTime() > persistent.getLong("cyrivan_fungal_infection_expires_at")) {
            clearInfection(victim);
            return false;
        }
        // Hauled kills never credit a player; otherwise the infection owner, if there is one, gets
        // the share.
        UUID ownerId = hauler == null && persistent.hasUUID("cyrivan_fungal_infection_owner")
                ? persistent.getUUID("cyrivan_fungal_infection_owner") : null;
        // Biomass is computed before the markers are cleared, and the crawler gets all of it.
        int totalBiomass = calculateDominanceBiomass(level, victim);
        clearInfection(victim);
        spawnCrawler(level, victim, ownerId, totalBiomass, hauler);
        ServerPlayer player = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        if (player != null) {
            CyriVanSavedData data = CyriVanSavedData.get(level);
            // The owner's share is a quarter, at least 1: 13 biomass gives 3, and 2 gives 1.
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

    /**
     * Exposure from standing on fungal ground. The branches run in order: protected targets,
     * surrendered targets, skipped entities, fungal players, calm neutral mobs, owned infections,
     * and then a fresh environment infection.
     */
    public static void infectFromFungalGround(LivingEntity target) {
        if (FungalInfectionGrowthLogic.protectedFromExposure(target)) {
            return;
        }
        // Surrendered targets keep their current effect's amplifier and flags but get a fresh
        // duration, plus one exposure step.
        if (FungalPlayerInfectionChoices.surrendered(target)) {
            var existing = target.getEffect(GodEffects.FUNGAL_INFECTION);
            target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, infectionDurationTicks(), existing.getAmplifier(),
                    existing.isAmbient(), existing.isVisible(), existing.showIcon()));
            FungalInfectionGrowthLogic.expose(target, 1);
            return;
        }
        // Client-side, dead and crawler entities are skipped from here on.
        if (!(target.level() instanceof ServerLevel level) || target.isDeadOrDying() || isFungalCrawler(target)) {
            return;
        }
        var persistent = target.getPersistentData();
        if (target instanceof ServerPlayer player) {
            CyriVanSavedData data = CyriVanSavedData.get(level);
            var alignment = data.getAlignment(player.getUUID()).orElse(null);
            // Fungal players are buffed instead of infected: speed II and strength II for 60
            // ticks, renewed every 20 ticks so they do not lapse, and any infection is wiped.
            if (alignment != null && alignment.godType() == GodType.FUNGAL) {
                if (player.tickCount % 20 == 0) {
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, true, true, true));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 1, true, true, true));
                }
                clearInfection(player);
                return;
            }
        }
        // Neutral mobs that are not angry are left alone unless they already carry an infection.
        if (isUnprovokedNeutralMob(target) && !hasFungalInfection(target)) {
            return;
        }
        // An owned infection keeps its owner and expiry; only the effect and the exposure are
        // renewed.
        if (persistent.hasUUID("cyrivan_fungal_infection_owner")) {
            target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, infectionDurationTicks(), 0, true, true, true));
            FungalInfectionGrowthLogic.expose(target, 1);
            return;
        }
        // Environment infections expire 160 ticks (8 seconds) after the last poll on fungal
        // ground, so once the target leaves the ground they lapse soon after the effect ends.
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
        // Penalties are applied at most once every 20 ticks of the target's life.
        if (target.tickCount % 20 == 0) {
            FungalInfectionPenalties.apply(target, 60);
        }
    }

    /**
     * Mantle hits infect only while the attacker's mantle is active, for one infection duration.
     */
    public static void infectFromCarrionMantleAttack(ServerPlayer owner, LivingEntity target) {
        if (owner == null || target == null || target.level().isClientSide || target.isDeadOrDying()
                || !hasActiveCarrionMantle(owner)) {
            return;
        }
        infectTarget(owner, target, owner.serverLevel().getGameTime() + infectionDurationTicks());
    }

    /**
     * A target caught in a cordyceps rupture is infected by the caster for one full infection
     * duration.
     */
    public static void infectFromCordyceps(ServerPlayer caster, LivingEntity target) {
        if (caster == null || target == null || target.level().isClientSide || target.isDeadOrDying()) {
            return;
        }
        infectTarget(caster, target, caster.serverLevel().getGameTime() + infectionDurationTicks());
    }

    /**
     * Crawlers drop nothing; their mass goes into biomass through collapseCrawler instead.
     */
    public static void onLivingDrops(LivingDropsEvent event) {
        if (isFungalCrawler(event.getEntity())) {
            event.getDrops().clear();
        }
    }

    /**
     * Refuses resurrection of crawler bodies and shows one of three rejection lines, picked from
     * the tick count plus the entity id modulo 3.
     */
    public static boolean blocksDeathResurrection(ServerPlayer player, LivingEntity target) {
        if (!isFungalCorpseLike(target)) {
            return false;
        }
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable(randomFungalSoulRejectionKey(player.tickCount + target.getId())));
        return true;
    }

    /**
     * Returns 1 only when the breath counted at least one change. That count includes new
     * infections and accelerated block entities, but not targets the same player had already
     * infected.
     */
    private static int activateSporeBurst(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.FUNGAL) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.wrong_god", GodType.FUNGAL.displayName()));
            return 0;
        }

        int infected = infectBreathCone(player);
        if (infected <= 0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.spore_burst.no_target"));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(), SoundEvents.FUNGUS_PLACE, SoundSource.PLAYERS, 0.85F, 0.45F);
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.spore_burst", infected));
        return 1;
    }

    /**
     * Feeds the player from the nearest colony core with biomass within 32 blocks horizontally and
     * 16 vertically.
     */
    private static int activateBiomassFeast(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.FUNGAL) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.wrong_god", GodType.FUNGAL.displayName()));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        FungalBiomassBlockEntity colony = findNearestColonyWithBiomass(level, player.blockPosition(), 32);
        int available = colony == null ? 0 : colony.getBiomass();
        if (available <= 0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.biomass_feast.empty"));
            return 0;
        }

        // The cost is capped by what the colony holds and then by the free reserve: cost 8, colony
        // 50, and a reserve of 15 of 20 leave 5 taken and 1.75 health healed.
        int consumed = Math.min(available, player.isShiftKeyDown() ? biomassFeastShiftCost() : biomassFeastCost());
        int missingReserve = personalBiomassMax() - playerBiomass(player);
        // A full reserve with full health is refused. A full reserve with missing health still
        // takes 1 biomass, since max(1, 0) is 1.
        if (missingReserve <= 0 && player.getHealth() >= player.getMaxHealth()) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.biomass_feast.full"));
            return 0;
        }
        consumed = Math.min(consumed, Math.max(1, missingReserve));
        colony.consumeBiomass(consumed);
        CyriVanSavedData data = CyriVanSavedData.get(level);
        addPlayerBiomass(player, consumed);
        player.heal(consumed * 0.35F);
        // The strength and resistance bonus needs at least one full normal cost, so partial feeds
        // only heal and top up.
        if (consumed >= biomassFeastCost()) {
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 0, true, false, true), player);
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 0, true, false, true), player);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.HONEY_DRINK, SoundSource.PLAYERS, 0.8F, 0.55F);
        int remaining = colony.getBiomass();
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.biomass_feast", consumed, remaining));
        GodPlayerStateLogic.syncHud(player, data);
        return 1;
    }

    /**
     * Corpse recall has three outcomes: release an active mantle (returns 2), form a mantle when
     * not sneaking, or muster carrion masses when sneaking.
     */
    private static int activateCorpseRecall(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.FUNGAL) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.wrong_god", GodType.FUNGAL.displayName()));
            return 0;
        }

        CompoundTag tag = player.getPersistentData();
        if (tag.getBoolean("cyrivan_fungal_mantle_active")) {
            clearCarrionMantle(player);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle.release"));
            return 2;
        }
        // Either shift or crouching sends the call to the muster.
        if (!player.isShiftKeyDown() && !player.isCrouching()) {
            CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
            // Nearby remains are drawn first, so freshly drawn mass counts toward the minimum of
            // 4.
            int drawn = drawNearbyCarrionRemains(player, data);
            if (drawn > 0) {
                GodSupportLogic.showTransientPlayerMessage(player,
                        Component.translatable("cyrivan.ability.carrion_mantle.draw_remains", drawn));
            }
            int available = getAvailableCarrionMantleMass(player, data);
            if (available < 4) {
                GodSupportLogic.showTransientPlayerMessage(player,
                        Component.translatable("cyrivan.ability.carrion_mantle.empty", 4));
                return 0;
            }
            // The form is captured before the flags change, so completeTransition can compare it
            // with the new form; the forced sync runs through that transition.
            PlayerFormSnapshot beforeFormChange = GodPlayerFormController.capture(player);
            tag.putBoolean("cyrivan_fungal_mantle_active", true);
            // Displayed mass is capped at 338; tickCarrionMantle keeps it in step with the
            // available mass.
            tag.putInt("cyrivan_fungal_mantle_mass", Math.min(338, available));
            tag.putBoolean("cyrivan_fungal_mantle_charging", false);
            tag.putInt("cyrivan_fungal_mantle_charge_ticks", 0);
            // A random seed stored with the mantle and sent in every sync packet.
            tag.putLong("cyrivan_fungal_mantle_seed", player.serverLevel().random.nextLong());
            GodPlayerFormController.completeTransition(player, beforeFormChange, "fungal-scourge-enter", () -> syncCarrionMantle(player, true));
            player.serverLevel().playSound(null, player.blockPosition(), GodSounds.FUNGAL_SCOURGE_MORPH.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle", Math.min(338, available)));
            return 1;
        }

        return activateCarrionMuster(player);
    }

    /**
     * Spends stored carrion part mass on up to carrionMassMaxCount masses of at least 8 each.
     */
    private static int activateCarrionMuster(ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        int drawn = drawNearbyCarrionRemains(player, data);
        if (drawn > 0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle.draw_remains", drawn));
        }

        int stored = data.getFungalCarrionPartMass(player.getUUID());
        if (stored < 8) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_muster.empty", 8));
            return 0;
        }

        // One mass per 8 stored, clamped to 1..max: 60 stored with a max of 4 gives 4.
        int maxCount = Mth.clamp(stored / 8, 1, carrionMassMaxCount());
        // The aim target is the living entity the player looks at within 18 blocks, excluding the
        // player and crawlers.
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(player, 18.0,
                living -> living != player && living.isAlive() && !isFungalCrawler(living));
        int spawned = 0;
        int consumed = 0;
        int remaining = stored;
        // Mass is split evenly over the remaining slots and clamped to 8..48. 60 stored over 4
        // slots gives 15 each; 400 stored gives 4 masses of 48 and leaves 208.
        for (int i = 0; i < maxCount && remaining >= 8; i++) {
            int slotsLeft = maxCount - i;
            int mass = Mth.clamp(remaining / Math.max(1, slotsLeft), 8, 48);
            // Accounting uses the bundle's own mass, which may differ from the request.
            CyriVanSavedData.FungalCarrionBundle bundle = data.takeFungalCarrionBundle(player.getUUID(), mass);
            if (bundle.empty()) {
                break;
            }
            // A failed spawn puts the bundle back and ends the muster.
            if (!spawnCarrionMass(player, bundle, i, maxCount, target)) {
                data.addFungalCarrionBundle(player.getUUID(), bundle);
                break;
            }
            spawned++;
            consumed += bundle.mass();
            remaining -= bundle.mass();
        }

        if (spawned <= 0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_muster.empty", 8));
            return 0;
        }

        GodPlayerStateLogic.syncHud(player, data);
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.carrion_muster", spawned, consumed));
        return 1;
    }

    /**
     * Spawns one carrion mass crawler from a bundle in front of the owner; false leaves the bundle
     * for the caller to return.
     */
    private static boolean spawnCarrionMass(ServerPlayer owner, CyriVanSavedData.FungalCarrionBundle bundle, int index, int count, LivingEntity target) {
        CyriVanSavedData.FungalCarrionParts parts = bundle.parts();
        int mass = bundle.mass();
        ServerLevel level = owner.serverLevel();
        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(level);
        if (crawler == null || mass <= 0) {
            return false;
        }

        // Horizontal look direction; when the owner looks straight up or down it falls back to the
        // yaw direction.
        Vec3 forward = owner.getLookAngle().multiply(1.0, 0.0, 1.0);
        if (forward.lengthSqr() < 0.001) {
            forward = Vec3.directionFromRotation(0.0F, owner.getYRot()).multiply(1.0, 0.0, 1.0);
        }
        forward = forward.normalize();
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        // Fan the crawlers out sideways around the look direction.
        double spread = (index - (count - 1) * 0.5) * 0.85;
        // Side offsets are centred: with 4 crawlers, index 0 sits 1.275 blocks to one side and
        // index 3 1.275 blocks to the other, and each index stands 0.22 blocks further ahead than
        // the one before.
        Vec3 spawnPosition = owner.position().add(forward.scale(1.4 + index * 0.22)).add(side.scale(spread));
        // Yaw plus 180 turns the crawler to face the owner.
        crawler.moveTo(spawnPosition.x, owner.getY(), spawnPosition.z, owner.getYRot() + 180.0F, 0.0F);
        crawler.setCarrionMass(mass);
        crawler.setCarrionAssembly(parts.tiny(), parts.small(), parts.medium(), parts.large(), parts.heavy());
        crawler.setCarrionFragments(bundle.fragments());
        crawler.setCarrionAssemblySeed(level.random.nextLong());
        crawler.setPersistenceRequired();
        crawler.setCanPickUpLoot(false);
        crawler.setCustomName(Component.translatable("cyrivan.fungal.carrion_mass.name"));
        crawler.setCustomNameVisible(false);

        CompoundTag tag = crawler.getPersistentData();
        tag.putBoolean("cyrivan_fungal_crawler", true);
        tag.putBoolean("cyrivan_fungal_carrion_mass", true);
        tag.putUUID("cyrivan_fungal_crawler_owner", owner.getUUID());
        tag.putInt("cyrivan_fungal_crawler_biomass", mass);
        // Lifetime grows with mass, 1800 ticks plus 12 per unit, so a mass of 24 collapses 2088
        // ticks after spawning.
        tag.putLong("cyrivan_fungal_crawler_collapse_at", level.getGameTime() + carrionMassLifetimeTicks() + mass * 12L);
        // With an aim target the crawler heads for it; otherwise it crawls to a point 7 + index
        // blocks ahead.
        if (target != null) {
            tag.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
            crawler.setTarget(target);
            crawler.setCrawlDestination(target.position());
        } else {
            crawler.setCrawlDestination(owner.position().add(forward.scale(7.0 + index)));
        }
        updateCarrionMassAttributes(crawler, mass, true);
        level.addFreshEntity(crawler);
        level.playSound(null, crawler.blockPosition(), SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.PLAYERS, 0.75F, 0.42F + Math.min(0.45F, mass / 96.0F));
        GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM, crawler.getX(), crawler.getY() + 0.35, crawler.getZ(), 8 + Math.min(20, mass / 2), 0.38, 0.2, 0.38, 0.0);
        return true;
    }

    /**
     * Derives health, damage and speed from mass and the anatomy multipliers. With multipliers of
     * 1 and mass 36: health 30.6 (range 6..92), damage 3.5 (2..10.5), speed 0.16 (0.10..0.23).
     */
    private static void updateCarrionMassAttributes(FungalCrawlerEntity crawler, int mass, boolean refill) {
        float previousHealth = crawler.getHealth();
        FungalSoldierAnatomy.Profile anatomy = FungalSoldierAnatomy.profile(
                crawler.getCarrionTiny(),
                crawler.getCarrionSmall(),
                crawler.getCarrionMedium(),
                crawler.getCarrionLarge(),
                crawler.getCarrionHeavy()
        );
        AttributeInstance health = crawler.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(Mth.clamp(mass * 0.85 * anatomy.healthMultiplier(), 6.0, 92.0));
        }
        AttributeInstance attackDamage = crawler.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(Mth.clamp((1.5 + mass / 18.0) * anatomy.damageMultiplier(), 2.0, 10.5));
        }
        AttributeInstance movementSpeed = crawler.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed != null) {
            movementSpeed.setBaseValue(Mth.clamp((0.12 + mass / 900.0) * anatomy.movementMultiplier(), 0.10, 0.23));
        }
        // refill gives full health; otherwise current health is kept, capped at the new maximum.
        crawler.setHealth(refill ? crawler.getMaxHealth() : Math.min(previousHealth, crawler.getMaxHealth()));
    }

    /**
     * Handles the client's attack-held state for the mantle. Non-fungal players lose the mantle;
     * players without an active mantle are ignored.
     */
    public static void updateFungalMantleControl(ServerPlayer player, FungalMantleControlPacket payload) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.FUNGAL) {
            clearCarrionMantle(player);
            return;
        }

        CompoundTag tag = player.getPersistentData();
        if (!tag.getBoolean("cyrivan_fungal_mantle_active")) {
            return;
        }

        boolean wasCharging = tag.getBoolean("cyrivan_fungal_mantle_charging");
        boolean charging = payload.attacking();
        tag.putBoolean("cyrivan_fungal_mantle_charging", charging);
        // Letting go of the attack after charging fires the horde; this runs only on the falling
        // edge.
        if (wasCharging && !charging) {
            releaseCarrionHorde(player, tag);
        }
        syncCarrionMantle(player, false);
    }

    /**
     * Per-tick mantle upkeep: starve check, mass refresh, charge counting, fuel drain and sync.
     */
    private static void tickCarrionMantle(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.getBoolean("cyrivan_fungal_mantle_active")) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        // The mantle lives on stored carrion mass plus personal biomass; a total under 4 ends it.
        int available = getAvailableCarrionMantleMass(player, data);
        if (available < 4) {
            clearCarrionMantle(player);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle.starved"));
            return;
        }

        int mantleMass = Math.min(338, available);
        if (mantleMass != tag.getInt("cyrivan_fungal_mantle_mass")) {
            tag.putInt("cyrivan_fungal_mantle_mass", mantleMass);
        }

        // Charge grows by one per tick while the attack is held, capped at 80.
        if (tag.getBoolean("cyrivan_fungal_mantle_charging")) {
            tag.putInt("cyrivan_fungal_mantle_charge_ticks", Math.min(80, tag.getInt("cyrivan_fungal_mantle_charge_ticks") + 1));
        }

        boolean onFungalGround = isOnFungalNourishment(player);
        // Drains every 20 ticks while charging, otherwise every 100 on fungal ground or 40 off it.
        // Each drain costs 1 (2 while charging), plus 1 off the ground, so charging off the ground
        // costs 3 each second.
        int drainInterval = tag.getBoolean("cyrivan_fungal_mantle_charging")
                ? 20
                : (onFungalGround ? 100 : 40);
        if (player.tickCount % drainInterval == 0) {
            int drain = tag.getBoolean("cyrivan_fungal_mantle_charging")
                    ? 2
                    : 1;
            if (!onFungalGround) {
                drain += 1;
            }
            // Running out of fuel drops the mantle at once.
            if (!consumeCarrionMantleFuel(player, drain)) {
                clearCarrionMantle(player);
                GodSupportLogic.showTransientPlayerMessage(player,
                        Component.translatable("cyrivan.ability.carrion_mantle.starved"));
                return;
            }
            // Off fungal ground the form also adds food exhaustion, which in vanilla eats
            // saturation and then the food level that holds personal biomass.
            if (!onFungalGround) {
                player.causeFoodExhaustion(1.2F);
            }
            GodPlayerStateLogic.syncHud(player, data);
        }

        // Syncs every 5 ticks, or every tick while charging; syncCarrionMantle still limits
        // unforced sends to one per 4 ticks.
        if (player.tickCount % 5 == 0 || tag.getBoolean("cyrivan_fungal_mantle_charging")) {
            syncCarrionMantle(player, false);
        }
    }

    /**
     * Fires a horde of carrion masses sized by how long the charge was held.
     */
    private static void releaseCarrionHorde(ServerPlayer player, CompoundTag tag) {
        // Charge is reset before any check, so a tap of 5 ticks or less only cancels.
        int chargeTicks = tag.getInt("cyrivan_fungal_mantle_charge_ticks");
        tag.putInt("cyrivan_fungal_mantle_charge_ticks", 0);
        tag.putBoolean("cyrivan_fungal_mantle_charging", false);
        if (chargeTicks <= 5) {
            return;
        }

        // Power is the charge over 80, clamped to 0.12..1: 40 ticks give 0.5.
        float power = Mth.clamp(chargeTicks / 80.0F, 0.12F, 1.0F);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        int drawn = drawNearbyCarrionRemains(player, data);
        int stored = data.getFungalCarrionPartMass(player.getUUID());
        // The count is 1 plus floor(power*5), plus 1 when at least 8 was drawn, kept within
        // 1..carrionRaiseMaxCount and then capped by stored/8. Full charge, 10 drawn and 100
        // stored give 7.
        int spawnCount = Mth.clamp(1 + Mth.floor(power * 5.0F) + (drawn >= 8 ? 1 : 0), 1, carrionRaiseMaxCount());
        spawnCount = Math.min(spawnCount, Math.max(1, stored / 8));
        // The empty check comes before any fuel is spent.
        if (stored < 8) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_raise.empty"));
            syncCarrionMantle(player, false);
            return;
        }

        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(player, 22.0,
                living -> living != player && living.isAlive() && !isFungalCrawler(living) && !isFungalAlly(player.serverLevel(), living));
        // The fuel cost is ceil(power*3), at least 1: a full charge costs 3.
        int collapseCost = Math.max(1, Mth.ceil(power * 3.0F));
        if (!consumeCarrionMantleFuel(player, collapseCost)) {
            clearCarrionMantle(player);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_mantle.starved"));
            return;
        }

        int spawned = 0;
        int consumed = 0;
        int remaining = data.getFungalCarrionPartMass(player.getUUID());
        // Same even split as the muster: each mass is the remaining mass over the slots left,
        // clamped to 8..48.
        for (int i = 0; i < spawnCount && remaining >= 8; i++) {
            int slotsLeft = spawnCount - i;
            int mass = Mth.clamp(remaining / Math.max(1, slotsLeft), 8, 48);
            CyriVanSavedData.FungalCarrionBundle bundle = data.takeFungalCarrionBundle(player.getUUID(), mass);
            if (bundle.empty()) {
                break;
            }
            if (!spawnCarrionMass(player, bundle, i, spawnCount, target)) {
                data.addFungalCarrionBundle(player.getUUID(), bundle);
                break;
            }
            spawned++;
            consumed += bundle.mass();
            remaining -= bundle.mass();
        }

        // When nothing spawns, the fuel cost is given back as personal biomass.
        if (spawned <= 0) {
            addPlayerBiomass(player, collapseCost);
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.carrion_raise.empty"));
            syncCarrionMantle(player, false);
            return;
        }

        GodPlayerStateLogic.syncHud(player, data);
        GodEvents.broadcastServerParticles(player.serverLevel(), ParticleTypes.MYCELIUM, player.getX(), player.getY() + 0.35, player.getZ(), 14 + spawned * 5, 0.7 + power * 0.5, 0.28, 0.7 + power * 0.5, 0.0);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.PLAYERS, 0.75F, 0.45F + power * 0.35F);
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.ability.carrion_raise", spawned, consumed));
        syncCarrionMantle(player, false);
    }

    /**
     * Stored carrion part mass plus personal biomass.
     */
    private static int getAvailableCarrionMantleMass(ServerPlayer player, CyriVanSavedData data) {
        return data.getFungalCarrionPartMass(player.getUUID()) + playerBiomass(player);
    }

    // Draws on the player's own biomass first, then on the nearest colony for the rest.
    private static boolean consumeCarrionMantleFuel(ServerPlayer player, int amount) {
        // Zero or negative amounts succeed without touching anything.
        if (amount <= 0) {
            return true;
        }
        int fromReserve = playerBiomass(player);
        int reserveDrain = Math.min(fromReserve, amount);
        int remaining = amount - reserveDrain;
        FungalBiomassBlockEntity colony = remaining > 0 ? findNearestColonyWithBiomass(player.serverLevel(), player.blockPosition(), 32) : null;
        // The colony is checked before anything is drawn, so a failure leaves reserve and colony
        // untouched. An amount of 3 with a reserve of 1 takes 1 from the reserve and 2 from the
        // colony.
        if (remaining > 0 && (colony == null || colony.getBiomass() < remaining)) {
            return false;
        }
        if (reserveDrain > 0) {
            consumePlayerBiomass(player, reserveDrain);
        }
        if (remaining > 0) {
            colony.consumeBiomass(remaining);
        }
        return true;
    }

    /**
     * FungalHungerPolicy turns faith costs into hunger costs.
     */
    public static int hungerCostForFaith(int faithCost) {
        return FungalHungerPolicy.hungerCostForFaith(faithCost);
    }

    /**
     * Compares the raw, unclamped food level with a non-negative cost.
     */
    public static boolean hasHunger(ServerPlayer player, int hungerCost) {
        return player != null && player.getFoodData().getFoodLevel() >= Math.max(0, hungerCost);
    }

    /**
     * Spends personal biomass; returns false with no change when too little is held.
     */
    public static boolean consumeHunger(ServerPlayer player, int hungerCost) {
        return player != null && consumePlayerBiomass(player, hungerCost);
    }

    /**
     * Sets the food level within 0..20 and keeps saturation between 0 and the new level.
     */
    public static void restoreHunger(ServerPlayer player, int foodLevel, float saturation) {
        if (player == null) return;
        int restored = Mth.clamp(foodLevel, 0, personalBiomassMax());
        player.getFoodData().setFoodLevel(restored);
        player.getFoodData().setSaturation(Math.min(Math.max(0.0F, saturation), restored));
    }

    /**
     * Personal biomass is the food level clamped to 0..20.
     */
    private static int playerBiomass(ServerPlayer player) {
        return Mth.clamp(player.getFoodData().getFoodLevel(), 0, personalBiomassMax());
    }

    /**
     * FungalHungerPolicy decides the new level. Saturation gains a quarter of the amount, capped
     * at the food level, so 8 biomass adds 2.
     */
    private static void addPlayerBiomass(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        int foodLevel = FungalHungerPolicy.amountAfterFeeding(playerBiomass(player), amount);
        player.getFoodData().setFoodLevel(foodLevel);
        player.getFoodData().setSaturation(Math.min(foodLevel, player.getFoodData().getSaturationLevel() + amount * 0.25F));
    }

    /**
     * Saturation is lowered to at most the new level.
     */
    private static boolean consumePlayerBiomass(ServerPlayer player, int amount) {
        if (amount <= 0) return true;
        int available = playerBiomass(player);
        if (available < amount) return false;
        int remaining = FungalHungerPolicy.amountAfterConsumption(available, amount);
        player.getFoodData().setFoodLevel(remaining);
        player.getFoodData().setSaturation(Math.min(player.getFoodData().getSaturationLevel(), remaining));
        return true;
    }

    /**
     * FungalCarrionLedger turns the source body's type, age, size and biomass into a carrion
     * bundle credited to ownerId.
     */
    private static void addCarrionPartsFromBody(CyriVanSavedData data, UUID ownerId,
            String sourceEntityTypeId, boolean sourceBaby, float width, float height,
            int biomass) {
        data.addFungalCarrionBundle(
                ownerId,
                FungalCarrionLedger.bundleFromBody(
                        sourceEntityTypeId,
                        sourceBaby,
                        width,
                        height,
                        biomass
                )
        );
    }

    /**
     * Ignores a null owner or non-positive biomass; the HUD is synced only while the owner is
     * online.
     */
    public static void awardCarrionPartsFromDigestedBody(ServerLevel level, UUID ownerId,
            String sourceEntityTypeId, boolean sourceBaby, float width, float height,
            int biomass) {
        if (ownerId == null || biomass <= 0) return;
        CyriVanSavedData data = CyriVanSavedData.get(level);
        addCarrionPartsFromBody(data, ownerId, sourceEntityTypeId, sourceBaby,
                width, height, biomass);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            GodPlayerStateLogic.syncHud(owner, data);
        }
    }

    /**
     * Stores a digested body as carrion stock in the nearest core within 24 blocks horizontally
     * and 12 vertically.
     */
    public static boolean depositDigestedCarrionToColony(ServerLevel level, BlockPos origin,
            String sourceEntityTypeId, boolean sourceBaby, float width, float height,
            int biomass) {
        BlockPos colonyPos = findNearestColonyCore(level, origin, 24);
        if (colonyPos == null
                || !(level.getBlockEntity(colonyPos) instanceof FungalBiomassBlockEntity core)) {
            return false;
        }
        int storedMass = core.addCarrionStock(FungalCarrionLedger.bundleFromBody(
                sourceEntityTypeId,
                sourceBaby,
                width,
                height,
                biomass));
        if (storedMass <= 0) return false;
        // The visual shows a third of the body, at least 1 and no more than was stored: 30 biomass
        // with 25 stored shows 10.
        sendBiomassCarrierVisual(
                level,
                Vec3.atCenterOf(origin),
                Vec3.atCenterOf(colonyPos),
                Math.min(storedMass, Math.max(1, biomass / 3))
        );
        return true;
    }

    /**
     * Colony cores answer a breaking player with their biomass guardians; returns true when any
     * guardian was set on the attacker. Creative, spectator and allied players are ignored.
     */
    public static boolean defendColonyCoreFromBreaker(ServerPlayer attacker, ServerLevel level,
            BlockPos corePos) {
        if (attacker == null || attacker.isCreative() || attacker.isSpectator() || isFungalAlly(level, attacker)
                || !level.getBlockState(corePos).is(GodBlocks.FUNGAL_COLONY_CORE.get())
                || !(level.getBlockEntity(corePos) instanceof FungalBiomassBlockEntity core)) {
            return false;
        }
        int guardianRange = biomassGuardianRange();
        int guardianCost = biomassGuardianCost();
        // Guardians of this core are counted in a box of guardian range horizontally and 6 blocks
        // vertically.
        AABB territory = new AABB(corePos).inflate(guardianRange, 6.0, guardianRange);
        List<FungalCrawlerEntity> defenders =
                level.getEntitiesOfClass(FungalCrawlerEntity.class, territory,
                        crawler -> crawler.isAlive() && crawler.isBiomassGuardian()
                                && belongsToColony(crawler, corePos));
        // A new guardian spawns only when none is present and the core can pay guardianCost in
        // military biomass, together with a carrion bundle of the same mass.
        if (defenders.isEmpty() && core.getMilitaryBiomass() >= guardianCost) {
            CyriVanSavedData.FungalCarrionBundle bundle = core.consumeCarrionBundle(guardianCost);
            if (!bundle.empty() && core.consumeMilitaryBiomass(guardianCost)
                    && !spawnColonyBiomassGuardian(level, corePos, attacker, bundle)) {
                core.addCarrionStock(bundle);
                core.addMilitaryBiomass(guardianCost);
                return false;
            }
            // Queried again so the fresh guardian gets the target too.
            defenders = level.getEntitiesOfClass(
                    FungalCrawlerEntity.class,
                    territory,
                    crawler -> crawler.isAlive() && crawler.isBiomassGuardian()
                            && belongsToColony(crawler, corePos)
            );
            GodSupportLogic.showTransientPlayerMessage(attacker,
                    Component.translatable("cyrivan.fungal.colony_core.awakens"));
        }
        if (defenders.isEmpty()) return false;
        for (FungalCrawlerEntity defender : defenders) {
            defender.getPersistentData().putUUID("cyrivan_fungal_crawler_target", attacker.getUUID());
            defender.setTarget(attacker);
            defender.setCrawlDestination(attacker.position());
        }
        GodSupportLogic.showTransientPlayerMessage(attacker,
                Component.translatable("cyrivan.fungal.colony_core.defended"));
        return true;
    }

    /**
     * Runs one pass of a colony's hunter roster: live threats go to idle hunters first, and new
     * hunters spawn while the reserve allows.
     */
    public static void tickColonyHunters(ServerLevel level, BlockPos corePos, FungalBiomassBlockEntity core) {
        // Each hunter needs 8 of reserve capacity, up to 3 hunters: a reserve maximum of 20
        // supports 2.
        int supportedHunterCount = Math.min(3, core.getMilitaryBiomassReserveMax() / 8);
        if (supportedHunterCount <= 0) return;
        if (!hasNearbyActivePlayer(level, Vec3.atCenterOf(corePos))) return;
        int territoryRange = FungalBiomassBlockEntity.colonyExpansionRadius();
        // The search range comes from the colony radius and from whether the core sits in
        // darkness; the height is capped at 12.
        int range = FungalHabitatPolicy.hunterSearchRange(
                territoryRange,
                isInFungalDarkness(level, corePos)
        );
        AABB territory = new AABB(corePos).inflate(range, Math.min(12.0, range), range);
        List<FungalCrawlerEntity> hunters = new ArrayList<>();
        // At most 3 hunters and 64 threats are collected; the last argument of getEntities caps
        // the result count.
        level.getEntities(EntityTypeTest.forClass(FungalCrawlerEntity.class), territory,
                crawler -> crawler.isAlive() && crawler.getPersistentData()
                        .getBoolean("cyrivan_fungal_colony_hunter") && belongsToColony(crawler, corePos),
                hunters, 3);
        List<LivingEntity> threats = new ArrayList<>();
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), territory,
                living -> isColonyHunterPrey(level, living, corePos), threats, 64);
        for (LivingEntity target : threats) {
            // A threat already followed by a live assignment is skipped.
            if (hunters.stream().anyMatch(hunter -> isHunterAssignedTo(level, hunter, target))) continue;
            FungalCrawlerEntity idleHunter = nearestIdleColonyHunter(level, hunters, target);
            if (idleHunter != null) {
                assignColonyHunterTarget(level, idleHunter, target);
                continue;
            }
            // Spawning needs room under the supported count, and at least 8 military biomass and 8
            // carrion stock.
            if (hunters.size() >= supportedHunterCount
                    || core.getMilitaryBiomass() < 8
                    || core.getCarrionStockMass() < 8) {
                continue;
            }
            CyriVanSavedData.FungalCarrionBundle bundle = core.consumeCarrionBundle(8);
            // An empty bundle or a failed payment ends the whole pass, not only this threat.
            if (bundle.empty()) return;
            if (!core.consumeMilitaryBiomass(8)) {
                core.addCarrionStock(bundle);
                return;
            }
            FungalCrawlerEntity spawned = spawnColonyHunter(level, corePos, target, bundle);
            // A failed spawn refunds both reserves and ends the pass.
            if (spawned == null) {
                core.addCarrionStock(bundle);
                core.addMilitaryBiomass(8);
                return;
            }
            hunters.add(spawned);
        }
    }

    /**
     * Military cost of one colony hunter, recorded on each hunter and used as its refund when it
     * retires.
     */
    public static int colonyHunterMassCost() {
        return 8;
    }

    /**
     * True only when the stored target id matches and that entity is loaded in this level and
     * alive.
     */
    private static boolean isHunterAssignedTo(ServerLevel level, FungalCrawlerEntity hunter, LivingEntity target) {
        CompoundTag tag = hunter.getPersistentData();
        if (!tag.hasUUID("cyrivan_fungal_crawler_target")
                || !target.getUUID().equals(tag.getUUID("cyrivan_fungal_crawler_target"))) {
            return false;
        }
        Entity assigned = level.getEntity(tag.getUUID("cyrivan_fungal_crawler_target"));
        return assigned instanceof LivingEntity living && living.isAlive();
    }

    /**
     * Nearest hunter free to take a target: not hauling, retiring or alarmed, and without a live
     * target. Stale target ids are removed from hunters along the way.
     */
    private static FungalCrawlerEntity nearestIdleColonyHunter(ServerLevel level,
            List<FungalCrawlerEntity> hunters, LivingEntity target) {
        FungalCrawlerEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (FungalCrawlerEntity hunter : hunters) {
            if (FungalHunterHaulingLogic.busy(hunter)
                    || isRetiringSoldier(hunter)
                    || FungalAlarmLogic.active(hunter)) {
                continue;
            }
            CompoundTag tag = hunter.getPersistentData();
            if (tag.hasUUID("cyrivan_fungal_crawler_target")) {
                Entity assigned = level.getEntity(tag.getUUID("cyrivan_fungal_crawler_target"));
                if (assigned instanceof LivingEntity living && living.isAlive()) continue;
                tag.remove("cyrivan_fungal_crawler_target");
            }
            double distance = hunter.distanceToSqr(target);
            if (distance < nearestDistance) {
                nearest = hunter;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Wakes the hunter and points it at the target.
     */
    private static void assignColonyHunterTarget(ServerLevel level, FungalCrawlerEntity hunter,
            LivingEntity target) {
        hunter.getPersistentData().putUUID("cyrivan_fungal_crawler_target", target.getUUID());
        setSoldierDormant(level, hunter, false);
        hunter.setTarget(target);
        hunter.setCrawlDestination(target.position());
    }

    public static boolean isColonyHunterWakeTick(ServerLevel level, BlockPos corePos) {
        // Spread the wake ticks of different cores over the 100-tick cycle.
        int offset = Math.floorMod((corePos.getX() * 31) + (corePos.getZ() * 17), 5) * 20;
        // The offset is one of 0, 20, 40, 60 or 80. A core at x 1, z 0 gives 31 mod 5 = 1, an
        // offset of 20, and wakes when game time mod 100 is 80.
        return Math.floorMod((int) level.getGameTime() + offset, 100) == 0;
    }

    /**
     * Builds a hunter from a carrion bundle next to its core. Returns null when creation,
     * positioning or adding fails, and the caller then refunds the bundle.
     */
    private static FungalCrawlerEntity spawnColonyHunter(ServerLevel level, BlockPos corePos,
            LivingEntity target, CyriVanSavedData.FungalCarrionBundle bundle) {
        CyriVanSavedData.FungalCarrionParts parts = bundle.parts();
        int mass = bundle.mass();
        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(level);
        if (crawler == null || mass <= 0) return null;
        crawler.setCarrionMass(mass);
        crawler.setCarrionAssembly(parts.tiny(), parts.small(), parts.medium(),
                parts.large(), parts.heavy());
        crawler.setCarrionFragments(bundle.fragments());
        crawler.setCarrionAssemblySeed(level.random.nextLong());
        if (!positionColonySoldier(level, corePos, target, crawler)) return null;
        crawler.setPersistenceRequired();
        crawler.setCanPickUpLoot(false);
        crawler.setCustomName(Component.translatable("cyrivan.fungal.colony_hunter.name"));
        crawler.setCustomNameVisible(false);
        CompoundTag tag = crawler.getPersistentData();
        tag.putBoolean("cyrivan_fungal_crawler", true);
        tag.putBoolean("cyrivan_fungal_carrion_mass", true);
        tag.putBoolean("cyrivan_fungal_colony_hunter", true);
        tag.putInt("cyrivan_fungal_soldier_military_cost", colonyHunterMassCost());
        tag.putInt("cyrivan_fungal_crawler_biomass", mass);
        // The collapse time is set as for a carrion mass, but tickCrawler retires hunters by idle
        // time rather than by this key.
        tag.putLong("cyrivan_fungal_crawler_collapse_at",
                level.getGameTime() + carrionMassLifetimeTicks());
        tag.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
        cacheColonyCore(tag, corePos);
        crawler.setTarget(target);
        crawler.setCrawlDestination(target.position());
        updateCarrionMassAttributes(crawler, mass, true);
        if (!level.addFreshEntity(crawler)) return null;
        level.playSound(null, corePos, SoundEvents.SCULK_BLOCK_SPREAD,
                SoundSource.HOSTILE, 0.72F, 0.34F);
        GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
                crawler.getX(), crawler.getY() + 0.35, crawler.getZ(),
                9, 0.35, 0.18, 0.35, 0.0);
        return crawler;
    }

    /**
     * Builds a guardian from a bundle next to its core. Unlike hunters it gets no crawl
     * destination here, since tickBiomassGuardian steers it.
     */
    private static boolean spawnColonyBiomassGuardian(ServerLevel level, BlockPos corePos,
            LivingEntity target, CyriVanSavedData.FungalCarrionBundle bundle) {
        CyriVanSavedData.FungalCarrionParts parts = bundle.parts();
        int mass = bundle.mass();
        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(level);
        if (crawler == null || mass <= 0) return false;
        crawler.setCarrionMass(mass);
        crawler.setCarrionAssembly(parts.tiny(), parts.small(), parts.medium(),
                parts.large(), parts.heavy());
        crawler.setCarrionFragments(bundle.fragments());
        crawler.setCarrionAssemblySeed(level.random.nextLong());
        if (!positionColonySoldier(level, corePos, target, crawler)) return false;
        crawler.setBiomassGuardian(true);
        crawler.setPersistenceRequired();
        crawler.setCanPickUpLoot(false);
        crawler.setCustomName(Component.translatable("cyrivan.fungal.biomass_guardian.name"));
        crawler.setCustomNameVisible(false);
        CompoundTag tag = crawler.getPersistentData();
        tag.putBoolean("cyrivan_fungal_crawler", true);
        tag.putBoolean("cyrivan_fungal_biomass_guardian", true);
        tag.putInt("cyrivan_fungal_soldier_military_cost", biomassGuardianCost());
        tag.putInt("cyrivan_fungal_crawler_biomass", mass);
        tag.putLong("cyrivan_fungal_crawler_collapse_at",
                level.getGameTime() + carrionMassLifetimeTicks());
        tag.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
        cacheColonyCore(tag, corePos);
        crawler.setTarget(target);
        updateCarrionMassAttributes(crawler, mass, true);
        if (!level.addFreshEntity(crawler)) return false;
        level.playSound(null, corePos, SoundEvents.SCULK_BLOCK_SPREAD,
                SoundSource.HOSTILE, 0.85F, 0.38F);
        GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
                crawler.getX(), crawler.getY() + 0.35, crawler.getZ(),
                10, 0.35, 0.18, 0.35, 0.0);
        return true;
    }

    /**
     * Finds a free spot for a new soldier next to its core and moves the crawler there; returns
     * false when no spot is free.
     */
    private static boolean positionColonySoldier(ServerLevel level, BlockPos corePos,
            LivingEntity target, FungalCrawlerEntity crawler) {
        BlockState coreState = level.getBlockState(corePos);
        // A core attached to a wall or ceiling spawns its soldier on that same surface.
        if (coreState.hasProperty(FungalBiomassBlock.FACE)) {
            // FACE points away from the support, so a core on a wall or ceiling has a FACE other
            // than UP.
            Direction normal = coreState.getValue(FungalBiomassBlock.FACE);
            if (normal != Direction.UP) {
                // The crawler centre sits at the core centre plus the normal times (-0.5 + half
                // extent + 0.02): a 0.6-wide crawler on a wall shifts 0.18 blocks toward the
                // support.
                double extent = normal.getAxis() == Direction.Axis.Y
                        ? crawler.getBbHeight() * 0.5
                        : crawler.getBbWidth() * 0.5;
                Vec3 center = Vec3.atCenterOf(corePos)
                        .add(Vec3.atLowerCornerOf(normal.getNormal())
                                .scale(-0.5 + extent + 0.02));
                crawler.moveTo(center.x, center.y - crawler.getBbHeight() * 0.5,
                        center.z, target.getYRot() + 180.0F, 0.0F);
                if (level.noCollision(crawler)) {
                    crawler.attachToSurface(normal);
                    return true;
                }
            }
        }
        // Otherwise try spots around the core, preferring the side facing the target.
        Vec3 coreCenter = Vec3.atCenterOf(corePos);
        // The ring spots face the target; a target straight above the core falls back to +x.
        Vec3 forward = target.position().subtract(coreCenter).multiply(1.0, 0.0, 1.0);
        if (forward.lengthSqr() < 0.001) forward = new Vec3(1.0, 0.0, 0.0);
        forward = forward.normalize();
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        // Six spots about 1.45 blocks out: ahead, the two front diagonals, both sides, and behind.
        // They are tried one block above the core, then two.
        Vec3[] offsets = new Vec3[] {
                forward.scale(1.45),
                forward.scale(1.35).add(side.scale(0.9)),
                forward.scale(1.35).subtract(side.scale(0.9)),
                side.scale(1.45),
                side.scale(-1.45),
                forward.scale(-1.45)
        };
        for (int height = 1; height <= 2; height++) {
            for (Vec3 offset : offsets) {
                Vec3 spawn = new Vec3(
                        coreCenter.x + offset.x,
                        corePos.getY() + height + 0.01,
                        coreCenter.z + offset.z
                );
                crawler.moveTo(spawn.x, spawn.y, spawn.z,
                        target.getYRot() + 180.0F, 0.0F);
                if (level.noCollision(crawler)) return true;
            }
        }
        return false;
    }

    /**
     * A crawler belongs to a core only when all three cached coordinates equal the core's.
     */
    private static boolean belongsToColony(FungalCrawlerEntity crawler, BlockPos corePos) {
        CompoundTag tag = crawler.getPersistentData();
        return tag.contains("cyrivan_fungal_crawler_colony_x") && tag.contains("cyrivan_fungal_crawler_colony_y")
                && tag.contains("cyrivan_fungal_crawler_colony_z")
                && tag.getInt("cyrivan_fungal_crawler_colony_x") == corePos.getX()
                && tag.getInt("cyrivan_fungal_crawler_colony_y") == corePos.getY()
                && tag.getInt("cyrivan_fungal_crawler_colony_z") == corePos.getZ();
    }

    /**
     * Pulls digested remains within 10 blocks horizontally and 4 vertically into the player's
     * carrion parts, nearest first, up to 96 mass per call; returns the mass drawn.
     */
    private static int drawNearbyCarrionRemains(ServerPlayer player, CyriVanSavedData data) {
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        int range = 10;
        List<BlockPos> remains = new ArrayList<>();
        for (BlockPos candidate : BlockPos.betweenClosed(
                origin.offset(-range, -4, -range),
                origin.offset(range, 4, range)
        )) {
            if (!level.getBlockState(candidate).is(GodBlocks.FUNGAL_BIOMASS.get())
                    || !(level.getBlockEntity(candidate) instanceof FungalBiomassBlockEntity blockEntity)
                    || !blockEntity.isDigestedRemains()) {
                continue;
            }
            remains.add(candidate.immutable());
        }
        remains.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        int drawn = 0;
        for (BlockPos pos : remains) {
            // The 96 total is shared across bodies: after 90 from one body, the next can give at
            // most 6.
            if (drawn >= 96) break;
            // Checked again because bodies that finished digesting earlier in the loop change
            // nearby blocks.
            if (!(level.getBlockEntity(pos) instanceof FungalBiomassBlockEntity blockEntity)
                    || !blockEntity.isDigestedRemains()) {
                continue;
            }
            int amount = blockEntity.consumeCarrionRemains(96 - drawn);
            if (amount <= 0) continue;
            drawn += amount;
            addCarrionPartsFromBody(
                    data,
                    player.getUUID(),
                    blockEntity.getBodySourceEntityTypeId(),
                    blockEntity.isBodySourceBaby(),
                    blockEntity.getBodySourceWidth(),
                    blockEntity.getBodySourceHeight(),
                    amount
            );
            sendBiomassCarrierVisual(level, Vec3.atCenterOf(pos),
                    player.position().add(0.0, player.getBbHeight() * 0.45, 0.0), amount);
            // An emptied body finishes digestion, which sprouts growth, and its block is removed.
            if (blockEntity.getBiomass() <= 0) {
                finishBodyDigestion(level, pos, 0);
                clearSpentFungalBody(level, pos);
            }
        }
        if (drawn > 0) GodPlayerStateLogic.syncHud(player, data);
        return drawn;
    }

	/**
	 * Removes every mantle key. Only a player whose mantle was active goes through the exit
	 * transition and forced sync, so repeated calls on other players send nothing.
	 */
	private static void clearCarrionMantle(ServerPlayer player) {
		CompoundTag persistentData = player.getPersistentData();
		boolean active = persistentData.getBoolean("cyrivan_fungal_mantle_active");
		PlayerFormSnapshot formSnapshot = GodPlayerFormController.capture(player);
		persistentData.remove("cyrivan_fungal_mantle_active");
		persistentData.remove("cyrivan_fungal_mantle_mass");
		persistentData.remove("cyrivan_fungal_mantle_charging");
		persistentData.remove("cyrivan_fungal_mantle_charge_ticks");
		persistentData.remove("cyrivan_fungal_mantle_seed");
		persistentData.remove("cyrivan_fungal_mantle_last_sync_tick");
		if (active) {
			GodPlayerFormController.completeTransition(player, formSnapshot, "fungal-scourge-exit",
					() -> syncCarrionMantle(player, true));
		}
	}

	/**
	 * Sends the viewer the state of every active mantle in its level, with no distance limit;
	 * inactive players are not sent.
	 */
	public static void syncCarrionMantleForViewer(ServerPlayer viewer) {
		for (ServerPlayer player : viewer.serverLevel().players()) {
			CompoundTag persistentData = player.getPersistentData();
			if (persistentData.getBoolean("cyrivan_fungal_mantle_active")) {
				CyriVanNetwork.sendToPlayer(viewer, new FungalMantleSyncPacket(player.getUUID(), true,
						persistentData.getInt("cyrivan_fungal_mantle_mass"),
						persistentData.getInt("cyrivan_fungal_mantle_charge_ticks"),
						persistentData.getBoolean("cyrivan_fungal_mantle_charging"),
						persistentData.getLong("cyrivan_fungal_mantle_seed")));
			}
		}
	}

	/**
	 * Broadcasts the player's mantle state to players within 96 blocks (9216 is 96 squared).
	 * Unforced sends are limited to one per 4 game ticks through the last sync tick key.
	 */
	private static void syncCarrionMantle(ServerPlayer player, boolean forced) {
		CompoundTag persistentData = player.getPersistentData();
		long gameTime = player.serverLevel().getGameTime();
		if (!forced && gameTime - persistentData.getLong("cyrivan_fungal_mantle_last_sync_tick") < 4L) {
			return;
		}
		persistentData.putLong("cyrivan_fungal_mantle_last_sync_tick", gameTime);
		boolean active = persistentData.getBoolean("cyrivan_fungal_mantle_active");
		// An inactive packet carries zero mass, charge and seed.
		FungalMantleSyncPacket packet = new FungalMantleSyncPacket(player.getUUID(), active,
				active ? persistentData.getInt("cyrivan_fungal_mantle_mass") : 0,
				active ? persistentData.getInt("cyrivan_fungal_mantle_charge_ticks") : 0,
				active && persistentData.getBoolean("cyrivan_fungal_mantle_charging"),
				active ? persistentData.getLong("cyrivan_fungal_mantle_seed") : 0L);
		for (ServerPlayer viewer : player.serverLevel().players()) {
			if (viewer.distanceToSqr(player) <= 9216.0D) {
				CyriVanNetwork.sendToPlayer(viewer, packet);
			}
		}
	}

	/**
	 * Only a fungal player in the god role can forge essence; other fungal roles are refused.
	 */
	private static int activateForgeFungalEssence(ServerPlayer player,
			CyriVanSavedData.DivineAlignment alignment) {
		if (alignment.godType() == GodType.FUNGAL
				&& alignment.role() == DivineRole.GOD) {
			GodSupportLogic.giveEssenceToPlayer(player, new ItemStack((ItemLike) GodItems.FUNGAL_ESSENCE.get()),
					"cyrivan.ability.forge_fungal_essence");
			return 1;
		} else {
			GodSupportLogic.showTransientPlayerMessage(player,
					Component.translatable("cyrivan.ability.wrong_god", GodType.FUNGAL.displayName()));
			return 0;
		}
	}

	/**
	 * Casts a 9-block spore cone from just in front of and below the eyes and infects every
	 * unshielded non-ally inside it. Returns the new infections plus the accelerated block
	 * entities.
	 */
	private static int infectBreathCone(ServerPlayer owner) {
		ServerLevel level = owner.serverLevel();
		int infected = 0;
		Vec3 direction = owner.getLookAngle().normalize();
		Vec3 origin = owner.getEyePosition().add(direction.scale(0.35D)).add(0.0D, -0.18D, 0.0D);
		Vec3 end = origin.add(direction.scale(9.0D));
		emitSporeBreath(level, origin, direction);
		infected += accelerateCheeseFermentationInBreath(level, origin, direction);
		// The box around the whole line is inflated by the end radius of 2.35, so every entity the
		// cone can reach is in it.
		List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
				new AABB(origin, end).inflate(2.35D),
				living -> living != owner && living.isAlive() && !isFungalAlly(level, living));
		// One expiry for the whole burst, one infection duration from now.
		long expiresAt = level.getGameTime() + (long) infectionDurationTicks();
		for (LivingEntity target : targets) {
			Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
			Vec3 toTarget = targetCenter.subtract(origin);
			double distanceAlongLook = toTarget.dot(direction);
			// Targets less than 0.2 blocks or more than 9 blocks along the look direction are
			// skipped.
			if (distanceAlongLook < 0.2D || distanceAlongLook > 9.0D) {
				continue;
			}
			Vec3 closestPoint = origin.add(direction.scale(distanceAlongLook));
			double farProgress = distanceAlongLook / 9.0D;
			// The radius widens from 0.45 at the mouth to 2.35 at 9 blocks: a target 4.5 blocks
			// along must be within 1.4 of the axis.
			double coneRadius = 0.45D + 1.9000000000000001D * farProgress;
			if (targetCenter.distanceToSqr(closestPoint) > coneRadius * coneRadius) {
				continue;
			}
			HitResult path = level.clip(new ClipContext(origin, targetCenter,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
			// A block hit nearer than the target's centre, with 0.35 of squared slack, shields the
			// target.
			if (path.getType() == HitResult.Type.BLOCK && path.getLocation().distanceToSqr(origin) + 0.35D < targetCenter.distanceToSqr(origin)) {
				continue;
			}
			if (infectTarget(owner, target, expiresAt)) {
				infected++;
			}
		}
		return infected;
	}

	public static void clearCarrionMantleState(ServerPlayer player) {
		if (player != null) {
			clearCarrionMantle(player);
		}
	}

	/**
	 * Walks 8 points along the cone and calls the external fermentation hook on block entities
	 * inside each point's sphere; the visited set keeps a block from being tried twice.
	 */
	private static int accelerateCheeseFermentationInBreath(ServerLevel level, Vec3 origin, Vec3 direction) {
		Set<BlockPos> visited = new HashSet<>();
		int accelerated = 0;
		for (int step = 1; step <= 8; step++) {
			double progress = step / 8.0D;
			Vec3 point = origin.add(direction.scale(9.0D * progress));
			double radius = 0.45D + 1.9000000000000001D * progress;
			int search = Mth.ceil(radius);
			BlockPos center = BlockPos.containing(point);
			for (int dx = -search; dx <= search; dx++) {
				for (int dy = -search; dy <= search; dy++) {
					for (int dz = -search; dz <= search; dz++) {
						BlockPos checkPos = center.offset(dx, dy, dz);
						if (!visited.add(checkPos) || checkPos.getCenter().distanceToSqr(point) > radius * radius) {
							continue;
						}
						BlockEntity blockEntity = level.getBlockEntity(checkPos);
						if (blockEntity != null && accelerateExternalCheeseFermentation(blockEntity)) {
							accelerated++;
						}
					}
				}
			}
		}
		return accelerated;
	}

	// The soup pot block entity belongs to another mod and is reached by reflection.
	private static boolean accelerateExternalCheeseFermentation(BlockEntity blockEntity) {
		// Only that exact class name is handled. The call passes 240 to the method, and any
		// reflective or runtime failure yields false.
		if (!"com.souppot.world.block.entity.SoupPotBlockEntity"
				.equals(blockEntity.getClass().getName())) {
			return false;
		}
		try {
			Method accelerate = blockEntity.getClass().getMethod("accelerateCheeseFermentation", int.class);
			accelerate.invoke(blockEntity, 240);
			return true;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Infects target for owner until expiresAt; protected targets and fungal allies are refused.
	 */
	private static boolean infectTarget(ServerPlayer owner, LivingEntity target, long expiresAt) {
		if (FungalInfectionGrowthLogic.protectedFromExposure(target)
				|| isFungalAlly(owner.serverLevel(), target)) {
			return false;
		}
		CompoundTag persistentData = target.getPersistentData();
		boolean wasSameOwner = persistentData.hasUUID("cyrivan_fungal_infection_owner")
				&& persistentData.getUUID("cyrivan_fungal_infection_owner").equals(owner.getUUID());
		// Owner and expiry are written even when the owner was already set, which renews the
		// infection.
		persistentData.putUUID("cyrivan_fungal_infection_owner", owner.getUUID());
		persistentData.putLong("cyrivan_fungal_infection_expires_at", expiresAt);
		target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION, infectionDurationTicks(), 0, true, true, true),
				owner);
		// Owned infections add 150 exposure and full-duration penalties, far more than one ground
		// poll gives.
		FungalInfectionGrowthLogic.expose(target, 150);
		FungalInfectionPenalties.apply(target, infectionDurationTicks());
		// True only when the owner changed, so repeated hits by the same player do not count as
		// new.
		return !wasSameOwner;
	}

	/**
	 * Seven particle clusters along the cone, widening by the same radius formula as the hit test.
	 */
	private static void emitSporeBreath(ServerLevel level, Vec3 origin, Vec3 direction) {
		for (int step = 1; step <= 7; step++) {
			double progress = step / 7.0D;
			Vec3 point = origin.add(direction.scale(9.0D * progress));
			double spread = 0.45D + 1.9000000000000001D * progress;
			GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR,
					point.x, point.y, point.z, 5, spread * 0.35D, spread * 0.18D, spread * 0.35D, 0.0D);
		}
	}

	/**
	 * Removes the infection markers and the effect; wildlife flags and exposure stay.
	 */
	private static void clearInfection(LivingEntity target) {
		CompoundTag persistentData = target.getPersistentData();
		persistentData.remove("cyrivan_fungal_infection_owner");
		persistentData.remove("cyrivan_fungal_infection_expires_at");
		persistentData.remove("cyrivan_fungal_infection_environment");
		target.removeEffect(GodEffects.FUNGAL_INFECTION);
	}

	/**
	 * Infection is the effect or either persistent marker.
	 */
	private static boolean hasFungalInfection(LivingEntity target) {
		return target.hasEffect(GodEffects.FUNGAL_INFECTION) || hasFungalInfection(target.getPersistentData());
	}

	private static boolean hasFungalInfection(CompoundTag persistentData) {
		return persistentData.hasUUID("cyrivan_fungal_infection_owner")
				|| persistentData.getBoolean("cyrivan_fungal_infection_environment");
	}

	/**
	 * Doubles body biomass while the fungal faith dominates, capped at 1000.
	 */
	static int calculateDominanceBiomass(ServerLevel level, LivingEntity victim) {
		int base = calculateBiomass(victim);
		return GodChurchLogic.isDominantFaith(level, GodType.FUNGAL) ? Math.min(1000, base * 2) : base;
	}

	/**
	 * Biomass from size, health and scale: width squared times height (at least 0.15), times
	 * sqrt(maxHealth/20), times scale squared, times 12, times 1.35 for claimed wildlife. The
	 * result is rounded and clamped to 1..500. A 0.6 by 1.95 body with 20 health and scale 1 gives
	 * 0.702 * 12 = 8.
	 */
	private static int calculateBiomass(LivingEntity victim) {
		double volume = Math.max(0.15D, victim.getBbWidth() * victim.getBbWidth() * victim.getBbHeight());
		double healthFactor = Math.sqrt(Math.max(1.0D, victim.getMaxHealth()) / 20.0D);
		double scale = Math.max(0.25D, victim.getScale());
		double wildlifeBonus = victim.getPersistentData().getBoolean("cyrivan_fungal_wildlife_infected") ? 1.35D : 1.0D;
		return Math.max(1, Math.min(500,
				(int) Math.round(volume * healthFactor * scale * scale * 12.0D * wildlifeBonus)));
	}

	/**
	 * Counts one exposure step per second for unclaimed animals; at 180 steps the animal becomes
	 * claimed wildlife.
	 */
	private static void markWildlifeExposure(LivingEntity living, ServerLevel level, CompoundTag persistentData) {
		if (!(living instanceof Animal) || persistentData.getBoolean("cyrivan_fungal_wildlife_infected")) {
			return;
		}
		if (living.tickCount % 20 != 0) {
			return;
		}
		int exposure = persistentData.getInt("cyrivan_fungal_wildlife_exposure") + 1;
		persistentData.putInt("cyrivan_fungal_wildlife_exposure", exposure);
		if (exposure < 180) {
			return;
		}
		persistentData.putBoolean("cyrivan_fungal_wildlife_infected", true);
		GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR, living.getX(),
				living.getY() + living.getBbHeight() * 0.55D, living.getZ(), 12,
				living.getBbWidth() * 0.4D, living.getBbHeight() * 0.25D, living.getBbWidth() * 0.4D, 0.0D);
	}

	/**
	 * Upkeep of claimed wildlife, once a second and only near an active player: regeneration,
	 * feeding a nearby core every 2 seconds, the tether, and hostility.
	 */
	private static void tickClaimedFungalWildlife(LivingEntity living, ServerLevel level) {
		if (living.tickCount % 20 != 0) {
			return;
		}
		if (!hasNearbyActivePlayer(level, living.position())) {
			return;
		}
		if (living.tickCount % 40 == 0) {
			GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM, living.getX(),
					living.getY() + living.getBbHeight() * 0.62D, living.getZ(), 2,
					living.getBbWidth() * 0.28D, living.getBbHeight() * 0.18D, living.getBbWidth() * 0.28D, 0.0D);
		}
		living.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, true, false, true));
		if (living.tickCount % 40 == 0) {
			feedWildlifeHealthToLand(living, level);
		}
		tetherWildlifeToFungalLand(living, level);
		if (living.tickCount % 20 == 0 && living instanceof Mob mob) {
			makeWildlifeHostile(mob, level);
		}
	}

	/**
	 * Turns one point of an animal's health into one biomass for a core within 24 blocks.
	 */
	private static void feedWildlifeHealthToLand(LivingEntity living, ServerLevel level) {
		BlockPos core = findNearestColonyCore(level, living.blockPosition(), 24);
		if (core == null || !(level.getBlockEntity(core) instanceof FungalBiomassBlockEntity biomassCore)) {
			return;
		}
		if (!biomassCore.canAcceptBiomass()) {
			return;
		}
		// Animals at or below a quarter of their maximum health, or 2, are not drained: with 10
		// maximum health, draining stops once health is 2.5 or less.
		float minimumHealth = Math.max(2.0F, living.getMaxHealth() * 0.25F);
		if (living.getHealth() <= minimumHealth) {
			return;
		}
		float before = living.getHealth();
		// Biomass is added only when the magic hit went through and health actually fell.
		if (!living.hurt(level.damageSources().magic(), 1.0F) || living.getHealth() >= before) {
			return;
		}
		int added = biomassCore.addBiomass(1);
		if (added > 0) {
			sendBiomassCarrierVisual(level, living.position().add(0.0D, living.getBbHeight() * 0.35D, 0.0D),
					Vec3.atCenterOf(core), added);
		}
	}

	/**
	 * Pulls claimed wildlife back toward fungal terrain within 10 blocks; does nothing while the
	 * animal is already touching it.
	 */
	private static void tetherWildlifeToFungalLand(LivingEntity living, ServerLevel level) {
		if (isTouchingFungalTerrain(living)) {
			return;
		}
		BlockPos target = findNearestFungalTerrain(level, living.blockPosition(), 10);
		if (target == null) {
			return;
		}
		Vec3 pull = Vec3.atCenterOf(target).subtract(living.position());
		// Within 0.2 blocks (0.04 squared) no pull is given.
		if (pull.lengthSqr() < 0.04D) {
			return;
		}
		Vec3 horizontalPull = new Vec3(pull.x, 0.0D, pull.z);
		if (horizontalPull.lengthSqr() > 0.001D) {
			horizontalPull = horizontalPull.normalize().scale(0.075D);
		}
		// A small lift helps the animal climb when a wall blocks it and the target is not well
		// below.
		double verticalPull = living.horizontalCollision && pull.y > -0.3D ? 0.08D : 0.0D;
		living.setDeltaMovement(living.getDeltaMovement().add(horizontalPull.x, verticalPull, horizontalPull.z));
		living.hurtMarked = true;
	}

	/**
	 * Aims claimed wildlife at the nearest non-ally, nudges it 0.055 toward that target, and deals
	 * 2 damage within reach.
	 */
	private static void makeWildlifeHostile(Mob mob, ServerLevel level) {
		LivingEntity target = findFungalWildlifeTarget(mob, level);
		if (target == null) {
			return;
		}
		mob.setTarget(target);
		Vec3 chase = target.position().subtract(mob.position());
		Vec3 horizontalChase = new Vec3(chase.x, 0.0D, chase.z);
		if (horizontalChase.lengthSqr() > 0.001D) {
			Vec3 push = horizontalChase.normalize().scale(0.055D);
			mob.setDeltaMovement(
					mob.getDeltaMovement().add(push.x, mob.horizontalCollision ? 0.06D : 0.0D, push.z));
			mob.hurtMarked = true;
		}
		// Reach is 1.1 plus both half widths: two 0.9-wide bodies give 2.0.
		double attackReach = 1.1D + mob.getBbWidth() * 0.5D + target.getBbWidth() * 0.5D;
		if (mob.distanceToSqr(target) <= attackReach * attackReach) {
			target.hurt(mob.damageSources().mobAttack(mob), 2.0F);
		}
	}

	/**
	 * Nearest living entity within 8 blocks of the box that is neither an ally nor a calm neutral
	 * mob.
	 */
	private static LivingEntity findFungalWildlifeTarget(Mob mob, ServerLevel level) {
		AABB searchBox = mob.getBoundingBox().inflate(8.0D);
		LivingEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, searchBox,
				living -> living != mob && living.isAlive() && !isFungalAlly(level, living)
						&& !isUnprovokedNeutralMob(living))) {
			double distance = mob.distanceToSqr(candidate);
			if (distance < nearestDistance) {
				nearest = candidate;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/**
	 * Fungal allies are torch breakers, colonised creatures, crawlers, blessed entities, claimed
	 * wildlife, and players of a fungal alignment.
	 */
	public static boolean isFungalAlly(ServerLevel level, LivingEntity candidate) {
		if (candidate instanceof TorchBreakerEntity) {
			return true;
		}
		if (FungalAssimilationLogic.colonized(candidate)) {
			return true;
		}
		if (isFungalCrawler(candidate)
				|| FungalBlessingLogic.blessed(candidate)
				|| candidate.getPersistentData().getBoolean("cyrivan_fungal_wildlife_infected")) {
			return true;
		}
		if (candidate instanceof ServerPlayer player) {
			CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level)
					.getAlignment(player.getUUID()).orElse(null);
			return alignment != null && alignment.godType() == GodType.FUNGAL;
		}
		return false;
	}

	/**
	 * A neutral mob with no current target and no persistent anger target counts as unprovoked.
	 */
	private static boolean isUnprovokedNeutralMob(LivingEntity candidate) {
		return candidate instanceof NeutralMob neutralMob
				&& candidate instanceof Mob mob
				&& mob.getTarget() == null
				&& neutralMob.getPersistentAngerTarget() == null;
	}

	/**
	 * Maps a block to its infected form, or null. Air, fluids, blocks with block entities,
	 * existing infection blocks and mycelium do not convert.
	 */
	private static BlockState infectedTerrainState(ServerLevel level, BlockState sourceState, BlockPos pos) {
		if (sourceState.isAir() || !sourceState.getFluidState().isEmpty() || sourceState.hasBlockEntity()
				|| isFungalInfectionBlock(sourceState)) {
			return null;
		}
		if (sourceState.is(Blocks.MYCELIUM)) {
			return null;
		}
		// Dirt becomes vanilla mycelium. Sand, gravel and clay become infested earth; overworld
		// and nether stone and stone bricks become infested stone; logs and planks become infested
		// wood.
		if (sourceState.is(BlockTags.DIRT)) {
			return Blocks.MYCELIUM.defaultBlockState();
		}
		if (sourceState.is(BlockTags.SAND) || sourceState.is(Blocks.GRAVEL) || sourceState.is(Blocks.CLAY)) {
			return GodBlocks.FUNGAL_INFESTED_EARTH.get().defaultBlockState();
		}
		if (sourceState.is(BlockTags.BASE_STONE_OVERWORLD) || sourceState.is(BlockTags.BASE_STONE_NETHER)
				|| sourceState.is(BlockTags.STONE_BRICKS)) {
			return GodBlocks.FUNGAL_INFESTED_STONE.get().defaultBlockState();
		}
		if (sourceState.is(BlockTags.LOGS) || sourceState.is(BlockTags.PLANKS)) {
			return GodBlocks.FUNGAL_INFESTED_WOOD.get().defaultBlockState();
		}
		return null;
	}

	/**
	 * Spreads infestation from one infested wood block into touching logs and then nearby leaves,
	 * gated by a random roll and by a colony core in reach.
	 */
	public static void tickInfestedWoodConversion(ServerLevel level, BlockPos woodPos,
			RandomSource random) {
		if (!level.getBlockState(woodPos).is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
			return;
		}
		if (random.nextInt(treeSpreadInterval()) != 0) {
			return;
		}
		BlockPos core = findTreeConversionCore(level, woodPos);
		if (core == null) {
			return;
		}
		// The scan starts at a random offset, so no neighbour is always converted first.
		int firstOffset = random.nextInt(FUNGAL_TREE_TOUCHING_OFFSETS.length);
		int logQuota = treeLogConversionsPerTick();
		int logsConverted = 0;
		for (int scanned = 0; scanned < FUNGAL_TREE_TOUCHING_OFFSETS.length && logsConverted < logQuota;
				scanned++) {
			BlockPos searchPos = woodPos.offset(
					FUNGAL_TREE_TOUCHING_OFFSETS[(firstOffset + scanned) % FUNGAL_TREE_TOUCHING_OFFSETS.length]);
			// Logs outside the core's reach are left alone, even when touching.
			if (!isInsideTreeConversionReach(searchPos, core)) {
				continue;
			}
			BlockState searchState = level.getBlockState(searchPos);
			if (searchState.is(BlockTags.LOGS)) {
				level.setBlock(searchPos, GodBlocks.FUNGAL_INFESTED_WOOD.get().defaultBlockState(), 3);
				logsConverted++;
			}
		}
		int capQuota = treeCapConversionsPerTick();
		if (capQuota <= 0) {
			return;
		}
		// The cap spread shares the same core and reach limit.
		spreadTreeCapsFromStem(level, woodPos, core, capQuota, random);
	}

    /**
     * Breadth-first walk from the stem through existing caps and leaves, turning up to capBudget
     * leaves into caps; any other block stops the walk.
     */
    private static void spreadTreeCapsFromStem(ServerLevel level, BlockPos stemPos, BlockPos treeCore, int capBudget, RandomSource random) {
        // One cap colour is chosen per call and used for every leaf converted.
        BlockState capState = fungalTreeCapState(level, stemPos);
        ArrayDeque<TreeCapStep> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        BlockPos stem = stemPos.immutable();
        pending.addLast(new TreeCapStep(stem, 0));
        visited.add(stem);
        int converted = 0;
        int directionOffset = random.nextInt(FUNGAL_TREE_CAP_DIRECTIONS.length);
        int stemContactOffset = random.nextInt(FUNGAL_TREE_TOUCHING_OFFSETS.length);
        while (!pending.isEmpty()) {
            TreeCapStep step = pending.removeFirst();
            // Steps at distance 6 or more are not expanded, so conversion reaches at most 6 steps
            // from the stem.
            if (step.distance() >= 6) continue;
            if (step.distance() == 0) {
                // The stem itself reaches leaves through all 26 touching neighbours, not only faces.
                for (int i = 0; i < FUNGAL_TREE_TOUCHING_OFFSETS.length; i++) {
                    BlockPos candidate = step.pos().offset(FUNGAL_TREE_TOUCHING_OFFSETS[(stemContactOffset + i) % FUNGAL_TREE_TOUCHING_OFFSETS.length]).immutable();
                    if (!visited.add(candidate) || !isInsideTreeConversionReach(candidate, treeCore)) continue;
                    BlockState state = level.getBlockState(candidate);
                    // Existing caps are walked through without spending budget, so the spread
                    // reaches past parts of the crown that are already converted.
                    if (isFungalTreeCap(state)) {
                        pending.addLast(new TreeCapStep(candidate, 1));
                    } else if (state.is(BlockTags.LEAVES) && converted < capBudget) {
                        level.setBlock(candidate, capState, Block.UPDATE_ALL);
                        converted++;
                        pending.addLast(new TreeCapStep(candidate, 1));
                    }
                }
                continue;
            }
            // After the stem, only face neighbours continue the walk.
            for (int i = 0; i < FUNGAL_TREE_CAP_DIRECTIONS.length; i++) {
                Direction direction = FUNGAL_TREE_CAP_DIRECTIONS[(directionOffset + i) % FUNGAL_TREE_CAP_DIRECTIONS.length];
                BlockPos candidate = step.pos().relative(direction).immutable();
                if (!visited.add(candidate) || !isInsideTreeConversionReach(candidate, treeCore)) continue;
                BlockState state = level.getBlockState(candidate);
                if (isFungalTreeCap(state)) {
                    pending.addLast(new TreeCapStep(candidate, step.distance() + 1));
                } else if (state.is(BlockTags.LEAVES) && converted < capBudget) {
                    level.setBlock(candidate, capState, Block.UPDATE_ALL);
                    converted++;
                    pending.addLast(new TreeCapStep(candidate, step.distance() + 1));
                }
            }
        }
    }

    /**
     * The two infested cap blocks, red and brown.
     */
    private static boolean isFungalTreeCap(BlockState state) {
        return state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get()) || state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get());
    }

    /**
     * Chooses red or brown caps so that each tree keeps one colour.
     */
    private static BlockState fungalTreeCapState(ServerLevel level, BlockPos pos) {
        BlockPos nearbyStem = nearestTreeAnchor(level, pos);
        BlockPos anchor = nearbyStem == null ? null : connectedTreeAnchor(level, nearbyStem);
        // Only when no log is nearby does an existing cap colour within a small box decide.
        if (anchor == null) {
            Boolean nearbyColor = nearbyFungalCapColor(level, pos);
            if (nearbyColor != null) {
                return nearbyColor
                        ? GodBlocks.FUNGAL_INFESTED_RED_CAP.get().defaultBlockState()
                        : GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get().defaultBlockState();
            }
        }
        // Same tree (or same 8-block cell without a tree) always picks the same cap colour.
        long seed = anchor == null
                ? BlockPos.asLong(Math.floorDiv(pos.getX(), 8), Math.floorDiv(pos.getY(), 8), Math.floorDiv(pos.getZ(), 8))
                : anchor.asLong();
        // The lowest bit of the mixed seed picks the colour, so the same anchor or cell always
        // gives the same colour.
        boolean red = (mix64(seed) & 1L) == 0L;
        return red ? GodBlocks.FUNGAL_INFESTED_RED_CAP.get().defaultBlockState()
                : GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get().defaultBlockState();
    }

    /**
     * Returns the first coloured cap in the box's scan order, not the nearest; vanilla red and
     * brown mushroom blocks count too. Null when there is none.
     */
    private static Boolean nearbyFungalCapColor(ServerLevel level, BlockPos pos) {
        for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-3, -2, -3), pos.offset(3, 2, 3))) {
            BlockState state = level.getBlockState(candidate);
            if (state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get()) || state.is(Blocks.RED_MUSHROOM_BLOCK)) {
                return true;
            }
            if (state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get()) || state.is(Blocks.BROWN_MUSHROOM_BLOCK)) {
                return false;
            }
        }
        return null;
    }

    /**
     * Nearest log or infested wood in a box reaching 8 blocks below and 3 above. Ties go to the
     * smaller position by compareTo, so the result is stable; unloaded chunks are skipped.
     */
    private static BlockPos nearestTreeAnchor(ServerLevel level, BlockPos pos) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-6, -8, -6), pos.offset(6, 3, 6))) {
            if (!level.hasChunkAt(candidate)) continue;
            BlockState state = level.getBlockState(candidate);
            if (!state.is(BlockTags.LOGS) && !state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) continue;
            double distance = candidate.distSqr(pos);
            if (distance < bestDistance || distance == bestDistance && (best == null || candidate.compareTo(best) < 0)) {
                bestDistance = distance;
                best = candidate.immutable();
            }
        }
        return best;
    }

    /**
     * Nearest indexed core column, by horizontal distance, within the expansion radius; null when
     * there is none.
     */
    private static BlockPos findTreeConversionCore(ServerLevel level, BlockPos pos) {
        int reach = FungalBiomassBlockEntity.colonyExpansionRadius();
        BlockPos nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        for (BlockPos corePos : FungalColonyCoreIndex.nearbyColumns(level, pos, reach)) {
            // Coordinates are widened to long before squaring, so large distances cannot overflow.
            long dx = (long) pos.getX() - corePos.getX();
            long dz = (long) pos.getZ() - corePos.getZ();
            long distance = dx * dx + dz * dz;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = corePos;
            }
        }
        return nearest;
    }

    /**
     * A null core means no reach.
     */
    private static boolean isInsideTreeConversionReach(BlockPos pos, BlockPos corePos) {
        return corePos != null
                && FungalColonyCoreIndex.isWithinColumnRadius(corePos, pos, FungalBiomassBlockEntity.colonyExpansionRadius());
    }

    /**
     * Flood fill over logs and infested wood through all 26 touching cells, about 512 blocks at
     * most. Returns the lowest block, or on a tie in y the smallest by compareTo, so the same tree
     * gives the same anchor from any start.
     */
    private static BlockPos connectedTreeAnchor(ServerLevel level, BlockPos start) {
        Set<BlockPos> stems = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        BlockPos anchor = start.immutable();
        stems.add(anchor);
        pending.add(anchor);
        while (!pending.isEmpty() && stems.size() < 512) {
            BlockPos current = pending.removeFirst();
            if (current.getY() < anchor.getY() || current.getY() == anchor.getY() && current.compareTo(anchor) < 0) {
                anchor = current;
            }
            for (BlockPos offset : FUNGAL_TREE_TOUCHING_OFFSETS) {
                BlockPos neighbor = current.offset(offset).immutable();
                BlockState state = level.getBlockState(neighbor);
                if ((state.is(BlockTags.LOGS) || state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) && stems.add(neighbor)) {
                    pending.addLast(neighbor);
                }
            }
        }
        return anchor;
    }

    /**
     * One step of the cap walk: a position and its step count from the stem.
     */
    private record TreeCapStep(BlockPos pos, int distance) {}

    /**
     * All 26 offsets within one block, without the centre.
     */
    private static BlockPos[] createTouchingOffsets() {
        List<BlockPos> offsets = new ArrayList<>(26);
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x != 0 || y != 0 || z != 0) offsets.add(new BlockPos(x, y, z));
                }
            }
        }
        return offsets.toArray(BlockPos[]::new);
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Raises an infected body as a crawler carrying its biomass. Source type, baby flag and size
     * are copied so the body can be shown and later stored.
     */
    private static void spawnCrawler(ServerLevel level, LivingEntity victim, UUID ownerId, int biomass, FungalCrawlerEntity hauler) {
        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(level);
        if (crawler == null) return;
        crawler.moveTo(victim.getX(), victim.getY(), victim.getZ(), victim.getYRot(), victim.getXRot());
        crawler.setSourceEntityTypeId(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString());
        crawler.setSourceBaby(victim.isBaby());
        crawler.setSourceDimensions(victim.getBbWidth(), victim.getBbHeight());
        crawler.setPersistenceRequired();
        crawler.setCanPickUpLoot(false);
        crawler.setCustomName(Component.translatable("cyrivan.fungal.crawler.name"));
        crawler.setCustomNameVisible(false);
        crawler.getPersistentData().putBoolean("cyrivan_fungal_crawler", true);
        if (ownerId != null) crawler.getPersistentData().putUUID("cyrivan_fungal_crawler_owner", ownerId);
        crawler.getPersistentData().putInt("cyrivan_fungal_crawler_biomass", biomass);
        crawler.getPersistentData().putLong("cyrivan_fungal_crawler_collapse_at", level.getGameTime() + crawlerLifetimeTicks());
        // Health equals the biomass, and damage is biomass/18 within 1..8: 27 biomass gives 27
        // health and 1.5 damage.
        crawler.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(1.0, biomass));
        crawler.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1.0, Math.min(8.0, biomass / 18.0)));
        crawler.setHealth((float) Math.max(1.0, biomass));
        // Too many crawlers around: the biomass goes straight into the colony instead.
        if (hasReachedActiveCrawlerSoftCap(level, crawler.position())) {
            // Without a hauler the biomass feeds or founds a colony nearby; a hauled body is
            // stored in place.
            if (hauler == null) {
                placeOrFeedColony(level, crawler.blockPosition(), biomass, crawler);
            } else {
                placeBiomassStore(level, crawler.blockPosition(), biomass, crawler);
            }
            return;
        }
        // The remaining steps run only after the entity was added.
        if (!level.addFreshEntity(crawler)) return;
        // A hauled crawler inherits the hunter's home core and is linked to that hunter.
        if (hauler != null) {
            BlockPos home = getCachedColonyCore(level, hauler, hauler.getPersistentData());
            if (home != null) cacheColonyCore(crawler.getPersistentData(), home);
            FungalHunterHaulingLogic.link(hauler, crawler);
        }
        GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM, crawler.getX(), crawler.getY() + 0.6, crawler.getZ(), 18, 0.45, 0.35, 0.45, 0.0);
    }

    /**
     * True when the area already holds the cap of live unassembled crawlers, or when the cap is 0
     * or less. The area spans the active player range horizontally and 12 blocks vertically.
     */
    private static boolean hasReachedActiveCrawlerSoftCap(ServerLevel level, Vec3 origin) {
        int cap = activeCrawlerSoftCap();
        if (cap <= 0) return true;
        AABB area = new AABB(origin, origin).inflate(fungalActivePlayerRange(), 12.0, fungalActivePlayerRange());
        return level.getEntitiesOfClass(FungalCrawlerEntity.class, area,
                crawler -> crawler.isAlive() && !crawler.isAssembledCarrionMass()).size() >= cap;
    }

    /**
     * Per-tick AI of every crawler. Each stage may end the tick: soldier retirement, sunlight,
     * reabsorption, expiry, hauling, alarm, hive hunt, unobserved settling, return to terrain,
     * carrion mass AI, then plain crawler targeting.
     */
    private static void tickCrawler(Mob crawler) {
        if (!(crawler.level() instanceof ServerLevel level)) return;
        CompoundTag tag = crawler.getPersistentData();
        // A collapsed crawler has already deposited its biomass and only waits for removal.
        if (!crawler.isAlive() || tag.getBoolean("cyrivan_fungal_crawler_collapsed")) return;
        // Hunters expire after idling, guardians at their collapse time. A retiring or expired
        // soldier keeps retiring each tick until a core takes it back.
        if (crawler instanceof FungalCrawlerEntity soldier && isColonySoldier(soldier, tag)) {
            boolean expired = tag.getBoolean("cyrivan_fungal_colony_hunter")
                    ? hunterIdleExpired(level, soldier, tag)
                    : level.getGameTime() >= tag.getLong("cyrivan_fungal_crawler_collapse_at");
            if (isRetiringSoldier(soldier) || expired) {
                retireColonySoldier(level, soldier, tag);
                return;
            }
        }
        tickCrawlerSunlightDecay(level, crawler, tag);
        // Sunlight damage may have killed it.
        if (!crawler.isAlive()) return;
        // The checks tied to visibility run once a second, staggered by entity id.
        boolean shouldCheckVisibility = shouldCheckAgentVisibility(crawler);
        if (crawler instanceof FungalCrawlerEntity fungalCrawler
                && fungalCrawler.isAssembledCarrionMass()
                && !FungalHunterHaulingLogic.busy(fungalCrawler)
                && !FungalAlarmLogic.active(fungalCrawler)
                && shouldCheckVisibility
                && reabsorbUnobservedColonyAgent(level, fungalCrawler, tag)) return;
        // Expired non-hunter crawlers dissolve into the territory once they can feed it.
        if (!(crawler instanceof FungalCrawlerEntity soldier && tag.getBoolean("cyrivan_fungal_colony_hunter"))
                && level.getGameTime() >= tag.getLong("cyrivan_fungal_crawler_collapse_at")
                && feedCrawlerToTerritory(level, crawler, getCachedColonyCore(level, crawler, tag), crawler.blockPosition())) {
            // The crawler is discarded only after its biomass was placed; otherwise it keeps
            // acting and retries once the settle delay passes.
            crawler.discard();
            return;
        }
        if (crawler instanceof FungalCrawlerEntity hauling && FungalHunterHaulingLogic.tick(level, hauling)) {
            return;
        }
        // Alarmed crawlers strike only marked intruders.
        if (crawler instanceof FungalCrawlerEntity alarmed && FungalAlarmLogic.tick(alarmed)) {
            if (alarmed.getTarget() != null && FungalSporeLogic.isMarked(alarmed.getTarget())
                    && FungalSporeLogic.intruder(level, alarmed.getTarget())) {
                tryCrawlerContactAttack(alarmed, alarmed.getTarget());
            }
            return;
        }
        if (crawler instanceof FungalCrawlerEntity hunting && FungalHiveHuntLogic.tick(hunting)) {
            if (hunting.getTarget() != null) tryCrawlerContactAttack(hunting, hunting.getTarget());
            return;
        }
        // Idle crawlers with no player nearby settle into the ground.
        if (!(crawler instanceof FungalCrawlerEntity carrion && carrion.isAssembledCarrionMass())
                && !tag.hasUUID("cyrivan_fungal_crawler_target")
                && shouldCheckVisibility
                && !hasNearbyActivePlayer(level, crawler.position())) {
            // The settle attempt is limited by the settle retry key; on failure the crawler waits
            // in place this tick.
            if (settleUnobservedCrawler(level, crawler, tag)) {
                crawler.discard();
            }
            return;
        }
        // Off fungal terrain, the return walk overrides targets.
        if (returnCrawlerToFungalTerrain(level, crawler, tag)) {
            return;
        }
        if (crawler instanceof FungalCrawlerEntity assembledCarrion && assembledCarrion.isAssembledCarrionMass()) {
            tickCarrionMass(level, assembledCarrion, tag);
            return;
        }
        // Plain crawlers chase a stored live target; a dead or missing target is dropped.
        if (tag.hasUUID("cyrivan_fungal_crawler_target")) {
            Entity entity = level.getEntity(tag.getUUID("cyrivan_fungal_crawler_target"));
            if (entity instanceof LivingEntity target && target.isAlive()) {
                if (crawler instanceof FungalCrawlerEntity movingCrawler) movingCrawler.clearCrawlDestination();
                crawler.setTarget(target);
                tryCrawlerContactAttack(crawler, target);
            } else {
                tag.remove("cyrivan_fungal_crawler_target");
                crawler.setTarget(null);
            }
        }
        // Without a target, plain crawlers head to their colony to settle.
        if (!tag.hasUUID("cyrivan_fungal_crawler_target")) {
            guideCrawlerToColony(level, crawler, tag);
        }
        if (crawler.tickCount % 20 == 0) {
            GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR, crawler.getX(), crawler.getY() + 0.5, crawler.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /**
     * Runs once a second. Exposure rises by 20 in sunlight and falls by 40 elsewhere, within
     * 0..600. From an exposure of 100, reached after 5 seconds in sunlight, the damage check below
     * applies.
     */
    private static void tickCrawlerSunlightDecay(ServerLevel level, Mob crawler, CompoundTag tag) {
        if (crawler.tickCount % 20 != 0) return;
        BlockPos eyePos = BlockPos.containing(crawler.getX(), crawler.getEyeY(), crawler.getZ());
        int exposure = tag.getInt("cyrivan_fungal_sun_exposure");
        if (isInDestructiveSunlight(level, eyePos)) {
            exposure = Math.min(600, exposure + 20);
        } else {
            exposure = Math.max(0, exposure - 40);
        }
        if (exposure <= 0) {
            tag.remove("cyrivan_fungal_sun_exposure");
            return;
        }
        tag.putInt("cyrivan_fungal_sun_exposure", exposure);
        if (exposure >= 100
                && Math.floorMod(crawler.tickCount + crawler.getId(), 80) == 0) {
            crawler.hurt(crawler.damageSources().onFire(), 1.5F);
            GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, crawler.getX(), crawler.getY() + crawler.getBbHeight() * 0.55, crawler.getZ(), 4, crawler.getBbWidth() * 0.25, crawler.getBbHeight() * 0.22, crawler.getBbWidth() * 0.25, 0.015);
        }
    }

    /**
     * Keeps non-hunter crawlers on fungal terrain; true means this tick's movement was taken.
     * Hunters clear their return state and are never held.
     */
    private static boolean returnCrawlerToFungalTerrain(ServerLevel level, Mob crawler, CompoundTag tag) {
        if (tag.getBoolean("cyrivan_fungal_colony_hunter")) {
            cacheCrawlerReturnTarget(tag, null);
            tag.remove("cyrivan_fungal_retreat_until");
            return false;
        }
        long now = level.getGameTime();
        String retreatKey = "cyrivan_fungal_retreat_until";
        boolean touching = isTouchingFungalTerrain(crawler);
        // Touching terrain ends the return only after the retreat window. Leaving terrain opens a
        // 100-tick window.
        if (touching && now >= tag.getLong(retreatKey)) {
            cacheCrawlerReturnTarget(tag, null);
            tag.remove(retreatKey);
            return false;
        }
        if (!touching && !tag.contains(retreatKey)) {
            tag.putLong(retreatKey, now + 100L);
        }
        BlockPos nearest = getCachedCrawlerReturnTarget(level, crawler, tag);
        // The search runs on one tick in ten per crawler, staggered by id.
        if (nearest == null && Math.floorMod(crawler.tickCount + crawler.getId(), 10) == 0) {
            nearest = findNearestFungalTerrain(level, crawler.blockPosition(), 24);
            cacheCrawlerReturnTarget(tag, nearest);
        }
        if (nearest == null) {
            // With no terrain found, the crawler is held on nine ticks of ten and falls through on
            // the search tick.
            return Math.floorMod(crawler.tickCount + crawler.getId(), 10) != 0;
        }
        crawler.setTarget(null);
        tag.remove("cyrivan_fungal_crawler_target");
        crawler.getNavigation().stop();
        Vec3 destination = Vec3.atCenterOf(nearest);
        if (crawler instanceof FungalCrawlerEntity fungalCrawler) fungalCrawler.setCrawlDestination(destination);
        // Fungal crawlers steer by crawl destination. Other mobs get a push of 0.08 with a small
        // lift, and stay held while more than about 1.4 blocks away (squared distance 2).
        if (crawler instanceof FungalCrawlerEntity) return true;
        Vec3 homeward = destination.subtract(crawler.position()).multiply(1.0, 0.0, 1.0);
        if (homeward.lengthSqr() > 0.01) {
            Vec3 pull = homeward.normalize().scale(0.08);
            crawler.setDeltaMovement(crawler.getDeltaMovement().add(pull.x, 0.02, pull.z));
            crawler.hurtMarked = true;
        }
        return crawler.blockPosition().distSqr(nearest) > 2.0;
    }

    /**
     * A hunter is busy while hauling, alarmed, on a hive hunt, or holding a live target, whether
     * set or stored.
     */
    private static boolean hunterActivelyWorking(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
        if (FungalHunterHaulingLogic.busy(crawler)
                || FungalAlarmLogic.active(crawler)
                || FungalHiveHuntLogic.active(crawler)) return true;
        if (crawler.getTarget() != null && crawler.getTarget().isAlive()) return true;
        return tag.hasUUID("cyrivan_fungal_crawler_target")
                && level.getEntity(tag.getUUID("cyrivan_fungal_crawler_target")) instanceof LivingEntity target
                && target.isAlive();
    }

    /**
     * FungalCrawlerLifecyclePolicy updates the idle counter from whether the hunter worked this
     * tick; the hunter expires at the carrion mass lifetime, 1800 ticks by default.
     */
    private static boolean hunterIdleExpired(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
        int limit = carrionMassLifetimeTicks();
        int idle = FungalCrawlerLifecyclePolicy.idleTicks(
                tag.getInt("cyrivan_fungal_hunter_idle_ticks"),
                hunterActivelyWorking(level, crawler, tag),
                limit);
        tag.putInt("cyrivan_fungal_hunter_idle_ticks", idle);
        return idle >= limit;
    }

	/**
	 * AI of assembled carrion masses: merging, wound shedding and repair run first, then guardian,
	 * hunter or owner-summoned behaviour.
	 */
	private static void tickCarrionMass(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag data) {
		if (crawler.tickCount % 20 == 0) {
			mergeNearbyCarrionMasses(level, crawler, data);
		}
		trySeverDamagedAnatomy(level, crawler, data);
		// Repair is tried every 100 ticks, staggered by entity id.
		if (Math.floorMod(crawler.tickCount + crawler.getId(), 100) == 0) {
			tryRepairColonySoldier(level, crawler, data);
		}
		if (crawler.isBiomassGuardian()) {
			tickBiomassGuardian(level, crawler, data);
			return;
		}
		if (data.getBoolean("cyrivan_fungal_colony_hunter")) {
			tickColonyHunter(level, crawler, data);
			return;
		}
		// Owner-summoned masses chase their stored target while it lives.
		if (data.hasUUID("cyrivan_fungal_crawler_target")) {
			Entity candidate = level.getEntity(data.getUUID("cyrivan_fungal_crawler_target"));
			if (candidate instanceof LivingEntity living && living.isAlive()) {
				crawler.clearCrawlDestination();
				crawler.setTarget(living);
				tryCrawlerContactAttack(crawler, living);
				return;
			}
			data.remove("cyrivan_fungal_crawler_target");
			crawler.setTarget(null);
		}
		// A new prey search runs once a second.
		if (crawler.tickCount % 20 == 0) {
			LivingEntity target = findCarrionMassTarget(level, crawler, data);
			if (target != null) {
				data.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
				crawler.setTarget(target);
				crawler.clearCrawlDestination();
				return;
			}
		}
		// No prey: follow in front of the owner, offset sideways per crawler so
		// a swarm does not stack on one spot.
		ServerPlayer owner = data.hasUUID("cyrivan_fungal_crawler_owner")
				? level.getServer().getPlayerList().getPlayer(data.getUUID("cyrivan_fungal_crawler_owner"))
				: null;
		if (owner != null) {
			// The side offset runs from -1.65 to 1.65 blocks in steps of 0.55, set by entity id
			// modulo 7, three blocks ahead of the owner.
			double angle = (crawler.getId() % 7 - 3) * 0.55D;
			Vec3 look = owner.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
			if (look.lengthSqr() < 0.001D) {
				look = Vec3.directionFromRotation(0.0F, owner.getYRot()).multiply(1.0D, 0.0D, 1.0D);
			}
			look = look.normalize();
			Vec3 side = new Vec3(-look.z, 0.0D, look.x);
			Vec3 spot = owner.position().add(look.scale(3.0D)).add(side.scale(angle));
			crawler.setCrawlDestination(spot);
		}
	}

	/**
	 * Hunter AI: keep valid prey, search once a second, share new prey with nearby hunters, and
	 * rest at the core when idle.
	 */
	private static void tickColonyHunter(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag data) {
		BlockPos core = getCachedColonyCore(level, crawler, data);
		if (core == null) {
			crawler.clearCrawlDestination();
			return;
		}
		LivingEntity target = null;
		if (data.hasUUID("cyrivan_fungal_crawler_target")) {
			Entity candidate = level.getEntity(data.getUUID("cyrivan_fungal_crawler_target"));
			// A stored target that has stopped being prey, for example by leaving the hunting
			// range, is dropped.
			if (candidate instanceof LivingEntity living && isColonyHunterPrey(level, living, core)) {
				target = living;
			} else {
				data.remove("cyrivan_fungal_crawler_target");
				crawler.setTarget(null);
			}
		}
		if (target == null && crawler.tickCount % 20 == 0) {
			target = findColonyHunterTarget(level, crawler, core);
			if (target != null) {
				data.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
				shareColonyHunterTarget(level, crawler, core, target);
			}
		}
		if (target != null) {
			setSoldierDormant(level, crawler, false);
			crawler.setTarget(target);
			crawler.setCrawlDestination(target.position());
			applyColonyHunterArchetypeBehavior(level, crawler, target, core);
			tryColonyHunterBreath(level, crawler, target);
			tryCrawlerContactAttack(crawler, target);
			return;
		}
		crawler.setTarget(null);
		Vec3 center = Vec3.atCenterOf(core);
		// Within about 3.2 blocks (squared 10) of the core centre and on fungal terrain, the
		// hunter goes dormant; otherwise it walks back.
		if (crawler.position().distanceToSqr(center) <= 10.0D && isTouchingFungalTerrain(crawler)) {
			setSoldierDormant(level, crawler, true);
		} else {
			setSoldierDormant(level, crawler, false);
			crawler.setCrawlDestination(center);
		}
	}

	/**
	 * Nearest prey within the anatomy's sensing range, reduced by wounds. Vertical range is capped
	 * at 6, and at most 24 candidates are examined.
	 */
	private static LivingEntity findColonyHunterTarget(ServerLevel level, FungalCrawlerEntity crawler, BlockPos core) {
		double range = FungalSoldierAnatomy.directSensingRange(
				crawler.getCarrionAnatomy(), crawler.getAnatomyWounds());
		AABB search = crawler.getBoundingBox().inflate(
				range, Math.min(6.0D, range), range);
		LivingEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		List<LivingEntity> candidates = new ArrayList<>();
		level.getEntities(EntityTypeTest.forClass(LivingEntity.class), search,
				living -> isColonyHunterPrey(level, living, core), candidates, 24);
		for (LivingEntity candidate : candidates) {
			double distance = candidate.distanceToSqr(crawler);
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	/**
	 * Adds archetype moves: skitterers lunge, stalkers flank, bulwarks drag prey home; other
	 * archetypes only use the shared attack.
	 */
	private static void applyColonyHunterArchetypeBehavior(ServerLevel level, FungalCrawlerEntity crawler,
			LivingEntity target, BlockPos core) {
		FungalSoldierAnatomy.Profile anatomy = crawler.getCarrionAnatomy();
		int wounds = crawler.getAnatomyWounds();
		switch (anatomy.archetype()) {
			case SKITTERER -> trySkittererLunge(level, crawler, target, anatomy, wounds);
			case STALKER -> guideStalkerFlank(crawler, target, anatomy, wounds);
			case BULWARK -> dragPreyTowardColony(crawler, target, core, anatomy, wounds);
			default -> {
			}
		}
	}

	private static void trySkittererLunge(ServerLevel level, FungalCrawlerEntity crawler,
			LivingEntity target, FungalSoldierAnatomy.Profile anatomy, int wounds) {
		// A lunge is tried every 34 ticks, staggered by entity id.
		if (Math.floorMod(crawler.tickCount + crawler.getId() * 11, 34) != 0) {
			return;
		}
		Vec3 toTarget = target.position().subtract(crawler.position());
		Vec3 horizontal = new Vec3(toTarget.x, 0.0D, toTarget.z);
		double distanceSq = horizontal.lengthSqr();
		// Horizontal distance must lie between about 2.2 and 8.5 blocks (squared 5 and 72), with
		// line of sight.
		if (distanceSq < 5.0D || distanceSq > 72.0D || !crawler.hasLineOfSight(target)) {
			return;
		}
		double lunge = FungalSoldierAnatomy.lungeStrength(anatomy, wounds);
		Vec3 impulse = horizontal.normalize().scale(lunge);
		crawler.setDeltaMovement(crawler.getDeltaMovement().add(impulse.x, 0.16D, impulse.z));
		crawler.hurtMarked = true;
		level.playSound(null, crawler.blockPosition(), SoundEvents.SPIDER_STEP,
				SoundSource.HOSTILE, 0.72F, 0.48F);
		GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
				crawler.getX(), crawler.getY() + 0.12D, crawler.getZ(),
				6, 0.28D, 0.06D, 0.28D, 0.0D);
	}

	private static void guideStalkerFlank(FungalCrawlerEntity crawler, LivingEntity target,
			FungalSoldierAnatomy.Profile anatomy, int wounds) {
		CompoundTag data = crawler.getPersistentData();
		long gameTime = crawler.level().getGameTime();
		// During its attack window, or within 1.5 blocks (squared 2.25), the stalker stops
		// flanking.
		if (gameTime < data.getLong("cyrivan_stalker_attack_until") || crawler.distanceToSqr(target) <= 2.25D) {
			crawler.clearCrawlDestination();
			return;
		}
		Vec3 forward = target.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
		// A target looking straight up or down gives no forward direction, and the previous
		// destination is kept.
		if (forward.lengthSqr() < 1.0E-4D) {
			return;
		}
		forward = forward.normalize();
		Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
		// The flank side is fixed per crawler by the lowest bit of its assembly seed.
		double side = (crawler.getCarrionAssemblySeed() & 1L) == 0L ? -1.0D : 1.0D;
		double offset = FungalSoldierAnatomy.flankDistance(anatomy, wounds);
		// The flank point lies behind the target by 0.55 of the offset and to the side by the full
		// offset: an offset of 3 puts it 1.65 behind and 3 aside.
		Vec3 flank = target.position()
				.subtract(forward.scale(offset * 0.55D))
				.add(right.scale(offset * side));
		// Reaching the flank opens a 60-tick attack window.
		if (crawler.position().distanceToSqr(flank) <= 2.25D) {
			data.putLong("cyrivan_stalker_attack_until", gameTime + 60L);
			crawler.clearCrawlDestination();
			return;
		}
		crawler.setCrawlDestination(flank);
	}

	// Bulwarks within reach pull their prey horizontally toward the colony core every fourth tick.
	private static void dragPreyTowardColony(FungalCrawlerEntity crawler, LivingEntity target,
			BlockPos core, FungalSoldierAnatomy.Profile anatomy, int wounds) {
		// Reach is 2.2 plus both half widths: 2.8 for two 0.6-wide bodies.
		double threshold = 2.2D + crawler.getBbWidth() * 0.5D + target.getBbWidth() * 0.5D;
		if (crawler.distanceToSqr(target) > threshold * threshold || crawler.tickCount % 4 != 0) {
			return;
		}
		Vec3 pullDirection = Vec3.atCenterOf(core).subtract(target.position()).multiply(1.0D, 0.0D, 1.0D);
		// Prey within 0.2 blocks of the core horizontally is not pulled.
		if (pullDirection.lengthSqr() < 0.04D) {
			return;
		}
		Vec3 pull = pullDirection.normalize()
				.scale(FungalSoldierAnatomy.dragStrength(anatomy, wounds));
		target.setDeltaMovement(target.getDeltaMovement().add(pull.x, 0.015D, pull.z));
		target.hasImpulse = true;
	}

	// Wakes nearby idle colony hunters on fungal terrain and sends them after the same target.
	private static void shareColonyHunterTarget(ServerLevel level, FungalCrawlerEntity source,
			BlockPos core, LivingEntity target) {
		// Only a hunter standing on fungal terrain can signal.
		if (!isTouchingFungalTerrain(source)) {
			return;
		}
		// The range comes from the source's anatomy, with 7 blocks vertically.
		double range = source.getCarrionAnatomy().colonySignalRange();
		AABB area = source.getBoundingBox().inflate(range, 7.0D, range);
		boolean woke = false;
		for (FungalCrawlerEntity ally : level.getEntitiesOfClass(FungalCrawlerEntity.class, area,
				candidate -> candidate != source && candidate.isAlive()
						&& candidate.isAssembledCarrionMass()
						&& !FungalAlarmLogic.active(candidate)
						&& candidate.getPersistentData().getBoolean("cyrivan_fungal_colony_hunter")
						&& GodFungalLogic.belongsToColony(candidate, core)
						&& GodFungalLogic.isTouchingFungalTerrain(candidate))) {
			CompoundTag allyData = ally.getPersistentData();
			// Allies already on a live target keep it.
			if (allyData.hasUUID("cyrivan_fungal_crawler_target")) {
				Entity current = level.getEntity(allyData.getUUID("cyrivan_fungal_crawler_target"));
				if (current instanceof LivingEntity living && living.isAlive()) {
					continue;
				}
			}
			allyData.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
			setSoldierDormant(level, ally, false);
			ally.setTarget(target);
			ally.setCrawlDestination(target.position());
			woke = true;
		}
		if (woke) {
			GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
					source.getX(), source.getY() + 0.16D, source.getZ(),
					7, 0.48D, 0.08D, 0.48D, 0.0D);
		}
	}

	/**
	 * Prey is any living non-ally monster or hostile-faith player that the habitat policy lets
	 * hunt at its spot, within the hunter search range of the core, measured as a horizontal
	 * circle.
	 */
	private static boolean isColonyHunterPrey(ServerLevel level, LivingEntity living, BlockPos core) {
		if (!living.isAlive() || isFungalCrawler(living) || GodFungalLogic.isFungalAlly(level, living)) {
			return false;
		}
		if (!(living instanceof Monster) && !isOpposingFaithPlayer(level, living, GodType.FUNGAL)) {
			return false;
		}
		if (!FungalHabitatPolicy.mayHuntTarget(isInFungalDarkness(level, living.blockPosition()))) {
			return false;
		}
		int searchRange = FungalHabitatPolicy.hunterSearchRange(
				FungalBiomassBlockEntity.colonyExpansionRadius(),
				isInFungalDarkness(level, core));
		// Long arithmetic keeps the squared distance from overflowing.
		long dx = living.blockPosition().getX() - core.getX();
		long dz = living.blockPosition().getZ() - core.getZ();
		return dx * dx + dz * dz <= (long) searchRange * searchRange;
	}

	/**
	 * Non-creative, non-spectator players whose god is hostile to godType.
	 */
	private static boolean isOpposingFaithPlayer(ServerLevel level, LivingEntity living, GodType godType) {
		if (!(living instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
			return false;
		}
		CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level)
				.getAlignment(player.getUUID())
				.orElse(null);
		return alignment != null && godType.isHostileTo(alignment.godType());
	}

	// Short-range spore breath that infects the target when no block is in the way.
	private static void tryColonyHunterBreath(ServerLevel level, FungalCrawlerEntity crawler,
			LivingEntity target) {
		// Tried every 40 ticks, staggered by entity id.
		if (Math.floorMod(crawler.tickCount + crawler.getId() * 7, 40) != 0) {
			return;
		}
		Vec3 origin = crawler.position().add(0.0D, crawler.getBbHeight() * 0.58D, 0.0D);
		Vec3 end = target.position().add(0.0D, target.getBbHeight() * 0.50D, 0.0D);
		Vec3 offset = end.subtract(origin);
		double distance = offset.length();
		// The breath travels from 58% of the crawler's height to the target's centre and works
		// between 1.1 and 6.5 blocks.
		if (distance < 1.1D || distance > 6.5D) {
			return;
		}
		HitResult herb = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, crawler));
		// A block nearer than the target, with 0.2 of squared slack, blocks the breath.
		if (herb.getType() == HitResult.Type.BLOCK && herb.getLocation().distanceToSqr(origin) + 0.2D
				< end.distanceToSqr(origin)) {
			return;
		}
		Vec3 direction = offset.normalize();
		emitColonyHunterSporeBreath(level, origin, direction, distance);
		infectFromColonyHunterBreath(level, target);
		level.playSound(null, crawler.blockPosition(), SoundEvents.FUNGUS_PLACE,
				SoundSource.HOSTILE, 0.62F, 0.42F);
	}

	/**
	 * Spore pods infect like hunter breath and add 600 more exposure.
	 */
	public static void infectFromSporePod(ServerLevel level, LivingEntity target) {
		infectFromColonyHunterBreath(level, target);
		FungalInfectionGrowthLogic.expose(target, 600);
	}

	/**
	 * Turns a despawning mob's body into a biomass store at its spot; crawlers are left alone.
	 */
	public static void recycleDespawnedInfected(Mob mob) {
		if (!(mob.level() instanceof ServerLevel level) || mob instanceof FungalCrawlerEntity || isFungalCrawler(mob)) {
			return;
		}
		int biomass = calculateDominanceBiomass(level, mob);
		placeBiomassStore(level, mob.blockPosition(), biomass, mob);
	}

	/**
	 * Environment infection with no owner, lasting one infection duration; protected, allied and
	 * dying targets are skipped.
	 */
	private static void infectFromColonyHunterBreath(ServerLevel level, LivingEntity target) {
		if (FungalInfectionGrowthLogic.protectedFromExposure(target)) {
			return;
		}
		if (isFungalAlly(level, target) || target.isDeadOrDying()) {
			return;
		}
		CompoundTag targetData = target.getPersistentData();
		targetData.putBoolean("cyrivan_fungal_infection_environment", true);
		targetData.putLong("cyrivan_fungal_infection_expires_at", level.getGameTime() + infectionDurationTicks());
		target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION,
				infectionDurationTicks(), 0, true, true, true));
		FungalInfectionPenalties.apply(target, infectionDurationTicks());
		FungalInfectionGrowthLogic.expose(target, 150);
	}

	/**
	 * Four puffs along the breath, widening from 0.14 to 0.32.
	 */
	private static void emitColonyHunterSporeBreath(ServerLevel level, Vec3 origin, Vec3 direction,
			double distance) {
		for (int index = 1; index <= 4; index++) {
			Vec3 point = origin.add(direction.scale(distance * index / 4.0D));
			double spread = 0.08D + index * 0.06D;
			GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR,
					point.x, point.y, point.z, 3,
					spread, spread * 0.55D, spread, 0.0D);
		}
	}

	// Guardians stay by their colony core, chase only targets within guardian range of it,
	// and go dormant once back at their post on fungal terrain.
	private static void tickBiomassGuardian(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag data) {
		// Guardians without a loaded core in reach stop moving.
		BlockPos core = getCachedColonyCore(level, crawler, data);
		if (core == null) {
			crawler.clearCrawlDestination();
			return;
		}
		LivingEntity target = null;
		if (data.hasUUID("cyrivan_fungal_crawler_target")) {
			Entity candidate = level.getEntity(data.getUUID("cyrivan_fungal_crawler_target"));
			// Targets are kept only while within guardian range of the core centre.
			if (candidate instanceof LivingEntity living && living.isAlive()
					&& living.position().distanceToSqr(Vec3.atCenterOf(core))
					<= biomassGuardianRange() * biomassGuardianRange()) {
				target = living;
			} else {
				data.remove("cyrivan_fungal_crawler_target");
				crawler.setTarget(null);
			}
		}
		if (target != null) {
			setSoldierDormant(level, crawler, false);
			crawler.setTarget(target);
			crawler.setCrawlDestination(target.position());
			tryCrawlerContactAttack(crawler, target);
			return;
		}
		crawler.setTarget(null);
		// Each guardian gets one of nine rest spots 0.7 blocks apart around the core, picked from
		// its id: id 4 gives offsets (0, 0).
		Vec3 perimeter = Vec3.atCenterOf(core).add((crawler.getId() % 3 - 1) * 0.7D, 0.0D,
				(crawler.getId() / 3 % 3 - 1) * 0.7D);
		// Within 2 blocks (squared 4) of its spot and on fungal terrain, it rests dormant.
		if (crawler.position().distanceToSqr(perimeter) <= 4.0D && isTouchingFungalTerrain(crawler)) {
			setSoldierDormant(level, crawler, true);
		} else {
			setSoldierDormant(level, crawler, false);
			crawler.setCrawlDestination(perimeter);
		}
	}

	/**
	 * Acts only on a change of state; waking plays a quiet shriek.
	 */
	private static void setSoldierDormant(ServerLevel level, FungalCrawlerEntity crawler, boolean dormant) {
		if (crawler.isDormant() == dormant) {
			return;
		}
		crawler.setDormant(dormant);
		if (!dormant) {
			// Waking up is announced with a quiet shriek and mycelium particles.
			level.playSound(null, crawler.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK,
					SoundSource.HOSTILE, 0.34F, 0.52F);
			GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
					crawler.getX(), crawler.getY() + 0.18D, crawler.getZ(),
					10, 0.42D, 0.12D, 0.42D, 0.0D);
		}
	}

	/**
	 * Heals a wounded carrion mass from its core's reserves while it rests on fungal terrain, at
	 * least 60 ticks after its last wound.
	 */
	private static void tryRepairColonySoldier(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag data) {
		if (!crawler.isAssembledCarrionMass() || crawler.getHealth() >= crawler.getMaxHealth() - 0.5F
				|| crawler.getAnatomyWounds() <= 0
				|| !isTouchingFungalTerrain(crawler)
				|| level.getGameTime() - data.getLong("cyrivan_fungal_last_anatomy_wound_tick") < 60L) {
			return;
		}
		BlockPos core = getCachedColonyCore(level, crawler, data);
		if (core == null || !(level.getBlockEntity(core) instanceof FungalBiomassBlockEntity reserve)) {
			return;
		}
		// One repair mass per 5 missing health, within 1..4: 12 missing health gives 3.
		int maximumRepairMass = Mth.clamp(Mth.ceil((crawler.getMaxHealth() - crawler.getHealth()) / 5.0F), 1, 4);
		CyriVanSavedData.FungalCarrionBundle bundle = reserve.consumeCarrionBundle(maximumRepairMass);
		if (bundle.empty()) {
			return;
		}
		int mass = bundle.mass();
		// The same amount of military biomass is paid; without it the bundle goes back.
		if (!reserve.consumeMilitaryBiomass(mass)) {
			reserve.addCarrionStock(bundle);
			return;
		}
		float previousHealth = crawler.getHealth();
		CyriVanSavedData.FungalCarrionParts reserveBodyParts = bundle.parts();
		// Mass is kept within 8..256, and the bundle's parts and fragments are added to the body.
		crawler.setCarrionMass(Mth.clamp(crawler.getCarrionMass() + mass, 8, 256));
		crawler.setCarrionAssembly(crawler.getCarrionTiny() + reserveBodyParts.tiny(),
				crawler.getCarrionSmall() + reserveBodyParts.small(),
				crawler.getCarrionMedium() + reserveBodyParts.medium(),
				crawler.getCarrionLarge() + reserveBodyParts.large(),
				crawler.getCarrionHeavy() + reserveBodyParts.heavy());
		crawler.setCarrionFragments(mergeCarrionAssemblyFragments(crawler.getCarrionFragments(), bundle.fragments()));
		crawler.reshapeCarrionAssemblyWith(core.asLong() ^ level.getGameTime());
		data.putInt("cyrivan_fungal_crawler_biomass", crawler.getCarrionMass());
		updateCarrionMassAttributes(crawler, crawler.getCarrionMass(), false);
		// Each mass heals 2.25: 3 mass heal up to 6.75 on top of the old health.
		crawler.setHealth(Math.min(crawler.getMaxHealth(), previousHealth + mass * 2.25F));
		crawler.repairAnatomyWound();
		level.playSound(null, crawler.blockPosition(), SoundEvents.SCULK_BLOCK_SPREAD,
				SoundSource.HOSTILE, 0.46F, 0.62F);
		GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR,
				crawler.getX(), crawler.getY() + crawler.getBbHeight() * 0.45D, crawler.getZ(),
				7, 0.28D, 0.22D, 0.28D, 0.0D);
	}

	/**
	 * Sheds one carrion part when health calls for more wounds than are recorded. It runs every
	 * tick, so a large drop sheds one part per tick.
	 */
	private static void trySeverDamagedAnatomy(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
		if (crawler.woundsRequiredByHealth() <= crawler.getAnatomyWounds()) {
			return;
		}
		float healthBeforeWound = crawler.getHealth();
		CyriVanSavedData.FungalCarrionBundle severed = crawler.severCarrionPart();
		if (severed.empty()) {
			return;
		}
		crawler.recordAnatomyWound();
		tag.putLong("cyrivan_fungal_last_anatomy_wound_tick", level.getGameTime());
		tag.putInt("cyrivan_fungal_crawler_biomass", crawler.getCarrionMass());
		updateCarrionMassAttributes(crawler, crawler.getCarrionMass(), false);
		// Attributes shrink without refilling, and health stays where it was, capped at the new
		// maximum.
		crawler.setHealth(Math.min(healthBeforeWound, crawler.getMaxHealth()));
		BlockPos corePos = getCachedColonyCore(level, crawler, tag);
		if (corePos != null && level.getBlockEntity(corePos) instanceof FungalBiomassBlockEntity core) {
			// The severed part goes back into the colony core's carrion stock.
			core.addCarrionStock(severed);
			sendBiomassCarrierVisual(level, crawler.position().add(0.0, 0.2, 0.0),
					Vec3.atCenterOf(corePos), severed.mass());
		}
		level.playSound(null, crawler.blockPosition(), SoundEvents.FUNGUS_BREAK,
				SoundSource.HOSTILE, 0.72F, 0.48F);
		GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
				crawler.getX(), crawler.getY() + crawler.getBbHeight() * 0.45D, crawler.getZ(),
				9, 0.34D, 0.25D, 0.34D, 0.02D);
	}

	/**
	 * Nearest living non-ally within 12 blocks horizontally and 5 vertically, excluding the owner.
	 */
	private static LivingEntity findCarrionMassTarget(ServerLevel level, FungalCrawlerEntity crawler,
			CompoundTag tag) {
		UUID ownerId = tag.hasUUID("cyrivan_fungal_crawler_owner") ? tag.getUUID("cyrivan_fungal_crawler_owner") : null;
		AABB area = crawler.getBoundingBox().inflate(12.0D, 5.0D, 12.0D);
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area,
				living -> living.isAlive()
						&& living != crawler
						&& !isFungalAlly(level, living)
						&& (ownerId == null || !(living instanceof ServerPlayer player)
								|| !player.getUUID().equals(ownerId)))) {
			double distance = candidate.distanceToSqr(crawler);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Merges this carrion mass with one touching sibling of the same kind, home and owner; at most
	 * one merge happens per call.
	 */
	private static void mergeNearbyCarrionMasses(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
		UUID ownerId = tag.hasUUID("cyrivan_fungal_crawler_owner") ? tag.getUUID("cyrivan_fungal_crawler_owner") : null;
		for (FungalCrawlerEntity other : level.getEntitiesOfClass(FungalCrawlerEntity.class,
				crawler.getBoundingBox().inflate(1.35D),
				sibling -> sibling != crawler
						&& sibling.isAlive()
						&& sibling.isAssembledCarrionMass()
						&& !FungalHunterHaulingLogic.busy(sibling)
						&& sibling.isBiomassGuardian() == crawler.isBiomassGuardian())) {
			CompoundTag otherTag = other.getPersistentData();
			if (isRetiringSoldier(other)
					|| tag.getBoolean("cyrivan_fungal_colony_hunter") != otherTag.getBoolean("cyrivan_fungal_colony_hunter")
					|| (isColonySoldier(crawler, tag) && !getSavedSoldierHome(tag).equals(getSavedSoldierHome(otherTag)))) {
				continue;
			}
			UUID otherOwner = otherTag.hasUUID("cyrivan_fungal_crawler_owner")
					? otherTag.getUUID("cyrivan_fungal_crawler_owner") : null;
			// Owners must be the same player, or both absent.
			if (!(ownerId != null && ownerId.equals(otherOwner))
					&& !(ownerId == null && otherOwner == null)) {
				continue;
			}
			// Only the lower id absorbs, so two crawlers in range do not both absorb each other.
			if (crawler.getId() > other.getId()) {
				continue;
			}
			// Mass is clamped to 8..256: masses of 200 and 100 merge into 256.
			int combined = Mth.clamp(crawler.getCarrionMass() + other.getCarrionMass(),
					8, 256);
			// Military costs add up, computed as a long and capped at the int maximum, so the core
			// gets both back on retirement.
			int militaryCost = (int) Math.min(Integer.MAX_VALUE,
					(long) soldierMilitaryCost(crawler, tag) + soldierMilitaryCost(other, otherTag));
			if (militaryCost > 0) {
				tag.putInt("cyrivan_fungal_soldier_military_cost", militaryCost);
			}
			crawler.setCarrionMass(combined);
			crawler.setCarrionAssembly(crawler.getCarrionTiny() + other.getCarrionTiny(),
					crawler.getCarrionSmall() + other.getCarrionSmall(),
					crawler.getCarrionMedium() + other.getCarrionMedium(),
					crawler.getCarrionLarge() + other.getCarrionLarge(),
					crawler.getCarrionHeavy() + other.getCarrionHeavy());
			List<CyriVanSavedData.FungalCarrionFragment> mergedFragments =
					mergeCarrionAssemblyFragments(crawler.getCarrionFragments(), other.getCarrionFragments());
			crawler.setCarrionFragments(mergedFragments);
			crawler.reshapeCarrionAssemblyWith(other.getCarrionAssemblySeed());
			tag.putInt("cyrivan_fungal_crawler_biomass", combined);
			// The merged mass keeps the later of the two collapse times.
			tag.putLong("cyrivan_fungal_crawler_collapse_at",
					Math.max(tag.getLong("cyrivan_fungal_crawler_collapse_at"),
							otherTag.getLong("cyrivan_fungal_crawler_collapse_at")));
			updateCarrionMassAttributes(crawler, combined, false);
			other.discard();
			level.playSound(null, crawler.blockPosition(), SoundEvents.SCULK_BLOCK_SPREAD,
					SoundSource.HOSTILE, 0.55F, 0.35F);
			break;
		}
	}

	// Interleaves both fragment lists, taking the existing fragment before the
	// absorbed one at each index.
	private static List<CyriVanSavedData.FungalCarrionFragment> mergeCarrionAssemblyFragments(
			List<CyriVanSavedData.FungalCarrionFragment> existing,
			List<CyriVanSavedData.FungalCarrionFragment> absorbed) {
		List<CyriVanSavedData.FungalCarrionFragment> merged = new ArrayList<>();
		int size = Math.max(existing.size(), absorbed.size());
		for (int index = 0; index < size; index++) {
			if (index < existing.size()) {
				CyriVanSavedData.addCarrionFragments(merged, List.of(existing.get(index)));
			}
			if (index < absorbed.size()) {
				CyriVanSavedData.addCarrionFragments(merged, List.of(absorbed.get(index)));
			}
		}
		return merged;
	}

	/**
	 * Leads a plain crawler to a settle spot near its colony and deposits it there on arrival.
	 */
	private static void guideCrawlerToColony(ServerLevel level, Mob crawler, CompoundTag tag) {
		BlockPos colonyPos = getCachedColonyCore(level, crawler, tag);
		// Core and settle target are searched once a second when not cached.
		if (colonyPos == null && crawler.tickCount % 20 == 0) {
			colonyPos = findNearestColonyCore(level, crawler.blockPosition(), 24);
			cacheColonyCore(tag, colonyPos);
		}
		BlockPos settlePos = getCachedCrawlerSettleTarget(level, crawler, tag, colonyPos);
		if (settlePos == null && crawler.tickCount % 20 == 0) {
			settlePos = findCrawlerSettleTarget(level, crawler.blockPosition(), colonyPos);
			cacheCrawlerSettleTarget(tag, settlePos);
		}
		if (settlePos == null) {
			settlePos = colonyPos;
		}
		// With neither a settle target nor a colony, roam toward fungal terrain.
		if (settlePos == null) {
			guideOrphanCrawlerAlongFungalTerrain(level, crawler);
			return;
		}
		Vec3 destination = Vec3.atCenterOf(settlePos);
		// The arrival radius is 1.8 at the core itself and 2.15 at a settle spot.
		double settleDistance = settlePos.equals(colonyPos) ? 1.8D : 2.15D;
		if (crawler.position().distanceToSqr(destination) <= settleDistance * settleDistance) {
			if (feedCrawlerToTerritory(level, crawler, colonyPos, settlePos)) {
				crawler.discard();
			}
			return;
		}
		if (crawler instanceof FungalCrawlerEntity fungalCrawler) {
			fungalCrawler.setCrawlDestination(destination);
		}
	}

	/**
	 * An orphan walks to the nearest fungal terrain within 24 blocks that lies more than 2 blocks
	 * away.
	 */
	private static void guideOrphanCrawlerAlongFungalTerrain(ServerLevel level, Mob crawler) {
		if (crawler instanceof FungalCrawlerEntity fungalCrawler) {
			BlockPos nearest = findNearestFungalTerrain(level, crawler.blockPosition(), 24);
			if (nearest != null && crawler.blockPosition().distSqr(nearest) > 4.0D) {
				fungalCrawler.setCrawlDestination(Vec3.atCenterOf(nearest));
				return;
			}
			// No terrain further away: wander a few blocks roughly ahead.
			float yaw = crawler.getYRot() + (crawler.getRandom().nextFloat() - 0.5F) * 70.0F;
			// Otherwise it wanders 5 blocks ahead, within 35 degrees of its facing.
			Vec3 wander = Vec3.directionFromRotation(0.0F, yaw).scale(5.0D);
			fungalCrawler.setCrawlDestination(crawler.position().add(wander));
		}
	}

	/**
	 * Settles a crawler that no player is near, using a fresh settle target or its own spot.
	 */
	private static boolean settleUnobservedCrawler(ServerLevel level, Mob crawler, CompoundTag tag) {
		if (level.getGameTime() < tag.getLong("cyrivan_fungal_crawler_settle_retry_at")) {
			return false;
		}
		BlockPos colonyPos = getCachedColonyCore(level, crawler, tag);
		if (colonyPos == null) {
			colonyPos = findNearestColonyCore(level, crawler.blockPosition(), 24);
			cacheColonyCore(tag, colonyPos);
		}
		BlockPos settlePos = getCachedCrawlerSettleTarget(level, crawler, tag, colonyPos);
		if (settlePos == null) {
			settlePos = findCrawlerSettleTarget(level, crawler.blockPosition(), colonyPos);
		}
		return feedCrawlerToTerritory(level, crawler, colonyPos,
				settlePos != null ? settlePos : crawler.blockPosition());
	}

	/**
	 * Returns unobserved guardians, and hunters that are idle, to their core; true when retirement
	 * started.
	 */
	private static boolean reabsorbUnobservedColonyAgent(ServerLevel level, FungalCrawlerEntity crawler,
			CompoundTag tag) {
		boolean guardian = crawler.isBiomassGuardian() || tag.getBoolean("cyrivan_fungal_biomass_guardian");
		boolean hunter = tag.getBoolean("cyrivan_fungal_colony_hunter");
		if (!guardian && !hunter || hasNearbyActivePlayer(level, crawler.position())) {
			return false;
		}
		if (hunter && hunterActivelyWorking(level, crawler, tag)) {
			return false;
		}
		retireColonySoldier(level, crawler, tag);
		return true;
	}

	/**
	 * A soldier is a guardian, by entity flag or tag, or a colony hunter.
	 */
	private static boolean isColonySoldier(FungalCrawlerEntity crawler, CompoundTag tag) {
		return crawler.isBiomassGuardian()
				|| tag.getBoolean("cyrivan_fungal_biomass_guardian")
				|| tag.getBoolean("cyrivan_fungal_colony_hunter");
	}

	/**
	 * Refund on retirement: the recorded cost, at least 0; without one, the guardian cost for
	 * guardians, 8 for hunters, and 0 for other crawlers.
	 */
	private static int soldierMilitaryCost(FungalCrawlerEntity crawler, CompoundTag tag) {
		return tag.contains("cyrivan_fungal_soldier_military_cost")
				? Math.max(0, tag.getInt("cyrivan_fungal_soldier_military_cost"))
				: crawler.isBiomassGuardian() || tag.getBoolean("cyrivan_fungal_biomass_guardian")
				? biomassGuardianCost()
				: tag.getBoolean("cyrivan_fungal_colony_hunter") ? 8 : 0;
	}

	public static boolean isRetiringSoldier(FungalCrawlerEntity crawler) {
		return crawler.getPersistentData().getBoolean("cyrivan_fungal_soldier_retiring");
	}

	/**
	 * Empty when any of the three home keys is missing.
	 */
	private static Optional<BlockPos> getSavedSoldierHome(CompoundTag tag) {
		return tag.contains("cyrivan_fungal_crawler_colony_x")
				&& tag.contains("cyrivan_fungal_crawler_colony_y")
				&& tag.contains("cyrivan_fungal_crawler_colony_z")
				? Optional.of(new BlockPos(
						tag.getInt("cyrivan_fungal_crawler_colony_x"),
						tag.getInt("cyrivan_fungal_crawler_colony_y"),
						tag.getInt("cyrivan_fungal_crawler_colony_z")))
				: Optional.empty();
	}

	/**
	 * Freezes the soldier once, then every 100 ticks tries to hand it back to its core; the
	 * soldier stays until a core accepts it.
	 */
	private static void retireColonySoldier(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
		if (!isRetiringSoldier(crawler) || !crawler.isDormant()) {
			// Freeze the soldier and drop every task it still holds.
			tag.putBoolean("cyrivan_fungal_soldier_retiring", true);
			FungalHunterHaulingLogic.releaseForRetirement(level, crawler);
			crawler.setDormant(true);
			crawler.getNavigation().stop();
			tag.remove("cyrivan_fungal_crawler_target");
			FungalAlarmLogic.cancel(crawler);
			FungalHiveHuntLogic.cancel(crawler);
		}
		if (level.getGameTime() < tag.getLong("cyrivan_fungal_soldier_return_at")) {
			return;
		}
		tag.putLong("cyrivan_fungal_soldier_return_at", level.getGameTime() + 100L);
		BlockPos corePos = getCachedColonyCore(level, crawler, tag);
		// getCachedColonyCore keeps the home keys only when the home chunk is unloaded, so keys
		// present here mean the home is unloaded.
		if (corePos == null && tag.contains("cyrivan_fungal_crawler_colony_x")) {
			// The saved home is not available right now; wait for it.
			return;
		}
		if (corePos == null) {
			// Without a saved home, attach to the nearest indexed colony core.
			corePos = FungalColonyCoreIndex.nearby(level, crawler.blockPosition(), 24).stream()
					.min(Comparator.comparingDouble(pos -> pos.distSqr(crawler.blockPosition())))
					.orElse(null);
			cacheColonyCore(tag, corePos);
		}
		if (corePos != null
				&& level.isLoaded(corePos)
				&& level.getBlockEntity(corePos) instanceof FungalBiomassBlockEntity core) {
			CyriVanSavedData.FungalCarrionBundle body = new CyriVanSavedData.FungalCarrionBundle(
					new CyriVanSavedData.FungalCarrionParts(
							crawler.getCarrionTiny(), crawler.getCarrionSmall(),
							crawler.getCarrionMedium(), crawler.getCarrionLarge(),
							crawler.getCarrionHeavy()),
					crawler.getCarrionFragments());
			// The core takes back the military cost and the body parts together.
			if (!core.tryReabsorbSoldier(soldierMilitaryCost(crawler, tag), body)) {
				// The core refused the soldier, so it stays alive.
				return;
			}
			tag.putBoolean("cyrivan_fungal_crawler_collapsed", true);
			crawler.discard();
			return;
		}
	}

	/**
	 * A living, non-spectator player within the active range; creative players count.
	 */
	private static boolean hasNearbyActivePlayer(ServerLevel level, Vec3 position) {
		double distanceSqr = fungalActivePlayerRange() * fungalActivePlayerRange();
		for (ServerPlayer player : level.players()) {
			if (player.isAlive() && !player.isSpectator() && player.position().distanceToSqr(position) <= distanceSqr) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True once every 20 ticks per entity, with the phase set by entity id.
	 */
	private static boolean shouldCheckAgentVisibility(Entity entity) {
		return Math.floorMod(entity.tickCount + entity.getId(), 20) == 0;
	}

	/**
	 * Contact melee every 18 ticks; reach comes from FungalMeleePolicy applied to both boxes.
	 */
	private static void tryCrawlerContactAttack(Mob crawler, LivingEntity target) {
		if (crawler.tickCount % 18 != 0) {
			return;
		}
		if (target.isAlive() && FungalMeleePolicy.inReach(
				crawler.getBoundingBox(), target.getBoundingBox())) {
			// No strikes through solid blocks.
			if (!crawler.hasLineOfSight(target) && !hasClearCrawlerContact(crawler, target)) {
				return;
			}
			if (crawler.doHurtTarget(target)) {
				// Pull the target slightly toward the crawler.
				Vec3 drag = crawler.position().subtract(target.position())
						.multiply(0.12D, 0.0D, 0.12D);
				// A hit pulls the target 12% of the gap horizontally, with a small lift: 1.5
				// blocks apart gives 0.18.
				target.setDeltaMovement(target.getDeltaMovement().add(drag.x, 0.03D, drag.z));
				target.hasImpulse = true;
			}
		}
	}

	/**
	 * Traces between the nearest points of both boxes; unloaded chunks on the path count as
	 * blocked.
	 */
	private static boolean hasClearCrawlerContact(Mob crawler, LivingEntity target) {
		Vec3 from = FungalMeleePolicy.contactPoint(crawler.getBoundingBox().deflate(0.01D),
				target.getBoundingBox().getCenter());
		Vec3 to = FungalMeleePolicy.contactPoint(target.getBoundingBox().deflate(0.01D),
				crawler.getBoundingBox().getCenter());
		if (!crawler.level().hasChunksAt(BlockPos.containing(Math.min(from.x, to.x), Math.min(from.y, to.y),
				Math.min(from.z, to.z)),
				BlockPos.containing(Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z)))) {
			return false;
		}
		return crawler.level().clip(new ClipContext(from, to,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, crawler)).getType() == HitResult.Type.MISS;
	}

	/**
	 * Returns a dead crawler's mass once, guarded by the collapsed flag.
	 */
	private static void collapseCrawler(ServerLevel level, LivingEntity crawler) {
		CompoundTag tag = crawler.getPersistentData();
		if (tag.getBoolean("cyrivan_fungal_crawler_collapsed")) {
			return;
		}
		tag.putBoolean("cyrivan_fungal_crawler_collapsed", true);
		UUID ownerId = tag.hasUUID("cyrivan_fungal_crawler_owner")
				? tag.getUUID("cyrivan_fungal_crawler_owner") : null;
		int biomass = Math.max(1, tag.getInt("cyrivan_fungal_crawler_biomass"));
		// Guardians return half their biomass to the core's military reserve and leave no body.
		if (tag.getBoolean("cyrivan_fungal_biomass_guardian")) {
			BlockPos corePos = crawler instanceof Mob mob
					? getCachedColonyCore(level, mob, tag) : null;
			if (corePos != null
					&& level.getBlockEntity(corePos) instanceof FungalBiomassBlockEntity core) {
				int transferred = core.addMilitaryBiomass(Math.max(1, biomass / 2));
				sendBiomassCarrierVisual(level, crawler.position(), Vec3.atCenterOf(corePos), transferred);
			}
			GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
					crawler.getX(), crawler.getY() + 0.2D, crawler.getZ(), 10, 0.35D, 0.16D, 0.35D, 0.0D);
			return;
		}
		// An online owner gets half the biomass as personal biomass, and the full biomass is still
		// passed to placeOrFeedColony: 20 biomass gives the owner 10.
		if (ownerId != null) {
			CyriVanSavedData data = CyriVanSavedData.get(level);
			ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
			if (owner != null) {
				addPlayerBiomass(owner, Math.max(1, biomass / 2));
				GodPlayerStateLogic.syncHud(owner, data);
			}
		}
		placeOrFeedColony(level, crawler.blockPosition(), biomass, crawler);
		GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
				crawler.getX(), crawler.getY() + 0.2D, crawler.getZ(), 16, 0.5D, 0.2D, 0.5D, 0.0D);
	}

	/**
	 * Deposits the crawler's biomass as a store near the settle position, first founding
	 * a colony core when none is known nearby. Returns true once the crawler has collapsed.
	 */
	private static boolean feedCrawlerToTerritory(ServerLevel level, Mob crawler, BlockPos colonyPos,
			BlockPos settlePos) {
		CompoundTag tag = crawler.getPersistentData();
		// Already collapsed counts as done, so the caller can discard the crawler.
		if (tag.getBoolean("cyrivan_fungal_crawler_collapsed")) {
			return true;
		}
		if (level.getGameTime() < tag.getLong("cyrivan_fungal_crawler_settle_retry_at")) {
			return false;
		}
		// The retry time is set before any work, so a failed attempt waits 100 ticks.
		tag.putLong("cyrivan_fungal_crawler_settle_retry_at", level.getGameTime() + 100L);
		// A missing or distant settle target falls back to the crawler's own position.
		if (settlePos == null || crawler.blockPosition().distSqr(settlePos) > 9.0D) {
			settlePos = crawler.blockPosition();
		}
		int biomass = Math.max(1, tag.getInt("cyrivan_fungal_crawler_biomass"));
		// With no core given, a saved but unloaded home blocks settling. Otherwise a core within
		// 24 blocks is used, or a new one is founded at the policy's cost, paid from the crawler's
		// biomass.
		if (colonyPos == null) {
			if (tag.contains("cyrivan_fungal_crawler_colony_x")) {
				// A colony is already claimed but not available; do not settle or found.
				return false;
			}
			colonyPos = findNearestColonyCore(level, crawler.blockPosition(), 24);
			if (colonyPos == null) {
				int cost = FungalCrawlerLifecyclePolicy.foundingCost(biomass);
				if (cost > 0) {
					colonyPos = placeColonyCore(level, settlePos, cost, crawler);
				}
				if (colonyPos != null) {
					biomass -= cost;
					tag.putInt("cyrivan_fungal_crawler_biomass", biomass);
				}
			}
			cacheColonyCore(tag, colonyPos);
		}
		// A settle spot not connected to the core's terrain is replaced by the crawler's own spot.
		if (colonyPos != null && !isConnectedCrawlerSettleTarget(level, settlePos, colonyPos, false)) {
			settlePos = crawler.blockPosition();
		}
		// Tries the settle spot first, then the crawler's own spot.
		boolean placed = settlePos != null && placeBiomassStore(level, settlePos, biomass, crawler);
		if (!placed && (settlePos == null || !settlePos.equals(crawler.blockPosition()))) {
			placed = placeBiomassStore(level, crawler.blockPosition(), biomass, crawler);
		}
		if (!placed) {
			return false;
		}
		tag.putBoolean("cyrivan_fungal_crawler_collapsed", true);
		GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
				crawler.getX(), crawler.getY() + 0.2D, crawler.getZ(), 12, 0.4D, 0.18D, 0.4D, 0.0D);
		return true;
	}
    /**
     * Range for attaching a body to a colony, the cost of budding a new core, and the new core's
     * starting biomass.
     */
    private static final int COLONY_ATTACH_RANGE = 24;
    private static final int COLONY_CORE_BIOMASS_COST = 24;
    private static final int COLONY_CORE_INITIAL_BIOMASS = 8;

    /**
     * Deposits a body's biomass into the nearest core within 24 blocks, or into a new core plus a
     * body store, or as a lone store.
     */
    private static void placeOrFeedColony(ServerLevel level, BlockPos origin, int biomass, LivingEntity source) {
        BlockPos colonyPos = findNearestColonyCore(level, origin, COLONY_ATTACH_RANGE);
        if (colonyPos != null) {
            // The block under the core is converted too.
            tryInfectTerrain(level, colonyPos.below());
            BlockPos settlePos = findCrawlerSettleTarget(level, origin, colonyPos);
            // Without a settle spot, the core gets half the biomass instead; feedColonyCore adds
            // at least 4.
            if (settlePos == null || !placeBiomassStore(level, settlePos, biomass, source)) {
                feedColonyCore(level, colonyPos, Math.max(1, biomass / 2), Vec3.atCenterOf(origin));
            }
            return;
        }

        // A new core takes a third, at least 4, and the body gets the rest, at least 4: 30 biomass
        // gives a core of 10 and a body of 20.
        BlockPos newCore = placeColonyCore(level, origin, Math.max(4, biomass / 3));
        if (newCore != null) {
            int bodyBiomass = Math.max(4, biomass - Math.max(4, biomass / 3));
            BlockPos bodyPos = findCoreAdjacentSettleTarget(level, origin, newCore);
            if (bodyPos == null || !placeBiomassStore(level, bodyPos, bodyBiomass, source)) {
                feedColonyCore(level, newCore, bodyBiomass, Vec3.atCenterOf(origin));
            }
        } else {
            // If no core fits, the biomass is stored where the body fell.
            placeBiomassStore(level, origin, biomass, source);
        }
    }

    private static BlockPos placeColonyCore(ServerLevel level, BlockPos origin, int biomass) {
        return placeColonyCore(level, origin, biomass, null);
    }

    /**
     * Places a core in the first free cell of the 3 by 3 by 3 box around origin, skipping cells
     * inside the remaining body's box; returns its position, or null.
     */
    private static BlockPos placeColonyCore(ServerLevel level, BlockPos origin, int biomass, LivingEntity remainingBody) {
        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-1, -1, -1), origin.offset(1, 1, 1))) {
            if (remainingBody != null && new AABB(candidate).intersects(remainingBody.getBoundingBox())) {
                continue;
            }

            if (tryPlaceBiomassStore(level, candidate.immutable(), biomass, true)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    /**
     * Adds at least 4 biomass to a core that is still in place, with visuals only when something
     * was taken.
     */
    private static void feedColonyCore(ServerLevel level, BlockPos colonyPos, int biomass, Vec3 source) {
        if (!level.getBlockState(colonyPos).is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
            return;
        }

        if (level.getBlockEntity(colonyPos) instanceof FungalBiomassBlockEntity blockEntity) {
            int transferred = blockEntity.addBiomass(Math.max(4, biomass));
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

    /**
     * After digestion: converts the ground below, sprouts mushrooms, and lays veins.
     */
    public static void finishBodyDigestion(ServerLevel level, BlockPos pos, int remainingBiomass) {
        tryInfectTerrain(level, pos.below());
        sproutDigestedCorpseGrowth(level, pos, remainingBiomass);
        tryPlaceFungalVeins(level, pos);
    }

    /**
     * Sprouts mushrooms from digested remains: within radius 3 for 8 biomass or more or on a
     * 1-in-3 roll, plus within radius 5 from 24. True when something sprouted or when less than 8
     * remained.
     */
    public static boolean sproutDigestedCorpseGrowth(ServerLevel level, BlockPos pos, int remainingBiomass) {
        boolean sprouted = false;
        if (remainingBiomass >= 8 || level.random.nextInt(3) == 0) {
            sprouted = tryGrowFungalMushroomFromCorpse(level, pos, level.random, 3);
        }
        if (remainingBiomass >= 24) {
            sprouted = tryGrowFungalMushroomFromCorpse(level, pos, level.random, 5) || sprouted;
        }
        return sprouted || remainingBiomass < 8;
    }

    /**
     * Tries existing fungal surfaces first, then up to 18 random supports under the body,
     * converting each before growing on it.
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
            // tryInfectTerrain returns false for ground that is already fungal, so this loop grows
            // only on ground it converts itself.
            if (tryInfectTerrain(level, supportPos) && tryGrowFungalMushroom(level, growthPos, random)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the cell above origin, then up to 18 random cells in the box, each lowered to the
     * first open surface with fungal ground nearby.
     */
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
     * Stores a body as a biomass block near origin, choosing cell and face by a score, and, when a
     * source is known, spreads a larger body over nearby soil.
     */
    private static boolean placeBiomassStore(ServerLevel level, BlockPos origin, int biomass, LivingEntity source) {
        List<BodyPlacement> placements = new ArrayList<>();
        // Without a crawler surface preference, 35% of bodies prefer a face other than the floor.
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
                // For a crawler whose reversed limb surface is not DOWN, that face is preferred: 0
                // for a match, 2 otherwise. Other sources pay 1.15 when the face kind differs from
                // the rolled preference.
                double preference = attachedFace != null && attachedFace != Direction.DOWN
                    ? (attachment == attachedFace ? 0.0D : 2.0D)
                    : (unusualSurface == preferVerticalSurface ? 0.0D : 1.15D);
                double distance = bodyPos.distSqr(origin);
                // The score is squared distance plus preference plus up to 0.18 of random jitter;
                // the lowest score wins.
                placements.add(new BodyPlacement(bodyPos, attachment, distance + preference + level.random.nextDouble() * 0.18D));
            }
        }
        placements.sort(Comparator.comparingDouble(BodyPlacement::score));
        for (BodyPlacement placement : placements) {
            if (tryPlaceBiomassStore(level, placement.pos(), biomass, false, source, placement.attachment())) {
                if (source != null) {
                    placeBodySoilFootprint(level, placement.pos(), biomass, source, placement.attachment());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Spreads extra biomass blocks around a stored body in an ellipse sized from the body, either
     * on the floor or up a wall.
     */
    private static void placeBodySoilFootprint(ServerLevel level, BlockPos center, int biomass, LivingEntity source, Direction attachment) {
        float width = sourceBodyWidth(source);
        float height = sourceBodyHeight(source);
        int footprintBlocks = bodyFootprintBlockCount(width, height);
        int extraBlocks = footprintBlocks - 1;
        if (extraBlocks <= 0) {
            return;
        }

        // The collapsed body is as long as the larger of its width and 0.72 of its height, and at
        // least 0.55 wide.
        double collapsedLength = Math.max(width, height * 0.72D);
        double collapsedWidth = Math.max(0.55D, width * 0.85D);
        double angle = Math.toRadians(source.getYRot() + 90.0F);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // The floor radius is ceil(0.55 of the larger axis) plus 1, within 1..5.
        int radius = Mth.clamp((int) Math.ceil(Math.max(collapsedLength, collapsedWidth) * 0.55D) + 1, 1, 5);
        // The seed depends on the spot and the body size, so the same body at the same spot gets
        // the same shape.
        long seed = center.asLong()
            ^ (long) Float.floatToIntBits(width) * 0x9E3779B9L
            ^ (long) Float.floatToIntBits(height) * 0x85EBCA6BL;
        List<BodyFootprintCandidate> candidates = new ArrayList<>();
        // On a wall the footprint climbs: x or z runs sideways along the wall, and y runs upward.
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
                    double normalized = (along * along) / Math.max(0.001D, collapsedLength * collapsedLength)
                        + (side * side) / Math.max(0.001D, collapsedWidth * collapsedWidth);
                    double jitter = hashedUnit(seed, vertical, lateral, 0) * 0.34D;
                    // Cells inside the ellipse up to 1.08 always pass, and jitter of up to 0.34
                    // roughens the edge.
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

                // On the floor, cells are rotated into the body's frame from the yaw plus 90
                // degrees.
                double along = x * cos + z * sin;
                double side = -x * sin + z * cos;
                double normalized = (along * along) / Math.max(0.001D, collapsedLength * collapsedLength)
                    + (side * side) / Math.max(0.001D, collapsedWidth * collapsedWidth);
                double jitter = hashedUnit(seed, x, z, 0) * 0.34D;
                if (normalized > 1.08D + jitter) {
                    continue;
                }
                // Cells behind the feet are penalised by 0.70, plus up to 0.45 more.
                double behindFeetPenalty = along < -0.05D ? 0.70D + Math.min(0.45D, -along * 0.24D) : 0.0D;
                candidates.add(new BodyFootprintCandidate(x, 0, z, normalized + hashedUnit(seed, x, z, 1) * 0.18D + behindFeetPenalty));
            }
        }
        }
        candidates.sort(Comparator.comparingDouble(BodyFootprintCandidate::score));
        // Each extra block gets the biomass spread over the footprint, at least 2: 20 over a count
        // of 3 gives 5.
        int soilBiomass = Math.max(2, biomass / Math.max(4, footprintBlocks));

        int placed = 0;
        for (BodyFootprintCandidate candidate : candidates) {
            if (tryPlaceBodySoil(level, center.offset(candidate.x(), candidate.y(), candidate.z()), soilBiomass, source, attachment, center)) {
                placed++;
                if (placed >= extraBlocks) {
                    return;
                }
            }
        }
    }

    /**
     * Small bodies take one block; larger ones take ceil(max(width squared, width*height*1.05))
     * blocks within 1..16. A 1.4 by 1.4 body gives 3.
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
        long value = seed
            + x * 0x9E3779B97F4A7C15L
            + z * 0xBF58476D1CE4E5B9L
            + salt * 0x94D049BB133111EBL;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value ^= value >>> 31;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (value >>> 11) * 0x1.0p-53D;
    }

    /**
     * Crawlers report the body they were raised from, not their own box.
     */
    private static float sourceBodyWidth(LivingEntity source) {
        return source instanceof FungalCrawlerEntity crawler ? crawler.getSourceWidth() : source.getBbWidth();
    }

    private static float sourceBodyHeight(LivingEntity source) {
        return source instanceof FungalCrawlerEntity crawler ? crawler.getSourceHeight() : source.getBbHeight();
    }

    /**
     * Places one footprint block linked to the main body at anchorPos. Existing biomass or cores
     * are refused, as are cells where the face has no support.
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

    /**
     * A core tries all six faces in Direction order; a plain store is attached to the floor.
     */
    private static boolean tryPlaceBiomassStore(ServerLevel level, BlockPos pos, int biomass, boolean colonyCore) {
        return tryPlaceBiomassStore(level, pos, biomass, colonyCore, null);
    }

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

    /**
     * Places a core or a body store at pos, attached toward attachment, then converts the support.
     */
    private static boolean tryPlaceBiomassStore(ServerLevel level, BlockPos pos, int biomass, boolean colonyCore, LivingEntity source, Direction attachment) {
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
            // FACE points away from the support.
            placed = placed.setValue(FungalBiomassBlock.FACE, attachment.getOpposite());
        }
        if (!level.setBlock(pos, placed, 3)) {
            return false;
        }

        tryInfectTerrain(level, pos.relative(attachment));

        if (level.getBlockEntity(pos) instanceof FungalBiomassBlockEntity blockEntity) {
            if (colonyCore) {
                // Cores start with at least 4 biomass. Bodies start with at least 1 and record
                // their source as the main body.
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
     * Buds a new core from parent onto support. This needs mob griefing, 24 biomass in the parent,
     * at least 16 blocks from the parent (squared 256), darkness, fungal ground, and no other core
     * within 16.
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
            if (!level.isLoaded(pos)
                || pos.distSqr(parent) < 256.0D
                || isInDestructiveSunlight(level, pos)
                || FungalColonyCoreIndex.nearby(level, pos, 16).stream().anyMatch(other -> !other.equals(parent))) {
                continue;
            }

            // The new core faces away from support and starts with 8.
            if (!tryPlaceBiomassStore(level, pos, COLONY_CORE_INITIAL_BIOMASS, true, null, face.getOpposite())) {
                continue;
            }

            // The parent pays 24 for a child that starts with 8.
            core.consumeBiomass(COLONY_CORE_BIOMASS_COST);
            if (level.getBlockEntity(pos) instanceof FungalBiomassBlockEntity child) {
                if (!child.isExpansionMode()) {
                    child.toggleExpansionMode();
                }
                // The child starts in expansion mode and cannot bud for 1200 ticks.
                child.deferCoreBudding(level.getGameTime() + 1_200L);
                FungalColonyCoreIndex.markLoaded(level, pos);
            }
            return true;
        }
        return false;
    }

    /**
     * Crawlers pass on the body they were raised from; other entities pass on their own type, size
     * and yaw.
     */
    private static void setBodySource(FungalBiomassBlockEntity blockEntity, LivingEntity source, boolean mainBody) {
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

    /**
     * Only a crawler owner key gives the store an owner.
     */
    private static void setBodyOwner(FungalBiomassBlockEntity blockEntity, LivingEntity source) {
        if (source == null) {
            return;
        }
        CompoundTag tag = source.getPersistentData();
        if (tag.hasUUID("cyrivan_fungal_crawler_owner")) {
            blockEntity.setBodyOwner(tag.getUUID("cyrivan_fungal_crawler_owner"));
        }
    }

    /**
     * Floor support: a sturdy top face or fungal terrain, but not a biomass block or core.
     */
    private static boolean canSupportFungalBiomass(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.is(GodBlocks.FUNGAL_BIOMASS.get())
            && !state.is(GodBlocks.FUNGAL_COLONY_CORE.get())
            && (state.isFaceSturdy(level, pos, Direction.UP) || isFungalTerrainBlock(state));
    }

    /**
     * The support in the attachment direction must be sturdy on the face toward the body, or be
     * fungal terrain, and must not be biomass or a core.
     */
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

    /**
     * Replaceable cells, mulch and veins can take biomass; mushrooms and spore pods cannot.
     */
    private static boolean canReplaceWithFungalBiomass(BlockState state) {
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

    /**
     * The cast selects the LivingEntity overload.
     */
    private static boolean isTouchingFungalTerrain(ServerPlayer player) {
        return isTouchingFungalTerrain((LivingEntity) player);
    }

    /**
     * Looks for active growth in a box reaching range blocks out and down and 1 block up: range 2
     * checks 100 cells.
     */
    private static boolean isNearFungalNourishmentTerrain(ServerPlayer player, int range) {
        if (player == null) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-range, -range, -range), origin.offset(range, 1, range))) {
            if (isActiveFungalGrowthAt(level, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks five cells at and below the feet, then one point 0.05 beyond each face of the box. On
     * the client side it returns false.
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

                    BlockPos contact = BlockPos.containing(center.add(Vec3.atLowerCornerOf(face.getNormal()).scale(extent + 0.05)));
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

    /**
     * Nearest fungal terrain or surface growth within range horizontally and 4 blocks vertically;
     * unloaded chunks are skipped.
     */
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
     * Sends one packet to every player within 64 blocks (squared 4096) of the midpoint; a
     * non-positive amount sends nothing.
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

    /**
     * Returns the cached settle spot while it is still valid for the colony and within 24 blocks
     * (squared 576); otherwise the cache is cleared.
     */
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

    /**
     * Returns the cached return spot while it is still fungal and within 24 blocks; otherwise the
     * cache is cleared.
     */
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

    /**
     * Without a colony, a founding spot is sought; otherwise a connected territory spot, then a
     * spot next to the core.
     */
    @Nullable
    private static BlockPos findCrawlerSettleTarget(ServerLevel level, BlockPos origin, @Nullable BlockPos colonyPos) {
        if (colonyPos == null) {
            return findCrawlerFoundingTarget(level, origin);
        } else {
            BlockPos connected = findConnectedCrawlerSettleTarget(level, origin, colonyPos);
            return connected != null ? connected : findCoreAdjacentSettleTarget(level, origin, colonyPos);
        }
    }

    /**
     * Breadth-first walk over fungal terrain from the core within the delivery box, at most 4096
     * blocks, scoring free cells that touch the territory.
     */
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
                    // The score favours distance from the core up to 18 and penalises distance
                    // from the crawler, plus random 0..4. A cell 10 blocks from the core and 6
                    // from the crawler scores 5.98 plus jitter.
                    double score = Math.min(Math.sqrt(colonyPos.distSqr(candidate)), 18.0) * 0.85
                        - Math.sqrt(origin.distSqr(candidate)) * 0.42
                        + random.nextDouble() * 4.0;
                    if (score > bestScore) {
                        bestScore = score;
                        best = candidate.immutable();
                    }
                }
            }

            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Cells above a horizontal neighbour are also scored with their rim score.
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

    /**
     * Nearest valid face neighbour of the core.
     */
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
     * True when pos can hold biomass and links to the core through fungal terrain: next to the
     * core, through an adjacent terrain block, through the block below, or through a neighbour of
     * an infectable block below.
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
     * Breadth-first search through fungal terrain within the delivery box, at most 4096 blocks.
     * The core itself is fungal terrain, so reaching it ends the search.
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
     * Delivery box: 24 blocks horizontally and 12 vertically around the core.
     */
    private static boolean withinColonyDeliveryRange(BlockPos pos, BlockPos colonyPos) {
        return Math.abs(pos.getX() - colonyPos.getX()) <= 24
            && Math.abs(pos.getY() - colonyPos.getY()) <= 12
            && Math.abs(pos.getZ() - colonyPos.getZ()) <= 24;
    }

    /**
     * Best of 36 random samples within 6 blocks horizontally and 3 vertically, favouring nearness
     * with up to 1.25 of jitter; falls back to the origin column.
     */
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

    /**
     * A settle spot must be at least 4 blocks (squared 16) from the core when preferAwayFromCore
     * is set, and replaceable. It must also either hang on adjacent fungal terrain, or sit on a
     * firm floor with fungal ground nearby when a colony is given.
     */
    private static boolean isValidCrawlerSettleTarget(ServerLevel level, BlockPos pos, @Nullable BlockPos colonyPos, boolean preferAwayFromCore) {
        if (preferAwayFromCore && colonyPos != null && pos.distSqr(colonyPos) < 16.0) {
            return false;
        } else if (level.isLoaded(pos) && canReplaceWithFungalBiomass(level.getBlockState(pos))) {
            for (Direction face : Direction.values()) {
                BlockPos surface = pos.relative(face);
                if (level.isLoaded(surface) && isFungalTerrainBlock(level.getBlockState(surface)) && canSupportFungalBiomassAt(level, pos, face)) {
                    return true;
                }
            }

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

    /**
     * Any fungal terrain within 2 blocks, reaching up to 1 block above.
     */
    private static boolean hasFungalTerritoryNearby(ServerLevel level, BlockPos pos) {
        for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-2, -2, -2), pos.offset(2, 1, 2))) {
            if (isFungalTerrainBlock(level.getBlockState(candidate))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans from 3 above down to 4 below and returns the highest cell fit for biomass with fungal
     * ground nearby.
     */
    @Nullable
    private static BlockPos findFungalSurfaceAir(ServerLevel level, BlockPos sample) {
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

    /**
     * The same scan without the fungal ground test.
     */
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

    /**
     * Cached home core: null while unloaded, with the keys kept; the keys are cleared when the
     * block is no longer a core or lies more than 24 blocks away.
     */
    @Nullable
    private static BlockPos getCachedColonyCore(ServerLevel level, Mob crawler, CompoundTag tag) {
        if (tag.contains("cyrivan_fungal_crawler_colony_x") && tag.contains("cyrivan_fungal_crawler_colony_y") && tag.contains("cyrivan_fungal_crawler_colony_z")) {
            BlockPos pos = new BlockPos(tag.getInt("cyrivan_fungal_crawler_colony_x"), tag.getInt("cyrivan_fungal_crawler_colony_y"), tag.getInt("cyrivan_fungal_crawler_colony_z"));
            if (!level.isLoaded(pos)) {
                return null;
            } else if (level.getBlockState(pos).is(GodBlocks.FUNGAL_COLONY_CORE.get()) && !(crawler.blockPosition().distSqr(pos) > 576.0)) {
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

    /**
     * Stores a hunted crawler's mass in the box around the core and removes the crawler; false
     * leaves it alive.
     */
    static boolean settleHuntedCorpse(ServerLevel level, BlockPos core, FungalCrawlerEntity corpse) {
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

    /**
     * Nearest indexed core within range horizontally and range/2 vertically; the index is queried
     * with a wider radius, 36 for range 24.
     */
    @Nullable
    private static BlockPos findNearestColonyCore(ServerLevel level, BlockPos origin, int range) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;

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

    /**
     * The same search, limited to cores with biomass above 0.
     */
    @Nullable
    private static FungalBiomassBlockEntity findNearestColonyWithBiomass(ServerLevel level, BlockPos origin, int range) {
        FungalBiomassBlockEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;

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


    /**
     * Picks one of three rejection lines by seed modulo 3.
     */
    private static String randomFungalSoulRejectionKey(int seed) {
        return switch (Math.floorMod(seed, 3)) {
            case 0 -> "cyrivan.fungal.rejection.no_soul";
            case 1 -> "cyrivan.fungal.rejection.twitches";
            default -> "cyrivan.fungal.rejection.other_will";
        };
    }

    /**
     * Terrain effects of fungal players: speed, strength, haste, slowness and hunger, each kept or
     * dropped on every call.
     */
    private static final class GodSharedFungalEffects {
        private static void maintain(ServerPlayer player, boolean onFungalGround, boolean touchingFungalEarth, boolean inScourgeForm) {
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.MOVEMENT_SPEED, 0, touchingFungalEarth && !inScourgeForm);
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.DAMAGE_BOOST, 1, touchingFungalEarth && inScourgeForm);
            // Haste on nourishing ground, slowness away from it.
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.DIG_SPEED, 0, onFungalGround);
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.MOVEMENT_SLOWDOWN, 0, !onFungalGround);

            int hungerAmplifier = FungalHungerPolicy.terrainHungerAmplifier(onFungalGround, player.getFoodData().getFoodLevel());
            MobEffectInstance existing = player.getEffect(MobEffects.HUNGER);
            int duration = GodTuning.passiveEffectDurationTicks();
            // The hunger effect counts as this class's own when isHiddenSelfEffect matches
            // amplifier 2 or 4 with the passive duration; FungalHungerPolicy then decides whether
            // to clear it.
            boolean ownHunger = GodSharedLogic.isHiddenSelfEffect(existing, 2, duration) || GodSharedLogic.isHiddenSelfEffect(existing, 4, duration);
            if (FungalHungerPolicy.shouldClearTerrainHunger(
                ownHunger,
                existing == null ? -1 : existing.getAmplifier(),
                hungerAmplifier
            )) {
                player.removeEffect(MobEffects.HUNGER);
            }

            // A negative amplifier means no terrain hunger.
            if (hungerAmplifier >= 0) {
                GodSharedLogic.maintainPassiveEffect(player, MobEffects.HUNGER, hungerAmplifier, true);
            }
        }
    }
}

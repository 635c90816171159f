/*
 * Runs one fungal block entity that can act as a colony core, a plain spreading patch of biomass,
 * or a corpse being digested, with the role decided by the block state and the body fields. On
 * each server tick, sunlight damage is checked first. Cores then hand their work to
 * FungalColonyWork, which calls back into the territory scan, the core growth cycle and the corpse
 * route search. Bodies advance through a decomposition phase and then a remains phase, paying
 * biomass and carrion to a colony core reached along a cached delivery path. Plain patches spend
 * biomass to place mulch or infect terrain, and all state is saved to NBT and pushed to clients
 * through markUpdated.
 */
package com.cyrivan.world.block.entity.fungal;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.fungal.FungalColonyCoreIndex;
import com.cyrivan.game.fungal.FungalObstructingLightSearch;
import com.cyrivan.game.fungal.FungalTerritoryOwnership;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.fungal.TorchBreakerColonyLogic;
import com.cyrivan.game.fungal.colony.FungalColonyBudgetPolicy;
import com.cyrivan.game.fungal.colony.FungalHabitatPolicy;
import com.cyrivan.game.fungal.corpse.FungalCarrionLedger;
import com.cyrivan.game.fungal.corpse.FungalCorpseLifecycle;
import com.cyrivan.registry.GodBlockEntities;
import com.cyrivan.registry.GodBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FungalBiomassBlockEntity extends BlockEntity {
    /**
     * Default handed to GodConfig. The tick runs its spread step only on game ticks that divide
     * evenly by the configured value.
     */
    private static final int SPREAD_INTERVAL_TICKS = 20;
    /**
     * Upper bound for military capacity taken from a territory scan. On load, both military values
     * are clamped to this bound.
     */
    private static final int MAX_CLUSTER_LINK_BLOCKS = 4096;
    /**
     * Period, in ticks, of shouldRefreshMilitaryCapacity. Each core is phase-shifted by its x and
     * z so refreshes do not all fall on the same tick.
     */
    private static final int MILITARY_CAPACITY_REFRESH_INTERVAL_TICKS = 200;
    /**
     * Cap on plain biomass in addBiomass. It also clamps each carrion size count separately and is
     * the limit passed to the whole-carrion storage check.
     */
    private static final int BIOMASS_CAPACITY = 10000;
    /**
     * Core spread radius in blocks. The 24 * 24 literals in the frontier and scan code match this
     * value, and the territory scan is built with twice this radius.
     */
    private static final int COLONY_EXPANSION_RADIUS = 24;
    /**
     * Number of random rays in one core frontier search. It is also the default spread-attempt
     * count and the per-block factor of the default probe budget.
     */
    private static final int CORE_FRONTIER_PROBES = 12;
    /**
     * One lease pool per server, created with 8 slots. Territory scans and corpse route searches
     * draw from the same pool, each acquiring with the colony id. The weak keys let an entry go
     * once its server is no longer referenced.
     */
    private static final Map<MinecraftServer, FungalTerritoryScanSlots> TERRITORY_SLOTS = new WeakHashMap<>();
    /**
     * Spendable growth budget: each successful placement costs one unit. Bodies also use it as
     * their source biomass for carrion.
     */
    private int biomass = 12;
    private int militaryBiomass;
    /**
     * Set only by runTerritoryMaintenance from the counted territory surfaces. A core keeps
     * accepting biomass while military biomass is below this value.
     */
    private int militaryBiomassCapacity;
    /**
     * A positive value means the body is still decomposing. After decomposition, remainsTicks
     * counts the remains phase, and the two initial values are the full lengths used for progress
     * fractions.
     */
    private int decompositionTicks;
    private int initialDecompositionTicks;
    private int remainsTicks;
    private int initialRemainsTicks;
    /**
     * Total biomass a main body can yield to a colony. bodyBiomassReleased counts how much a core
     * has already accepted, and load keeps it within zero and this total.
     */
    private int initialBodyBiomass;
    private int bodyBiomassReleased;
    /**
     * An empty or blank id means the block carries no body source at all.
     */
    private String bodySourceEntityTypeId = "";
    private boolean bodySourceBaby;
    private float bodySourceWidth = 0.6F;
    private float bodySourceHeight = 0.8F;
    private float bodySourceYaw;
    /**
     * Seed derived from position, entity type and the baby flag in setBodySource.
     */
    private long bodyFragmentSeed;
    /**
     * False for secondary body pieces. Linked secondary pieces copy their timers from the anchor
     * and never deliver resources themselves.
     */
    private boolean bodySourceMain = true;
    private Direction bodyAttachment = Direction.DOWN;
    private BlockPos bodyAnchorPos;
    private boolean bodyAnchorLinked;
    private UUID bodyOwnerId;
    /**
     * Set once the body's carrion bundle has been stored in a core, or when there was no biomass
     * left to bundle.
     */
    private boolean carrionContributed;
    private boolean bodyGrowthSprouted;
    /**
     * Player-toggled switch. Core growth, light reports and obstructing-light jobs all require it.
     */
    private boolean expansionMode;
    /**
     * Carrion stock by size class. The sizes weigh 1, 2, 4, 8 and 16 mass units in
     * getCarrionStockMass.
     */
    private int carrionTiny;
    private int carrionSmall;
    private int carrionMedium;
    private int carrionLarge;
    private int carrionHeavy;
    /**
     * Descriptive fragments stored next to the size counts. They are only added or taken in
     * amounts matched to parts actually accepted or consumed.
     */
    private final java.util.List<CyriVanSavedData.FungalCarrionFragment> carrionFragments = new java.util.ArrayList<>();
    /**
     * Accumulates accepted biomass between cycles. Each growth cycle or body progress step copies
     * it into lastBiomassGenerated and zeroes it.
     */
    private int biomassGeneratedThisInterval;
    private int lastBiomassGenerated;
    private int lastBiomassSpent;
    /**
     * Random on construction and replaced by the saved id on load. It also serves as the key for
     * both kinds of scan lease.
     */
    private UUID colonyId = UUID.randomUUID();
    private static final Direction[] HORIZONTAL_FACES = {
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    };
    /**
     * The shelter tier from GodFungalLogic is cached until this game time. Long.MIN_VALUE forces
     * the first lookup.
     */
    private long shelterCacheExpiresAt = Long.MIN_VALUE;
    private int cachedShelterTier;
    /**
     * In-progress territory scan. It is non-null only while this entity holds a territory lease,
     * and territoryCores lists this core first, followed by other cores met during the scan.
     */
    private FungalTerritoryScan territoryScan;
    private java.util.List<BlockPos> territoryCores = java.util.List.of();
    /**
     * Territory surface counting is split into batches of 64, and this cursor resumes the count
     * between calls.
     */
    private int territorySurfaceCursor;
    private int territoryCapacity;
    /**
     * Colony ids of the other cores met in the last finished territory scan.
     */
    private java.util.Set<UUID> connectedCoreIds = java.util.Set.of();
    /**
     * Queue of support positions, each with a game time. Positions are offered with a due time and
     * polled with the current time, and the core growth cycle feeds and drains it.
     */
    private final FungalGrowthFrontier growthFrontier = new FungalGrowthFrontier(256);
    private final FungalObstructingLightSearch obstructingLight = new FungalObstructingLightSearch();
    /**
     * Lights confirmed as sources: placed beside fungus, or taken as a worker's job. They stay
     * tagged, across reloads, until an inspection finds the light gone.
     */
    private final java.util.Set<BlockPos> taggedLights = new java.util.LinkedHashSet<>();
    /**
     * Earliest game time for the next attempt to rediscover a frontier once the queue has run
     * empty.
     */
    private long nextFrontierRepairAt;
    private long nextCoreBudAt;
    /**
     * Bud site picked by reservoir sampling during the last territory scan. coreBudCandidates
     * counts the sites seen so far.
     */
    private BlockPos coreBudSite;
    private int coreBudCandidates;
    /**
     * Non-null while a corpse route search is in progress and holding corpseLease.
     */
    private FungalCorpseRoute corpseRoute;

    /**
     * Light work is offered only in expansion mode, even if the search has a job ready.
     */
    public boolean hasObstructingLightWork() { return expansionMode && obstructingLight.ready(); }
    public FungalObstructingLightSearch.Job obstructingLightJob() { return obstructingLight.job(); }
    public void cancelLightReport(BlockPos pos) { obstructingLight.cancel(pos); }
    public boolean hasLightReport(BlockPos pos) { return obstructingLight.contains(pos); }
    public boolean hasPendingLightReports() { return expansionMode && obstructingLight.pending(); }
    public void claimLightReport(BlockPos pos, long now) { obstructingLight.claim(pos, now); }
    /**
     * Rebuilds a claimed job after it was lost, for example across a reload. Only a successful
     * restore tags the source, and the entity is marked changed only when the tag is new.
     */
    public boolean restoreClaimedLightReport(BlockPos growth, BlockPos source, long now) {
        boolean restored = expansionMode && obstructingLight.restoreClaimed(
            new FungalObstructingLightSearch.Job(growth, source),
            now
        );
        if (restored && taggedLights.add(source.immutable())) setChanged();
        return restored;
    }
    public boolean hasTaggedLight(BlockPos pos) { return taggedLights.contains(pos); }
    /**
     * A light placed against fungus is tagged at once and its search starts from the light itself,
     * lifting any failure cooldown.
     */
    public void reportPlacedLight(ServerLevel level, BlockPos light) {
        // Outside expansion mode a placed light is ignored entirely: it is neither tagged nor
        // searched.
        if (!expansionMode) return;
        taggedLights.add(light.immutable());
        obstructingLight.requestPlacedSource(light, level.getGameTime());
        setChanged();
    }
    /**
     * The job of the running search when the filter accepts it; otherwise the first tagged light
     * that is still a removable light and passes the filter, as a job blocking itself. Null outside
     * expansion mode or when nothing qualifies.
     */
    public FungalObstructingLightSearch.Job obstructingLightJob(ServerLevel level,
            java.util.function.Predicate<FungalObstructingLightSearch.Job> filter) {
        if (!expansionMode) return null;
        FungalObstructingLightSearch.Job job = obstructingLight.job();
        // A job from the search takes priority over tagged lights, as long as the caller's filter
        // accepts it.
        if (job != null && filter.test(job)) return job;
        // The set keeps insertion order, so the oldest tagged light that qualifies is returned
        // first.
        for (BlockPos light : taggedLights) {
            // A tagged light that is no longer removable is skipped but keeps its tag. Only
            // finishLightInspection with lightGone removes a tag.
            if (!TorchBreakerColonyLogic.removableLight(level, light)) continue;
            FungalObstructingLightSearch.Job tagged = new FungalObstructingLightSearch.Job(light, light);
            if (filter.test(tagged)) return tagged;
        }
        return null;
    }
    /**
     * Closes an inspection of source for growth. The report is resolved either way; the source
     * loses its tag only when the light was found gone.
     */
    public void finishLightInspection(BlockPos growth, BlockPos source, boolean lightGone, long now) {
        // A report is keyed by the growth position, so cancelling by growth resolves it whatever
        // the outcome for the source.
        if (growth != null) obstructingLight.cancel(growth);
        if (lightGone && source != null) taggedLights.remove(source);
        setChanged();
    }
    /**
     * A mushroom reported as suppressed starts a search only in expansion mode, and only when
     * artificial light is what blocks its growth.
     */
    public void reportSuppressedMushroom(ServerLevel level, BlockPos mushroom) {
        if (expansionMode && TorchBreakerColonyLogic.artificialLightBlocksGrowth(level, mushroom)) {
            obstructingLight.request(mushroom, level.getGameTime());
        }
    }
    /**
     * Stored and saved, so a budding cooldown survives reloads. runCoreGrowthCycle uses it to
     * space out budding attempts.
     */
    public void deferCoreBudding(long until) {
        nextCoreBudAt = until;
        setChanged();
    }
    /**
     * A cached route from this body to a receiving core, with the body as the first element and
     * the core as the last. It is valid until deliveryPathExpiresAt.
     */
    private java.util.List<BlockPos> deliveryPath = java.util.List.of();
    private long deliveryPathExpiresAt;
    /**
     * After a route search returns an empty path, no new search is scheduled before this time.
     */
    private long nextDeliveryRouteAt;
    private boolean awaitingFinalDelivery;
    /**
     * Number of retries left while waiting for final delivery. The tick counts it down once per
     * 100 ticks and gives up at zero.
     */
    private int finalDeliveryRetries = 240;
    /**
     * Lease keys held in the shared slot pool. Release only frees a slot while the matching field
     * is non-null.
     */
    private UUID territoryLease;
    private UUID corpseLease;

    public FungalBiomassBlockEntity(BlockPos pos, BlockState blockState) {
        super(GodBlockEntities.FUNGAL_BIOMASS.get(), pos, blockState);
        // The anchor starts at the block itself, which means the block is not linked to any other
        // anchor.
        this.bodyAnchorPos = pos;
    }

    private static int spreadIntervalTicks() {
        return GodConfig.fungalSpreadIntervalTicks(SPREAD_INTERVAL_TICKS);
    }

    public static int colonyExpansionRadius() {
        return COLONY_EXPANSION_RADIUS;
    }

    public UUID getColonyId() {
        return colonyId;
    }

    /**
     * Package-private so the work scheduler can read the same configured interval that the tick
     * uses.
     */
    int spreadIntervalTicksForScheduling() {
        return spreadIntervalTicks();
    }

    public void setBiomass(int biomass) {
        // Never lower than 1, so setting the value can never leave a block spent straight away.
        this.biomass = Math.max(1, biomass);
        markUpdated();
    }

    /**
     * Restarts the body lifecycle. Decomposition length is computed from the current source size,
     * and setBodySource later rescales it. If setBodySource runs first instead, it skips rescaling
     * because decompositionTicks is still zero, so either order ends with a length sized to the
     * body.
     */
    public void setBodyBiomass(int biomass) {
        this.biomass = Math.max(1, biomass);
        this.initialBodyBiomass = this.biomass;
        this.bodyBiomassReleased = 0;
        this.carrionContributed = false;
        this.bodyGrowthSprouted = false;
        this.initialDecompositionTicks = FungalCorpseLifecycle.decompositionTicksFor(
            this.biomass,
            this.bodySourceWidth,
            this.bodySourceHeight
        );
        this.decompositionTicks = initialDecompositionTicks;
        this.initialRemainsTicks = 0;
        this.remainsTicks = 0;
        markUpdated();
    }

    public void setBodySource(String entityTypeId, boolean baby, float width, float height) {
        setBodySource(entityTypeId, baby, width, height, 0.0F, true);
    }

    public void setBodySource(String entityTypeId, boolean baby, float width, float height, boolean mainBody) {
        setBodySource(entityTypeId, baby, width, height, 0.0F, mainBody);
    }

    public void setBodySource(String entityTypeId, boolean baby, float width, float height, float yaw, boolean mainBody) {
        // A null id is stored as empty, which later reads as having no body source. Width and
        // height are floored at 0.1.
        this.bodySourceEntityTypeId = entityTypeId == null ? "" : entityTypeId;
        this.bodySourceBaby = baby;
        this.bodySourceWidth = Math.max(0.1F, width);
        this.bodySourceHeight = Math.max(0.1F, height);
        this.bodySourceYaw = yaw;
        // Multiplication binds tighter than xor, so the type hash times 31 is xored with the
        // packed position and then with one of two constants chosen by the baby flag.
        this.bodyFragmentSeed = this.getBlockPos().asLong() ^ (long)this.bodySourceEntityTypeId.hashCode() * 31L ^ (baby ? 1597463007L : -7046029254386353131L);
        this.bodySourceMain = mainBody;
        // Keeps the decomposition fraction already completed when the size changes. The method
        // does nothing before setBodyBiomass has started the timers.
        recalculateBodyDecompositionTicksForSourceSize();
        markUpdated();
    }

    public void setBodyAttachment(Direction attachment) {
        this.bodyAttachment = attachment == null ? Direction.DOWN : attachment;
        markUpdated();
    }

    public Direction getBodyAttachment() {
        return bodyAttachment;
    }

    public void linkToBodyAnchor(BlockPos anchorPos) {
        // A null anchor, or one equal to the block itself, leaves the piece unlinked, and the tick
        // then treats it as independent.
        this.bodyAnchorPos = anchorPos == null ? this.getBlockPos() : anchorPos.immutable();
        this.bodyAnchorLinked = !this.bodyAnchorPos.equals(this.getBlockPos());
        markUpdated();
    }

    public void setBodyOwner(UUID ownerId) {
        this.bodyOwnerId = ownerId;
        markUpdated();
    }

    public boolean isDecomposingBody() {
        // Decomposing and digested remains are separate phases: the remains phase is entered only
        // after decompositionTicks reaches zero in beginRemainsPhase.
        return decompositionTicks > 0;
    }

    public boolean isDigestedRemains() {
        return remainsTicks > 0 && biomass > 0;
    }

    public boolean hasBodySource() {
        return !bodySourceEntityTypeId.isBlank();
    }

    public boolean shouldRenderBodyShell() {
        // The body shell is drawn only for the main piece, and only while it is still decomposing.
        // Remains and secondary pieces do not draw it.
        return bodySourceMain && hasBodySource() && decompositionTicks > 0;
    }

    public String getBodySourceEntityTypeId() {
        return bodySourceEntityTypeId;
    }

    public boolean isBodySourceBaby() {
        return bodySourceBaby;
    }

    public float getBodySourceWidth() {
        return bodySourceWidth;
    }

    public float getBodySourceHeight() {
        return bodySourceHeight;
    }

    public float getBodySourceYaw() {
        return bodySourceYaw;
    }

    public long getBodyFragmentSeed() {
        return bodyFragmentSeed;
    }

    public float getDigestionProgress() {
        // Bodies loaded without a stored full length fall back to the length computed from current
        // biomass and size, so the progress fraction always has a positive denominator.
        int fullDecompositionTicks = initialDecompositionTicks > 0
            ? initialDecompositionTicks
            : FungalCorpseLifecycle.decompositionTicksFor(
                Math.max(1, biomass),
                bodySourceWidth,
                bodySourceHeight
            );
        return FungalCorpseLifecycle.digestionProgress(
            decompositionTicks,
            fullDecompositionTicks,
            remainsTicks,
            initialRemainsTicks
        );
    }

    public int getBiomass() {
        return biomass;
    }

    public boolean isMainCorpseBody() {
        return bodySourceMain;
    }

    public int getRemainingColonyBiomassYield() {
        return FungalCorpseLifecycle.remainingYield(
            bodySourceMain,
            initialBodyBiomass,
            bodyBiomassReleased
        );
    }

    /**
     * Reports 0 once nothing is left to yield. Looking up the connected core can schedule a corpse
     * route search as a side effect when there is no valid cached path.
     */
    public int getSecondsUntilNextBiomassDelivery(ServerLevel level) {
        if (getRemainingColonyBiomassYield() <= 0) return 0;
        ConnectedColonyCore core = findConnectedColonyCore(level, getBlockPos());
        int spreadIntervalTicks = spreadIntervalTicks();
        int progressIntervalTicks = FungalCorpseLifecycle.progressIntervalTicks(
            spreadIntervalTicks,
            GodFungalLogic.isColonySimulationActive(level, getBlockPos())
        );
        return FungalCorpseLifecycle.secondsUntilNextDelivery(
            level.getGameTime(),
            getBlockPos().getX(),
            getBlockPos().getY(),
            getBlockPos().getZ(),
            spreadIntervalTicks,
            progressIntervalTicks,
            digestionProgressMultiplier(level, getBlockPos()),
            decompositionTicks,
            initialDecompositionTicks,
            initialBodyBiomass,
            bodyBiomassReleased,
            bodySourceMain,
            core != null,
            core != null && core.blockEntity().canAcceptBiomass()
        );
    }

    public int getMilitaryBiomass() {
        return militaryBiomass;
    }

    public int getMilitaryBiomassReserveMax() {
        return militaryBiomassCapacity;
    }

    public boolean canAcceptBiomass() {
        // && binds tighter than ||, so the rule is: biomass is below the cap, or this is a colony
        // core with room left in its military reserve.
        return biomass < BIOMASS_CAPACITY
            || getBlockState().is(GodBlocks.FUNGAL_COLONY_CORE.get())
                && militaryBiomass < militaryBiomassCapacity;
    }

    public int getCarrionStockMass() {
        // Weighted mass. For example, 2 tiny, 1 medium and 1 heavy give 2 + 4 + 16 = 22.
        return carrionTiny
            + carrionSmall * 2
            + carrionMedium * 4
            + carrionLarge * 8
            + carrionHeavy * 16;
    }

    /**
     * Each size count is clamped to BIOMASS_CAPACITY, so any surplus is dropped. The return value
     * is the mass actually gained: small at 9999 plus 3 small stores 10000 and returns 2.
     */
    public int addCarrionStock(CyriVanSavedData.FungalCarrionParts parts) {
        if (parts == null || parts.empty()) return 0;
        int previousMass = getCarrionStockMass();
        carrionTiny = clampCarrionStock(carrionTiny + parts.tiny());
        carrionSmall = clampCarrionStock(carrionSmall + parts.small());
        carrionMedium = clampCarrionStock(carrionMedium + parts.medium());
        carrionLarge = clampCarrionStock(carrionLarge + parts.large());
        carrionHeavy = clampCarrionStock(carrionHeavy + parts.heavy());
        int accepted = Math.max(0, getCarrionStockMass() - previousMass);
        if (accepted > 0) markUpdated();
        return accepted;
    }

    public int addCarrionStock(CyriVanSavedData.FungalCarrionBundle bundle) {
        if (bundle == null || bundle.empty()) return 0;
        // The stock is captured before and after the add so that only fragments matching the parts
        // that were really accepted are kept.
        CyriVanSavedData.FungalCarrionParts before = carrionStockParts();
        int accepted = addCarrionStock(bundle.parts());
        CyriVanSavedData.FungalCarrionParts acceptedParts = CyriVanSavedData.subtractCarrionParts(
            carrionStockParts(),
            before
        );
        java.util.List<CyriVanSavedData.FungalCarrionFragment> acceptedFragments =
            CyriVanSavedData.limitCarrionFragments(bundle.fragments(), acceptedParts);
        if (accepted > 0 && !acceptedFragments.isEmpty()) {
            CyriVanSavedData.addCarrionFragments(carrionFragments, acceptedFragments);
            markUpdated();
        }
        return accepted;
    }

    public CyriVanSavedData.FungalCarrionParts consumeCarrionStock(int requiredMass) {
        // Nothing is taken unless the whole request can be covered. The result is then all zeros.
        if (requiredMass <= 0 || getCarrionStockMass() < requiredMass) {
            return new CyriVanSavedData.FungalCarrionParts(0, 0, 0, 0, 0);
        }
        int remaining = requiredMass;
        int tiny = 0;
        int small = 0;
        int medium = 0;
        int large = 0;
        int heavy = 0;
        // Takes units from the smallest size upward, and the last unit taken can overshoot the
        // request. For example, a request of 3 with 1 tiny and 1 medium takes both and consumes
        // mass 5.
        while (remaining > 0 && carrionTiny > 0) {
            carrionTiny--;
            tiny++;
            remaining -= 1;
        }
        while (remaining > 0 && carrionSmall > 0) {
            carrionSmall--;
            small++;
            remaining -= 2;
        }
        while (remaining > 0 && carrionMedium > 0) {
            carrionMedium--;
            medium++;
            remaining -= 4;
        }
        while (remaining > 0 && carrionLarge > 0) {
            carrionLarge--;
            large++;
            remaining -= 8;
        }
        while (remaining > 0 && carrionHeavy > 0) {
            carrionHeavy--;
            heavy++;
            remaining -= 16;
        }
        CyriVanSavedData.FungalCarrionParts consumed = new CyriVanSavedData.FungalCarrionParts(
            tiny,
            small,
            medium,
            large,
            heavy
        );
        markUpdated();
        return consumed;
    }

    public CyriVanSavedData.FungalCarrionBundle consumeCarrionBundle(int requiredMass) {
        // The stock snapshot from before consumption lets describedConsumption decide which
        // fragments the removed parts correspond to.
        CyriVanSavedData.FungalCarrionParts stock = carrionStockParts();
        CyriVanSavedData.FungalCarrionParts parts = consumeCarrionStock(requiredMass);
        if (parts.empty()) {
            return new CyriVanSavedData.FungalCarrionBundle(parts, java.util.List.of());
        }
        CyriVanSavedData.FungalCarrionParts described =
            CyriVanSavedData.describedConsumption(stock, parts, carrionFragments);
        java.util.List<CyriVanSavedData.FungalCarrionFragment> fragments =
            CyriVanSavedData.takeCarrionFragments(carrionFragments, described);
        return new CyriVanSavedData.FungalCarrionBundle(parts, fragments);
    }

    private CyriVanSavedData.FungalCarrionParts carrionStockParts() {
        return new CyriVanSavedData.FungalCarrionParts(
            carrionTiny,
            carrionSmall,
            carrionMedium,
            carrionLarge,
            carrionHeavy
        );
    }

    public boolean consumeBiomass(int amount) {
        // A request of zero or less succeeds without any change. A shortfall fails and leaves
        // biomass untouched.
        if (amount <= 0) return true;
        if (biomass < amount) return false;
        biomass -= amount;
        markUpdated();
        return true;
    }

    public boolean consumeMilitaryBiomass(int amount) {
        if (amount <= 0) return true;
        if (militaryBiomass < amount) return false;
        militaryBiomass -= amount;
        markUpdated();
        return true;
    }

    /**
     * Splits the amount through the same budget policy as a core's addBiomass, but it does not
     * count toward the biomass generated this interval.
     */
    public int addMilitaryBiomass(int amount) {
        if (amount <= 0) return 0;
        var budget = FungalColonyBudgetPolicy.add(
            biomass,
            militaryBiomass,
            militaryBiomassCapacity,
            amount,
            BIOMASS_CAPACITY
        );
        biomass = budget.biomass();
        militaryBiomass = budget.militaryBiomass();
        if (budget.accepted() > 0) markUpdated();
        return budget.accepted();
    }

    public boolean tryReabsorbSoldier(int militaryCost, CyriVanSavedData.FungalCarrionBundle body) {
        // Only a core accepts a returning soldier, and only when the whole carrion body fits, so a
        // body is never stored partially. The military cost is added even if the reserve takes
        // less of it.
        if (!getBlockState().is(GodBlocks.FUNGAL_COLONY_CORE.get())
            || militaryCost < 0
            || body == null
            || !canAcceptWholeCarrion(body.parts())) return false;
        addMilitaryBiomass(militaryCost);
        addCarrionStock(body);
        return true;
    }

    public int consumeCarrionRemains(int amount) {
        // Only digested remains can be eaten. The amount is capped at what is left, for example 10
        // requested from 4 takes 4.
        if (!isDigestedRemains() || amount <= 0) return 0;
        int consumed = Math.min(amount, biomass);
        biomass -= consumed;
        markUpdated();
        return consumed;
    }

    public boolean isExpansionMode() {
        return expansionMode;
    }

    public int getLastBiomassGenerated() {
        return lastBiomassGenerated;
    }

    public int getLastBiomassSpent() {
        return lastBiomassSpent;
    }

    public void toggleExpansionMode() {
        expansionMode = !expansionMode;
        markUpdated();
    }

    public int addBiomass(int amount) {
        if (amount <= 0) return 0;
        // A core lets the budget policy divide incoming biomass between its stock and its military
        // reserve, within both caps.
        if (getBlockState().is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
            var budget = FungalColonyBudgetPolicy.add(
                biomass,
                militaryBiomass,
                militaryBiomassCapacity,
                amount,
                BIOMASS_CAPACITY
            );
            biomass = budget.biomass();
            militaryBiomass = budget.militaryBiomass();
            if (budget.accepted() > 0) {
                biomassGeneratedThisInterval += budget.accepted();
                markUpdated();
            }
            return budget.accepted();
        }
        int previous = biomass;
        // Other blocks simply clamp at the cap. For example, 9995 plus 10 becomes 10000 and
        // reports 5 accepted.
        biomass = Math.min(BIOMASS_CAPACITY, biomass + amount);
        int accepted = Math.max(0, biomass - previous);
        if (accepted > 0) {
            biomassGeneratedThisInterval += accepted;
            markUpdated();
        }
        return accepted;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FungalBiomassBlockEntity blockEntityInstance) {
        // All logic is server-side. On the client the block entity only mirrors synced data.
        if (!(level instanceof ServerLevel serverLevel)) return;
        boolean colonyCore = state.is(GodBlocks.FUNGAL_COLONY_CORE.get());
        // Sunlight is checked before any other work, including core work, and the tick does
        // nothing else while the block is exposed.
        if (GodFungalLogic.isInDestructiveSunlight(serverLevel, pos)) {
            weatherFromSunlight(serverLevel, pos, blockEntityInstance, colonyCore);
            return;
        }
        // Cores do no work inline: they register as loaded and schedule their territory, growth
        // and route work through FungalColonyWork.
        if (colonyCore) {
            FungalColonyCoreIndex.markLoaded(serverLevel, pos);
            FungalColonyWork.schedule(serverLevel, pos, blockEntityInstance);
            return;
        }
        if (!colonyCore
            && (blockEntityInstance.isDecomposingBody() || blockEntityInstance.isDigestedRemains())
            && !state.canSurvive(serverLevel, pos)) {
            // A body or its remains that lost its support is removed without delivering anything.
            serverLevel.removeBlock(pos, false);
            return;
        }
        // Waiting bodies only retry delivery and do not advance their lifecycle.
        if (!colonyCore && blockEntityInstance.awaitingFinalDelivery) {
            // Adding the packed position staggers retries, so each body retries once every 100
            // ticks on its own phase.
            if (Math.floorMod(serverLevel.getGameTime() + pos.asLong(), 100L) == 0L) {
                blockEntityInstance.disperseBodyResourcesToTouchingCore(serverLevel, pos, true);
                blockEntityInstance.tryContributeCarrionStock(serverLevel, pos);
                blockEntityInstance.finalDeliveryRetries = FungalCorpseLifecycle
                    .remainingDeliveryRetries(blockEntityInstance.finalDeliveryRetries);
                blockEntityInstance.setChanged();
                // The body clears once delivery is complete, or when the retry count has run out.
                if (FungalCorpseLifecycle.canFinishDelivery(
                    blockEntityInstance.bodySourceMain,
                    blockEntityInstance.initialBodyBiomass,
                    blockEntityInstance.bodyBiomassReleased,
                    blockEntityInstance.carrionContributed
                ) || blockEntityInstance.finalDeliveryRetries == 0) {
                    GodFungalLogic.clearSpentFungalBody(serverLevel, pos);
                }
            }
            return;
        }
        int spreadInterval = spreadIntervalTicks();
        long gameTime = serverLevel.getGameTime();
        // Spread work runs only on ticks that are a multiple of the interval. Active bodies can
        // also wake on the separate slow progress schedule.
        boolean spreadDue = gameTime % spreadInterval == 0L;
        boolean activeBody = blockEntityInstance.decompositionTicks > 0
            || blockEntityInstance.remainsTicks > 0;
        boolean slowBodyProgressDue = activeBody
            && FungalCorpseLifecycle.shouldProgressAtTick(gameTime, spreadInterval, false);
        if (!spreadDue && !slowBodyProgressDue) return;
        // A linked secondary piece only mirrors its anchor, and only on spread ticks. All other
        // logic is left to the main piece.
        if (!blockEntityInstance.bodySourceMain && blockEntityInstance.bodyAnchorLinked) {
            if (spreadDue) {
                blockEntityInstance.followBodyAnchor(serverLevel, pos);
            }
            return;
        }
        // Part of the biomass is released on the spread ticks that the lifecycle picks for this
        // position, and this happens before the progress-rate check below.
        if (activeBody
            && spreadDue
            && FungalCorpseLifecycle.shouldReleaseAtTick(gameTime, pos.getX(), pos.getY(), pos.getZ(), spreadInterval)) {
            blockEntityInstance.disperseBodyResourcesToTouchingCore(serverLevel, pos, false);
        }
        // The colony simulation state is looked up only for active bodies. For anything else the
        // progress interval falls back to the inactive rate.
        boolean simulationActive = activeBody && GodFungalLogic.isColonySimulationActive(serverLevel, pos);
        int bodyProgressIntervalTicks = FungalCorpseLifecycle.progressIntervalTicks(
            spreadInterval,
            simulationActive
        );
        // An active body returns early on ticks where its current rate allows no progress.
        if (activeBody
            && !FungalCorpseLifecycle.shouldProgressAtTick(
                gameTime,
                spreadInterval,
                simulationActive
            )) {
            return;
        }
        // The ticks to advance are the progress interval multiplied by the shelter factor. For
        // example, an interval of 20 and a factor of 2 advance the counters by 40.
        int lifecycleProgressTicks = bodyProgressIntervalTicks
            * blockEntityInstance.digestionProgressMultiplier(serverLevel, pos);
        // Rolls the generation statistics once per progress step. lastBiomassSpent restarts at
        // zero and is set again only by the spread loop.
        blockEntityInstance.lastBiomassGenerated = blockEntityInstance.biomassGeneratedThisInterval;
        blockEntityInstance.biomassGeneratedThisInterval = 0;
        blockEntityInstance.lastBiomassSpent = 0;
        // Decomposition phase. The lifecycle result either starts the remains phase, finishes the
        // body in place, or just records the new counters.
        if (!colonyCore && blockEntityInstance.decompositionTicks > 0) {
            FungalCorpseLifecycle.TickResult result = FungalCorpseLifecycle.advance(
                blockEntityInstance.decompositionTicks,
                blockEntityInstance.remainsTicks,
                lifecycleProgressTicks,
                blockEntityInstance.bodySourceMain,
                blockEntityInstance.biomass,
                FungalCorpseLifecycle.configuredRemainsTicks()
            );
            blockEntityInstance.decompositionTicks = result.decompositionTicks();
            blockEntityInstance.remainsTicks = result.remainsTicks();
            if (result.transition() == FungalCorpseLifecycle.Transition.BEGIN_REMAINS) {
                blockEntityInstance.beginRemainsPhase(serverLevel, pos);
            } else if (result.transition() == FungalCorpseLifecycle.Transition.FINISH_FOOTPRINT) {
                GodFungalLogic.finishBodyDigestion(serverLevel, pos, blockEntityInstance.biomass);
                GodFungalLogic.clearSpentFungalBody(serverLevel, pos);
            } else {
                blockEntityInstance.markUpdated();
            }
            return;
        }
        // Remains phase. Full digestion is checked only on the release ticks for this position,
        // and only once the body is fully delivered does it clear and return.
        if (!colonyCore && blockEntityInstance.remainsTicks > 0) {
            if (FungalCorpseLifecycle.shouldReleaseAtTick(
                gameTime,
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                bodyProgressIntervalTicks
            ) && blockEntityInstance.clearFullyDigestedBody(serverLevel, pos)) {
                return;
            }
            // Sprouting is retried on every progress step until it succeeds once. The flag is
            // saved, so a success is not repeated after a reload.
            if (blockEntityInstance.bodySourceMain && !blockEntityInstance.bodyGrowthSprouted) {
                blockEntityInstance.bodyGrowthSprouted =
                    GodFungalLogic.sproutDigestedCorpseGrowth(
                        serverLevel,
                        pos,
                        blockEntityInstance.biomass
                    );
                blockEntityInstance.markUpdated();
            }
            FungalCorpseLifecycle.TickResult result = FungalCorpseLifecycle.advance(
                blockEntityInstance.decompositionTicks,
                blockEntityInstance.remainsTicks,
                lifecycleProgressTicks,
                blockEntityInstance.bodySourceMain,
                blockEntityInstance.biomass,
                FungalCorpseLifecycle.configuredRemainsTicks()
            );
            blockEntityInstance.decompositionTicks = result.decompositionTicks();
            blockEntityInstance.remainsTicks = result.remainsTicks();
            // When the remains run out, everything is delivered one last time. If delivery is
            // still incomplete, the body holds at one remains tick and enters the waiting state
            // with 240 retries.
            if (result.transition() == FungalCorpseLifecycle.Transition.FINISH_REMAINS) {
                blockEntityInstance.disperseBodyResourcesToTouchingCore(serverLevel, pos, true);
                blockEntityInstance.tryContributeCarrionStock(serverLevel, pos);
                if (FungalCorpseLifecycle.canFinishDelivery(
                    blockEntityInstance.bodySourceMain,
                    blockEntityInstance.initialBodyBiomass,
                    blockEntityInstance.bodyBiomassReleased,
                    blockEntityInstance.carrionContributed
                )) {
                    GodFungalLogic.clearSpentFungalBody(serverLevel, pos);
                } else {
                    blockEntityInstance.remainsTicks = 1;
                    blockEntityInstance.awaitingFinalDelivery = true;
                    blockEntityInstance.finalDeliveryRetries = 240;
                    blockEntityInstance.markUpdated();
                }
            } else {
                blockEntityInstance.markUpdated();
            }
            return;
        }
        // A body with no active counters left is spent and gets cleared instead of spreading.
        if (!colonyCore && blockEntityInstance.hasBodySource()) {
            GodFungalLogic.clearSpentFungalBody(serverLevel, pos);
            return;
        }
        if (colonyCore && !blockEntityInstance.expansionMode) return;
        if (colonyCore && !GodFungalLogic.isColonySimulationActive(serverLevel, pos)) return;
        // A plain patch with no biomass is replaced by its spent form.
        if (blockEntityInstance.biomass <= 0) {
            if (!colonyCore) {
                GodFungalLogic.replaceSpentFungalBiomass(serverLevel, pos);
            }
            return;
        }

        int radius = colonyCore
            ? COLONY_EXPANSION_RADIUS
            : blockEntityInstance.biomass >= 160 ? 5 : blockEntityInstance.biomass >= 96 ? 4 : blockEntityInstance.biomass >= 48 ? 3 : blockEntityInstance.biomass >= 18 ? 2 : 1;
        int placed = 0;
        RandomSource random = serverLevel.random;
        int attempts = colonyCore
            ? GodConfig.fungalCoreSpreadAttempts(CORE_FRONTIER_PROBES)
            : GodConfig.fungalBodySpreadAttempts(8);
        // Each successful placement costs one unit, and the loop stops early once biomass hits
        // zero.
        for (int attempt = 0; attempt < attempts && blockEntityInstance.biomass > 0; attempt++) {
            SpreadCandidate candidate = chooseSpreadCandidate(serverLevel, pos, random, radius, colonyCore);
            if (candidate == null) continue;
            boolean spread = candidate.mulch()
                ? tryPlaceMulch(serverLevel, candidate.pos(), candidate.face())
                : GodFungalLogic.tryInfectTerrain(serverLevel, candidate.pos());
            if (!spread) continue;
            blockEntityInstance.biomass--;
            placed++;
        }
        blockEntityInstance.lastBiomassSpent = placed;
        // A patch that placed nothing still loses one unit, so a blocked patch runs out and is
        // replaced.
        if (placed == 0 && !colonyCore) blockEntityInstance.biomass = Math.max(0, blockEntityInstance.biomass - 1);
        blockEntityInstance.markUpdated();
        if (blockEntityInstance.biomass <= 0 && !colonyCore) {
            GodFungalLogic.replaceSpentFungalBiomass(serverLevel, pos);
        }
    }

    private static boolean weatherFromSunlight(
        ServerLevel level,
        BlockPos pos,
        FungalBiomassBlockEntity blockEntity,
        boolean colonyCore
    ) {
        // The position-staggered phase means each exposed block weathers once every 100 ticks.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 100L) != 0L) return false;
        // Damage is paid from biomass first, then, for cores only, from the military reserve, and
        // then from one unit of carrion mass.
        boolean consumed = blockEntity.consumeBiomass(1);
        if (!consumed && colonyCore) {
            consumed = blockEntity.consumeMilitaryBiomass(1);
        }
        if (!consumed && colonyCore && blockEntity.getCarrionStockMass() > 0) {
            consumed = !blockEntity.consumeCarrionBundle(1).empty();
        }
        level.sendParticles(
            ParticleTypes.SMOKE,
            pos.getX() + 0.5D,
            pos.getY() + 0.55D,
            pos.getZ() + 0.5D,
            4,
            0.26D,
            0.18D,
            0.26D,
            0.012D
        );
        // Smoke is shown every time. The block is removed only when nothing could pay, and true
        // reports that removal.
        if (consumed) return false;
        level.removeBlock(pos, false);
        return true;
    }

    private int digestionProgressMultiplier(ServerLevel level, BlockPos pos) {
        long gameTime = level.getGameTime();
        // The shelter tier is looked up again once the cache expires. The next expiry lands 200 to
        // 239 ticks later, depending on position, which spreads lookups across blocks.
        if (gameTime >= shelterCacheExpiresAt) {
            cachedShelterTier = GodFungalLogic.fungalShelterTier(level, pos);
            shelterCacheExpiresAt =
                gameTime + 200L + Math.floorMod(pos.asLong(), 40L);
        }
        return FungalHabitatPolicy.digestionProgressMultiplier(cachedShelterTier);
    }

    private void followBodyAnchor(ServerLevel level, BlockPos pos) {
        // A secondary piece removes itself when its anchor is missing, is itself, or is no longer
        // a main body with a source.
        if (bodyAnchorPos == null
            || bodyAnchorPos.equals(pos)
            || !(level.getBlockEntity(bodyAnchorPos)
                instanceof FungalBiomassBlockEntity anchor)
            || !anchor.bodySourceMain
            || !anchor.hasBodySource()) {
            level.removeBlock(pos, false);
            return;
        }
        // Differences are detected before copying, so clients get an update only when a mirrored
        // value actually changed.
        boolean changed = this.decompositionTicks != anchor.decompositionTicks
            || this.initialDecompositionTicks != anchor.initialDecompositionTicks
            || this.remainsTicks != anchor.remainsTicks
            || this.initialRemainsTicks != anchor.initialRemainsTicks
            || this.bodySourceYaw != anchor.bodySourceYaw
            || this.bodyAttachment != anchor.bodyAttachment;
        this.decompositionTicks = anchor.decompositionTicks;
        this.initialDecompositionTicks = anchor.initialDecompositionTicks;
        this.remainsTicks = anchor.remainsTicks;
        this.initialRemainsTicks = anchor.initialRemainsTicks;
        this.bodySourceYaw = anchor.bodySourceYaw;
        this.bodyAttachment = anchor.bodyAttachment;
        if (changed) markUpdated();
    }

    /**
     * Runs one incremental slice of the territory scan and returns true once a full pass is
     * finished or the simulation is inactive. It returns false while work remains, including when
     * no lease slot is free.
     */
    boolean runTerritoryMaintenance(ServerLevel level, BlockPos corePos) {
        if (!GodFungalLogic.isColonySimulationActive(level, corePos)) {
            releaseTerritoryScan(level);
            return true;
        }
        if (territoryScan == null) {
            // Without a free slot the scan does not start, and the caller retries later.
            if (!TERRITORY_SLOTS.computeIfAbsent(
                level.getServer(),
                ignored -> new FungalTerritoryScanSlots(8)
            ).acquire(colonyId)) return false;
            territoryLease = colonyId;
            // This core is always the first entry, followed by other cores found during the scan,
            // for the ownership vote.
            territoryCores = new ArrayList<>();
            territoryCores.add(corePos.immutable());
            territorySurfaceCursor = 0;
            territoryCapacity = 0;
            coreBudSite = null;
            coreBudCandidates = 0;
            territoryScan = new FungalTerritoryScan(
                corePos,
                COLONY_EXPANSION_RADIUS * 2,
                56 * 16 * 32
            );
        }
        // Visits up to 64 cells per call. The callback returns null for cells that are not part of
        // the territory.
        boolean complete = territoryScan.advance(
            64,
            current -> {
                if (!level.isLoaded(current)) return null;
                BlockState state = level.getBlockState(current);
                if (!GodFungalLogic.isFungalTerrainBlock(state)) return null;
                // Every fungal cell the scan visits also feeds its non-fungal neighbours into the
                // growth frontier.
                rememberGrowthAround(level, corePos, current);
                // Another core's cell is not counted as territory or surface. Its colony id is
                // reported so the scan can collect adjacent cores.
                if (!current.equals(corePos)
                    && state.is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
                    BlockEntity existing = level.getBlockEntity(current);
                    if (existing instanceof FungalBiomassBlockEntity other) {
                        territoryCores.add(current.immutable());
                        return new FungalTerritoryScan.Cell(
                            false,
                            false,
                            other.getColonyId()
                        );
                    }
                    return null;
                }
                boolean surfaceFound = false;
                if (!current.equals(corePos)
                    && current.distSqr(corePos) <= (24D * 24D)) {
                    for (Direction face : Direction.values()) {
                        BlockPos neighbor = current.relative(face);
                        if (!level.isLoaded(neighbor)) continue;
                        BlockState beside = level.getBlockState(neighbor);
                        surfaceFound |= beside.canBeReplaced()
                            || beside.is(GodBlocks.FUNGAL_MULCH.get())
                            || beside.is(GodBlocks.FUNGAL_VEINS.get());
                    }
                    // Picks the bud site by reservoir sampling among surface cells 16 to 24 blocks
                    // away. The nth candidate replaces the site with probability 1 in n, so each
                    // is equally likely in the end: the third has a 1 in 3 chance.
                    if (surfaceFound && current.distSqr(corePos) >= (16D * 16D)) {
                        int chance = ++coreBudCandidates;
                        if (level.random.nextInt(chance) == 0) {
                            coreBudSite = current.immutable();
                        }
                    }
                }
                return new FungalTerritoryScan.Cell(
                    true,
                    surfaceFound,
                    null
                );
            }
        );
        if (!complete) return false;
        // Surfaces are counted in batches of 64, and each one adds capacity only when this core
        // owns it among all cores found.
        int end = Math.min(
            territoryScan.surfaces(),
            territorySurfaceCursor + 64
        );
        while (territorySurfaceCursor < end) {
            BlockPos surface = territoryScan.surfaceAt(territorySurfaceCursor++);
            if (corePos.equals(FungalTerritoryOwnership
                .owner(surface, territoryCores, COLONY_EXPANSION_RADIUS))) {
                territoryCapacity++;
            }
        }
        if (territorySurfaceCursor < territoryScan.surfaces()) return false;
        // Capacity equals the surfaces this core owns, capped at 4096. For example, 5000 owned
        // surfaces give 4096.
        int calculatedCapacity =
            Math.min(MAX_CLUSTER_LINK_BLOCKS, territoryCapacity);
        // Adjacent core ids are read before release, because releasing clears the scan.
        connectedCoreIds = territoryScan.adjacentCores();
        releaseTerritoryScan(level);
        var budget = FungalColonyBudgetPolicy.rebalance(
            biomass,
            militaryBiomass,
            calculatedCapacity,
            BIOMASS_CAPACITY
        );
        // If neither capacity nor the rebalanced budget changed, no update is sent.
        if (calculatedCapacity == militaryBiomassCapacity
            && budget.biomass() == biomass
            && budget.militaryBiomass() == militaryBiomass) return true;
        militaryBiomassCapacity = calculatedCapacity;
        biomass = budget.biomass();
        militaryBiomass = budget.militaryBiomass();
        markUpdated();
        return true;
    }

    public java.util.Set<UUID> getConnectedCoreIds() {
        return connectedCoreIds;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Loaded cores re-register with the core index on the server.
        if (level instanceof ServerLevel serverLevel
            && getBlockState().is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
            FungalColonyCoreIndex.markLoaded(serverLevel, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Removal drops the core from the index and returns any leases it held, so the shared
        // slots do not stay occupied.
        if (level instanceof ServerLevel serverLevel) {
            FungalColonyCoreIndex.remove(serverLevel, worldPosition);
            releaseTerritoryScan(serverLevel);
        }
        territoryScan = null;
        territoryCores = java.util.List.of();
        connectedCoreIds = java.util.Set.of();
        growthFrontier.clear();
        obstructingLight.clear();
        releaseCorpseRoute(level instanceof ServerLevel serverLevel ? serverLevel : null);
        deliveryPath = java.util.List.of();
        nextFrontierRepairAt = 0L;
        super.setRemoved();
    }

    /**
     * Frees the slot only when this entity holds a territory lease. The scan state is cleared in
     * every case.
     */
    private void releaseTerritoryScan(ServerLevel level) {
        var slots = TERRITORY_SLOTS.get(level.getServer());
        if (slots != null && territoryLease != null
        ) slots.release(territoryLease);
        territoryLease = null;
        territoryScan = null;
        territoryCores = java.util.List.of();
    }

    void runCoreGrowthCycle(ServerLevel level, BlockPos corePos) {
        // Rolls the generation statistics at the start of each core cycle.
        lastBiomassGenerated = biomassGeneratedThisInterval;
        biomassGeneratedThisInterval = 0;
        lastBiomassSpent = 0;
        // Pending light reports are dropped whenever growth is switched off or the simulation is
        // inactive.
        if (!expansionMode || !GodFungalLogic.isColonySimulationActive(level, corePos)) {
            obstructingLight.clear();
            return;
        }
        // With no biomass left, light reports still advance, but nothing is placed.
        if (biomass <= 0) {
            advanceLightReports(level);
            return;
        }
        int placed = 0;
        RandomSource random = level.random;
        long now = level.getGameTime();
        // Budding needs a site from the last scan, at least 24 biomass and an expired cooldown.
        // The cooldown is set 1200 ticks ahead before the attempt, whatever the attempt's outcome.
        if (coreBudSite != null
            && biomass >= 24
            && now >= nextCoreBudAt
        ) {
            deferCoreBudding(now + 1_200L);
            GodFungalLogic.tryBudColonyCore(
                level,
                corePos,
                coreBudSite,
                this
            );
        }
        // The core's own neighbours are always offered again, so an empty frontier can restart
        // beside the core.
        rememberGrowthAround(level, corePos, corePos);
        int attempts = GodConfig.fungalCoreSpreadAttempts(CORE_FRONTIER_PROBES);
        int placementLimit = GodConfig.fungalCoreSpreadPlacements(1);
        // In fungal darkness the placement limit doubles, capped at 16. For example, a limit of 1
        // becomes 2, and 10 becomes 16.
        if (GodFungalLogic.isInFungalDarkness(level, corePos)) {
            placementLimit = Math.min(
                16,
                placementLimit * 2
            );
        }
        for (
            int attempt = 0;
            attempt < attempts
                && biomass > 0
                && placed < placementLimit;
            attempt++
        ) {
            BlockPos support = growthFrontier.poll(now);
            // Stops when no queued position is due yet. Failed probes still use up attempts.
            if (support == null) break;
            if (!level.isLoaded(support)) {
                // Unloaded supports are put back for 200 ticks instead of being dropped.
                growthFrontier.offer(support, now + 200L);
                continue;
            }
            SpreadCandidate candidate = cachedFrontierCandidate(
                level,
                corePos,
                support,
                random
            );
            if (candidate == null) continue;
            boolean spread = candidate.mulch()
                ? tryPlaceMulch(level, candidate.pos(), candidate.face())
                : GodFungalLogic.tryInfectTerrain(level, candidate.pos());
            if (spread) {
                biomass--;
                placed++;
                // After a success, neighbours of both the support and the new growth join the
                // frontier. The support itself comes back on the next tick so its other faces can
                // grow.
                rememberGrowthAround(level, corePos, candidate.pos());
                rememberGrowthAround(
                    level,
                    corePos,
                    candidate.pos().relative(candidate.face())
                );
                growthFrontier.offer(candidate.pos(), now + 1L);
            } else {
                // A support that failed is retried after a 200-tick back-off.
                growthFrontier.offer(candidate.pos(), now + 200L);
            }
        }
        // When the queue is empty, a single core search with a budget of 24 probes is allowed, at
        // most once every 200 ticks.
        if (growthFrontier.size() == 0 && now >= nextFrontierRepairAt) {
            nextFrontierRepairAt = now + 200L;
            SpreadCandidate discovered = chooseCoreFrontierCandidate(
                level,
                corePos,
                random,
                COLONY_EXPANSION_RADIUS,
                new FungalFrontierBudget(COLONY_EXPANSION_RADIUS)
            );
            if (discovered != null) {
                growthFrontier.offer(discovered.pos(), now + 1L);
            }
        }
        lastBiomassSpent = placed;
        advanceLightReports(level);
        markUpdated();
    }

    private void advanceLightReports(ServerLevel level) {
        long now = level.getGameTime();
        // Gives the light search its loaded check, block light level, dominant removable light and
        // blocking test as functions of the level.
        obstructingLight.advance(
            now,
            level::isLoaded,
            pos -> level.getBrightness(LightLayer.BLOCK, pos),
            pos -> TorchBreakerColonyLogic.dominantRemovableLight(level, pos),
            pos -> TorchBreakerColonyLogic.artificialLightBlocksGrowth(level, pos)
        );
    }

    private void rememberGrowthAround(
        ServerLevel level,
        BlockPos corePos,
        BlockPos source
    ) {
        for (Direction face : Direction.values()) {
            BlockPos support = source.relative(face);
            // Only non-fungal, loaded neighbours within 24 blocks of the core are queued, due at
            // once.
            if (support.distSqr(corePos) > (24D * 24D)
                || !level.isLoaded(support)
                || GodFungalLogic.isFungalTerrainBlock(
                    level.getBlockState(support)
                )
            ) continue;
            growthFrontier.offer(support, level.getGameTime());
        }
    }

    private SpreadCandidate cachedFrontierCandidate(
        ServerLevel level,
        BlockPos corePos,
        BlockPos support,
        RandomSource random
    ) {
        // Supports beyond the core radius are never grown from.
        if (support.distSqr(corePos) > (24D * 24D)) return null;
        SpreadCandidate best = null;
        int validFaces = 0;
        boolean lightBlocked = false;
        for (Direction face : Direction.values()) {
            if (!canPlaceMulch(level, support, face)
                || !touchesFungalFrontier(level, support, face)
            ) continue;
            BlockPos growth = support.relative(face);
            // Faces blocked by light are not counted. Artificial light additionally opens a search
            // for the source of the blocking light.
            if (TorchBreakerColonyLogic.growthBlockedByLight(level, growth)) {
                if (TorchBreakerColonyLogic.artificialLightBlocksGrowth(level, growth)) {
                    obstructingLight.request(growth, level.getGameTime());
                }
                lightBlocked = true;
                continue;
            }
            validFaces++;
            // Reservoir choice among the valid faces, so each has an equal chance. The second
            // valid face replaces the first with probability 1 in 2.
            if (random.nextInt(validFaces) == 0) {
                best = new SpreadCandidate(support.immutable(), face, true);
            }
        }
        // A support whose only faces were blocked by light is retried after 100 ticks instead of
        // being dropped.
        if (best == null && lightBlocked) {
            growthFrontier.offer(support, level.getGameTime() + 100L);
        }
        return best;
    }

    private void disperseBodyResourcesToTouchingCore(
        ServerLevel level,
        BlockPos pos,
        boolean complete
    ) {
        // Only the main body with a source delivers biomass. Secondary pieces get nothing through
        // this path.
        if (!bodySourceMain || !hasBodySource()) return;
        int requestedBiomass = FungalCorpseLifecycle.requestedTransfer(
            bodySourceMain,
            initialBodyBiomass,
            bodyBiomassReleased,
            decompositionTicks,
            initialDecompositionTicks,
            complete
        );
        if (requestedBiomass <= 0) return;
        ConnectedColonyCore core = findConnectedColonyCore(level, pos);
        if (core == null) return;
        if (requestedBiomass > 0) {
            // A core may accept less than requested. recordAcceptedTransfer works out how much is
            // credited as released, and the carrier visual shows only that credited amount.
            int transferred = core.blockEntity().addBiomass(requestedBiomass);
            if (transferred > 0) {
                int previouslyReleased = bodyBiomassReleased;
                bodyBiomassReleased = FungalCorpseLifecycle.recordAcceptedTransfer(
                    initialBodyBiomass,
                    bodyBiomassReleased,
                    requestedBiomass,
                    transferred
                );
                int credited = bodyBiomassReleased - previouslyReleased;
                if (credited > 0) {
                    GodFungalLogic.sendBiomassCarrierVisual(
                        level,
                        Vec3.atCenterOf(pos),
                        Vec3.atCenterOf(core.pos()),
                        credited
                    );
                }
            }
        }
        markUpdated();
    }

    private void beginRemainsPhase(ServerLevel level, BlockPos pos) {
        // Moves the remaining ticks from decomposition to the remains counter. The remains length
        // is at least 1, so the body is counted as remains immediately.
        decompositionTicks = 0;
        initialRemainsTicks = Math.max(1, remainsTicks);
        remainsTicks = initialRemainsTicks;
        // At least one biomass is kept, because isDigestedRemains also requires positive biomass.
        biomass = Math.max(1, biomass);
        GodFungalLogic.tryInfectTerrain(level, pos.below());
        bodyGrowthSprouted = GodFungalLogic.sproutDigestedCorpseGrowth(
            level,
            pos,
            biomass
        );
        markUpdated();
        // A body whose remains are already fully delivered clears at once instead of waiting for
        // the next tick.
        clearFullyDigestedBody(level, pos);
    }

    private boolean clearFullyDigestedBody(ServerLevel level, BlockPos pos) {
        // Only a main body whose decomposition has finished can clear. It first tries to deliver
        // everything left, then clears only if delivery is complete.
        if (decompositionTicks > 0 || !bodySourceMain) return false;
        disperseBodyResourcesToTouchingCore(level, pos, true);
        tryContributeCarrionStock(level, pos);
        if (!FungalCorpseLifecycle.canFinishDelivery(
            bodySourceMain,
            initialBodyBiomass,
            bodyBiomassReleased,
            carrionContributed
        )) return false;
        GodFungalLogic.clearSpentFungalBody(level, pos);
        return true;
    }

    private void tryContributeCarrionStock(ServerLevel level, BlockPos pos) {
        if (!bodySourceMain || carrionContributed || !hasBodySource()) {
            return;
        }
        int sourceBiomass = biomass;
        // A body with no biomass left counts as contributed, so final delivery is not blocked
        // forever.
        if (sourceBiomass <= 0) {
            carrionContributed = true;
            markUpdated();
            return;
        }
        ConnectedColonyCore core = findConnectedColonyCore(level, pos);
        if (core == null) return;
        CyriVanSavedData.FungalCarrionBundle bundle =
            FungalCarrionLedger.bundleFromBody(
                bodySourceEntityTypeId,
                bodySourceBaby,
                bodySourceWidth,
                bodySourceHeight,
                sourceBiomass
            );
        // The bundle is stored all at once or not at all. The visual is a third of the source
        // biomass, at least 1: 10 shows 3, and 2 shows 1.
        if (core.blockEntity().canAcceptWholeCarrion(bundle.parts())
            && core.blockEntity().addCarrionStock(bundle) > 0
        ) {
            carrionContributed = true;
            markUpdated();
            GodFungalLogic.sendBiomassCarrierVisual(
                level,
                Vec3.atCenterOf(pos),
                Vec3.atCenterOf(core.pos()),
                Math.max(1, sourceBiomass / 3)
            );
        }
    }

    private void recalculateBodyDecompositionTicksForSourceSize() {
        // Rescales only while decomposition is running. The remaining ticks keep their fraction of
        // the new full length.
        if (this.decompositionTicks <= 0 || this.initialDecompositionTicks <= 0) return;
        int recalculated = FungalCorpseLifecycle.decompositionTicksFor(
            Math.max(1, biomass),
            bodySourceWidth,
            bodySourceHeight
        );
        this.decompositionTicks = FungalCorpseLifecycle.rescaleRemainingTicks(
            decompositionTicks,
            initialDecompositionTicks,
            recalculated
        );
        this.initialDecompositionTicks = recalculated;
    }

    private ConnectedColonyCore findConnectedColonyCore(ServerLevel level, BlockPos pos) {
        long now = level.getGameTime();
        // A cached path is used for up to 100 ticks, but it is checked again on every call: it
        // must start at this block, every step must stay walkable, and the receiver must still be
        // a ready core.
        if (!deliveryPath.isEmpty() && now < deliveryPathExpiresAt) {
            boolean valid = deliveryPath.getFirst().equals(pos)
                && FungalCorpseRoute.validPath(deliveryPath, step -> corpseCell(level, step),
                    (from, to) -> FungalCarrierGround.canStep(level, from, to));
            BlockPos receiver = deliveryPath.getLast();
            if (valid
                && level.getBlockState(receiver)
                    .is(GodBlocks.FUNGAL_COLONY_CORE.get())
                && level.getBlockEntity(receiver)
                    instanceof FungalBiomassBlockEntity core
                && deliveryReceiverReady(core)
            ) return new ConnectedColonyCore(receiver, core);
        }
        // Any failed or expired path is dropped. A new search is scheduled only for a main body
        // with a source, after the cooldown.
        deliveryPath = java.util.List.of();
        if (bodySourceMain && hasBodySource() && now >= nextDeliveryRouteAt) {
            FungalColonyWork.scheduleCorpseRoute(level, pos, colonyId);
        }
        return null;
    }

    boolean advanceCorpseRoute(ServerLevel level, BlockPos pos) {
        if (corpseRoute == null) {
            // Route searches take a slot from the same per-server pool as territory scans. Without
            // a free slot the call returns false, to be retried.
            if (!TERRITORY_SLOTS.computeIfAbsent(
                level.getServer(),
                ignored -> new FungalTerritoryScanSlots(8)
            ).acquire(colonyId)) return false;
            corpseLease = colonyId;
            corpseRoute = new FungalCorpseRoute(pos, 56 * 16 * 32, 8 * 16);
        }
        // Explores up to 64 cells per call. The result is kept only when the search completes.
        boolean complete = corpseRoute.advance(64, current -> corpseCell(level, current),
            (from, to) -> FungalCarrierGround.canStep(level, from, to));
        if (!complete) return false;
        deliveryPath = corpseRoute.path();
        deliveryPathExpiresAt = level.getGameTime() + 100L;
        // A path found can be reused right away. An empty result blocks new searches for 200
        // ticks.
        nextDeliveryRouteAt = level.getGameTime()
            + (deliveryPath.isEmpty() ? 200L : 0L);
        releaseCorpseRoute(level);
        return true;
    }

    private FungalCorpseRoute.Cell corpseCell(ServerLevel level, BlockPos current) {
            // Unloaded cells always block. A ready core is a receiver, fungal terrain comes next,
            // then plain walkable ground.
            if (!level.isLoaded(current)) return FungalCorpseRoute.Cell.BLOCKED;
            BlockState state = level.getBlockState(current);
            if (state.is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
                BlockEntity existing = level.getBlockEntity(current);
                if (existing instanceof FungalBiomassBlockEntity core
                    && deliveryReceiverReady(core)
                ) return FungalCorpseRoute.Cell.RECEIVER;
            }
            return GodFungalLogic.isFungalTerrainBlock(state)
                ? FungalCorpseRoute.Cell.TERRAIN
                : FungalCarrierGround.walkable(level, current, state)
                ? FungalCorpseRoute.Cell.GROUND
                : FungalCorpseRoute.Cell.BLOCKED;
    }

    private boolean deliveryReceiverReady(FungalBiomassBlockEntity core) {
        // While biomass yield remains, the receiver needs room for biomass. After that, it must be
        // able to store the whole carrion bundle of a body that has not yet contributed.
        if (getRemainingColonyBiomassYield() > 0) {
            return core.canAcceptBiomass();
        }
        return !carrionContributed
            && core.canAcceptWholeCarrion(
                FungalCarrionLedger.partsFromBody(
                    bodySourceWidth,
                    bodySourceHeight,
                    biomass
                )
            );
    }

    private boolean canAcceptWholeCarrion(
        CyriVanSavedData.FungalCarrionParts parts
    ) {
        return FungalCarrionLedger.canStoreWholeParts(
            carrionStockParts(),
            parts,
            BIOMASS_CAPACITY
        );
    }

    private void releaseCorpseRoute(ServerLevel level) {
        // The level may be null during removal. In that case no slot can be found and only the
        // fields are cleared.
        if (level != null) {
            var slots = TERRITORY_SLOTS.get(level.getServer());
            if (slots != null && corpseLease != null) {
                slots.release(corpseLease);
            }
        }
        corpseLease = null;
        corpseRoute = null;
    }

    /**
     * Called on load, before saved data replaces the fields. It frees both leases and delays the
     * next route search by 200 ticks.
     */
    void cancelScheduledScans(ServerLevel level) {
        releaseTerritoryScan(level);
        releaseCorpseRoute(level);
        deliveryPath = java.util.List.of();
        nextDeliveryRouteAt =
            level.getGameTime() + 200L;
    }

    private record ConnectedColonyCore(BlockPos pos, FungalBiomassBlockEntity blockEntity) {
    }

    boolean shouldRefreshMilitaryCapacity(ServerLevel level, BlockPos pos) {
        // Fires once every 200 ticks on a phase set by x and z. For x = 1 and z = 0, it fires when
        // game time plus 31 is a multiple of 200.
        return Math.floorMod((int) level.getGameTime() + pos.getX() * 31 + pos.getZ() * 13, MILITARY_CAPACITY_REFRESH_INTERVAL_TICKS) == 0;
    }

    private static int clampCarrionStock(int amount) {
        return Mth.clamp(amount, 0, BIOMASS_CAPACITY);
    }

    private static boolean tryPlaceMulch(ServerLevel level, BlockPos supportPos, Direction face) {
        return GodFungalLogic.tryPlaceFungalForerunner(level, supportPos, face);
    }

    private static SpreadCandidate chooseSpreadCandidate(
        ServerLevel level,
        BlockPos origin,
        RandomSource random,
        int radius,
        boolean colonyCore
    ) {
        if (colonyCore) {
            return chooseCoreFrontierCandidate(level, origin, random, radius);
        }
        SpreadCandidate best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        int samples = 4;
        for (int sample = 0; sample < samples; sample++) {
            BlockPos candidate = origin.offset(
                random.nextInt(radius * 2 + 1) - radius,
                random.nextInt(3) - 1,
                random.nextInt(radius * 2 + 1) - radius
            );
            SpreadCandidate mulchCandidate = findNearbyForerunnerCandidate(
                level,
                candidate,
                random
            );
            boolean infect = GodFungalLogic.canInfectTerrain(level, candidate);
            if (mulchCandidate == null && !infect) continue;
            double score = GodFungalLogic.fungalExpansionCandidateScore(
                    level,
                    candidate,
                    origin
                )
                + random.nextDouble() * 0.85D
                + (infect ? 0.35D : 0.0D);
            if (score > bestScore) {
                bestScore = score;
                // If a spot offers both mulch and infection, mulch is placed, although the
                // infection bonus still counts in the score.
                best = mulchCandidate != null
                    ? mulchCandidate
                    : new SpreadCandidate(
                        candidate.immutable(),
                        Direction.UP,
                        false
                    );
            }
        }
        return best;
    }

    private static SpreadCandidate chooseCoreFrontierCandidate(
        ServerLevel level,
        BlockPos origin,
        RandomSource random,
        int radius
    ) {
        // The default budget is 12 probes per block of radius, one ray's worth per probe
        // direction.
        return chooseCoreFrontierCandidate(
            level,
            origin,
            random,
            radius,
            new FungalFrontierBudget(CORE_FRONTIER_PROBES * radius)
        );
    }

    private static SpreadCandidate chooseCoreFrontierCandidate(
        ServerLevel level,
        BlockPos origin,
        RandomSource random,
        int radius,
        FungalFrontierBudget budget
    ) {
        SpreadCandidate best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Casts 12 random horizontal rays outward from the origin. Each ray scores only the first
        // candidate it meets and then stops.
        for (int probe = 0; probe < CORE_FRONTIER_PROBES; probe++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double xDirection = Math.cos(angle);
            double zDirection = Math.sin(angle);
            for (int distance = 1; distance <= radius; distance++) {
                // Once the budget runs out, the best candidate so far is returned, without the
                // fallback to neighbours.
                if (!budget.tryProbe()) return best;
                BlockPos samplePos = origin.offset(
                    Mth.floor(xDirection * distance + 0.5D),
                    0,
                    Mth.floor(zDirection * distance + 0.5D)
                );
                SpreadCandidate candidate = findFrontierGrowthCandidate(
                    level,
                    samplePos,
                    random
                );
                if (candidate == null
                    || candidate.pos().distSqr(origin) > radius * radius) continue;
                double score = GodFungalLogic.fungalExpansionCandidateScore(
                        level,
                        candidate.pos(),
                        origin
                    )
                    + Math.sqrt(candidate.pos().distSqr(origin)) * 0.08D
                    + random.nextDouble() * 0.85D;
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
                break;
            }
        }
        if (best != null) return best;
        // If every ray failed, the block floors beside the origin are tried in horizontal order.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos growthPos = origin.relative(direction);
            SpreadCandidate candidate = floorForerunnerAt(level, growthPos);
            if (candidate != null) return candidate;
        }
        return null;
    }

    private static SpreadCandidate findFrontierGrowthCandidate(
        ServerLevel level,
        BlockPos samplePos,
        RandomSource random
    ) {
        int faceOffset = random.nextInt(HORIZONTAL_FACES.length);
        // Searches a column from 2 above to 3 below the sample, checking floor placement before
        // the side faces at each height.
        for (int yOffset = 2; yOffset >= -3; yOffset--) {
            BlockPos growthPos = samplePos.offset(0, yOffset, 0);
            SpreadCandidate floorCandidate = floorForerunnerAt(level, growthPos);
            if (floorCandidate != null
                && touchesFungalFrontier(
                    level,
                    floorCandidate.pos(),
                    floorCandidate.face()
                )
            ) {
                return floorCandidate;
            }
            BlockPos supportPos = growthPos;
            for (int index = 0; index < HORIZONTAL_FACES.length; index++) {
                // The side faces start at a random offset, so no direction is always tried first.
                Direction face = HORIZONTAL_FACES[
                    (faceOffset + index) % HORIZONTAL_FACES.length
                ];
                if (canPlaceMulch(level, supportPos, face)
                    && touchesFungalFrontier(level, supportPos, face)
                ) {
                    return new SpreadCandidate(supportPos.immutable(), face, true);
                }
            }
        }
        return null;
    }

    private static boolean touchesFungalFrontier(
        ServerLevel level,
        BlockPos supportPos,
        Direction face
    ) {
        // The face counts as frontier when any neighbour of the support is fungal terrain, or any
        // neighbour of the growth cell is fungal growth or terrain. The growth cell's neighbour
        // opposite the face is the support itself.
        BlockPos growthPos = supportPos.relative(face);
        for (Direction direction : Direction.values()) {
            BlockPos neighborSupport = supportPos.relative(direction);
            BlockPos neighborGrowth = growthPos.relative(direction);
            if (level.isLoaded(neighborSupport)
                && GodFungalLogic.isFungalTerrainBlock(
                    level.getBlockState(neighborSupport)
                )
                || level.isLoaded(neighborGrowth)
                && GodFungalLogic.isFungalGrowthOrTerrainBlock(
                    level.getBlockState(neighborGrowth)
                )
            ) return true;
        }
        return false;
    }

    private static SpreadCandidate findNearbyForerunnerCandidate(
        ServerLevel level,
        BlockPos candidate,
        RandomSource random
    ) {
        SpreadCandidate floorCandidate = floorForerunnerAt(level, candidate);
        if (floorCandidate != null) return floorCandidate;
        int faceOffset = random.nextInt(HORIZONTAL_FACES.length);
        for (int index = 0; index < HORIZONTAL_FACES.length; index++) {
            Direction face = HORIZONTAL_FACES[(faceOffset + index) % HORIZONTAL_FACES.length];
            if (canPlaceMulch(level, candidate, face)) {
                return new SpreadCandidate(candidate.immutable(), face, true);
            }
        }
        return null;
    }

    private static SpreadCandidate floorForerunnerAt(ServerLevel level, BlockPos growthPos) {
        // Floor growth sits on the block below, placed against its upward face.
        BlockPos supportPos = growthPos.below();
        return canPlaceMulch(level, supportPos, Direction.UP)
            ? new SpreadCandidate(
                supportPos.immutable(),
                Direction.UP,
                true
            ) : null;
    }

    private static boolean canPlaceMulch(ServerLevel level, BlockPos supportPos, Direction face) {
        return GodFungalLogic.canPlaceFungalForerunner(level, supportPos, face);
    }

    /**
     * Either mulch placed on the face of the support block at pos, or, when mulch is false,
     * infection of pos itself.
     */
    private record SpreadCandidate(BlockPos pos, Direction face, boolean mulch) {
    }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putInt("biomass", biomass);
            tag.putLong("next_core_bud_at", nextCoreBudAt);
            tag.putInt("military_biomass", militaryBiomass);
            tag.putInt("military_biomass_capacity", militaryBiomassCapacity);
            tag.putInt("decomposition_ticks", decompositionTicks);
            tag.putInt("initial_decomposition_ticks", initialDecompositionTicks);
            tag.putInt("remains_ticks", remainsTicks);
            tag.putInt("initial_remains_ticks", initialRemainsTicks);
            tag.putInt("initial_body_biomass", initialBodyBiomass);
            tag.putInt("body_biomass_released", bodyBiomassReleased);
            tag.putString("body_source_entity_type", bodySourceEntityTypeId);
            tag.putBoolean("body_source_baby", bodySourceBaby);
            tag.putFloat("body_source_width", bodySourceWidth);
            tag.putFloat("body_source_height", bodySourceHeight);
            tag.putFloat("body_source_yaw", bodySourceYaw);
            tag.putLong("body_fragment_seed", bodyFragmentSeed);
            tag.putBoolean("body_source_main", bodySourceMain);
            tag.putString("body_attachment", bodyAttachment.getSerializedName());
            // The anchor is stored only when linked. Its absence on load means the piece stands
            // alone.
            if (bodyAnchorLinked && bodyAnchorPos != null) {
                tag.putLong("body_anchor_pos", bodyAnchorPos.asLong());
            }
            tag.putBoolean("carrion_contributed", carrionContributed);
            tag.putBoolean("body_growth_sprouted", bodyGrowthSprouted);
            // Always written as true. On load, a sprouted flag counts only when this marker is
            // present.
            tag.putBoolean("body_growth_sprout_verified", true);
            if (bodyOwnerId != null) tag.putUUID("body_owner", bodyOwnerId);
            tag.putBoolean("expansion_mode", expansionMode);
            tag.putInt("carrion_tiny", carrionTiny);
            tag.putInt("carrion_small", carrionSmall);
            tag.putInt("carrion_medium", carrionMedium);
            tag.putInt("carrion_large", carrionLarge);
            tag.putInt("carrion_heavy", carrionHeavy);
            tag.put(
                "carrion_fragments",
                CyriVanSavedData.saveCarrionFragments(carrionFragments)
            );
            tag.putUUID("colony_id", colonyId);
            tag.putBoolean("awaiting_final_delivery", awaitingFinalDelivery);
            tag.putInt("final_delivery_retries", finalDeliveryRetries);
            // Tagged lights are stored as packed longs in insertion order, so the priority order
            // survives reloads.
            tag.putLongArray("tagged_lights", taggedLights.stream().mapToLong(BlockPos::asLong).toArray());
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            if (level instanceof ServerLevel serverLevel) {
                // Route and territory searches are not saved, so any running on this entity are
                // cancelled before the loaded data replaces its state.
                cancelScheduledScans(serverLevel);
            }
            super.loadAdditional(tag, registries);
            biomass = Math.max(0, tag.getInt("biomass"));
            nextCoreBudAt = Math.max(0L, tag.getLong("next_core_bud_at"));
            // Capacity and reserve are each clamped to 4096, whatever the saved values were.
            militaryBiomassCapacity = Mth.clamp(tag.getInt("military_biomass_capacity"), 0, MAX_CLUSTER_LINK_BLOCKS);
            militaryBiomass = Mth.clamp(tag.getInt("military_biomass"), 0, MAX_CLUSTER_LINK_BLOCKS);
            decompositionTicks = Math.max(0, tag.getInt("decomposition_ticks"));
            // Older data with no stored full lengths uses the current counters, so progress reads
            // as not started.
            initialDecompositionTicks = tag.contains("initial_decomposition_ticks")
                ? Math.max(0, tag.getInt("initial_decomposition_ticks"))
                : decompositionTicks;
            remainsTicks = Math.max(0, tag.getInt("remains_ticks"));
            initialRemainsTicks = tag.contains("initial_remains_ticks")
                ? Math.max(0, tag.getInt("initial_remains_ticks"))
                : remainsTicks;
            initialBodyBiomass = tag.contains("initial_body_biomass")
                ? Math.max(0, tag.getInt("initial_body_biomass"))
                : biomass;
            // The total yield is never below current biomass, and the released amount is clamped
            // to that total. With no tags and biomass 30, the total is 30 and released is 0.
            initialBodyBiomass = Math.max(initialBodyBiomass, biomass);
            bodyBiomassReleased = tag.contains("body_biomass_released")
                ? Math.max(0, tag.getInt("body_biomass_released"))
                : Math.max(0, initialBodyBiomass - biomass);
            bodyBiomassReleased = Mth.clamp(bodyBiomassReleased, 0, initialBodyBiomass);
            bodySourceEntityTypeId = tag.getString("body_source_entity_type");
            bodySourceBaby = tag.getBoolean("body_source_baby");
            bodySourceWidth = tag.contains("body_source_width") ? Math.max(0.1F, tag.getFloat("body_source_width")) : 0.6F;
            bodySourceHeight = tag.contains("body_source_height") ? Math.max(0.1F, tag.getFloat("body_source_height")) : 0.8F;
            bodySourceYaw = tag.contains("body_source_yaw") ? tag.getFloat("body_source_yaw") : 0.0F;
            bodyFragmentSeed = tag.contains("body_fragment_seed")
                ? tag.getLong("body_fragment_seed")
                : this.getBlockPos().asLong() ^ (long)this.bodySourceEntityTypeId.hashCode() * 31L;
            // A missing flag defaults to a main body.
            bodySourceMain = !tag.contains("body_source_main") || tag.getBoolean("body_source_main");
            bodyAttachment = tag.contains("body_attachment")
                ? Direction.byName(tag.getString("body_attachment")) : Direction.DOWN;
            if (bodyAttachment == null) bodyAttachment = Direction.DOWN;
            bodyAnchorLinked = tag.contains("body_anchor_pos");
            bodyAnchorPos = bodyAnchorLinked
                ? BlockPos.of(tag.getLong("body_anchor_pos")) : this.getBlockPos();
            carrionContributed = tag.getBoolean("carrion_contributed");
            // Only a main body with a source can resume waiting for final delivery.
            awaitingFinalDelivery = bodySourceMain
                && hasBodySource()
                && tag.getBoolean("awaiting_final_delivery");
            finalDeliveryRetries = tag.contains("final_delivery_retries")
                ? Mth.clamp(tag.getInt("final_delivery_retries"), 0, 240)
                : 240;
            taggedLights.clear();
            for (long light : tag.getLongArray("tagged_lights")) taggedLights.add(BlockPos.of(light));
            bodyGrowthSprouted = tag.getBoolean("body_growth_sprout_verified")
                && tag.getBoolean("body_growth_sprouted");
            bodyOwnerId = tag.hasUUID("body_owner") ? tag.getUUID("body_owner") : null;
            expansionMode = tag.getBoolean("expansion_mode");
            carrionTiny = clampCarrionStock(tag.getInt("carrion_tiny"));
            carrionSmall = clampCarrionStock(tag.getInt("carrion_small"));
            carrionMedium = clampCarrionStock(tag.getInt("carrion_medium"));
            carrionLarge = clampCarrionStock(tag.getInt("carrion_large"));
            carrionHeavy = clampCarrionStock(tag.getInt("carrion_heavy"));
            // Data saved without an id gets a fresh one and is marked changed, so the new id is
            // saved.
            if (tag.hasUUID("colony_id")) {
                colonyId = tag.getUUID("colony_id");
            } else {
                colonyId = UUID.randomUUID();
                setChanged();
            }
            carrionFragments.clear();
            carrionFragments.addAll(CyriVanSavedData.loadCarrionFragments(
                tag.getList("carrion_fragments", Tag.TAG_COMPOUND)
            ));
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // Clients receive the same full data as disk saves, without block metadata.
            return saveWithoutMetadata(registries);
        }

        @Override
        public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
            // Client updates reuse loadAdditional. The client level is not a ServerLevel, so no
            // scans are cancelled there.
            loadAdditional(tag, registries);
        }

        @Override
        public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
            return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
        }

        @Override
        public void onDataPacket(Connection connection, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
            if (packet.getTag() != null) loadAdditional(packet.getTag(), registries);
        }

    /**
     * Marks the entity for saving. On the server, it also sends a block update with flags 3, which
     * lets clients receive the update packet built from getUpdateTag.
     */
    private void markUpdated() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}

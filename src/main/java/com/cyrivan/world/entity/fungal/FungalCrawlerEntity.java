/*
 * Runs a zombie-based crawler that moves in one of three ways: short-lived vines drag it, it walks
 * on its own limbs, or it holds still. It also stores the carrion body it is built from in synced
 * entity data. On each server tick aiStep picks a mode: dormant and barricade bodies drop every
 * grip, limb bodies scuttle, and the rest plant vines and add up their pulls. Both moving modes
 * first refresh a navigation route, then ask buildGripPlan for a normalized intent plus flags that
 * drive grip planting, anchor choice and the final velocity. scuttleOnSurface can take over the
 * motion whenever the body touches a wall or ceiling. Carrion mass, part counts, fragments, seed
 * and wounds are saved to NBT, while vine anchors only travel to clients as an encoded string.
 */
package com.cyrivan.world.entity.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.fungal.soldier.FungalCrawlerRoutePolicy;
import com.cyrivan.game.fungal.soldier.FungalSoldierAnatomy;
import com.cyrivan.game.fungal.soldier.FungalSurfaceTraversalPolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps two kinds of state: synced fields that clients read and that carry the carrion body, and
 * plain fields for server-only steering (vines, route, traversal commits, detours), which reset
 * when the entity reloads.
 */
public final class FungalCrawlerEntity extends Zombie {
    // Which local surface the limb system currently treats as "down".
    // UP means grounded; any other face is a wall or ceiling grip without gravity.
    private static final net.minecraft.network.syncher.EntityDataAccessor<Direction> LIMB_SURFACE =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.DIRECTION);

    /**
     * Reads the surface the server last chose in scuttleOnSurface, or the UP default when none has
     * been chosen.
     */
    public Direction limbSurface() {
        return entityData.get(LIMB_SURFACE);
    }

    /**
     * Sets the grip face and gravity together, so a face other than UP always switches gravity off
     * and returning to UP switches it back on.
     */
    public void attachToSurface(Direction normal) {
        entityData.set(LIMB_SURFACE, normal);
        setNoGravity(normal != Direction.UP);
    }

    /**
     * Id of the transient scale modifier that setCarrionMass adds while the body has carrion mass.
     */
    private static final ResourceLocation CARRION_BODY_SCALE = ResourceLocation.fromNamespaceAndPath("cyrivan", "carrion_body_scale");
    private static final EntityDataAccessor<String> SOURCE_ENTITY_TYPE =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> SOURCE_BABY =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> SOURCE_WIDTH =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SOURCE_HEIGHT =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Holds the encoded live vines written by syncVineAnchors: eight three-decimal numbers per
     * vine, separated by ';'.
     */
    private static final EntityDataAccessor<String> VINE_ANCHORS =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.STRING);
    /**
     * Carrion mass, clamped to 0..256 by setCarrionMass; any value above zero marks the body as an
     * assembled mass.
     */
    private static final EntityDataAccessor<Integer> CARRION_MASS =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.INT);
    // Per-size-category part counts of the assembled carrion body.
    private static final EntityDataAccessor<Integer> CARRION_TINY =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARRION_SMALL =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARRION_MEDIUM =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARRION_LARGE =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARRION_HEAVY =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.INT);
    /**
     * Guardian flag, passed to FungalSoldierAnatomy.usesOwnLimbs when choosing between limbs and
     * vines.
     */
    private static final EntityDataAccessor<Boolean> BIOMASS_GUARDIAN =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DORMANT =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.BOOLEAN);
    // Wounds taken as an assembled soldier; gates the injured movement tiers.
    private static final EntityDataAccessor<Integer> ANATOMY_WOUNDS =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.INT);
    // Absorbed-source cargo baked into this carrion mass.
    // Encoded as "type,baby,width,height,ordinal,unitMass,count;...".
    private static final EntityDataAccessor<String> CARRION_FRAGMENTS =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.STRING);
    // Seed for the deterministic assembly layout.
    private static final EntityDataAccessor<Long> CARRION_ASSEMBLY_SEED =
            SynchedEntityData.defineId(FungalCrawlerEntity.class, EntityDataSerializers.LONG);
    /**
     * NBT keys used by addAdditionalSaveData and readAdditionalSaveData; renaming one makes saved
     * entities load that field as a missing-tag default.
     */
    private static final String SOURCE_ENTITY_TYPE_TAG = "cyrivan_source_entity_type";
    private static final String SOURCE_BABY_TAG = "cyrivan_source_baby";
    private static final String SOURCE_WIDTH_TAG = "cyrivan_source_width";
    private static final String SOURCE_HEIGHT_TAG = "cyrivan_source_height";
    private static final String CARRION_MASS_TAG = "cyrivan_carrion_mass";
    private static final String CARRION_TINY_TAG = "cyrivan_carrion_tiny";
    private static final String CARRION_SMALL_TAG = "cyrivan_carrion_small";
    private static final String CARRION_MEDIUM_TAG = "cyrivan_carrion_medium";
    private static final String CARRION_LARGE_TAG = "cyrivan_carrion_large";
    private static final String CARRION_HEAVY_TAG = "cyrivan_carrion_heavy";
    private static final String BIOMASS_GUARDIAN_TAG = "cyrivan_biomass_guardian";
    private static final String DORMANT_TAG = "cyrivan_dormant";
    private static final String CARRION_FRAGMENTS_TAG = "cyrivan_carrion_fragments";
    private static final String CARRION_ASSEMBLY_SEED_TAG = "cyrivan_carrion_assembly_seed";
    private static final String ANATOMY_WOUNDS_TAG = "cyrivan_anatomy_wounds";
    /**
     * Vine tuning: up to six grips, 32 socket samples per planting attempt, the last five sockets
     * kept off-limits, and pull lifetimes of 12 to 24 ticks inclusive.
     */
    private static final int MAX_ACTIVE_VINES = 6;
    private static final int ATTACHMENT_SAMPLE_ATTEMPTS = 32;
    private static final int RECENT_ATTACHMENT_MEMORY = 5;
    private static final int VINE_MIN_PULL_TICKS = 12;
    private static final int VINE_MAX_PULL_TICKS = 24;
    private static final double VINE_REACH = 2.65;
    /**
     * A vine snaps once its socket is farther than this from its anchor; it is checked each tick
     * in dragCorpseByVines.
     */
    private static final double VINE_BREAK_DISTANCE = 3.65;
    private static final double VINE_PULL_STRENGTH = 0.048;
    private static final double VINE_UP_PULL_STRENGTH = 0.062;
    private static final double MAX_HORIZONTAL_SPEED = 0.16;
    /**
     * Length of the downward ray in hasOpenDropAhead; a drop deeper than this reads as open
     * because nothing is hit.
     */
    private static final double DESCENT_PROBE_DEPTH = 3.4;
    private static final int DESCENT_COMMIT_TICKS = 26;
    private static final int CORNER_COMMIT_TICKS = 20;
    /**
     * Body-local socket points are tilted about X by this pitch and raised by the Y offset, so
     * grips come from a body lying on its side rather than standing up.
     */
    private static final double DRAGGED_BODY_REST_PITCH = Math.toRadians(76.0);
    private static final double DRAGGED_BODY_REST_Y_OFFSET = 0.12;

    /**
     * Fixed vine slots; a null entry is a free slot, and every loop over vines skips nulls.
     */
    private final ActiveVine[] activeVines = new ActiveVine[MAX_ACTIVE_VINES];
    /**
     * Most recent socket points chosen for vines, oldest first; used to spread new grips over the
     * body.
     */
    private final ArrayDeque<Vec3> recentAttachmentPoints = new ArrayDeque<>(RECENT_ATTACHMENT_MEMORY);
    /**
     * One-entry cache for getCarrionFragments, keyed on the exact encoded string that was last
     * parsed.
     */
    private String parsedCarrionFragmentData = "";
    private List<CyriVanSavedData.FungalCarrionFragment> parsedCarrionFragments = List.of();
    /**
     * Explicit destination set from outside; FungalCrawlerRoutePolicy.goal weighs it against a
     * living target.
     */
    private Vec3 crawlDestination;
    /**
     * Counter in 0..80 that rises by one per blocked, stalled tick and falls by two otherwise;
     * above 8 the plan switches to unsticking.
     */
    private int blockedClimbTicks;
    /**
     * Heading held during a DESCENT or CORNER commit; it is non-null only while traversalMode is
     * not NONE.
     */
    private Vec3 committedTraversalIntent;
    private TraversalMode traversalMode = TraversalMode.NONE;
    private int traversalCommitTicks;

    /**
     * Navigation path toward a local goal at most 16 blocks away; rebuilt on a timer in
     * updateCrawlRoute.
     */
    private Path crawlPath;
    /**
     * Goal the current path was built for; a goal that moves more than 1.5 blocks from it throws
     * the path away.
     */
    private Vec3 routedGoal;
    /**
     * Position sampled every 20 ticks for the stall check.
     */
    private Vec3 progressPosition;
    /**
     * Next path node that is not yet within reach; when set it replaces the goal in crawlIntent
     * and verticalGoalDelta.
     */
    private Vec3 routeWaypoint;
    private int nextRouteTick;
    private boolean routeStalled;
    /**
     * Tick at which the drop-edge probe may run again, which keeps the raycasts to one set per 8
     * ticks.
     */
    private int nextDescentProbeTick;
    private Vec3 cachedDescentIntent;
    // Sticky detour heading while surface-attached, so the detour doesn't flip
    // every tick and jitter the body against the surface.
    private Vec3 surfaceDetour;
    /**
     * Tick until which surfaceDetour may be reused; a detour lasts 12 ticks.
     */
    private int surfaceDetourUntil;
    public FungalCrawlerEntity(EntityType<? extends FungalCrawlerEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Starts from the zombie attributes and overrides health, speed, damage and step height; the
     * step height of 1.0 lets it walk up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Zombie.createAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.18)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LIMB_SURFACE, Direction.UP);
        builder.define(SOURCE_ENTITY_TYPE, "");
        builder.define(SOURCE_BABY, false);
        builder.define(SOURCE_WIDTH, 0.6F);
        builder.define(SOURCE_HEIGHT, 0.8F);
        builder.define(VINE_ANCHORS, "");
        builder.define(CARRION_MASS, 0);
        builder.define(CARRION_TINY, 0);
        builder.define(CARRION_SMALL, 0);
        builder.define(CARRION_MEDIUM, 0);
        builder.define(CARRION_LARGE, 0);
        builder.define(CARRION_HEAVY, 0);
        builder.define(BIOMASS_GUARDIAN, false);
        builder.define(DORMANT, false);
        builder.define(ANATOMY_WOUNDS, 0);
        builder.define(CARRION_FRAGMENTS, "");
        builder.define(CARRION_ASSEMBLY_SEED, 0L);
    }

    public String getSourceEntityTypeId() {
        return entityData.get(SOURCE_ENTITY_TYPE);
    }

    /**
     * Null is stored as an empty string, because the synced string field cannot hold null.
     */
    public void setSourceEntityTypeId(String sourceEntityTypeId) {
        entityData.set(SOURCE_ENTITY_TYPE, sourceEntityTypeId == null ? "" : sourceEntityTypeId);
    }

    public boolean isSourceBaby() {
        return entityData.get(SOURCE_BABY);
    }

    public void setSourceBaby(boolean sourceBaby) {
        entityData.set(SOURCE_BABY, sourceBaby);
    }

    public float getSourceWidth() {
        return entityData.get(SOURCE_WIDTH);
    }

    public float getSourceHeight() {
        return entityData.get(SOURCE_HEIGHT);
    }

    /**
     * Each side is floored at 0.1, so zero or negative input (such as a missing NBT float) still
     * gives a body with some size.
     */
    public void setSourceDimensions(float width, float height) {
        entityData.set(SOURCE_WIDTH, Math.max(0.1F, width));
        entityData.set(SOURCE_HEIGHT, Math.max(0.1F, height));
    }

    public String getVineAnchorData() {
        return entityData.get(VINE_ANCHORS);
    }

    public int getCarrionMass() {
        return entityData.get(CARRION_MASS);
    }

    /**
     * Clamps mass to 0..256 and applies the 1.3x scale modifier while the mass is above zero. The
     * hasModifier check keeps it from being added twice. At zero the modifier is removed and the
     * source dimensions are left untouched. Above zero the dimensions grow with the square root:
     * mass 16 gives sqrt 4, width 0.48+0.26=0.74 and height 0.55+0.22=0.77. Mass 1 gives 0.545 and
     * 0.605, raised to the floors 0.65 and 0.75. Mass 256 gives 1.52 and 1.43.
     */
    public void setCarrionMass(int mass) {
        int clamped = Mth.clamp(mass, 0, 256);
        entityData.set(CARRION_MASS, clamped);

        AttributeInstance scale = getAttribute(Attributes.SCALE);
        if (scale != null) {
            if (clamped > 0 && !scale.hasModifier(CARRION_BODY_SCALE)) {
                scale.addTransientModifier(new AttributeModifier(CARRION_BODY_SCALE, 0.30, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            } else if (clamped == 0) {
                scale.removeModifier(CARRION_BODY_SCALE);
            }
        }

        if (clamped > 0) {
            float visualWidth = (float) Mth.clamp(0.48 + Math.sqrt(clamped) * 0.065, 0.65, 1.55);
            float visualHeight = (float) Mth.clamp(0.55 + Math.sqrt(clamped) * 0.055, 0.75, 1.65);
            setSourceDimensions(visualWidth, visualHeight);
        }
    }

    public boolean isAssembledCarrionMass() {
        return getCarrionMass() > 0;
    }

    public int getCarrionTiny() {
        return entityData.get(CARRION_TINY);
    }

    public int getCarrionSmall() {
        return entityData.get(CARRION_SMALL);
    }

    public int getCarrionMedium() {
        return entityData.get(CARRION_MEDIUM);
    }

    public int getCarrionLarge() {
        return entityData.get(CARRION_LARGE);
    }

    public int getCarrionHeavy() {
        return entityData.get(CARRION_HEAVY);
    }

    /**
     * Each category count is clamped to 0..10000 on its own; the counts are not checked against
     * the carrion mass.
     */
    public void setCarrionAssembly(int tiny, int small, int medium, int large, int heavy) {
        entityData.set(CARRION_TINY, Mth.clamp(tiny, 0, 10_000));
        entityData.set(CARRION_SMALL, Mth.clamp(small, 0, 10_000));
        entityData.set(CARRION_MEDIUM, Mth.clamp(medium, 0, 10_000));
        entityData.set(CARRION_LARGE, Mth.clamp(large, 0, 10_000));
        entityData.set(CARRION_HEAVY, Mth.clamp(heavy, 0, 10_000));
    }

    /** Anatomy profile derived from the assembled part counts. */
    public FungalSoldierAnatomy.Profile getCarrionAnatomy() {
        // Built fresh on each call from the five synced counts, so clients and the server derive
        // the same profile.
        return FungalSoldierAnatomy.profile(
                getCarrionTiny(), getCarrionSmall(), getCarrionMedium(), getCarrionLarge(), getCarrionHeavy());
    }

    public boolean isBiomassGuardian() {
        return entityData.get(BIOMASS_GUARDIAN);
    }

    public void setBiomassGuardian(boolean biomassGuardian) {
        entityData.set(BIOMASS_GUARDIAN, biomassGuardian);
    }

    /** A dormant crawler holds still and does not crawl or seek targets. */
    public boolean isDormant() {
        return entityData.get(DORMANT);
    }

    /**
     * Sleeping also drops the route goal and target, so a woken crawler waits for a new
     * destination or target instead of resuming the old one.
     */
    public void setDormant(boolean dormant) {
        entityData.set(DORMANT, dormant);
        if (dormant) {
            // Forget the destination and target so waking starts fresh.
            clearCrawlDestination();
            setTarget(null);
        }
    }

    /**
     * Parses entries of the form "type,baby,width,height,ordinal,unitMass,count". For example
     * "t,true,0.6,0.8,0,1,2" gives one fragment of two units. Splitting with limit -1 keeps
     * trailing empty fields, so an entry with an empty last field still has seven parts and then
     * fails number parsing. Entries with the wrong field count, bad numbers or empty() fragments
     * are dropped one by one. The result is immutable and cached until the encoded string changes.
     */
    public List<CyriVanSavedData.FungalCarrionFragment> getCarrionFragments() {
        String encoded = entityData.get(CARRION_FRAGMENTS);
        if (encoded == null || encoded.isBlank()) {
            return List.of();
        }
        if (encoded.equals(parsedCarrionFragmentData)) {
            return parsedCarrionFragments;
        }
        List<CyriVanSavedData.FungalCarrionFragment> fragments = new ArrayList<>();
        for (String entry : encoded.split(";")) {
            String[] values = entry.split(",", -1);
            if (values.length != 7) {
                continue;
            }
            try {
                CyriVanSavedData.FungalCarrionFragment fragment = new CyriVanSavedData.FungalCarrionFragment(values[0],
                        Boolean.parseBoolean(values[1]), Float.parseFloat(values[2]),
                        Float.parseFloat(values[3]), Integer.parseInt(values[4]),
                        Integer.parseInt(values[5]), Integer.parseInt(values[6]));
                if (!fragment.empty()) {
                    fragments.add(fragment);
                }
            } catch (NumberFormatException ignored) {
                // A malformed fragment must never deny the remaining absorbed cargo.
            }
        }
        // The cache is only stored after a full parse; a blank string returns early, so the
        // empty-string cache key never matches.
        parsedCarrionFragmentData = encoded;
        parsedCarrionFragments = List.copyOf(fragments);
        return parsedCarrionFragments;
    }

    /**
     * Writes the same seven-field format that getCarrionFragments reads; floats are appended as
     * Float.toString, which Float.parseFloat reads back exactly. Null lists, null entries and
     * empty fragments are skipped, so a list with nothing left clears the field.
     */
    public void setCarrionFragments(List<CyriVanSavedData.FungalCarrionFragment> fragments) {
        StringBuilder encoded = new StringBuilder();
        if (fragments != null) {
            for (CyriVanSavedData.FungalCarrionFragment fragment : fragments) {
                if (fragment == null || fragment.empty()) continue;
                if (!encoded.isEmpty()) encoded.append(';');
                encoded.append(fragment.sourceEntityTypeId()).append(',')
                        .append(fragment.baby()).append(',')
                        .append(fragment.width()).append(',')
                        .append(fragment.height()).append(',')
                        .append(fragment.ordinal()).append(',')
                        .append(fragment.unitMass()).append(',')
                        .append(fragment.count());
            }
        }
        String encodedData = encoded.toString();
        entityData.set(CARRION_FRAGMENTS, encodedData);
        // Clears the cache so the next read parses the new string, even when it matches the old
        // one.
        parsedCarrionFragmentData = "";
        parsedCarrionFragments = List.of();
    }

    public long getCarrionAssemblySeed() {
        return entityData.get(CARRION_ASSEMBLY_SEED);
    }

    public void setCarrionAssemblySeed(long seed) {
        // Zero is stored as 1, so 0 keeps meaning "never set" for reshapeCarrionAssemblyWith and
        // for defaults.
        entityData.set(CARRION_ASSEMBLY_SEED, seed == 0 ? 1L : seed);
    }

    /** Deterministically mixes an absorbed seed and the current mass into the assembly seed. */
    public void reshapeCarrionAssemblyWith(long absorbedSeed) {
        long current = getCarrionAssemblySeed();
        if (current == 0L) current = getId() * 0x9E3779B97F4A7C15L;
        long material = absorbedSeed == 0L ? 7146057691288625177L : absorbedSeed;
        long mixed = current ^ Long.rotateLeft(material, 23) ^ getCarrionMass() * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        setCarrionAssemblySeed(mixed ^ (mixed >>> 31));
    }

    public int getAnatomyWounds() {
        return entityData.get(ANATOMY_WOUNDS);
    }

    /** Wounds implied by the current health; zero for a body that is not an assembled mass. */
    public int woundsRequiredByHealth() {
        // Unassembled bodies and zero max health return 0 early, so woundsRequired never sees a
        // zero maximum.
        if (!isAssembledCarrionMass() || getMaxHealth() <= 0.0F) return 0;
        return FungalSoldierAnatomy.woundsRequired(getHealth(), getMaxHealth());
    }

    /** Records one wound, capped at three. */
    public void recordAnatomyWound() {
        // Three wounds is the ceiling: recording a fourth leaves the value at 3.
        entityData.set(ANATOMY_WOUNDS, Mth.clamp(getAnatomyWounds() + 1, 0, 3));
    }

    /** Heals one wound, never going below zero. */
    public void repairAnatomyWound() {
        entityData.set(ANATOMY_WOUNDS, Math.max(0, getAnatomyWounds() - 1));
    }

    /**
     * Removes one part chosen by the anatomy and returns it together with the
     * fragments it carried. The body keeps its remaining mass.
     */
    public CyriVanSavedData.FungalCarrionBundle severCarrionPart() {
        // Counts are indexed tiny=0 through heavy=4, the index order severCategory returns.
        int[] counts = {getCarrionTiny(), getCarrionSmall(), getCarrionMedium(),
                getCarrionLarge(), getCarrionHeavy()};
        int category = FungalSoldierAnatomy.severCategory(counts[0], counts[1],
                counts[2], counts[3], counts[4], getCarrionAssemblySeed(),
                getAnatomyWounds());
        // A negative category means nothing can be severed; the body is left unchanged and an
        // empty bundle is returned.
        if (category < 0) {
            return new CyriVanSavedData.FungalCarrionBundle(new CyriVanSavedData.FungalCarrionParts(0, 0, 0, 0, 0),
                    List.of());
        }
        // This seed is taken before any state changes, so it uses the current assembly seed and
        // the current wounds plus one.
        long seed = getCarrionAssemblySeed() ^ ((long) (getAnatomyWounds() + 1)
                * 0x9E3779B97F4A7C15L);
        counts[category]--;
        // Unit mass doubles with each category: tiny 1, small 2, medium 4, large 8, heavy 16.
        // Severing one large part from a mass of 20 leaves 12.
        int unitMass = 1 << category;
        int[] removed = new int[5];
        removed[category] = 1;
        CyriVanSavedData.FungalCarrionParts removedParts = new CyriVanSavedData.FungalCarrionParts(
                removed[0], removed[1], removed[2], removed[3], removed[4]);
        // A mutable copy is handed to takeCarrionFragments and then saved as the remaining cargo,
        // so whatever that call removes from the list leaves the body.
        List<CyriVanSavedData.FungalCarrionFragment> remainingFragments =
                new ArrayList<>(getCarrionFragments());
        List<CyriVanSavedData.FungalCarrionFragment> removedFragments =
                CyriVanSavedData.takeCarrionFragments(remainingFragments, removedParts);
        setCarrionAssembly(counts[0], counts[1], counts[2], counts[3], counts[4]);
        setCarrionFragments(remainingFragments);
        // Mass is floored at 1, so severing never turns an assembled mass back into an unassembled
        // body. setCarrionMass also recomputes the scale and dimensions from the new mass.
        setCarrionMass(Math.max(1, getCarrionMass() - unitMass));
        reshapeCarrionAssemblyWith(seed);
        return new CyriVanSavedData.FungalCarrionBundle(removedParts, removedFragments);
    }

    /**
     * Turns a body-local socket into a world point. It applies the dragged-body pitch and lift,
     * rotates by yaw, and adds the position, with position and yaw interpolated by partialTick.
     * Server callers pass 0, which uses the previous-tick position and yaw (xOld, yRotO).
     */
    private Vec3 attachmentWorldPosition(Vec3 attachment, float partialTick) {
        double x = Mth.lerp(partialTick, xOld, getX());
        double y = Mth.lerp(partialTick, yOld, getY());
        double z = Mth.lerp(partialTick, zOld, getZ());
        float yaw = Mth.lerp(partialTick, yRotO, getYRot());
        Vec3 draggedAttachment = rotateX(attachment, DRAGGED_BODY_REST_PITCH)
                .add(0.0, DRAGGED_BODY_REST_Y_OFFSET, 0.0);
        return new Vec3(x, y, z).add(rotateSocket(draggedAttachment, yaw));
    }

    public void setCrawlDestination(Vec3 crawlDestination) {
        // The value is kept as given, null included; crawlGoal and the route code read it every
        // tick.
        this.crawlDestination = crawlDestination;
    }

    public void clearCrawlDestination() {
        this.crawlDestination = null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Fragments are written as the raw encoded string rather than through getCarrionFragments,
        // so malformed entries survive a save and load cycle unchanged.
        super.addAdditionalSaveData(tag);
        tag.putString(SOURCE_ENTITY_TYPE_TAG, getSourceEntityTypeId());
        tag.putBoolean(SOURCE_BABY_TAG, isSourceBaby());
        tag.putFloat(SOURCE_WIDTH_TAG, getSourceWidth());
        tag.putFloat(SOURCE_HEIGHT_TAG, getSourceHeight());
        tag.putInt(CARRION_MASS_TAG, getCarrionMass());
        tag.putInt(CARRION_TINY_TAG, getCarrionTiny());
        tag.putInt(CARRION_SMALL_TAG, getCarrionSmall());
        tag.putInt(CARRION_MEDIUM_TAG, getCarrionMedium());
        tag.putInt(CARRION_LARGE_TAG, getCarrionLarge());
        tag.putInt(CARRION_HEAVY_TAG, getCarrionHeavy());
        tag.putBoolean(BIOMASS_GUARDIAN_TAG, isBiomassGuardian());
        tag.putBoolean(DORMANT_TAG, isDormant());
        tag.putString(CARRION_FRAGMENTS_TAG, entityData.get(CARRION_FRAGMENTS));
        tag.putLong(CARRION_ASSEMBLY_SEED_TAG, getCarrionAssemblySeed());
        tag.putInt(ANATOMY_WOUNDS_TAG, getAnatomyWounds());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Order matters. setCarrionMass runs after setSourceDimensions, so any saved mass above
        // zero replaces the saved dimensions with mass-derived ones. Missing tags read as 0, false
        // or "", so older saves load as unassembled, awake bodies.
        super.readAdditionalSaveData(tag);
        setSourceEntityTypeId(tag.getString(SOURCE_ENTITY_TYPE_TAG));
        setSourceBaby(tag.getBoolean(SOURCE_BABY_TAG));
        setSourceDimensions(tag.getFloat(SOURCE_WIDTH_TAG), tag.getFloat(SOURCE_HEIGHT_TAG));
        setCarrionMass(tag.getInt(CARRION_MASS_TAG));
        setCarrionAssembly(tag.getInt(CARRION_TINY_TAG), tag.getInt(CARRION_SMALL_TAG),
                tag.getInt(CARRION_MEDIUM_TAG), tag.getInt(CARRION_LARGE_TAG),
                tag.getInt(CARRION_HEAVY_TAG));
        setBiomassGuardian(tag.getBoolean(BIOMASS_GUARDIAN_TAG));
        // Goes through setDormant, so loading a dormant body also clears its destination and
        // target.
        setDormant(tag.getBoolean(DORMANT_TAG));
        entityData.set(CARRION_FRAGMENTS, tag.getString(CARRION_FRAGMENTS_TAG));
        // A missing seed tag falls back to an id-derived value, and the setter turns a zero result
        // into 1.
        setCarrionAssemblySeed(tag.contains(CARRION_ASSEMBLY_SEED_TAG)
                ? tag.getLong(CARRION_ASSEMBLY_SEED_TAG) : getId() * 0x9E3779B97F4A7C15L);
        // Wounds are clamped to 0..3 here, matching the cap in recordAnatomyWound.
        entityData.set(ANATOMY_WOUNDS, Mth.clamp(tag.getInt(ANATOMY_WOUNDS_TAG), 0, 3));
    }

    /**
     * No goals are registered, so none of the inherited zombie goals run; all steering happens in
     * aiStep.
     */
    @Override
    protected void registerGoals() {
    }

    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    protected boolean isSunSensitive() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.FUNGUS_PLACE;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return SoundEvents.FUNGUS_BREAK;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.ROOTED_DIRT_BREAK;
    }

    /**
     * super.aiStep runs first, then the pose is forced to SWIMMING on both sides every tick. After
     * that only the living server copy steers. Checks run in priority order: dormant, then
     * barricade, then limbs, then vines, and exactly one branch runs.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        setPose(Pose.SWIMMING);

        if (level().isClientSide || !isAlive()) {
            return;
        }

        // Dormant: no crawling or seeking. Drop all grips and stop horizontal motion.
        if (isDormant()) {
            clearCrawlRoute();
            for (int i = 0; i < activeVines.length; i++) {
                activeVines[i] = null;
            }
            entityData.set(VINE_ANCHORS, "");
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(0.0, motion.y, 0.0);
            return;
        }

        // A sufficiently wounded assembly becomes a barricade: it holds still
        // and releases its grips.
        FungalSoldierAnatomy.Profile anatomy = isAssembledCarrionMass() ? getCarrionAnatomy() : null;
        // The anatomy is only built for assembled bodies, so becomesBarricade is never asked about
        // an unassembled crawler.
        if (anatomy != null && FungalSoldierAnatomy.becomesBarricade(anatomy, getAnatomyWounds())) {
            clearCrawlRoute();
            holdAsBarricade();
        } else if (usesLimbLocomotion()) {
            // Walks on its own limbs instead of being dragged by vines.
            updateCrawlRoute();
            scuttleByLegs();
        } else {
            updateCrawlRoute();
            dragCorpseByVines();
        }
    }

    /**
     * Same grip release as the dormant branch, but the route state is cleared by the caller and
     * the target is kept.
     */
    private void holdAsBarricade() {
        for (int i = 0; i < activeVines.length; i++) {
            activeVines[i] = null;
        }
        entityData.set(VINE_ANCHORS, "");
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(0.0, motion.y, 0.0);
    }

    // Not static: the gate reads this mob's own anatomy and wound count.
    public boolean usesLimbLocomotion() {
        // The profile is passed only for assembled bodies and is null otherwise.
        return FungalSoldierAnatomy.usesOwnLimbs(isBiomassGuardian(), isAssembledCarrionMass(),
                isAssembledCarrionMass() ? getCarrionAnatomy() : null, getAnatomyWounds());
    }

    /**
     * Moves the body on its own limbs without any vines, following walls and
     * ceilings through scuttleOnSurface when attached to one.
     */
    private void scuttleByLegs() {
        // Limb bodies never keep vines; clearing the synced string here stops clients from drawing
        // leftover grips.
        for (int i = 0; i < activeVines.length; i++) {
            activeVines[i] = null;
        }
        entityData.set(VINE_ANCHORS, "");
        Vec3 motion = getDeltaMovement();

        // Surface movement takes priority; floor walking below only runs when no wall or ceiling
        // grip was chosen.
        if (scuttleOnSurface(motion)) return;

        // Follow the grip plan's horizontal intent.
        Vec3 intent = buildGripPlan(motion).intent.multiply(1.0, 0.0, 1.0);
        // With no horizontal intent the body coasts, keeping 70% of its horizontal speed each
        // tick.
        if (intent.lengthSqr() < 0.001) {
            setDeltaMovement(motion.x * 0.7, motion.y, motion.z * 0.7);
            return;
        }
        intent = intent.normalize();
        boolean blocked = horizontalCollision || isForwardBlocked(intent);
        double movementScale = isAssembledCarrionMass()
                ? FungalSoldierAnatomy.movementMultiplier(getCarrionAnatomy(), getAnatomyWounds())
                : 1.0;
        // Keeps 58% of the old velocity and adds 0.052 along the intent, or 0.028 when blocked,
        // scaled by anatomy. Example: motion.x 0.1 and intent +X at scale 1 gives
        // 0.058+0.052=0.11, under the 0.135 cap.
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z).scale(0.58)
                .add(intent.scale((blocked ? 0.028 : 0.052) * movementScale));
        double speed = horizontal.length();
        double limit = 0.135 * movementScale;
        if (speed > limit) {
            horizontal = horizontal.scale(limit / speed);
        }
        double yMotion = motion.y;
        // A blocked body on the ground gets at least 0.18 upward speed, a hop that, together with
        // the 1.0 step height, gets it over the obstacle.
        if (blocked && onGround()) {
            yMotion = Math.max(yMotion, 0.18);
        }
        setDeltaMovement(horizontal.x, yMotion, horizontal.z);
    }

    /**
     * Walks along an adjacent wall or ceiling toward the goal. Returns false
     * when the body is not attached to any surface.
     */
    private boolean scuttleOnSurface(Vec3 motion) {
        // Without a goal the current motion is used as the direction to compare surfaces against.
        Vec3 goal = crawlGoal();
        Vec3 toward = goal == null ? motion : goal.subtract(position());
        // Re-pick the gripped surface every four ticks.
        Direction chosen = limbSurface();
        if (tickCount % 4 == 0) {
            // Among the touching faces, prefer the one whose normal points away
            // from the goal, with a small bonus for staying on the current face.
            double best = -Double.MAX_VALUE;
            // Starts from UP, so a body touching nothing ends up ungripped. Each face is probed by
            // moving the box 0.18 against its normal, into the surface. Example: goal straight
            // above while touching the floor and a wall to the east. The floor (UP) scores -1 and
            // the wall face (WEST) scores 0, plus 0.2 if it is already held, so the wall is
            // chosen.
            chosen = Direction.UP;
            for (Direction normal : Direction.values()) {
                Vec3 direction = Vec3.atLowerCornerOf(normal.getNormal());
                AABB probe = getBoundingBox().move(direction.scale(-0.18));
                // Faces whose probe reaches into unloaded chunks are skipped rather than treated
                // as solid.
                if (!level().hasChunksAt(BlockPos.containing(probe.minX, probe.minY, probe.minZ),
                        BlockPos.containing(probe.maxX, probe.maxY, probe.maxZ))) continue;
                if (level().noCollision(this, probe)) continue;
                double score = -direction.dot(toward.normalize())
                        + (normal == limbSurface() ? 0.2 : 0.0);
                if (score > best) {
                    best = score;
                    chosen = normal;
                }
            }
            entityData.set(LIMB_SURFACE, chosen);
        }
        // On the three ticks between re-picks the synced face from the last re-pick is reused
        // without probing.
        boolean attached = chosen != Direction.UP;
        setNoGravity(attached);
        if (!attached) return false;

        Vec3 normal = Vec3.atLowerCornerOf(chosen.getNormal());
        // At the goal: just press against the surface.
        if (goal != null && toward.lengthSqr() < 0.04) {
            setDeltaMovement(normal.scale(-0.04));
            return true;
        }
        // Goal lies away from this surface: let go and fall back to floor movement.
        if (goal != null && toward.normalize().dot(normal) > 0.85) {
            attachToSurface(Direction.UP);
            return false;
        }
        // Removes the normal component of the goal direction, leaving movement along the surface.
        // For a wall with normal (-1,0,0) and a goal straight up, the tangent is (0,1,0).
        Vec3 tangent = toward.subtract(normal.scale(toward.dot(normal)));
        if (tangent.lengthSqr() < 0.001 && chosen.getAxis() != Direction.Axis.Y) {
            // Only wall faces get this fallback; on a floor or ceiling a zero tangent stays zero,
            // and the body only presses against the surface.
            tangent = new Vec3(0.0, 1.0, 0.0); // aimed into a wall: climb it
        }
        tangent = surfaceTravelDirection(tangent, normal);
        double multiplier = isAssembledCarrionMass()
                ? FungalSoldierAnatomy.movementMultiplier(getCarrionAnatomy(), getAnatomyWounds()) : 1.0;
        // Moves at 0.12 per tick along the surface, scaled by anatomy, while pushing 0.04 into it
        // so the probe keeps finding contact.
        setDeltaMovement(tangent.normalize().scale(0.12 * multiplier)
                .subtract(normal.scale(0.04)));
        // Reset each gripping tick, so time spent on a wall or ceiling does not add to fall damage
        // when the grip ends.
        fallDistance = 0.0F;
        return true;
    }

    // Keeps a recent detour while it stays on this surface and clear; otherwise
    // picks a new one when the direct heading is blocked.
    private Vec3 surfaceTravelDirection(Vec3 tangent, Vec3 normal) {
        Vec3 forward = tangent.normalize();
        // A stored detour is reused only while its time lasts, it still lies in the current
        // surface plane (near-zero dot with the normal), and its next step is still clear.
        if (surfaceDetour != null && tickCount < surfaceDetourUntil && Math.abs(surfaceDetour.dot(normal)) < 0.01
                && surfaceStepClear(surfaceDetour)) {
            return surfaceDetour;
        }
        surfaceDetour = null;
        // A clear direct heading is returned as is. A blocked one asks the policy for an escape,
        // with the side preference set by whether the id is even. A zero escape is returned too
        // but is not stored.
        if (!(forward.lengthSqr() < 0.001) && !surfaceStepClear(forward)) {
            Vec3 escape = FungalSurfaceTraversalPolicy.chooseDirection(forward, normal,
                    Math.floorMod(getId(), 2) == 0, this::surfaceStepClear);
            if (escape.lengthSqr() > 0.001) {
                surfaceDetour = escape;
                surfaceDetourUntil = tickCount + 12;
            }
            return escape;
        }
        return forward;
    }

    // True when the body can move a short step in this direction, within loaded
    // chunks, without colliding.
    private boolean surfaceStepClear(Vec3 direction) {
        // Deflating by 0.01 keeps the surface the body already touches from counting as a
        // collision; any box reaching into unloaded chunks counts as blocked.
        AABB probe = getBoundingBox().move(direction.scale(0.24)).deflate(0.01);
        return level().hasChunksAt(
                        BlockPos.containing(probe.minX, probe.minY, probe.minZ),
                        BlockPos.containing(probe.maxX, probe.maxY, probe.maxZ))
                && level().noCollision(this, probe);
    }

    private void dragCorpseByVines() {
        Vec3 motion = getDeltaMovement();
        double movementScale = isAssembledCarrionMass()
                ? FungalSoldierAnatomy.movementMultiplier(getCarrionAnatomy(), getAnatomyWounds())
                : 1.0;
        GripPlan plan = buildGripPlan(motion);

        // With no intent every vine is dropped, horizontal speed is cut to 40%, and surface
        // gripping still gets a chance to run.
        if (plan.intent.lengthSqr() < 0.0001) {
            for (int i = 0; i < activeVines.length; i++) {
                activeVines[i] = null;
            }
            entityData.set(VINE_ANCHORS, "");
            setDeltaMovement(motion.x * 0.4, motion.y, motion.z * 0.4);
            scuttleOnSurface(getDeltaMovement());
            return;
        }

        // Stale grips are released before planting, so a freed slot can be refilled in the same
        // tick.
        shiftGrips(plan);

        int desiredGrips = desiredGripCount(plan);
        // Plants when below the wanted grip count, and also every 3 ticks while climbing or 6
        // otherwise. When all slots are full the extra attempt replaces the least useful grip.
        if (plan.intent.lengthSqr() > 0.0001
                && (activeVineCount() < desiredGrips || tickCount % (plan.climbing ? 3 : 6) == 0)) {
            tryPlantVine(plan);
        }

        Vec3 pull = Vec3.ZERO;
        for (int i = 0; i < activeVines.length; i++) {
            ActiveVine vine = activeVines[i];
            if (vine == null) {
                continue;
            }
            Vec3 socket = attachmentWorldPosition(vine.attachment, 0.0F);
            double distance = socket.distanceTo(vine.anchor);
            // A vine ends when its time runs out or when the socket moves more than 3.65 blocks
            // from the anchor, whichever comes first.
            if (tickCount >= vine.releaseTick || distance > VINE_BREAK_DISTANCE) {
                activeVines[i] = null;
                continue;
            }
            // Vines within 0.08 of their anchor add no pull, which also avoids normalizing a
            // near-zero vector.
            if (!(distance > 0.08)) {
                continue;
            }

            // Grip strength follows a sine over the vine's life, with a floor of 0.25. With a
            // 20-tick vine, life is 0 when planted (0.25 after the floor), 0.5 with 10 ticks left
            // (full strength 1.0), and near 1 at the end (back down to 0.25).
            double life = 1.0 - ((double) (vine.releaseTick - tickCount) / Math.max(1, vine.durationTicks));
            double grip = Mth.clamp(Math.sin(life * Math.PI), 0.25, 1.0);
            Vec3 direction = vine.anchor.subtract(socket).normalize();
            // Upward pull while climbing is 0.0775 instead of 0.062; downward or level pulls use
            // the normal vertical strength.
            double upStrength = (plan.climbing && direction.y > 0.0 ? 0.0775 : VINE_UP_PULL_STRENGTH)
                    * movementScale;
            pull = pull.add(
                    direction.x * VINE_PULL_STRENGTH * movementScale * grip,
                    direction.y * upStrength * grip,
                    direction.z * VINE_PULL_STRENGTH * movementScale * grip);
        }

        // The pull is divided by a rough mass of width times height, clamped to 0.65..4. For
        // example 0.74*0.77=0.57 is raised to 0.65, so larger bodies respond more slowly.
        double mass = Mth.clamp(getSourceWidth() * getSourceHeight(), 0.65, 4.0);
        Vec3 horizontal = new Vec3(motion.x, 0.0, motion.z).scale(0.68)
                .add(pull.x / mass, 0.0, pull.z / mass);
        double yMotion = motion.y + pull.y / mass;
        // A climbing body with net upward pull rises at least 0.17 per tick, or 0.12 while
        // unsticking.
        if (plan.climbing && pull.y > 0.0) {
            yMotion = Math.max(yMotion, plan.unsticking ? 0.12 : 0.17);
        } else if (plan.descending) {
            // The number of grips below and ahead sets the descent speed. Two or more force at
            // least 0.055 downward; one caps the fall at 0.035; none caps it at 0.018 and slows
            // horizontal motion to 72%.
            int descentGrips = descentReadyGripCount();
            yMotion = descentGrips >= 2
                    ? Math.min(yMotion, -0.055)
                    : Math.max(yMotion, descentGrips == 1 ? -0.035 : -0.018);
            if (descentGrips == 0) {
                // Do not let a body drifting toward an edge turn into a glide
                // at the top of the drop; the first swing grip must prove the
                // direction before the corpse is allowed to commit forward.
                horizontal = horizontal.scale(0.72);
            }
        }
        // Unsticking adds a fixed 0.025 push along the sideways or corner heading chosen by
        // buildGripPlan.
        if (plan.unsticking) {
            Vec3 escape = new Vec3(plan.intent.x, 0.0, plan.intent.z);
            if (escape.lengthSqr() > 0.001) {
                horizontal = horizontal.add(escape.normalize().scale(0.025));
            }
        }

        // A body with no grips loses 45% of its horizontal speed and gets a random yaw change of
        // up to 55 degrees either way every 35 ticks.
        if (activeVineCount() == 0) {
            horizontal = horizontal.scale(0.55);
            if (tickCount % 35 == 0) {
                setYRot(getYRot() + (getRandom().nextFloat() - 0.5F) * 110.0F);
            }
        }

        double speed = horizontal.length();
        // The speed cap of 0.16 is scaled by anatomy, so wounded assemblies move more slowly.
        double speedLimit = MAX_HORIZONTAL_SPEED * movementScale;
        if (speed > speedLimit) {
            horizontal = horizontal.scale(speedLimit / speed);
        }

        setDeltaMovement(horizontal.x, yMotion, horizontal.z);
        // Let surface contact take over the motion when the body is attached
        // to a wall or ceiling.
        scuttleOnSurface(getDeltaMovement());
        // Runs last, after vines have been released and planted, so clients see this tick's final
        // vines.
        syncVineAnchors();
    }

    private GripPlan buildGripPlan(Vec3 motion) {
        Vec3 horizontalIntent = crawlIntent(motion);
        double verticalGoal = verticalGoalDelta();

        // Returns an empty plan when there is no horizontal intent and the goal is within 0.65
        // blocks vertically; dragCorpseByVines then drops every grip.
        if (horizontalIntent.lengthSqr() < 0.0001 && Math.abs(verticalGoal) <= 0.65) {
            return new GripPlan(Vec3.ZERO, false, false, false, false);
        }
        // A purely vertical goal borrows the current facing, so grips still have a horizontal
        // direction to reach along.
        if (horizontalIntent.lengthSqr() < 0.0001) {
            horizontalIntent = Vec3.directionFromRotation(0.0F, getYRot()).multiply(1.0, 0.0, 1.0);
        }
        horizontalIntent = horizontalIntent.multiply(1.0, 0.0, 1.0).normalize();

        // Must run before the commit checks below, so an expired or finished commit is cleared
        // before its heading is read.
        updateTraversalCommit(verticalGoal);
        if (traversalMode == TraversalMode.CORNER) {
            // Hold the committed heading while a corner is being escaped.
            horizontalIntent = committedTraversalIntent;
        }

        // Re-probe for a drop edge at most every 8 ticks.
        if (tickCount >= nextDescentProbeTick) {
            nextDescentProbeTick = tickCount + 8;
            // Edges are only searched for when the goal is more than 0.35 blocks below; between
            // probes the cached result is reused.
            cachedDescentIntent = verticalGoal < -0.35
                    ? findDescentIntent(horizontalIntent) : null;
        }
        Vec3 descentIntent = traversalMode == TraversalMode.DESCENT
                ? committedTraversalIntent
                : verticalGoal < -0.35 ? cachedDescentIntent : null;
        // A descent heading only counts while the body is airborne or still sees an open drop
        // ahead, so standing beside a found edge does not start a descent.
        boolean descending = descentIntent != null
                && (!onGround() || hasOpenDropAhead(descentIntent));
        if (descending) {
            horizontalIntent = descentIntent.multiply(1.0, 0.0, 1.0).normalize();
            if (traversalMode != TraversalMode.DESCENT) {
                // Commit to the descent heading for a while.
                commitTraversal(TraversalMode.DESCENT, horizontalIntent, DESCENT_COMMIT_TICKS);
            }
        }
        // A controlled descent never counts as blocked.
        boolean blocked = !descending && (horizontalCollision || isForwardBlocked(horizontalIntent));

        Vec3 horizontalMotion = new Vec3(motion.x, 0.0, motion.z);
        // The blocked counter only rises when the body is blocked and also either route-stalled or
        // moving under about 0.028 per tick (0.0008 squared).
        if (blocked && (routeStalled || horizontalMotion.lengthSqr() < 0.0008)) {
            blockedClimbTicks = Math.min(80, blockedClimbTicks + 1);
        } else {
            blockedClimbTicks = Math.max(0, blockedClimbTicks - 2);
        }

        // Unsticking needs at least nine such ticks in a row, since clear ticks take two off the
        // counter.
        boolean unsticking = blockedClimbTicks > 8;
        if (unsticking) {
            Vec3 cornerIntent = traversalMode == TraversalMode.CORNER
                    ? committedTraversalIntent
                    : findCornerIntent(horizontalIntent);
            if (cornerIntent != null) {
                horizontalIntent = cornerIntent;
                blocked = isForwardBlocked(horizontalIntent);
                if (traversalMode != TraversalMode.CORNER) {
                    commitTraversal(TraversalMode.CORNER, horizontalIntent, CORNER_COMMIT_TICKS);
                }
            } else {
                // With no usable corner, heads mostly sideways: 0.35 forward plus 0.9 to the left,
                // or to the right for even ids, then normalized.
                Vec3 side = new Vec3(-horizontalIntent.z, 0.0, horizontalIntent.x);
                if (Math.floorMod(getId(), 2) == 0) {
                    side = side.reverse();
                }
                horizontalIntent = horizontalIntent.scale(0.35).add(side.scale(0.9)).normalize();
            }
        }

        // Climb when blocked, or when airborne and the goal is well above.
        boolean climbing = !descending
                && (blocked || (!onGround() && verticalGoal > 0.65));
        double yIntent = climbing
                ? (unsticking ? 0.55 : 1.0)
                : descending ? -0.5 : 0.0;
        // The vertical part is added before normalizing. For example a unit horizontal heading
        // with y 1.0 becomes (0.707, 0.707), so climbing plans split effort between forward and
        // up.
        return new GripPlan(new Vec3(horizontalIntent.x, yIntent, horizontalIntent.z).normalize(),
                climbing, descending, blocked, unsticking);
    }

    /**
     * Counts an active commit down once per plan. A descent ends once the body is grounded with no
     * open drop ahead, or when the goal climbs more than 0.75 above. A corner ends early if its
     * heading is blocked with fewer than 10 ticks left. A commit that has run out or has no
     * heading is cleared.
     */
    private void updateTraversalCommit(double verticalGoal) {
        if (traversalCommitTicks > 0 && committedTraversalIntent != null) {
            traversalCommitTicks--;
            if (traversalMode == TraversalMode.DESCENT) {
                boolean stillCrossingEdge = !onGround() || hasOpenDropAhead(committedTraversalIntent);
                if (!stillCrossingEdge || verticalGoal > 0.75) {
                    clearTraversalCommit();
                }
            } else if (traversalMode == TraversalMode.CORNER
                    && isForwardBlocked(committedTraversalIntent) && traversalCommitTicks < 10) {
                // Drop a corner commit whose heading is blocked again late in its window.
                clearTraversalCommit();
            }
            return;
        }
        clearTraversalCommit();
    }

    private void commitTraversal(TraversalMode mode, Vec3 intent, int ticks) {
        // The vertical part is dropped, and an intent with no horizontal part leaves the current
        // mode as it was.
        Vec3 horizontal = intent == null ? Vec3.ZERO : intent.multiply(1.0, 0.0, 1.0);
        if (horizontal.lengthSqr() < 0.0001) {
            return;
        }
        traversalMode = mode;
        committedTraversalIntent = horizontal.normalize();
        traversalCommitTicks = Math.max(1, ticks);
    }

    private void clearTraversalCommit() {
        traversalMode = TraversalMode.NONE;
        committedTraversalIntent = null;
        traversalCommitTicks = 0;
    }

    private double verticalGoalDelta() {
        // Prefers the next path node to the final goal, so vertical decisions follow the path one
        // step at a time.
        Vec3 goal = routeWaypoint != null ? routeWaypoint : crawlGoal();
        return goal == null ? 0.0 : goal.y - getY();
    }

    private boolean isForwardBlocked(Vec3 horizontalIntent) {
        if (horizontalIntent.lengthSqr() < 0.0001) {
            return false;
        }
        // Tests a box moved 0.32 along the heading and shrunk 0.03 on each horizontal side, so
        // brushing past a side wall is not read as blocked.
        return !level().noCollision(this, getBoundingBox().move(horizontalIntent.normalize().scale(0.32))
                .deflate(0.03, 0.0, 0.03));
    }

    private boolean hasOpenDropAhead(Vec3 horizontalIntent) {
        if (horizontalIntent.lengthSqr() < 0.0001) {
            return false;
        }
        // Probes at least 0.55 ahead, or half the width plus 0.34: 0.64 for a 0.6-wide body. The
        // ray starts 0.16 above the feet.
        Vec3 forward = horizontalIntent.normalize().scale(Math.max(0.55, getBbWidth() * 0.5 + 0.34));
        Vec3 probeTop = position().add(forward).add(0.0, 0.16, 0.0);
        Vec3 probeBottom = probeTop.add(0.0, -DESCENT_PROBE_DEPTH, 0.0);
        BlockHitResult hit = level().clip(new ClipContext(
                probeTop,
                probeBottom,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this));
        // The drop counts as open when nothing is hit within 3.4 blocks, or when the hit lies more
        // than 0.32 below the feet. A 0.5 slab step down counts; a 0.25 one does not.
        return hit.getType() != HitResult.Type.BLOCK
                || hit.getLocation().y < getY() - 0.32;
    }

    private Vec3 findDescentIntent(Vec3 preferredIntent) {
        // In the air there is nothing below to probe, so the committed descent heading, or else
        // the preferred heading, is kept.
        if (!onGround()) {
            return traversalMode == TraversalMode.DESCENT && committedTraversalIntent != null
                    ? committedTraversalIntent : preferredIntent;
        }
        Vec3 preferred = preferredIntent.normalize();
        Vec3 side = new Vec3(-preferred.z, 0.0, preferred.x);
        // Tries headings in order of preference: straight ahead, two forward diagonals about 65
        // degrees off, the two sides, then backward. The first one with an open drop wins.
        Vec3[] attempts = new Vec3[] {
                preferred,
                preferred.scale(0.42).add(side.scale(0.91)).normalize(),
                preferred.scale(0.42).subtract(side.scale(0.91)).normalize(),
                side,
                side.reverse(),
                preferred.reverse()
        };
        for (Vec3 attempt : attempts) {
            if (hasOpenDropAhead(attempt)) {
                return attempt;
            }
        }
        return null;
    }

    private Vec3 findCornerIntent(Vec3 preferredIntent) {
        Vec3 preferred = preferredIntent.multiply(1.0, 0.0, 1.0);
        if (preferred.lengthSqr() < 0.0001) {
            return null;
        }
        preferred = preferred.normalize();
        Vec3 side = new Vec3(-preferred.z, 0.0, preferred.x);
        // Straight ahead is left out because the body is already blocked that way. Only the
        // diagonals and sides are tested.
        Vec3[] attempts = new Vec3[] {
                preferred.scale(0.48).add(side.scale(0.88)).normalize(),
                preferred.scale(0.48).subtract(side.scale(0.88)).normalize(),
                side,
                side.reverse()
        };
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Vec3 attempt : attempts) {
            // A heading must be clear and have ground ahead of it, so the body does not slip
            // around a corner off a ledge.
            if (isForwardBlocked(attempt) || !hasTraversableSupportAhead(attempt)) {
                continue;
            }
            double preferredAlignment = attempt.dot(preferred);
            double destinationAlignment = goalAlignment(attempt);
            // A tiny side bias, mirrored for odd ids, breaks near ties the same way each time so
            // the chosen side does not flip between calls.
            double stableSideBias = Math.floorMod(getId(), 2) == 0
                    ? attempt.dot(side) * 0.04 : -attempt.dot(side) * 0.04;
            // Matching the goal weighs 1.10, against 0.65 for staying near the original heading.
            double score = preferredAlignment * 0.65 + destinationAlignment * 1.10 + stableSideBias;
            if (score > bestScore) {
                bestScore = score;
                best = attempt;
            }
        }
        return best;
    }

    /**
     * True when a downward ray just ahead in this direction hits a block, i.e.
     * there is ground to move onto.
     */
    private boolean hasTraversableSupportAhead(Vec3 horizontalIntent) {
        Vec3 direction = horizontalIntent.multiply(1.0, 0.0, 1.0);
        if (direction.lengthSqr() < 0.0001) {
            return false;
        }

        // Checks at least 0.58 ahead with a ray from 0.30 above the feet to 1.45 below, so a drop
        // of up to about one and a half blocks still counts as support.
        double distance = Math.max(0.58, getBbWidth() * 0.5 + 0.38);
        Vec3 top = position().add(direction.normalize().scale(distance)).add(0.0, 0.30, 0.0);
        Vec3 bottom = top.add(0.0, -1.75, 0.0);
        return level().clip(new ClipContext(top, bottom, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.BLOCK;
    }

    /**
     * Uses the final goal, not the path node; returns 0 when there is no goal or the goal is
     * horizontally on top of the body.
     */
    private double goalAlignment(Vec3 attempt) {
        Vec3 goal = crawlGoal();
        Vec3 toGoal = goal == null ? null : goal.subtract(position());
        if (toGoal == null) {
            return 0.0;
        }
        toGoal = toGoal.multiply(1.0, 0.0, 1.0);
        return toGoal.lengthSqr() < 0.001 ? 0.0 : attempt.dot(toGoal.normalize());
    }

    private void shiftGrips(GripPlan plan) {
        Vec3 horizontalIntent = new Vec3(plan.intent.x, 0.0, plan.intent.z);
        if (horizontalIntent.lengthSqr() > 0.0001) {
            horizontalIntent = horizontalIntent.normalize();
        }

        // Releases grips only while more than two are active and only those older than 5 ticks.
        // Because the count drops with each release, this pass never leaves fewer than two grips.
        int active = activeVineCount();
        int descentReadyGrips = plan.descending ? descentReadyGripCount() : 0;
        for (int i = 0; i < activeVines.length; i++) {
            ActiveVine vine = activeVines[i];
            if (vine == null) {
                continue;
            }

            Vec3 socket = attachmentWorldPosition(vine.attachment, 0.0F);
            Vec3 anchorOffset = vine.anchor.subtract(position());
            Vec3 anchorHorizontal = new Vec3(anchorOffset.x, 0.0, anchorOffset.z);
            double ahead = horizontalIntent.lengthSqr() < 0.001 || anchorHorizontal.lengthSqr() < 0.001
                    ? 0.0 : anchorHorizontal.normalize().dot(horizontalIntent);
            boolean oldEnough = tickCount - vine.plantedTick > 5;
            // A grip anchored well behind the heading (dot below -0.35) is released.
            boolean draggingBehind = active > 2 && oldEnough && ahead < -0.35;
            // While climbing, grips anchored more than 0.18 below their socket are released; while
            // descending with two ready grips, those more than 0.85 above are released.
            boolean staleLowClimbGrip = plan.climbing && active > 2 && oldEnough
                    && vine.anchor.y < socket.y - 0.18;
            boolean staleHighDropGrip = plan.descending && descentReadyGrips >= 2 && active > 2 && oldEnough
                    && vine.anchor.y > socket.y + 0.85;
            if (draggingBehind || staleLowClimbGrip || staleHighDropGrip) {
                activeVines[i] = null;
                active--;
            }
        }
    }

    private int descentReadyGripCount() {
        // Counts grips anchored below the body that are not behind the
        // committed traversal heading.
        int count = 0;
        Vec3 committed = committedTraversalIntent == null ? Vec3.ZERO : committedTraversalIntent;
        for (ActiveVine vine : activeVines) {
            if (vine != null) {
                Vec3 fromBody = vine.anchor.subtract(position());
                // The offset is projected onto the committed heading without normalizing, so -0.20
                // means up to 0.2 blocks behind. With no commit, every low grip counts.
                double ahead = committed.lengthSqr() < 0.001 ? 0.0
                        : fromBody.multiply(1.0, 0.0, 1.0).dot(committed);
                if (vine.anchor.y < getY() - 0.18 && ahead >= -0.20) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Climbing wants five grips, descending or blocked four, and ordinary crawling three.
     */
    private int desiredGripCount(GripPlan plan) {
        if (plan.climbing) {
            return 5;
        }
        if (plan.descending || plan.blocked) {
            return MAX_ACTIVE_VINES - 2;
        }
        return 3;
    }

    private Vec3 crawlIntent(Vec3 motion) {
        Vec3 goal = crawlGoal();
        if (goal != null) {
            // Arrival yields zero intent, which makes buildGripPlan return an idle plan when the
            // vertical gap is small.
            if (FungalCrawlerRoutePolicy.arrived(position(), goal)) {
                return Vec3.ZERO;
            }
            return (routeWaypoint != null ? routeWaypoint : goal)
                    .subtract(position()).multiply(1.0, 0.0, 1.0);
        }

        Vec3 horizontalMotion = new Vec3(motion.x, 0.0, motion.z);
        // With no goal, any horizontal motion above about 0.02 per tick is kept as the heading.
        if (horizontalMotion.lengthSqr() > 0.0004) {
            return horizontalMotion;
        }

        // Otherwise it wanders, turning up to 47.5 degrees either way every 45 ticks and heading
        // along its facing.
        if (tickCount % 45 == 0) {
            setYRot(getYRot() + (getRandom().nextFloat() - 0.5F) * 95.0F);
        }
        return Vec3.directionFromRotation(0.0F, getYRot()).multiply(1.0, 0.0, 1.0);
    }

    private Vec3 crawlGoal() {
        LivingEntity target = getTarget();
        // A dead target is passed as null, so only the destination can be the goal then.
        return FungalCrawlerRoutePolicy.goal(crawlDestination, target != null && target.isAlive()
                ? target.position() : null);
    }

    /**
     * Also clears any traversal commit and cached edge, so stale descent or corner headings never
     * outlive a route.
     */
    private void clearCrawlRoute() {
        crawlPath = null;
        routedGoal = null;
        routeWaypoint = null;
        progressPosition = null;
        routeStalled = false;
        cachedDescentIntent = null;
        clearTraversalCommit();
    }

    private void updateCrawlRoute() {
        Vec3 goal = crawlGoal();
        if (goal == null || FungalCrawlerRoutePolicy.arrived(position(), goal)) {
            clearCrawlRoute();
            return;
        }
        // A goal that moved more than 1.5 blocks (2.25 squared) drops the path, waypoint and
        // commits; routedGoal stays until the rebuild below replaces it.
        if (routedGoal != null && routedGoal.distanceToSqr(goal) > 2.25) {
            crawlPath = null;
            routeWaypoint = null;
            cachedDescentIntent = null;
            clearTraversalCommit();
        }

        // Stall checks run every 20 ticks, with the id shifting the phase so crawlers do not all
        // check on the same tick.
        if (Math.floorMod(tickCount + getId(), 20) == 0) {
            routeStalled = FungalCrawlerRoutePolicy.stalled(progressPosition, position(), goal);
            progressPosition = position();
        }

        // Rebuild the path only while on the ground and once the route interval has passed.
        if (onGround() && tickCount >= nextRouteTick
                && FungalCrawlerRoutePolicy.needsRoute(routedGoal, goal,
                        crawlPath == null || crawlPath.isDone(), routeStalled)) {
            // Path toward a point at most 16 blocks away along the goal direction.
            Vec3 delta = goal.subtract(position());
            // Goals farther than 16 blocks are replaced by a point 16 blocks along the direction,
            // which keeps path searches short; the full goal is still recorded in routedGoal.
            Vec3 localGoal = delta.lengthSqr() > 16.0 * 16.0
                    ? position().add(delta.normalize().scale(16.0)) : goal;
            BlockPos targetPos = BlockPos.containing(localGoal);
            // A target in an unloaded chunk gives no path, and the next attempt waits 80 ticks
            // instead of 30, plus up to 9 ticks spread by id.
            crawlPath = level().hasChunkAt(targetPos)
                    ? getNavigation().createPath(targetPos, 0) : null;
            routedGoal = goal;
            int interval = crawlPath == null ? 80 : 30;
            nextRouteTick = tickCount + interval + Math.floorMod(getId(), 10);
            routeStalled = false;
        }

        routeWaypoint = null;
        if (crawlPath == null) {
            return;
        }
        // Reach is half the width clamped to 0.4..0.8, so a 0.6-wide body uses 0.4. Nodes within
        // reach horizontally and within 0.75 vertically are skipped; the first farther one becomes
        // the waypoint if its chunk is loaded.
        double reach = Math.max(0.4, Math.min(0.8, getBbWidth() * 0.5));
        while (!crawlPath.isDone()) {
            Vec3 next = crawlPath.getNextEntityPos(this);
            Vec3 offset = next.subtract(position());
            if (offset.horizontalDistanceSqr() > reach * reach || Math.abs(offset.y) > 0.75) {
                if (level().hasChunkAt(BlockPos.containing(next))) {
                    routeWaypoint = next;
                }
                return;
            }
            crawlPath.advance();
        }
    }

    private void tryPlantVine(GripPlan plan) {
        Vec3 intent = plan.intent;
        // With every slot full the least useful grip's slot is chosen, but it is only overwritten
        // once both a socket and an anchor are found.
        int slot = firstFreeVineSlot();
        if (slot < 0) {
            slot = leastUsefulGripSlot(plan);
        }

        Vec3 attachment = chooseAttachmentForPull(intent);
        if (attachment == null) {
            return;
        }
        Vec3 socket = attachmentWorldPosition(attachment, 0.0F);
        Vec3 anchor = findAnchor(socket, plan, attachment);
        if (anchor == null) {
            return;
        }

        // nextInt(13) gives 0..12, so each vine lasts 12 to 24 ticks inclusive.
        int duration = VINE_MIN_PULL_TICKS + getRandom().nextInt(VINE_MAX_PULL_TICKS - VINE_MIN_PULL_TICKS + 1);
        double shapeSeed = getRandom().nextDouble();
        activeVines[slot] = new ActiveVine(attachment, anchor, duration, tickCount + duration, tickCount, shapeSeed);
        rememberAttachment(attachment);
    }

    /**
     * Casts a ray from the socket to each of 15 offsets shaped by the plan's flags and takes the
     * first block hit on each as a possible anchor. Offsets reach lower when descending and higher
     * when climbing. The seed depends only on the id and the socket, so a given socket keeps the
     * same sideways spread.
     */
    private Vec3 findAnchor(Vec3 socket, GripPlan plan, Vec3 attachment) {
        Vec3 intent = plan.intent;
        Vec3 horizontalIntent = new Vec3(intent.x, 0.0, intent.z);
        if (horizontalIntent.lengthSqr() < 0.0001) {
            horizontalIntent = Vec3.directionFromRotation(0.0F, getYRot()).multiply(1.0, 0.0, 1.0);
        }
        horizontalIntent = horizontalIntent.normalize();
        Vec3 side = new Vec3(-horizontalIntent.z, 0.0, horizontalIntent.x);
        // The socket's local x sign picks the body side; grips reaching across to the other side
        // are penalized.
        double socketSide = Math.signum(attachment.x);
        double seed = getId() * 0.37 + attachment.x * 5.0 + attachment.y * 3.0 + attachment.z * 7.0;

        Vec3[] candidates = new Vec3[] {
                horizontalIntent.scale(2.65).add(side.scale(Math.sin(seed) * 0.55))
                        .add(0.0, plan.descending ? -1.25 : -0.55, 0.0),
                horizontalIntent.scale(1.007).add(side.scale(socketSide * 0.30)).add(0.0, plan.descending ? -2.20 : -0.25, 0.0),
                horizontalIntent.scale(1.908).add(side.scale(0.95)).add(0.0, plan.climbing ? 0.45 : -0.35, 0.0),
                horizontalIntent.scale(1.908).subtract(side.scale(0.95)).add(0.0, plan.climbing ? 0.45 : -0.35, 0.0),
                horizontalIntent.scale(1.643).add(0.0, plan.climbing ? 1.85 : 0.95, 0.0),
                horizontalIntent.scale(2.438).add(0.0, plan.climbing ? 1.65 : 1.05, 0.0),
                horizontalIntent.scale(0.9274999999999999).add(0.0, plan.climbing ? 2.15 : 1.65, 0.0),
                horizontalIntent.scale(0.9274999999999999).add(0.0, plan.descending ? -1.90 : -1.25, 0.0),
                horizontalIntent.scale(1.4575).add(side.scale(Math.cos(seed) * 0.80)).add(0.0, plan.climbing ? 1.20 : 0.25, 0.0),
                side.scale(Math.sin(seed) * 1.35).add(0.0, plan.climbing ? 1.95 : 0.15, 0.0),
                horizontalIntent.scale(-0.35).add(0.0, plan.climbing ? 1.35 : -0.45, 0.0),
                horizontalIntent.scale(plan.descending ? 0.16 : 0.42).add(0.0, plan.descending ? -2.48 : -0.55, 0.0),
                horizontalIntent.scale(plan.descending ? -0.52 : -0.18).add(0.0, plan.descending ? -2.32 : -0.42, 0.0),
                horizontalIntent.scale(plan.descending ? 0.28 : 0.35).add(side.scale(0.68)).add(0.0, plan.descending ? -2.12 : -0.38, 0.0),
                horizontalIntent.scale(plan.descending ? 0.28 : 0.35).subtract(side.scale(0.68)).add(0.0, plan.descending ? -2.12 : -0.38, 0.0),
        };

        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Vec3 candidateOffset : candidates) {
            Vec3 candidate = socket.add(candidateOffset);
            BlockHitResult hit = level().clip(new ClipContext(
                    socket,
                    candidate,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    this));
            if (hit.getType() != HitResult.Type.BLOCK) {
                continue;
            }

            Vec3 anchor = hit.getLocation();
            // 7.0225 is 2.65 squared, so hits more than 2.65 blocks from the socket are rejected.
            if (anchor.distanceToSqr(socket) > 7.0225) {
                continue;
            }

            Vec3 toAnchor = anchor.subtract(position()).multiply(1.0, 0.0, 1.0);
            double ahead = toAnchor.lengthSqr() < 0.001 ? 0.0 : toAnchor.normalize().dot(horizontalIntent);
            // Climbing favors anchors above the socket and descending favors those below. Both are
            // clamped so that one tall or deep hit cannot outweigh everything else.
            double verticalScore = plan.climbing
                    ? Mth.clamp((anchor.y - socket.y) * 0.55, -0.25, 1.15)
                    : plan.descending ? Mth.clamp((socket.y - anchor.y) * 0.35, -0.20, 0.80) : 0.0;
            double sideScore = 0.0;
            double crossPenalty = 0.0;
            double lateral = toAnchor.dot(side);
            if (socketSide != 0.0 && Math.signum(lateral) != 0.0) {
                if (Math.signum(lateral) == socketSide) {
                    sideScore += 0.35;
                } else {
                    crossPenalty += 1.05;
                }
            }
            // While unsticking, the side score is replaced by how sideways the anchor lies, and
            // the cross penalty still applies.
            if (plan.unsticking) {
                Vec3 sideDirection = new Vec3(-horizontalIntent.z, 0.0, horizontalIntent.x);
                sideScore = toAnchor.lengthSqr() < 0.001 ? 0.0 : Math.abs(toAnchor.normalize().dot(sideDirection)) * 1.25;
            }
            // Score is forwardness plus the vertical and side terms, minus the cross penalty and
            // 0.08 per block of vine length; no hit at all leaves the result null.
            double score = ahead + verticalScore + sideScore - crossPenalty - anchor.distanceTo(socket) * 0.08;
            if (score > bestScore) {
                bestScore = score;
                best = anchor;
            }
        }
        return best;
    }

    private int leastUsefulGripSlot(GripPlan plan) {
        Vec3 horizontalIntent = new Vec3(plan.intent.x, 0.0, plan.intent.z);
        if (horizontalIntent.lengthSqr() > 0.0001) {
            horizontalIntent = horizontalIntent.normalize();
        }
        // The starting slot rotates with the tick and id, but any grip with a finite score
        // replaces it, and any free slot is returned at once.
        int slot = Math.floorMod(tickCount + getId(), MAX_ACTIVE_VINES);
        double worstScore = Double.POSITIVE_INFINITY;
        for (int i = 0; i < activeVines.length; i++) {
            ActiveVine vine = activeVines[i];
            if (vine == null) {
                return i;
            }

            Vec3 socket = attachmentWorldPosition(vine.attachment, 0.0F);
            Vec3 anchorHorizontal = vine.anchor.subtract(position()).multiply(1.0, 0.0, 1.0);
            double ahead = horizontalIntent.lengthSqr() < 0.001 || anchorHorizontal.lengthSqr() < 0.001
                    ? 0.0 : anchorHorizontal.normalize().dot(horizontalIntent);
            double vertical = plan.climbing ? vine.anchor.y - socket.y : plan.descending ? socket.y - vine.anchor.y : 0.0;
            // Older grips lose 0.015 per tick, so a 20-tick grip carries a 0.3 penalty and is more
            // likely to be replaced.
            double agePenalty = (tickCount - vine.plantedTick) * 0.015;
            double score = ahead + vertical * 0.35 - agePenalty;
            if (score < worstScore) {
                worstScore = score;
                slot = i;
            }
        }
        return slot;
    }

    /**
     * Samples 32 random socket points and scores how well each points along the intent once
     * rotated to the dragged pose and yaw, plus up to 0.35 random jitter. It returns null when
     * every sample overlaps an active or recent socket.
     */
    private Vec3 chooseAttachmentForPull(Vec3 intent) {
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < ATTACHMENT_SAMPLE_ATTEMPTS; i++) {
            Vec3 attachment = sampleSurfaceAttachment();
            Vec3 draggedAttachment = rotateX(attachment, DRAGGED_BODY_REST_PITCH)
                    .add(0.0, DRAGGED_BODY_REST_Y_OFFSET, 0.0);
            Vec3 world = rotateSocket(draggedAttachment, getYRot()).multiply(1.0, 0.0, 1.0);
            double score = world.lengthSqr() < 0.001 ? 0.0 : world.normalize().dot(intent);
            score += getRandom().nextDouble() * 0.35;
            if (!isAttachmentRecentlyUsed(attachment) && !isAttachmentActive(attachment) && score > bestScore) {
                bestScore = score;
                best = attachment;
            }
        }
        return best;
    }

    private boolean isAttachmentActive(Vec3 attachment) {
        for (ActiveVine vine : activeVines) {
            if (vine != null && attachmentsOverlap(vine.attachment, attachment)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAttachmentRecentlyUsed(Vec3 attachment) {
        for (Vec3 recent : recentAttachmentPoints) {
            if (attachmentsOverlap(recent, attachment)) {
                return true;
            }
        }
        return false;
    }

    private boolean attachmentsOverlap(Vec3 first, Vec3 second) {
        // The minimum spacing between grip points scales with the body width.
        double spacing = Mth.clamp(getSourceWidth() * 0.08, 0.025, 0.11);
        return first.distanceToSqr(second) < spacing * spacing;
    }

    private void rememberAttachment(Vec3 attachment) {
        recentAttachmentPoints.addLast(attachment);
        // Evicts the oldest entries so only the last five sockets block reuse.
        while (recentAttachmentPoints.size() > RECENT_ATTACHMENT_MEMORY) {
            recentAttachmentPoints.removeFirst();
        }
    }

    private int activeVineCount() {
        int count = 0;
        for (ActiveVine vine : activeVines) {
            if (vine != null) {
                count++;
            }
        }
        return count;
    }

    private int firstFreeVineSlot() {
        for (int i = 0; i < activeVines.length; i++) {
            if (activeVines[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private void syncVineAnchors() {
        StringBuilder builder = new StringBuilder();
        for (ActiveVine vine : activeVines) {
            if (vine == null) {
                continue;
            }

            // Progress is 0 when planted and 1 at release, clamped for the client.
            double progress = Mth.clamp(1.0 - ((double) (vine.releaseTick - tickCount) / Math.max(1, vine.durationTicks)),
                    0.0, 1.0);
            if (!builder.isEmpty()) {
                builder.append(';');
            }
            builder.append(formatAttachment(vine.attachment.x)).append(',')
                    .append(formatAttachment(vine.attachment.y)).append(',')
                    .append(formatAttachment(vine.attachment.z)).append(',')
                    .append(formatAttachment(vine.anchor.x)).append(',')
                    .append(formatAttachment(vine.anchor.y)).append(',')
                    .append(formatAttachment(vine.anchor.z)).append(',')
                    .append(formatAttachment(progress)).append(',')
                    .append(formatAttachment(vine.shapeSeed));
        }
        entityData.set(VINE_ANCHORS, builder.toString());
    }

    private static String formatAttachment(double value) {
        // Locale.ROOT keeps '.' as the decimal sign; a locale comma would break the ',' field
        // separator clients split on.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Picks a random point on one of five faces of a box around the body: left, right, front,
     * back, or the top at 93% height; the underside is never chosen. For a 0.6-wide body the half
     * width is 0.3*0.94=0.282.
     */
    private Vec3 sampleSurfaceAttachment() {
        double halfWidth = Math.max(0.14, getSourceWidth() * 0.5) * 0.94;
        double bodyHeight = Math.max(0.35, getSourceHeight());
        double x = (getRandom().nextDouble() * 2.0 - 1.0) * halfWidth * 0.86;
        double y = Mth.lerp(getRandom().nextDouble(), bodyHeight * 0.10, bodyHeight * 0.91);
        double z = (getRandom().nextDouble() * 2.0 - 1.0) * halfWidth * 0.86;

        int face = getRandom().nextInt(5);
        return switch (face) {
            case 0 -> new Vec3(-halfWidth, y, z);
            case 1 -> new Vec3(halfWidth, y, z);
            case 2 -> new Vec3(x, y, -halfWidth);
            case 3 -> new Vec3(x, y, halfWidth);
            default -> new Vec3(x, bodyHeight * 0.93, z);
        };
    }

    /**
     * Rotates about Y by the negated yaw in degrees, which turns body-local offsets into world
     * offsets; y is unchanged.
     */
    private static Vec3 rotateSocket(Vec3 local, float yawDegrees) {
        double radians = Math.toRadians(-yawDegrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(local.x * cos - local.z * sin, local.y, local.z * cos + local.x * sin);
    }

    /**
     * Rotates about X by the given radians, tilting y and z; x is unchanged.
     */
    private static Vec3 rotateX(Vec3 vec, double radians) {
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(vec.x, vec.y * cos - vec.z * sin, vec.z * cos + vec.y * sin);
    }

    /**
     * One tick's steering decision: a normalized direction, with vertical effort included, and the
     * flags that select grip counts, anchors and vertical limits.
     */
    private record GripPlan(Vec3 intent, boolean climbing, boolean descending, boolean blocked, boolean unsticking) {
    }

    /**
     * NONE means no commit; DESCENT and CORNER hold committedTraversalIntent for a set number of
     * ticks.
     */
    private enum TraversalMode {
        NONE,
        DESCENT,
        CORNER
    }

    /**
     * One grip: a body-local socket, a world anchor, its lifetime, the tick it ends, the tick it
     * was planted, and a random seed sent to clients.
     */
    private record ActiveVine(Vec3 attachment, Vec3 anchor, int durationTicks, int releaseTick, int plantedTick,
            double shapeSeed) {
    }
}

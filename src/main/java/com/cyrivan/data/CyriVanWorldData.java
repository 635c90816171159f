/*
 * Holds the mod's world-wide saved state as one SavedData: banned divinities, players who chose to
 * stay mortal, consecrated ground nodes, territory cleanup jobs, four kinds of plant defense
 * sites, and dormant undeath minions. Each kind lives in a mutable list, and most kinds also have
 * hash indexes keyed by id or by dimension plus position. The add and remove methods keep those
 * lists and indexes in step and call setDirty when they change something, so the game writes the
 * data on its next save. Callers read through unmodifiable views whose elements are still live and
 * mutable, so after using a setter they call the matching mark...Dirty method. save writes every
 * collection as a list of compound entries, and load rebuilds them: it skips entries that lack
 * required fields, fills in defaults for absent keys, and merges or drops duplicates.
 */
package com.cyrivan.data;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.undeath.UndeathStorageRecovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class CyriVanWorldData extends SavedData {
    /**
     * Name of the file this data is stored under in the server's data storage; get passes it to
     * computeIfAbsent.
     */
    private static final String DATA_NAME = "cyrivan_world";
    /**
     * Upper bound for node strength, used by both clamps in ConsecratedGroundNode. New nodes and
     * loaded entries with no stored strength start at this value.
     */
    private static final int MAX_GROUND_STRENGTH = 100;
    /**
     * Radius given to each node made by addConsecratedGround, and to any loaded node entry that
     * has no "radius" key.
     */
    public static final int DEFAULT_CONSECRATED_GROUND_RADIUS = 12;

    /**
     * An ongoing cleanup over the chunks around a centre, tracked per chunk. chunkProgress maps a
     * ChunkPos long key to the next column index (0 to 255) still to handle in that chunk. A chunk
     * leaves the map when it is done, and the whole job is dropped once the map is empty (see
     * advanceTerritoryCleanup).
     */
    public static final class TerritoryCleanupJob {
        private final UUID id;
        private final GodType godType;
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private final int radius;
        /**
         * Keeps insertion order, so chunks are saved and reloaded in the same order
         * addTerritoryCleanup built them (X outer, Z inner). The outer class reaches this private
         * field directly to advance and remove chunks.
         */
        private final LinkedHashMap<Long, Integer> chunkProgress;
        /**
         * Read-only wrapper over the live map, so readers see progress updates but cannot change
         * them.
         */
        private final Map<Long, Integer> chunkProgressView;

        public TerritoryCleanupJob(UUID id, GodType godType, ResourceKey<Level> dimension, BlockPos center, int radius, Map<Long, Integer> chunkProgress) {
            this.id = id;
            this.godType = godType;
            this.dimension = dimension;
            // An immutable copy, so a mutable BlockPos passed in and later moved by the caller
            // cannot shift the job's centre.
            this.center = center.immutable();
            // Radius is at least 1; zero or negative input becomes 1.
            this.radius = Math.max(1, radius);
            // Copies the caller's map, so later edits to the argument do not reach the job.
            this.chunkProgress = new LinkedHashMap<>(chunkProgress);
            this.chunkProgressView = Collections.unmodifiableMap(this.chunkProgress);
        }

        public UUID id() { return id; }
        public GodType godType() { return godType; }
        public ResourceKey<Level> dimension() { return dimension; }
        public BlockPos center() { return center; }
        public int radius() { return radius; }
        public Map<Long, Integer> chunkProgressView() { return chunkProgressView; }
    }

    /**
     * A consecrated area of one god in one dimension. Strength stays within
     * 0..MAX_GROUND_STRENGTH, radius is at least 1 and the defender spawn tick is never negative.
     * These are enforced in the constructor and in each setter. The setters do not mark the world
     * data dirty, so callers follow them with markConsecratedGroundDirty.
     */
    public static final class ConsecratedGroundNode {
        private final UUID id;
        private final GodType godType;
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private int strength;
        private int radius;
        /**
         * Not set by the constructor, so it starts at 0; load sets it right after construction.
         */
        private long nextDefenderSpawnTick;

        public ConsecratedGroundNode(UUID id, GodType godType, ResourceKey<Level> dimension, BlockPos center, int strength, int radius) {
            this.id = id;
            this.godType = godType;
            this.dimension = dimension;
            this.center = center.immutable();
            // Clamped into 0..100, so 150 becomes 100 and -5 becomes 0.
            this.strength = Math.max(0, Math.min(MAX_GROUND_STRENGTH, strength));
            this.radius = Math.max(1, radius);
        }

        public UUID id() {
            return id;
        }

        public GodType godType() {
            return godType;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public BlockPos center() {
            return center;
        }

        public int strength() {
            return strength;
        }

        public void setStrength(int strength) {
            this.strength = Math.max(0, Math.min(MAX_GROUND_STRENGTH, strength));
        }

        public int radius() {
            return radius;
        }

        public void setRadius(int radius) {
            this.radius = Math.max(1, radius);
        }

        public long nextDefenderSpawnTick() {
            return nextDefenderSpawnTick;
        }

        public void setNextDefenderSpawnTick(long nextDefenderSpawnTick) {
            // Negative ticks are stored as 0.
            this.nextDefenderSpawnTick = Math.max(0L, nextDefenderSpawnTick);
        }
    }

    /**
     * A straight line of blocks that starts at base and runs in growthDirection. Segment offsets
     * run from 0 (the base) to height - 1. The direction is fixed at construction, so the axis the
     * column is indexed under never changes. Height, the next growth tick and the last attack tick
     * are mutable and need markPlantVinesDirty after a change.
     */
    public static final class PlantVineColumn {
        private final UUID id;
        private final UUID ownerId;
        private final GodType allegiance;
        private final ResourceKey<Level> dimension;
        private final BlockPos base;
        private int height;
        private final Direction growthDirection;
        private long nextGrowthTick;
        private long lastAttackTick;

        public PlantVineColumn(UUID id, UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos base, int height, long nextGrowthTick, long lastAttackTick) {
            // Columns made with this constructor grow straight up.
            this(id, ownerId, allegiance, dimension, base, height, nextGrowthTick, lastAttackTick, Direction.UP);
        }

        public PlantVineColumn(UUID id, UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos base, int height, long nextGrowthTick, long lastAttackTick, Direction growthDirection) {
            this.id = id;
            this.ownerId = ownerId;
            this.allegiance = allegiance;
            this.dimension = dimension;
            this.base = base.immutable();
            // A column always has at least one segment, its base.
            this.height = Math.max(1, height);
            this.growthDirection = growthDirection;
            this.nextGrowthTick = nextGrowthTick;
            this.lastAttackTick = lastAttackTick;
        }

        public UUID id() {
            return id;
        }

        public UUID ownerId() {
            return ownerId;
        }

        public GodType allegiance() {
            return allegiance;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public BlockPos base() {
            return base;
        }

        public int height() {
            return height;
        }

        public Direction growthDirection() {
            return growthDirection;
        }

        /**
         * The block offset steps from base along growthDirection; offset 0 is base itself, and
         * negative offsets lie behind it.
         */
        public BlockPos segment(int offset) {
            return base.relative(growthDirection, offset);
        }

        /**
         * Projects pos - base onto the growth direction: the direction's step vector has a single
         * non-zero component of ±1, so the dot product is the signed number of steps along the
         * axis. Rebuilding the segment and comparing rejects points off the line. Example: base
         * (0,64,0), UP, pos (0,67,0) gives 3 and matches; pos (1,67,0) also gives 3 but segment(3)
         * is (0,67,0), so -1. Height is not checked, and a point behind base such as (0,62,0)
         * yields -2, so callers test the range themselves.
         */
        public int offsetOf(BlockPos pos) {
            int offset = (pos.getX() - base.getX()) * growthDirection.getStepX() + (pos.getY() - base.getY()) * growthDirection.getStepY() + (pos.getZ() - base.getZ()) * growthDirection.getStepZ();
            return segment(offset).equals(pos) ? offset : -1;
        }

        public int closestOffset(Vec3 point) {
            // Measures from the centre of the base block (+0.5 on each axis), so the world point
            // is projected onto the column's axis through block centres.
            double offset = (point.x - base.getX() - 0.5D) * growthDirection.getStepX()
                + (point.y - base.getY() - 0.5D) * growthDirection.getStepY()
                + (point.z - base.getZ() - 0.5D) * growthDirection.getStepZ();
            // Rounds to the nearest segment and clamps into 0..height-1. Example: base y=64, UP,
            // height 5: point y=66.9 gives 2.4, which rounds to 2; point y=80 gives 15.5, which
            // rounds to 16 and clamps to 4.
            return Math.max(0, Math.min(height - 1, (int) Math.round(offset)));
        }

        public void setHeight(int height) {
            // Height stays at least 1, matching the constructor.
            this.height = Math.max(1, height);
        }

        public long nextGrowthTick() {
            return nextGrowthTick;
        }

        public void setNextGrowthTick(long nextGrowthTick) {
            this.nextGrowthTick = nextGrowthTick;
        }

        public long lastAttackTick() {
            return lastAttackTick;
        }

        public void setLastAttackTick(long lastAttackTick) {
            this.lastAttackTick = lastAttackTick;
        }
    }

    /**
     * A snare anchored at base. capturedEntityId is null while nothing is held; save writes
     * "captured" only when it is set. The release tick, cooldown tick and release angle are only
     * stored here; callers set them and then call markPlantSnaresDirty.
     */
    public static final class PlantSnareTrap {
        private final UUID id;
        private final UUID ownerId;
        private final GodType allegiance;
        private final ResourceKey<Level> dimension;
        private final BlockPos base;
        private UUID capturedEntityId;
        private long releaseTick;
        private long cooldownTick;
        private float releaseAngle;

        public PlantSnareTrap(UUID id, UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos base, UUID capturedEntityId, long releaseTick, long cooldownTick, float releaseAngle) {
            this.id = id;
            this.ownerId = ownerId;
            this.allegiance = allegiance;
            this.dimension = dimension;
            this.base = base.immutable();
            this.capturedEntityId = capturedEntityId;
            this.releaseTick = releaseTick;
            this.cooldownTick = cooldownTick;
            this.releaseAngle = releaseAngle;
        }

        public UUID id() {
            return id;
        }

        public UUID ownerId() {
            return ownerId;
        }

        public GodType allegiance() {
            return allegiance;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public BlockPos base() {
            return base;
        }

        public UUID capturedEntityId() {
            return capturedEntityId;
        }

        public void setCapturedEntityId(UUID capturedEntityId) {
            this.capturedEntityId = capturedEntityId;
        }

        public long releaseTick() {
            return releaseTick;
        }

        public void setReleaseTick(long releaseTick) {
            this.releaseTick = releaseTick;
        }

        public long cooldownTick() {
            return cooldownTick;
        }

        public void setCooldownTick(long cooldownTick) {
            this.cooldownTick = cooldownTick;
        }

        public float releaseAngle() {
            return releaseAngle;
        }

        public void setReleaseAngle(float releaseAngle) {
            this.releaseAngle = releaseAngle;
        }
    }

    /**
     * A single bramble block, identified only by its dimension and position through
     * plantBrambleIndex, since it carries no id of its own. disguiseBlockId may be null or empty,
     * and save omits it when blank.
     */
    public static final class PlantBrambleSegment {
        private final UUID ownerId;
        private final GodType allegiance;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private String disguiseBlockId;
        private boolean regrowable;
        private long regrowAfterTick;

        public PlantBrambleSegment(UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos pos, String disguiseBlockId, boolean regrowable, long regrowAfterTick) {
            this.ownerId = ownerId;
            this.allegiance = allegiance;
            this.dimension = dimension;
            this.pos = pos.immutable();
            this.disguiseBlockId = disguiseBlockId;
            this.regrowable = regrowable;
            this.regrowAfterTick = regrowAfterTick;
        }

        public UUID ownerId() {
            return ownerId;
        }

        public GodType allegiance() {
            return allegiance;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public BlockPos pos() {
            return pos;
        }

        public String disguiseBlockId() {
            return disguiseBlockId;
        }

        public void setDisguiseBlockId(String disguiseBlockId) {
            this.disguiseBlockId = disguiseBlockId;
        }

        public boolean regrowable() {
            return regrowable;
        }

        public void setRegrowable(boolean regrowable) {
            this.regrowable = regrowable;
        }

        public long regrowAfterTick() {
            return regrowAfterTick;
        }

        public void setRegrowAfterTick(long regrowAfterTick) {
            this.regrowAfterTick = regrowAfterTick;
        }
    }

    /**
     * Value key for the bramble index: record equality over dimension and position makes equal
     * coordinates find the same entry. The compact constructor stores an immutable copy, so a
     * mutable BlockPos changed later cannot alter the key's hash after insertion.
     */
    private record PlantBrambleKey(ResourceKey<Level> dimension, BlockPos pos) {
        private PlantBrambleKey {
            pos = pos.immutable();
        }
    }

    /**
     * Key for plantVinesByBase; it copies the base to an immutable position for the same hashing
     * reason as the other position keys.
     */
    private record PlantVineBaseKey(ResourceKey<Level> dimension, BlockPos base) {
        private PlantVineBaseKey {
            base = base.immutable();
        }
    }

    /**
     * Names an axis-aligned line of blocks in one dimension: the two coordinates that stay fixed
     * along the axis. Every vine on that line shares one key. Example: a vine growing EAST from
     * (5,70,-3) has axis X and key (dim, X, 70, -3), and any block (x,70,-3) maps to the same key.
     * That lets plantVineAt find candidate vines for a block without scanning all of them.
     */
    private record PlantVineColumnKey(ResourceKey<Level> dimension, Direction.Axis axis, int first, int second) {
        static PlantVineColumnKey at(ResourceKey<Level> dimension, BlockPos pos, Direction.Axis axis) {
            return switch (axis) {
                case X -> new PlantVineColumnKey(dimension, axis, pos.getY(), pos.getZ());
                case Y -> new PlantVineColumnKey(dimension, axis, pos.getX(), pos.getZ());
                case Z -> new PlantVineColumnKey(dimension, axis, pos.getX(), pos.getY());
            };
        }
    }

    /**
     * Key for plantSnareIndex; one snare per base position and dimension.
     */
    private record PlantSnareKey(ResourceKey<Level> dimension, BlockPos base) {
        private PlantSnareKey {
            base = base.immutable();
        }
    }

    /**
     * Key for plantWaterBloomIndex; one water bloom site per position and dimension.
     */
    private record PlantWaterBloomKey(ResourceKey<Level> dimension, BlockPos pos) {
        private PlantWaterBloomKey {
            pos = pos.immutable();
        }
    }

    /**
     * Key for plantRegrowthIndex; one regrowth site per position and dimension.
     */
    private record PlantRegrowthKey(ResourceKey<Level> dimension, BlockPos pos) {
        private PlantRegrowthKey {
            pos = pos.immutable();
        }
    }

    /**
     * A position where a block is scheduled to come back at nextTick. blockId is a block registry
     * id string, or null when none was given; save writes it only when non-blank.
     */
    public static final class PlantRegrowthSite {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private long nextTick;
        private String blockId;

        public PlantRegrowthSite(ResourceKey<Level> dimension, BlockPos pos, long nextTick, String blockId) {
            this.dimension = dimension;
            this.pos = pos.immutable();
            this.nextTick = nextTick;
            this.blockId = blockId;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public BlockPos pos() {
            return pos;
        }

        public long nextTick() {
            return nextTick;
        }

        public void setNextTick(long nextTick) {
            this.nextTick = nextTick;
        }

        public String blockId() {
            return blockId;
        }

        public void setBlockId(String blockId) {
            this.blockId = blockId;
        }
    }

    /**
     * A water bloom site with an owner and an allegiance, keyed by position. nextActionTick is
     * only stored here, and addPlantWaterBloom can only move it earlier.
     */
    public static final class PlantWaterBloomSite {
        private final UUID ownerId;
        private final GodType allegiance;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private long nextActionTick;

        public PlantWaterBloomSite(UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos pos, long nextActionTick) {
            this.ownerId = ownerId;
            this.allegiance = allegiance;
            this.dimension = dimension;
            this.pos = pos.immutable();
            this.nextActionTick = nextActionTick;
        }

        public UUID ownerId() {
            return ownerId;
        }

        public GodType allegiance() {
            return allegiance;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public BlockPos pos() {
            return pos;
        }

        public long nextActionTick() {
            return nextActionTick;
        }

        public void setNextActionTick(long nextActionTick) {
            this.nextActionTick = nextActionTick;
        }
    }

    /**
     * A stored minion entity kept as saved entity NBT. It is immutable: the tag is copied on the
     * way in and on every read, so changing one means building a replacement object, as
     * dormantUndeathMinionsFor(ownerId, storageTime) does.
     */
    public static final class DormantUndeathMinion {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final CompoundTag entityTag;
        private final long reviveAtTick;
        private final boolean manuallyStored;

        public DormantUndeathMinion(UUID ownerId, ResourceKey<Level> dimension, CompoundTag entityTag) {
            // No revive tick (0) and not manually stored.
            this(ownerId, dimension, entityTag, 0L, false);
        }

        public DormantUndeathMinion(UUID ownerId, ResourceKey<Level> dimension, CompoundTag entityTag, long reviveAtTick) {
            this(ownerId, dimension, entityTag, reviveAtTick, false);
        }

        public DormantUndeathMinion(UUID ownerId, ResourceKey<Level> dimension, CompoundTag entityTag, long reviveAtTick, boolean manuallyStored) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            // Copied so later edits to the caller's tag do not change the stored entity.
            this.entityTag = entityTag.copy();
            // A negative revive tick is stored as 0.
            this.reviveAtTick = Math.max(0L, reviveAtTick);
            this.manuallyStored = manuallyStored;
        }

        public UUID ownerId() {
            return ownerId;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        public CompoundTag entityTag() {
            // Returns a fresh copy each call; edits to the result are not kept unless they are
            // wrapped in a new DormantUndeathMinion.
            return entityTag.copy();
        }

        public long reviveAtTick() {
            return reviveAtTick;
        }

        public boolean manuallyStored() {
            return manuallyStored;
        }

        /**
         * The UUID saved with the stored entity, or null when its tag has none.
         */
        public UUID entityId() {
            return entityTag.hasUUID("UUID") ? entityTag.getUUID("UUID") : null;
        }
    }

    /**
     * Divinity ids, stored lower-cased by banDivinity and load.
     */
    private final Set<String> bannedDivinities = new HashSet<>();
    /**
     * Players who chose to stay mortal, added and removed only through setPantheonMortal.
     */
    private final Set<UUID> pantheonMortals = new HashSet<>();
    /**
     * List order is the order used to iterate and save, and decides which node nodeAt returns
     * first. The id index beside it is updated together with the list by addConsecratedGround and
     * removeConsecratedGround.
     */
    private final List<ConsecratedGroundNode> consecratedGround = new ArrayList<>();
    private final Map<UUID, ConsecratedGroundNode> consecratedGroundIndex = new HashMap<>();
    /**
     * No index; territoryCleanupById scans this list.
     */
    private final List<TerritoryCleanupJob> territoryCleanupJobs = new ArrayList<>();
    /**
     * Vines have three indexes, all filled by indexPlantVine: by id, by base position, and by axis
     * line. The line index holds lists because several vines can share one line.
     */
    private final List<PlantVineColumn> plantVines = new ArrayList<>();
    private final Map<UUID, PlantVineColumn> plantVinesById = new HashMap<>();
    private final Map<PlantVineBaseKey, PlantVineColumn> plantVinesByBase = new HashMap<>();
    private final Map<PlantVineColumnKey, List<PlantVineColumn>> plantVinesByColumn = new HashMap<>();
    private final List<PlantSnareTrap> plantSnares = new ArrayList<>();
    private final Map<PlantSnareKey, PlantSnareTrap> plantSnareIndex = new HashMap<>();
    private final List<PlantBrambleSegment> plantBrambles = new ArrayList<>();
    private final Map<PlantBrambleKey, PlantBrambleSegment> plantBrambleIndex = new HashMap<>();
    private final List<PlantRegrowthSite> plantRegrowthSites = new ArrayList<>();
    private final Map<PlantRegrowthKey, PlantRegrowthSite> plantRegrowthIndex = new HashMap<>();
    private final List<PlantWaterBloomSite> plantWaterBlooms = new ArrayList<>();
    private final Map<PlantWaterBloomKey, PlantWaterBloomSite> plantWaterBloomIndex = new HashMap<>();
    /**
     * No index; per-owner lookups scan the list in order.
     */
    private final List<DormantUndeathMinion> dormantUndeathMinions = new ArrayList<>();
    /**
     * Unmodifiable wrappers over the live collections: they reflect later changes, reject
     * additions and removals, but still hand out the mutable elements.
     */
    private final Set<String> bannedDivinitiesView = Collections.unmodifiableSet(bannedDivinities);
    private final List<ConsecratedGroundNode> consecratedGroundView = Collections.unmodifiableList(consecratedGround);
    private final List<TerritoryCleanupJob> territoryCleanupJobsView = Collections.unmodifiableList(territoryCleanupJobs);
    private final List<PlantVineColumn> plantVinesView = Collections.unmodifiableList(plantVines);
    private final List<PlantSnareTrap> plantSnaresView = Collections.unmodifiableList(plantSnares);
    private final List<PlantBrambleSegment> plantBramblesView = Collections.unmodifiableList(plantBrambles);
    private final List<PlantRegrowthSite> plantRegrowthSitesView = Collections.unmodifiableList(plantRegrowthSites);
    private final List<PlantWaterBloomSite> plantWaterBloomsView = Collections.unmodifiableList(plantWaterBlooms);
    private final List<DormantUndeathMinion> dormantUndeathMinionsView = Collections.unmodifiableList(dormantUndeathMinions);

    /**
     * Always reads from the overworld's data storage, whatever level is passed, so every dimension
     * shares one instance. computeIfAbsent builds an empty instance with the constructor when no
     * file exists, and otherwise calls load.
     */
    public static CyriVanWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(CyriVanWorldData::new, CyriVanWorldData::load, DataFixTypes.LEVEL),
            DATA_NAME
        );
    }

    public Set<String> bannedDivinitiesView() {
        return bannedDivinitiesView;
    }

    /**
     * Stored lower-cased with Locale.ROOT, so case differences in the input do not create
     * duplicates. Returns true and marks dirty only when the id was not already banned.
     */
    public boolean banDivinity(String divinityId) {
        boolean changed = bannedDivinities.add(divinityId.toLowerCase(Locale.ROOT));
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * Lower-cases the same way as banDivinity, so the lookup matches what was stored. Returns
     * false and leaves the data clean when the id was not banned.
     */
    public boolean unbanDivinity(String divinityId) {
        boolean changed = bannedDivinities.remove(divinityId.toLowerCase(Locale.ROOT));
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * Checks the type's id exactly as GodType returns it against the stored lower-case ids.
     */
    public boolean isBanned(GodType godType) {
        return bannedDivinities.contains(godType.id());
    }

    /**
     * Builds a fresh list in GodType.values() order, leaving out banned types.
     */
    public Collection<GodType> choosableDivinities() {
        return Arrays.stream(GodType.values())
            .filter(type -> !isBanned(type))
            .collect(Collectors.toList());
    }

    /**
     * Picks uniformly among the unbanned types; empty when every type is banned.
     */
    public Optional<GodType> randomChoosableDivinity() {
        List<GodType> choosable = choosableDivinities().stream().toList();
        if (choosable.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(choosable.get(ThreadLocalRandom.current().nextInt(choosable.size())));
    }

    public boolean choseMortal(UUID playerId) {
        return pantheonMortals.contains(playerId);
    }

    public void setPantheonMortal(UUID playerId, boolean mortal) {
        // Adds or removes the player as asked; the Set's return value shows whether anything
        // changed, and only then is the data marked dirty.
        boolean changed = mortal ? pantheonMortals.add(playerId) : pantheonMortals.remove(playerId);
        if (changed) {
            setDirty();
        }
    }

    public List<ConsecratedGroundNode> consecratedGroundView() {
        return consecratedGroundView;
    }

    public List<TerritoryCleanupJob> territoryCleanupJobsView() {
        return territoryCleanupJobsView;
    }

    /**
     * Linear scan over the job list, returning the first job with the id.
     */
    public Optional<TerritoryCleanupJob> territoryCleanupById(UUID jobId) {
        return territoryCleanupJobs.stream().filter(job -> job.id().equals(jobId)).findFirst();
    }

    /**
     * A no-op for a known jobId: the existing job comes back unchanged and the other arguments are
     * ignored.
     */
    public TerritoryCleanupJob addTerritoryCleanup(UUID jobId, GodType godType, ResourceKey<Level> dimension, BlockPos center, int radius) {
        TerritoryCleanupJob existing = territoryCleanupById(jobId).orElse(null);
        if (existing != null) {
            return existing;
        }
        int cleanupRadius = Math.max(1, radius);
        // Covers the square from center - radius to center + radius, in chunk coordinates.
        // floorDiv rounds toward negative infinity, which gives the right chunk for negative block
        // coordinates. Example: x=-5 with radius 12 spans blocks -17..7, which is chunks
        // floorDiv(-17,16) = -2 through floorDiv(7,16) = 0, so 3 chunk columns.
        int minChunkX = Math.floorDiv(center.getX() - cleanupRadius, 16);
        int maxChunkX = Math.floorDiv(center.getX() + cleanupRadius, 16);
        int minChunkZ = Math.floorDiv(center.getZ() - cleanupRadius, 16);
        int maxChunkZ = Math.floorDiv(center.getZ() + cleanupRadius, 16);
        LinkedHashMap<Long, Integer> chunks = new LinkedHashMap<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Each chunk starts at column 0, meaning none of its 256 columns is done yet.
                chunks.put(ChunkPos.asLong(chunkX, chunkZ), 0);
            }
        }
        TerritoryCleanupJob job = new TerritoryCleanupJob(jobId, godType, dimension, center, cleanupRadius, chunks);
        territoryCleanupJobs.add(job);
        setDirty();
        return job;
    }

    /**
     * Records that chunkKey's cleanup has reached nextColumn. Unknown jobs are ignored, and once
     * the last chunk is removed the whole job is dropped. The data is marked dirty whenever the
     * job exists, even if no entry changed.
     */
    public void advanceTerritoryCleanup(UUID jobId, long chunkKey, int nextColumn) {
        TerritoryCleanupJob job = territoryCleanupById(jobId).orElse(null);
        if (job == null) {
            return;
        }
        // A chunk has 16 × 16 = 256 columns, so reaching index 256 means the chunk is finished.
        if (nextColumn >= 16 * 16) {
            job.chunkProgress.remove(chunkKey);
        } else if (job.chunkProgress.containsKey(chunkKey)) {
            job.chunkProgress.put(chunkKey, Math.max(0, nextColumn));
        }
        if (job.chunkProgress.isEmpty()) {
            territoryCleanupJobs.remove(job);
        }
        setDirty();
    }

    public Optional<ConsecratedGroundNode> consecratedGroundById(UUID nodeId) {
        return Optional.ofNullable(consecratedGroundIndex.get(nodeId));
    }

    /**
     * Linear count over all nodes of that god, in every dimension.
     */
    public int countConsecratedGround(GodType godType) {
        int count = 0;
        for (ConsecratedGroundNode node : consecratedGround) {
            if (node.godType() == godType) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first node in list order whose centre lies within radius of pos, using 3D
     * distance between block positions. The node's own radius plays no part here.
     */
    public Optional<ConsecratedGroundNode> nodeAt(ResourceKey<Level> dimension, BlockPos pos, double radius) {
        double radiusSq = radius * radius;
        for (ConsecratedGroundNode node : consecratedGround) {
            if (node.dimension() != dimension) {
                continue;
            }
            if (node.center().distSqr(pos) <= radiusSq) {
                return Optional.of(node);
            }
        }
        return Optional.empty();
    }

    /**
     * Works in the horizontal plane only, ignoring Y. A node covers pos when the XZ distance is at
     * most the node's radius plus the given padding radius. Among covering nodes the closest
     * centre wins, a tie goes to the larger node radius, and a full tie keeps the earlier node.
     * Example with padding 0 and pos (0,_,0): A at (10,_,0), radius 12, has distSq 100 ≤ 144; B at
     * (0,_,8), radius 12, has 64 ≤ 144; B wins.
     */
    public Optional<ConsecratedGroundNode> nodeCoveringColumn(ResourceKey<Level> dimension, BlockPos pos, double radius) {
        ConsecratedGroundNode dominant = null;
        double dominantDistanceSq = Double.MAX_VALUE;
        int dominantRadius = Integer.MIN_VALUE;
        for (ConsecratedGroundNode node : consecratedGround) {
            if (node.dimension() != dimension) {
                continue;
            }
            double dx = node.center().getX() - pos.getX();
            double dz = node.center().getZ() - pos.getZ();
            double nodeRadius = node.radius() + radius;
            if (dx * dx + dz * dz <= nodeRadius * nodeRadius) {
                double distanceSq = dx * dx + dz * dz;
                if (dominant == null
                    || distanceSq < dominantDistanceSq
                    || (distanceSq == dominantDistanceSq && node.radius() > dominantRadius)) {
                    dominant = node;
                    dominantDistanceSq = distanceSq;
                    dominantRadius = node.radius();
                }
            }
        }
        return Optional.ofNullable(dominant);
    }

    /**
     * Same horizontal coverage test as nodeCoveringColumn, but returns every covering node in list
     * order in a new list.
     */
    public List<ConsecratedGroundNode> nodesCoveringColumn(ResourceKey<Level> dimension, BlockPos pos, double radius) {
        List<ConsecratedGroundNode> matches = new ArrayList<>();
        for (ConsecratedGroundNode node : consecratedGround) {
            if (node.dimension() != dimension) {
                continue;
            }
            double dx = node.center().getX() - pos.getX();
            double dz = node.center().getZ() - pos.getZ();
            double nodeRadius = node.radius() + radius;
            if (dx * dx + dz * dz <= nodeRadius * nodeRadius) {
                matches.add(node);
            }
        }
        return matches;
    }

    /**
     * Every node whose centre is within radius of pos by 3D distance, ignoring each node's own
     * radius.
     */
    public List<ConsecratedGroundNode> nodesNear(ResourceKey<Level> dimension, BlockPos pos, double radius) {
        double radiusSq = radius * radius;
        List<ConsecratedGroundNode> matches = new ArrayList<>();
        for (ConsecratedGroundNode node : consecratedGround) {
            if (node.dimension() != dimension) {
                continue;
            }
            if (node.center().distSqr(pos) <= radiusSq) {
                matches.add(node);
            }
        }
        return matches;
    }

    public ConsecratedGroundNode addConsecratedGround(GodType godType, ResourceKey<Level> dimension, BlockPos center) {
        // A new node gets a random id, full strength and the default radius; its defender spawn
        // tick starts at 0.
        ConsecratedGroundNode node = new ConsecratedGroundNode(UUID.randomUUID(), godType, dimension, center, MAX_GROUND_STRENGTH, DEFAULT_CONSECRATED_GROUND_RADIUS);
        consecratedGround.add(node);
        consecratedGroundIndex.put(node.id(), node);
        setDirty();
        return node;
    }

    public boolean removeConsecratedGround(UUID nodeId) {
        // Removing from the index first tells whether the node exists before the list scan.
        ConsecratedGroundNode node = consecratedGroundIndex.remove(nodeId);
        if (node == null) {
            return false;
        }
        consecratedGround.remove(node);
        setDirty();
        return true;
    }

    /**
     * Node setters do not mark anything dirty, so callers invoke this after changing a node.
     */
    public void markConsecratedGroundDirty() {
        setDirty();
    }

    public List<PlantVineColumn> plantVinesView() {
        return plantVinesView;
    }

    /**
     * Linear count of the owner's vines across all dimensions.
     */
    public int countPlantVines(UUID ownerId) {
        int count = 0;
        for (PlantVineColumn column : plantVines) {
            if (column.ownerId().equals(ownerId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A block can lie on one line per axis, so all three are checked in Direction.Axis order (X,
     * Y, Z). For each candidate, offsetOf confirms the block is on the vine's line, and the range
     * check limits it to existing segments from the base up to height - 1. The first match is
     * returned.
     */
    public Optional<PlantVineColumn> plantVineAt(ResourceKey<Level> dimension, BlockPos pos) {
        for (Direction.Axis axis : Direction.Axis.values()) {
            for (PlantVineColumn column : plantVinesByColumn.getOrDefault(PlantVineColumnKey.at(dimension, pos, axis), List.of())) {
                int offset = column.offsetOf(pos);
                if (offset >= 0 && offset < column.height()) {
                    return Optional.of(column);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * When several vines share a base, this returns the one indexed last.
     */
    public Optional<PlantVineColumn> plantVineByBase(ResourceKey<Level> dimension, BlockPos base) {
        return Optional.ofNullable(plantVinesByBase.get(new PlantVineBaseKey(dimension, base)));
    }

    public Optional<PlantVineColumn> plantVineById(UUID columnId) {
        return Optional.ofNullable(plantVinesById.get(columnId));
    }

    public PlantVineColumn addPlantVine(UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos base, int height, long nextGrowthTick) {
        return addPlantVine(ownerId, allegiance, dimension, base, height, nextGrowthTick, Direction.UP);
    }

    /**
     * Does not check for another vine at the same base. The new column gets a random id and a last
     * attack tick of 0.
     */
    public PlantVineColumn addPlantVine(UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos base, int height, long nextGrowthTick, Direction growthDirection) {
        PlantVineColumn column = new PlantVineColumn(UUID.randomUUID(), ownerId, allegiance, dimension, base, height, nextGrowthTick, 0L, growthDirection);
        plantVines.add(column);
        indexPlantVine(column);
        setDirty();
        return column;
    }

    public boolean removePlantVine(UUID columnId) {
        // The id index decides whether the vine exists; the other indexes are then cleaned up to
        // match.
        PlantVineColumn removed = plantVinesById.remove(columnId);
        if (removed == null) {
            return false;
        }
        plantVines.remove(removed);
        // The two-argument remove drops the base entry only if it still points at this vine, so a
        // vine that later took over the same base stays reachable.
        plantVinesByBase.remove(new PlantVineBaseKey(removed.dimension(), removed.base()), removed);
        // Must be built exactly as in indexPlantVine, from the base and the growth axis, or the
        // stale entry would stay in the line index.
        PlantVineColumnKey columnKey = PlantVineColumnKey.at(removed.dimension(), removed.base(), removed.growthDirection().getAxis());
        List<PlantVineColumn> verticalColumns = plantVinesByColumn.get(columnKey);
        if (verticalColumns != null) {
            verticalColumns.remove(removed);
            if (verticalColumns.isEmpty()) {
                // Drops an emptied line list so the map does not collect empty entries.
                plantVinesByColumn.remove(columnKey);
            }
        }
        setDirty();
        return true;
    }

    /**
     * Vine setters do not mark dirty; call this after changing height or ticks.
     */
    public void markPlantVinesDirty() {
        setDirty();
    }

    /**
     * Adds a vine to all three indexes; the caller adds it to plantVines. Only the base's line is
     * indexed, and every segment lies on that same line whatever the height, so growing or
     * shrinking a vine needs no re-indexing.
     */
    private void indexPlantVine(PlantVineColumn column) {
        plantVinesById.put(column.id(), column);
        plantVinesByBase.put(new PlantVineBaseKey(column.dimension(), column.base()), column);
        plantVinesByColumn.computeIfAbsent(PlantVineColumnKey.at(column.dimension(), column.base(), column.growthDirection().getAxis()), ignored -> new ArrayList<>()).add(column);
    }

    public List<PlantSnareTrap> plantSnaresView() {
        return plantSnaresView;
    }

    /**
     * Exact lookup by dimension and base position.
     */
    public Optional<PlantSnareTrap> plantSnareAt(ResourceKey<Level> dimension, BlockPos base) {
        return Optional.ofNullable(plantSnareIndex.get(new PlantSnareKey(dimension, base)));
    }

    /**
     * One snare per position: an existing trap is returned unchanged. A new trap holds nothing,
     * has both timers at 0 and has angle 0.
     */
    public PlantSnareTrap addPlantSnare(UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos base) {
        PlantSnareTrap existing = plantSnareAt(dimension, base).orElse(null);
        if (existing != null) {
            return existing;
        }
        PlantSnareTrap trap = new PlantSnareTrap(UUID.randomUUID(), ownerId, allegiance, dimension, base, null, 0L, 0L, 0.0F);
        plantSnares.add(trap);
        plantSnareIndex.put(new PlantSnareKey(dimension, base), trap);
        setDirty();
        return trap;
    }

    /**
     * Removes by position from the index first, then from the list.
     */
    public boolean removePlantSnare(ResourceKey<Level> dimension, BlockPos base) {
        PlantSnareTrap removed = plantSnareIndex.remove(new PlantSnareKey(dimension, base));
        if (removed == null) {
            return false;
        }
        plantSnares.remove(removed);
        setDirty();
        return true;
    }

    public void markPlantSnaresDirty() {
        setDirty();
    }

    public List<PlantBrambleSegment> plantBramblesView() {
        return plantBramblesView;
    }

    public Optional<PlantBrambleSegment> plantBrambleAt(ResourceKey<Level> dimension, BlockPos pos) {
        return Optional.ofNullable(plantBrambleIndex.get(new PlantBrambleKey(dimension, pos)));
    }

    /**
     * If a bramble already occupies the position, only its disguise and regrowable flag are
     * updated; its owner, allegiance and regrow tick are kept. A new segment starts with
     * regrowAfterTick 0.
     */
    public PlantBrambleSegment addOrUpdatePlantBramble(UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos pos, String disguiseBlockId, boolean regrowable) {
        PlantBrambleSegment existing = plantBrambleAt(dimension, pos).orElse(null);
        if (existing != null) {
            existing.setDisguiseBlockId(disguiseBlockId);
            existing.setRegrowable(regrowable);
            setDirty();
            return existing;
        }
        PlantBrambleSegment segment = new PlantBrambleSegment(ownerId, allegiance, dimension, pos, disguiseBlockId, regrowable, 0L);
        plantBrambles.add(segment);
        plantBrambleIndex.put(new PlantBrambleKey(dimension, pos), segment);
        setDirty();
        return segment;
    }

    public boolean removePlantBramble(ResourceKey<Level> dimension, BlockPos pos) {
        // The list is scanned by dimension and position, and the index entry is removed only when
        // the list held a match.
        boolean removed = plantBrambles.removeIf(segment -> segment.dimension() == dimension && segment.pos().equals(pos));
        if (removed) {
            plantBrambleIndex.remove(new PlantBrambleKey(dimension, pos));
            setDirty();
        }
        return removed;
    }

    public void markPlantBramblesDirty() {
        setDirty();
    }

    public List<PlantRegrowthSite> plantRegrowthSitesView() {
        return plantRegrowthSitesView;
    }

    public Optional<PlantRegrowthSite> plantRegrowthAt(ResourceKey<Level> dimension, BlockPos pos) {
        return Optional.ofNullable(plantRegrowthIndex.get(new PlantRegrowthKey(dimension, pos)));
    }

    /**
     * Converts the block to its registry id string; a null block leaves the id null.
     */
    public PlantRegrowthSite addOrUpdatePlantRegrowth(ResourceKey<Level> dimension, BlockPos pos, long nextTick, Block block) {
        PlantRegrowthSite existing = plantRegrowthAt(dimension, pos).orElse(null);
        String blockId = block == null ? null : BuiltInRegistries.BLOCK.getKey(block).toString();
        if (existing != null) {
            // Takes the earlier tick, so rescheduling never postpones regrowth: existing 500 with
            // new 800 stays 500, while new 300 moves it to 300.
            existing.setNextTick(Math.min(existing.nextTick(), nextTick));
            // The stored block id changes only when a non-blank id is given, so a null block keeps
            // the old one.
            if (blockId != null && !blockId.isBlank()) {
                existing.setBlockId(blockId);
            }
            setDirty();
            return existing;
        }
        PlantRegrowthSite site = new PlantRegrowthSite(dimension, pos, nextTick, blockId);
        plantRegrowthSites.add(site);
        plantRegrowthIndex.put(new PlantRegrowthKey(dimension, pos), site);
        setDirty();
        return site;
    }

    public boolean removePlantRegrowth(ResourceKey<Level> dimension, BlockPos pos) {
        PlantRegrowthSite removed = plantRegrowthIndex.remove(new PlantRegrowthKey(dimension, pos));
        if (removed == null) {
            return false;
        }
        plantRegrowthSites.remove(removed);
        setDirty();
        return true;
    }

    public void markPlantRegrowthDirty() {
        setDirty();
    }

    public List<PlantWaterBloomSite> plantWaterBloomsView() {
        return plantWaterBloomsView;
    }

    /**
     * True when a vine base, a snare base or a bramble position in the same dimension lies within
     * radius by 3D distance, checked in that order and stopping at the first hit. Vine segments
     * above the base, water blooms and regrowth sites are not checked.
     */
    public boolean hasPlantDefenseNear(ResourceKey<Level> dimension, BlockPos pos, double radius) {
        double radiusSq = radius * radius;
        for (PlantVineColumn column : plantVines) {
            if (column.dimension() == dimension && column.base().distSqr(pos) <= radiusSq) {
                return true;
            }
        }
        for (PlantSnareTrap trap : plantSnares) {
            if (trap.dimension() == dimension && trap.base().distSqr(pos) <= radiusSq) {
                return true;
            }
        }
        for (PlantBrambleSegment segment : plantBrambles) {
            if (segment.dimension() == dimension && segment.pos().distSqr(pos) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    public Optional<PlantWaterBloomSite> plantWaterBloomAt(ResourceKey<Level> dimension, BlockPos pos) {
        return Optional.ofNullable(plantWaterBloomIndex.get(new PlantWaterBloomKey(dimension, pos)));
    }

    /**
     * One bloom per position: for an existing site only the action tick can move, and only
     * earlier; owner and allegiance stay as they were.
     */
    public PlantWaterBloomSite addPlantWaterBloom(UUID ownerId, GodType allegiance, ResourceKey<Level> dimension, BlockPos pos, long nextActionTick) {
        PlantWaterBloomSite existing = plantWaterBloomAt(dimension, pos).orElse(null);
        if (existing != null) {
            existing.setNextActionTick(Math.min(existing.nextActionTick(), nextActionTick));
            setDirty();
            return existing;
        }
        PlantWaterBloomSite site = new PlantWaterBloomSite(ownerId, allegiance, dimension, pos, nextActionTick);
        plantWaterBlooms.add(site);
        plantWaterBloomIndex.put(new PlantWaterBloomKey(dimension, pos), site);
        setDirty();
        return site;
    }

    public boolean removePlantWaterBloom(ResourceKey<Level> dimension, BlockPos pos) {
        PlantWaterBloomSite removed = plantWaterBloomIndex.remove(new PlantWaterBloomKey(dimension, pos));
        if (removed == null) {
            return false;
        }
        plantWaterBlooms.remove(removed);
        setDirty();
        return true;
    }

    public void markPlantWaterBloomsDirty() {
        setDirty();
    }

    public List<DormantUndeathMinion> dormantUndeathMinionsView() {
        return dormantUndeathMinionsView;
    }

    /**
     * Returns a new list of the owner's entries in storage order; changes to the list do not
     * affect the stored data.
     */
    public List<DormantUndeathMinion> dormantUndeathMinionsFor(UUID ownerId) {
        List<DormantUndeathMinion> matches = new ArrayList<>();
        for (DormantUndeathMinion dormantMinion : dormantUndeathMinions) {
            if (dormantMinion.ownerId().equals(ownerId)) {
                matches.add(dormantMinion);
            }
        }
        return matches;
    }

    /**
     * Like dormantUndeathMinionsFor(ownerId), but a stored minion whose recovery clock was never
     * started has it started at storageTime first, so its health refills from then on.
     */
    public List<DormantUndeathMinion> dormantUndeathMinionsFor(UUID ownerId, long storageTime) {
        boolean changed = false;
        // An index loop is used so that set(i) can swap in a replacement without disturbing the
        // iteration.
        for (int i = 0; i < dormantUndeathMinions.size(); i++) {
            DormantUndeathMinion minion = dormantUndeathMinions.get(i);
            if (!minion.ownerId().equals(ownerId)) {
                continue;
            }
            // entityTag() returns a copy; the copy is changed and then stored in a replacement
            // object, because DormantUndeathMinion has no setters.
            CompoundTag tag = minion.entityTag();
            // The entry is replaced only when initialize reports a change to the tag.
            if (UndeathStorageRecovery.initialize(tag, storageTime)) {
                // Keeps the owner, dimension, revive tick and manual flag, and keeps the entry at
                // the same index.
                dormantUndeathMinions.set(i, new DormantUndeathMinion(minion.ownerId(), minion.dimension(), tag,
                        minion.reviveAtTick(), minion.manuallyStored()));
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
        // Returns the owner's entries, including any replaced above, through the one-argument
        // overload.
        return dormantUndeathMinionsFor(ownerId);
    }

    /**
     * Drops all of the owner's entries, then appends the replacements at the end of the list; the
     * data is marked dirty even when both are empty.
     */
    public void replaceDormantUndeathMinions(UUID ownerId, List<DormantUndeathMinion> replacements) {
        dormantUndeathMinions.removeIf(minion -> minion.ownerId().equals(ownerId));
        dormantUndeathMinions.addAll(replacements);
        setDirty();
    }

    /**
     * Appended as given; the list is not checked for an entry with the same entity.
     */
    public void addDormantUndeathMinion(DormantUndeathMinion dormantMinion) {
        dormantUndeathMinions.add(dormantMinion);
        setDirty();
    }

    /**
     * Removes up to maxCount of the owner's entries, earliest in the list first. Example: owner
     * has 3 entries and maxCount is 2, so the first two go and 2 is returned. A maxCount of 0 or
     * less removes nothing.
     */
    public int removeDormantUndeathMinions(UUID ownerId, int maxCount) {
        int removed = 0;
        Iterator<DormantUndeathMinion> iterator = dormantUndeathMinions.iterator();
        while (iterator.hasNext() && removed < maxCount) {
            DormantUndeathMinion minion = iterator.next();
            if (!minion.ownerId().equals(ownerId)) {
                continue;
            }
            iterator.remove();
            removed++;
        }
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    public void clearDormantUndeathMinions(UUID ownerId) {
        // removeIf reports whether anything was removed, so the data is marked dirty only then.
        if (dormantUndeathMinions.removeIf(minion -> minion.ownerId().equals(ownerId))) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag banned = new ListTag();
        for (String id : bannedDivinities) {
            banned.add(StringTag.valueOf(id));
        }
        tag.put("bannedDivinities", banned);

        ListTag mortals = new ListTag();
        for (UUID uuid : pantheonMortals) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", uuid);
            mortals.add(entry);
        }
        tag.put("pantheonMortals", mortals);

        ListTag ground = new ListTag();
        for (ConsecratedGroundNode node : consecratedGround) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", node.id());
            entry.putString("god", node.godType().id());
            entry.putString("dimension", node.dimension().location().toString());
            entry.putInt("x", node.center().getX());
            entry.putInt("y", node.center().getY());
            entry.putInt("z", node.center().getZ());
            entry.putInt("strength", node.strength());
            entry.putInt("radius", node.radius());
            // Written so load can restore the defender timer; load reads 0 when the key is absent.
            entry.putLong("nextDefenderSpawnTick", node.nextDefenderSpawnTick());
            ground.add(entry);
        }
        tag.put("consecratedGround", ground);

        ListTag cleanupJobs = new ListTag();
        for (TerritoryCleanupJob job : territoryCleanupJobs) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", job.id());
            entry.putString("god", job.godType().id());
            entry.putString("dimension", job.dimension().location().toString());
            entry.putInt("x", job.center().getX());
            entry.putInt("y", job.center().getY());
            entry.putInt("z", job.center().getZ());
            entry.putInt("radius", job.radius());
            // Chunk progress is written in map order, which load reads back into a LinkedHashMap.
            ListTag chunks = new ListTag();
            for (Map.Entry<Long, Integer> progress : job.chunkProgress.entrySet()) {
                CompoundTag chunk = new CompoundTag();
                chunk.putLong("pos", progress.getKey());
                chunk.putInt("column", progress.getValue());
                chunks.add(chunk);
            }
            entry.put("chunks", chunks);
            cleanupJobs.add(entry);
        }
        tag.put("territoryCleanupJobs", cleanupJobs);

        ListTag vines = new ListTag();
        for (PlantVineColumn column : plantVines) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", column.id());
            entry.putUUID("owner", column.ownerId());
            entry.putString("allegiance", column.allegiance().id());
            entry.putString("dimension", column.dimension().location().toString());
            entry.putInt("x", column.base().getX());
            entry.putInt("y", column.base().getY());
            entry.putInt("z", column.base().getZ());
            entry.putInt("height", column.height());
            // Stored by direction name; load reads it back with Direction.byName.
            entry.putString("growthDirection", column.growthDirection().getName());
            entry.putLong("nextGrowthTick", column.nextGrowthTick());
            entry.putLong("lastAttackTick", column.lastAttackTick());
            vines.add(entry);
        }
        tag.put("plantVines", vines);

        ListTag snares = new ListTag();
        for (PlantSnareTrap trap : plantSnares) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", trap.id());
            entry.putUUID("owner", trap.ownerId());
            entry.putString("allegiance", trap.allegiance().id());
            entry.putString("dimension", trap.dimension().location().toString());
            entry.putInt("x", trap.base().getX());
            entry.putInt("y", trap.base().getY());
            entry.putInt("z", trap.base().getZ());
            // Written only while something is captured, so load can use hasUUID to restore null.
            if (trap.capturedEntityId() != null) {
                entry.putUUID("captured", trap.capturedEntityId());
            }
            entry.putLong("releaseTick", trap.releaseTick());
            entry.putLong("cooldownTick", trap.cooldownTick());
            entry.putFloat("releaseAngle", trap.releaseAngle());
            snares.add(entry);
        }
        tag.put("plantSnares", snares);

        ListTag brambles = new ListTag();
        for (PlantBrambleSegment segment : plantBrambles) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("owner", segment.ownerId());
            entry.putString("allegiance", segment.allegiance().id());
            entry.putString("dimension", segment.dimension().location().toString());
            entry.putInt("x", segment.pos().getX());
            entry.putInt("y", segment.pos().getY());
            entry.putInt("z", segment.pos().getZ());
            // A blank or null disguise is omitted; load reads the missing key as an empty string.
            if (segment.disguiseBlockId() != null && !segment.disguiseBlockId().isBlank()) {
                entry.putString("disguiseBlockId", segment.disguiseBlockId());
            }
            entry.putBoolean("regrowable", segment.regrowable());
            entry.putLong("regrowAfterTick", segment.regrowAfterTick());
            brambles.add(entry);
        }
        tag.put("plantBrambles", brambles);

        ListTag regrowth = new ListTag();
        for (PlantRegrowthSite site : plantRegrowthSites) {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", site.dimension().location().toString());
            entry.putInt("x", site.pos().getX());
            entry.putInt("y", site.pos().getY());
            entry.putInt("z", site.pos().getZ());
            entry.putLong("nextTick", site.nextTick());
            // A blank or null block id is omitted; load reads the missing key as null.
            if (site.blockId() != null && !site.blockId().isBlank()) {
                entry.putString("blockId", site.blockId());
            }
            regrowth.add(entry);
        }
        tag.put("plantRegrowthSites", regrowth);

        ListTag waterBlooms = new ListTag();
        for (PlantWaterBloomSite site : plantWaterBlooms) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("owner", site.ownerId());
            entry.putString("allegiance", site.allegiance().id());
            entry.putString("dimension", site.dimension().location().toString());
            entry.putInt("x", site.pos().getX());
            entry.putInt("y", site.pos().getY());
            entry.putInt("z", site.pos().getZ());
            entry.putLong("nextActionTick", site.nextActionTick());
            waterBlooms.add(entry);
        }
        tag.put("plantWaterBlooms", waterBlooms);

        ListTag dormantMinions = new ListTag();
        for (DormantUndeathMinion dormantMinion : dormantUndeathMinions) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("owner", dormantMinion.ownerId());
            entry.putString("dimension", dormantMinion.dimension().location().toString());
            // entityTag() returns a copy, so the written tag is separate from the stored minion.
            entry.put("entity", dormantMinion.entityTag());
            entry.putLong("reviveAtTick", dormantMinion.reviveAtTick());
            entry.putBoolean("manuallyStored", dormantMinion.manuallyStored());
            dormantMinions.add(entry);
        }
        tag.put("dormantUndeathMinions", dormantMinions);
        // Fills and returns the tag it was given.
        return tag;
    }

    /**
     * Rebuilds a fresh instance from a saved tag. 8 and 10 are the NBT type ids for string and
     * compound tags, and getList yields an empty list when the key is missing or holds another
     * type. So each cast to CompoundTag below is safe and a missing section loads as empty.
     */
    private static CyriVanWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        CyriVanWorldData data = new CyriVanWorldData();
        ListTag banned = tag.getList("bannedDivinities", 8);
        for (Tag entry : banned) {
            // Lower-cased again so ids from older or hand-edited data match banDivinity's form.
            data.bannedDivinities.add(entry.getAsString().toLowerCase(Locale.ROOT));
        }

        ListTag mortals = tag.getList("pantheonMortals", 10);
        for (Tag raw : mortals) {
            CompoundTag entry = (CompoundTag) raw;
            if (entry.hasUUID("player")) {
                data.pantheonMortals.add(entry.getUUID("player"));
            }
        }

        ListTag ground = tag.getList("consecratedGround", 10);
        for (Tag raw : ground) {
            CompoundTag entry = (CompoundTag) raw;
            // A node needs a saved id. An unknown god id (byId is empty) or an unparsable
            // dimension drops the entry without error.
            if (!entry.hasUUID("id")) {
                continue;
            }
            GodType.byId(entry.getString("god")).ifPresent(godType -> {
                ResourceLocation dimensionId = ResourceLocation.tryParse(entry.getString("dimension"));
                if (dimensionId == null) {
                    return;
                }
                ConsecratedGroundNode node = new ConsecratedGroundNode(
                    entry.getUUID("id"),
                    godType,
                    ResourceKey.create(Registries.DIMENSION, dimensionId),
                    new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                    entry.contains("strength") ? entry.getInt("strength") : MAX_GROUND_STRENGTH,
                    entry.contains("radius") ? entry.getInt("radius") : DEFAULT_CONSECRATED_GROUND_RADIUS
                );
                node.setNextDefenderSpawnTick(entry.contains("nextDefenderSpawnTick") ? entry.getLong("nextDefenderSpawnTick") : 0L);
                // Duplicate ids keep the first node read; later duplicates are discarded.
                if (data.consecratedGroundIndex.putIfAbsent(node.id(), node) == null) {
                    data.consecratedGround.add(node);
                }
            });
        }

        ListTag cleanupJobs = tag.getList("territoryCleanupJobs", 10);
        for (Tag raw : cleanupJobs) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.hasUUID("id")) {
                continue;
            }
            GodType.byId(entry.getString("god")).ifPresent(godType -> {
                ResourceLocation dimensionId = ResourceLocation.tryParse(entry.getString("dimension"));
                if (dimensionId == null) {
                    return;
                }
                LinkedHashMap<Long, Integer> chunks = new LinkedHashMap<>();
                for (Tag rawChunk : entry.getList("chunks", 10)) {
                    CompoundTag chunk = (CompoundTag) rawChunk;
                    // Chunk entries without a position are skipped, and negative progress is
                    // stored as 0.
                    if (chunk.contains("pos")) {
                        chunks.put(chunk.getLong("pos"), Math.max(0, chunk.getInt("column")));
                    }
                }
                // A job with no chunks left is already finished, so it is not restored.
                if (chunks.isEmpty()) {
                    return;
                }
                data.territoryCleanupJobs.add(new TerritoryCleanupJob(
                    entry.getUUID("id"),
                    godType,
                    ResourceKey.create(Registries.DIMENSION, dimensionId),
                    new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                    entry.contains("radius") ? entry.getInt("radius") : 15,
                    chunks
                ));
            });
        }

        ListTag vines = tag.getList("plantVines", 10);
        for (Tag raw : vines) {
            CompoundTag entry = (CompoundTag) raw;
            // Vines need both an id and an owner. An unknown allegiance falls back to
            // GodType.PLANT, height is kept at least 1, and a missing or unknown growth direction
            // (byName gives null) becomes UP.
            if (!entry.hasUUID("id") || !entry.hasUUID("owner")) {
                continue;
            }
            ResourceLocation dimensionId = ResourceLocation.tryParse(entry.getString("dimension"));
            if (dimensionId == null) {
                continue;
            }
            PlantVineColumn column = new PlantVineColumn(
                entry.getUUID("id"),
                entry.getUUID("owner"),
                GodType.byId(entry.getString("allegiance")).orElse(GodType.PLANT),
                ResourceKey.create(Registries.DIMENSION, dimensionId),
                new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                Math.max(1, entry.getInt("height")),
                entry.contains("nextGrowthTick") ? entry.getLong("nextGrowthTick") : 0L,
                entry.contains("lastAttackTick") ? entry.getLong("lastAttackTick") : 0L,
                Direction.byName(entry.getString("growthDirection")) == null ? Direction.UP : Direction.byName(entry.getString("growthDirection"))
            );
            // A vine is skipped if its id is already taken. Several vines may share a base, and as
            // with addPlantVine the later one in the list takes over the base lookup.
            if (!data.plantVinesById.containsKey(column.id())) {
                data.plantVines.add(column);
                data.indexPlantVine(column);
            }
        }

        ListTag snares = tag.getList("plantSnares", 10);
        for (Tag raw : snares) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.hasUUID("id") || !entry.hasUUID("owner")) {
                continue;
            }
            ResourceLocation dimensionId = ResourceLocation.tryParse(entry.getString("dimension"));
            if (dimensionId == null) {
                continue;
            }
            PlantSnareTrap trap = new PlantSnareTrap(
                entry.getUUID("id"),
                entry.getUUID("owner"),
                GodType.byId(entry.getString("allegiance")).orElse(GodType.PLANT),
                ResourceKey.create(Registries.DIMENSION, dimensionId),
                new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                entry.hasUUID("captured") ? entry.getUUID("captured") : null,
                entry.contains("releaseTick") ? entry.getLong("releaseTick") : 0L,
                entry.contains("cooldownTick") ? entry.getLong("cooldownTick") : 0L,
                entry.contains("releaseAngle") ? entry.getFloat("releaseAngle") : 0.0F
            );
            // Duplicate positions keep the first snare read.
            PlantSnareKey key = new PlantSnareKey(trap.dimension(), trap.base());
            if (data.plantSnareIndex.putIfAbsent(key, trap) == null) {
                data.plantSnares.add(trap);
            }
        }

        ListTag brambles = tag.getList("plantBrambles", 10);
        for (Tag raw : brambles) {
            CompoundTag entry = (CompoundTag) raw;
            // Brambles need an owner. A missing regrowable flag reads as true and a missing
            // disguise as an empty string.
            if (!entry.hasUUID("owner")) {
                continue;
            }
            ResourceLocation dimensionId = ResourceLocation.tryParse(entry.getString("dimension"));
            if (dimensionId == null) {
                continue;
            }
            PlantBrambleSegment segment = new PlantBrambleSegment(
                entry.getUUID("owner"),
                GodType.byId(entry.getString("allegiance")).orElse(GodType.PLANT),
                ResourceKey.create(Registries.DIMENSION, dimensionId),
                new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                entry.contains("disguiseBlockId") ? entry.getString("disguiseBlockId") : "",
                !entry.contains("regrowable") || entry.getBoolean("regrowable"),
                entry.contains("regrowAfterTick") ? entry.getLong("regrowAfterTick") : 0L
            );
            data.plantBrambles.add(segment);
            // The index holds the last segment read for a position.
            data.plantBrambleIndex.put(new PlantBrambleKey(segment.dimension(), segment.pos()), segment);
        }

        ListTag regrowth = tag.getList("plantRegrowthSites", 10);
        for (Tag raw : regrowth) {
            // Regrowth sites need only a parseable dimension, since they carry no owner.
            CompoundTag entry = (CompoundTag) raw;
            ResourceLocation dimensionId = ResourceLocation.tryParse(entry.getString("dimension"));
            if (dimensionId == null) {
                continue;
            }
            PlantRegrowthSite site = new PlantRegrowthSite(
                ResourceKey.create(Registries.DIMENSION, dimensionId),
                new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                entry.contains("nextTick") ? entry.getLong("nextTick") : 0L,
                entry.contains("blockId") ? entry.getString("blockId") : null
            );
            PlantRegrowthKey key = new PlantRegrowthKey(site.dimension(), site.pos());
            PlantRegrowthSite existing = data.plantRegrowthIndex.putIfAbsent(key, site);
            // Duplicate positions merge as in addOrUpdatePlantRegrowth: the earlier tick is kept,
            // and a later non-blank block id replaces the stored one.
            if (existing == null) {
                data.plantRegrowthSites.add(site);
            } else {
                existing.setNextTick(Math.min(existing.nextTick(), site.nextTick()));
                if (site.blockId() != null && !site.blockId().isBlank()) {
                    existing.setBlockId(site.blockId());
                }
            }
        }

        ListTag waterBlooms = tag.getList("plantWaterBlooms", 10);
        for (Tag raw : waterBlooms) {
            CompoundTag entry = (CompoundTag) raw;
            // Water blooms need an owner; a missing allegiance falls back to GodType.PLANT.
            if (!entry.hasUUID("owner")) {
                continue;
            }
            ResourceLocation dimensionId = ResourceLocation.tryParse(entry.getString("dimension"));
            if (dimensionId == null) {
                continue;
            }
            PlantWaterBloomSite site = new PlantWaterBloomSite(
                entry.getUUID("owner"),
                GodType.byId(entry.getString("allegiance")).orElse(GodType.PLANT),
                ResourceKey.create(Registries.DIMENSION, dimensionId),
                new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z")),
                entry.contains("nextActionTick") ? entry.getLong("nextActionTick") : 0L
            );
            PlantWaterBloomKey key = new PlantWaterBloomKey(site.dimension(), site.pos());
            PlantWaterBloomSite existing = data.plantWaterBloomIndex.putIfAbsent(key, site);
            // Duplicate positions merge into the first site, keeping the earlier action tick.
            if (existing == null) {
                data.plantWaterBlooms.add(site);
            } else {
                existing.setNextActionTick(Math.min(existing.nextActionTick(), site.nextActionTick()));
            }
        }

        ListTag dormantMinions = tag.getList("dormantUndeathMinions", 10);
        for (Tag raw : dormantMinions) {
            CompoundTag entry = (CompoundTag) raw;
            // An entry needs an owner and a compound "entity" tag; a missing manuallyStored flag
            // reads as false through getBoolean.
            if (!entry.hasUUID("owner") || !entry.contains("entity", Tag.TAG_COMPOUND)) {
                continue;
            }
            ResourceLocation dimensionId = ResourceLocation.tryParse(entry.getString("dimension"));
            if (dimensionId == null) {
                continue;
            }
            data.dormantUndeathMinions.add(new DormantUndeathMinion(
                entry.getUUID("owner"),
                ResourceKey.create(Registries.DIMENSION, dimensionId),
                entry.getCompound("entity"),
                entry.contains("reviveAtTick") ? entry.getLong("reviveAtTick") : 0L,
                entry.getBoolean("manuallyStored")
            ));
        }

        return data;
    }
}

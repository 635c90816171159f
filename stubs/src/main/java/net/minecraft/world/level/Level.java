// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * A level: blocks (kept in its chunks; air where nothing was set), block entities, entities by id and UUID,
 * time, weather and game rules. ServerLevel adds the server's part; the client's level extends this too.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;
    public static final int TICKS_PER_DAY = 24000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final ResourceKey<Level> dimension;
    protected final DimensionType dimensionType;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, Integer> lightSources = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final List<BlockEntity> tickingBlockEntities = new ArrayList<>();
    private final Map<Long, Holder<Biome>> biomesByColumn = new HashMap<>();
    /**
     * Columns never given a biome through setBiome report this one, chosen from the dimension when
     * the level is built. In the game, biomes come from what the chunk generator wrote.
     */
    private Holder<Biome> defaultBiome;
    protected final WorldBorder worldBorder = new WorldBorder();
    /**
     * Each level here has its own rules, so a rule set in one dimension leaves the others
     * unchanged. In the game, every dimension reads the game rules of the server's shared level
     * data.
     */
    private final GameRules ownGameRules = new GameRules();
    private final DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    protected float rainLevel;
    protected float thunderLevel;
    private int skyDarken;
    private long seed;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private float sharedSpawnAngle;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
        this.damageSources = new DamageSources(registryAccess());
        this.defaultBiome = dimension == NETHER ? net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.NETHER_WASTES)
                : dimension == END ? net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.THE_END)
                : Biome.PLAINS_HOLDER;
    }
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, dimension == NETHER ? DimensionType.NETHER_STANDIN : dimension == END ? DimensionType.END_STANDIN : DimensionType.OVERWORLD_STANDIN, isClientSide);
    }

    /** A client-side overworld (for client levels that name no dimension). */
    protected Level() { this(OVERWORLD, true); }

    /** Makes the server's overworld (a plain, empty level; the launcher lays a floor). */
    public static net.minecraft.server.level.ServerLevel createOverworld(MinecraftServer server) {
        return new net.minecraft.server.level.ServerLevel(server, OVERWORLD);
    }

    // ---- identity ----
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    @Override public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return damageSources; }
    public long getSeed() { return seed; }
    public void setSeed(long seed) { this.seed = seed; }
    /** Both sides hold the obfuscated seed, as the client is sent it at login. */
    @Override public net.minecraft.world.level.biome.BiomeManager getBiomeManager() { return new net.minecraft.world.level.biome.BiomeManager(net.minecraft.world.level.biome.BiomeManager.obfuscateSeed(seed)); }
    @Override public int getMinBuildHeight() { return dimensionType.minY(); }
    @Override public int getHeight() { return dimensionType.height(); }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    public GameRules getGameRules() { return ownGameRules; }
    @Override public Difficulty getDifficulty() { return getServer() != null ? getServer().getDifficulty() : Difficulty.NORMAL; }
    private Scoreboard scoreboard;
    /**
     * Each level makes its own scoreboard on first use, so the dimensions do not share teams or
     * objectives. In the game, a server level returns the server's one scoreboard.
     */
    public Scoreboard getScoreboard() { if (scoreboard == null) scoreboard = new Scoreboard(); return scoreboard; }
    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    public float getSharedSpawnAngle() { return sharedSpawnAngle; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.sharedSpawnPos = pos.immutable(); this.sharedSpawnAngle = angle; }
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    public void close() {}

    // ---- time and weather ----
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    @Override public long dayTime() { return dayTime; }
    public void setGameTime(long time) { this.gameTime = time; }
    public void setDayTime(long time) { this.dayTime = time; updateSkyBrightness(); }
    public float getTimeOfDay(float partialTick) {
        // Adds partialTick and ignores any fixed time of the dimension. The game drops partialTick
        // and takes the time from the dimension type, so the Nether and End stay at their fixed
        // time there.
        double d = ((double) Math.floorMod(dayTime, 24000L) + partialTick) / 24000.0D - 0.25D;
        d = d - Math.floor(d);
        double e = 0.5D - Math.cos(d * Math.PI) / 2.0D;
        return (float) (d * 2.0D + e) / 3.0F;
    }
    /** Recomputes how much the sky darkens from the time of day and the weather (0 noon .. 11 night). */
    public void updateSkyBrightness() {
        double d = 1.0D - (Math.cos(getTimeOfDay(1.0F) * (Math.PI * 2)) * 2.0D + 0.5D);
        d = Math.max(0.0D, Math.min(1.0D, d));
        d = 1.0D - d;
        d *= 1.0D - rainLevel * 5.0F / 16.0D;
        // Uses the thunder level alone, not thunder times rain as the game does.
        d *= 1.0D - thunderLevel * 5.0F / 16.0D;
        skyDarken = (int) ((1.0D - d) * 11.0D);
    }
    @Override public int getSkyDarken() { return skyDarken; }
    /**
     * Tests hasSkyLight, while the game tests that the dimension has no fixed time. For the
     * overworld, Nether and End both tests give the same answer.
     */
    public boolean isDay() { return dimensionType.hasSkyLight() && skyDarken < 4; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setRainLevel(float level) { this.rainLevel = Math.max(0.0F, Math.min(1.0F, level)); this.raining = rainLevel > 0.2F; }
    /**
     * Thundering here needs only thunderLevel above 0.9. The game multiplies by the rain level
     * first, so thunder 1.0 with rain 0.5 thunders here but not in the game (1.0 × 0.5 = 0.5).
     */
    public void setThunderLevel(float level) { this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level)); this.thundering = thunderLevel > 0.9F; }
    public boolean isRainingAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos) || getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY()) return false;
        return getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    // ---- chunks ----
    public LevelChunk getChunk(int x, int z) {
        // A chunk that is asked for and not yet held is made empty on the spot, where the game
        // would load or generate it.
        synchronized (chunks) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }
    }
    @Override public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos); }
    private LevelChunk chunkIfPresent(BlockPos pos) {
        synchronized (chunks) { return chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4)); }
    }
    public List<LevelChunk> chunksForStandIn() { synchronized (chunks) { return new ArrayList<>(chunks.values()); } }
    private net.minecraft.world.level.chunk.ChunkSource chunkSource;
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { if (chunkSource == null) chunkSource = new net.minecraft.world.level.chunk.ChunkSource(this); return chunkSource; }
    /**
     * Reports a chunk for every column inside the world border of 30000000 / 16 = 1875000 chunks a
     * side, loaded or not, unlike the game, which asks whether the chunk is really loaded.
     */
    @Override public boolean hasChunk(int x, int z) { return x >= -1875000 && z >= -1875000 && x < 1875000 && z < 1875000; }
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos) && hasChunkAt(pos); }
    public boolean isPositionEntityTicking(BlockPos pos) { return isLoaded(pos); }

    // ---- blocks ----
    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk chunk = chunkIfPresent(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }
    @Override public FluidState getFluidState(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? Fluids.EMPTY.defaultFluidState() : getBlockState(pos).getFluidState();
    }

    /** Stores the state, runs the blocks' place/remove hooks, and keeps the block entity in step. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos) || !isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunk(pos);
        BlockState previous = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (previous == null) return false;
        int emission = state.getLightEmission();
        synchronized (lightSources) { if (emission > 0) lightSources.put(pos, emission); else lightSources.remove(pos); }
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) previous.onRemove(this, pos, state, moved);
        if (previous.hasBlockEntity() && (!state.hasBlockEntity() || previous.getBlock() != state.getBlock())) {
            if (chunk.getBlockEntity(pos) != null) removeBlockEntity(pos);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = chunk.getBlockEntity(pos);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, previous, moved);
        if (!isClientSide && (flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        // Neighbour reshaping here keeps UPDATE_NEIGHBORS in the passed flags and clears only
        // UPDATE_SUPPRESS_DROPS; the game clears both. It also skips air neighbours and does no
        // indirect (diagonal) shape updates, which the game does.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState neighbor = getBlockState(n);
                if (neighbor.isAir()) continue;
                BlockState updated = neighbor.updateShape(d.getOpposite(), state, this, n, pos);
                if (updated != neighbor) Block.updateOrDestroy(neighbor, updated, this, n, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft - 1);
            }
        }
        onBlockStateChange(pos, previous, state);
        return true;
    }
    protected void onBlockStateChange(BlockPos pos, BlockState previous, BlockState state) {}
    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }
    /**
     * Unlike the game, this fires no break-effect level event and no BLOCK_DESTROY game event.
     */
    @Override public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }
    public void updateNeighborsAt(BlockPos pos, Block block) {
        if (isClientSide) return;
        // Notifies in Direction.values() order (down, up, north, south, west, east) and posts no
        // NeighborNotifyEvent. NeoForge posts that event first, and the game uses the order west,
        // east, down, up, north, south.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, block, pos, false);
        }
    }
    public void neighborChanged(BlockPos pos, Block block, BlockPos from) { getBlockState(pos).handleNeighborChanged(this, pos, block, from, false); }
    /**
     * Empty here; in the game this notifies the comparators next to the position.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {}
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    @Override public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    // ---- block entities ----
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = chunkIfPresent(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (isOutsideBuildHeight(pos)) return;
        LevelChunk chunk = getChunk(pos);
        BlockEntity old = chunk.getBlockEntity(pos);
        if (old != null && old != blockEntity) removeBlockEntity(pos);
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        chunk.setBlockEntity(blockEntity);
        synchronized (tickingBlockEntities) { if (!tickingBlockEntities.contains(blockEntity)) tickingBlockEntities.add(blockEntity); }
        blockEntity.onLoad();
    }
    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkIfPresent(pos);
        if (chunk == null) return;
        BlockEntity be = chunk.getBlockEntity(pos);
        if (be == null) return;
        chunk.removeBlockEntity(pos);
        synchronized (tickingBlockEntities) { tickingBlockEntities.remove(be); }
        be.setRemoved();
    }
    public void blockEntityChanged(BlockPos pos) { LevelChunk c = chunkIfPresent(pos); if (c != null) c.setUnsaved(true); }
    /** Runs the ticker of every block entity whose block has one. */
    protected void tickBlockEntities() {
        List<BlockEntity> list;
        synchronized (tickingBlockEntities) { list = new ArrayList<>(tickingBlockEntities); }
        for (BlockEntity be : list) {
            if (be.isRemoved()) { synchronized (tickingBlockEntities) { tickingBlockEntities.remove(be); } continue; }
            tickBlockEntity(be);
        }
    }
    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = getBlockState(be.getBlockPos());
        if (!be.getType().isValid(state)) return;
        net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker = state.getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }
    public List<BlockEntity> blockEntitiesForStandIn() { synchronized (tickingBlockEntities) { return new ArrayList<>(tickingBlockEntities); } }

    // ---- light ----
    @Override public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            if (!dimensionType.hasSkyLight()) return 0;
            // Sky light here is only ever 15 or 0: any non-air block above that does not let
            // skylight down gives 0. In the game, light also spreads sideways and blocks such as
            // leaves dim it by steps.
            if (isOutsideBuildHeight(pos)) return pos.getY() >= getMaxBuildHeight() ? 15 : 0;
            LevelChunk chunk = chunkIfPresent(pos);
            if (chunk == null) return 15;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
                if (chunk.getSections()[getSectionIndex(y)].hasOnlyAir()) { y = ((y >> 4) << 4) + 15; continue; }
                BlockState s = chunk.getBlockState(cursor.set(pos.getX(), y, pos.getZ()));
                if (!s.isAir() && !s.propagatesSkylightDown(this, cursor)) return 0;
            }
            return 15;
        }
        // Block light is the strongest light source's emission minus its Manhattan distance, with
        // blocks in between ignored; for example, a torch of 14 two blocks away gives 12. The
        // game's light engine cannot pass through opaque blocks.
        int best = 0;
        synchronized (lightSources) {
            for (Map.Entry<BlockPos, Integer> e : lightSources.entrySet()) {
                int v = e.getValue() - e.getKey().distManhattan(pos);
                if (v > best) best = v;
            }
        }
        return best;
    }
    @Override public boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) >= 15; }
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return lightEngine; }
    public void pollLightUpdates() {}

    // ---- biomes ----
    @Override public Holder<Biome> getBiome(BlockPos pos) {
        Holder<Biome> b = biomesByColumn.get(ChunkPos.asLong(pos.getX(), pos.getZ()));
        return b != null ? b : defaultBiome;
    }
    /** Sets the biome of the block columns in the box (the game keeps biomes in 4x4x4 cells; here per column). */
    public void setBiome(BlockPos from, BlockPos to, Holder<Biome> biome) {
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++)
            for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++)
                biomesByColumn.put(ChunkPos.asLong(x, z), biome);
    }

    // ---- entities ----
    /** Adds the entity unless it is removed or a listener cancels EntityJoinLevelEvent. */
    @Override public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        synchronized (entitiesById) {
            if (entitiesByUuid.containsKey(entity.getUUID()) && entitiesByUuid.get(entity.getUUID()) != entity) return false;
            if (entitiesById.get(entity.getId()) == entity) return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        if (entity.isRemoved()) return false;
        if (entity.level() != this) entity.setLevel(this);
        synchronized (entitiesById) {
            entitiesById.put(entity.getId(), entity);
            entitiesByUuid.put(entity.getUUID(), entity);
        }
        entity.onAddedToLevel();
        return true;
    }
    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }
    /** Takes the entity out of the store at once (posting EntityLeaveLevelEvent). */
    public void removeEntityFromStore(Entity entity) {
        boolean had;
        synchronized (entitiesById) {
            had = entitiesById.remove(entity.getId(), entity);
            entitiesByUuid.remove(entity.getUUID(), entity);
        }
        if (had) {
            entity.onRemovedFromLevel();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }
    /** Drops the entities that were marked removed since the last call. */
    protected void purgeRemovedEntities() {
        // Until this runs, removed entities stay in both maps, even though getEntity and
        // getAllEntities already hide them. In the game, marking an entity removed takes it out
        // through its level callback at once.
        List<Entity> removed = new ArrayList<>();
        synchronized (entitiesById) { for (Entity e : entitiesById.values()) if (e.isRemoved()) removed.add(e); }
        for (Entity e : removed) removeEntityFromStore(e);
    }
    /** Every entity in the level (removed ones excluded). */
    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        synchronized (entitiesById) { for (Entity e : entitiesById.values()) if (!e.isRemoved()) all.add(e); }
        return all;
    }
    public List<Entity> entitiesForStandIn() { List<Entity> l = new ArrayList<>(); getAllEntities().forEach(l::add); return l; }
    public Entity getEntity(int id) {
        synchronized (entitiesById) {
            Entity e = entitiesById.get(id);
            if (e != null && !e.isRemoved()) return e;
        }
        for (PartEntity<?> part : getPartEntities()) if (part.getId() == id) return part;
        return null;
    }
    public Entity getEntity(UUID id) {
        synchronized (entitiesById) { Entity e = entitiesByUuid.get(id); return e != null && !e.isRemoved() ? e : null; }
    }
    /** The parts of multipart entities in the level. */
    public Collection<PartEntity<?>> getPartEntities() {
        List<PartEntity<?>> parts = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e.isMultipartEntity() && e.getParts() != null) for (PartEntity<?> p : e.getParts()) parts.add(p);
        }
        return parts;
    }
    private List<Entity> candidates() {
        List<Entity> all = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            all.add(e);
            if (e.isMultipartEntity() && e.getParts() != null) for (PartEntity<?> p : e.getParts()) all.add(p);
        }
        return all;
    }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : candidates()) {
            if (e != except && e.getBoundingBox().intersects(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        getEntities(test, box, filter, out, Integer.MAX_VALUE);
        return out;
    }
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out, int max) {
        for (Entity e : candidates()) {
            if (out.size() >= max) return;
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && (filter == null || filter.test(t))) out.add(t);
        }
    }
    public <T extends LivingEntity> List<T> getNearbyEntities(Class<T> type, TargetingConditions conditions, LivingEntity source, AABB box) {
        List<T> out = new ArrayList<>();
        for (T e : getEntitiesOfClass(type, box, x -> true)) if (conditions.test(source, e)) out.add(e);
        return out;
    }
    @Override public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (Entity e : getEntities(entity, box.inflate(1.0E-7D), e -> entity == null || e.canBeCollidedWith() && !entity.isPassengerOfSameVehicle(e))) {
            if (e.canBeCollidedWith()) out.add(net.minecraft.world.phys.shapes.Shapes.create(e.getBoundingBox()));
        }
        return out;
    }
    @Override public boolean isUnobstructed(Entity except, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (Entity e : getEntities(except, shape.bounds())) {
            // The game asks each entity's blocksBuilding flag; here any living entity or any
            // entity that can be collided with obstructs.
            if (!e.isRemoved() && (e instanceof LivingEntity || e.canBeCollidedWith()) && (except == null || !e.isPassengerOfSameVehicle(except))) return false;
        }
        return true;
    }

    /** Ticks one entity between EntityTickEvent.Pre (cancellable) and .Post. */
    public void guardEntityTick(java.util.function.Consumer<Entity> tick, Entity entity) {
        // An exception thrown by the tick leaves this method as it is, whereas the game catches it
        // and rethrows it inside a crash report.
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) return;
        tick.accept(entity);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
    }

    // ---- explosions ----
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 pos, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, pos.x, pos.y, pos.z, radius, fire, interaction);
    }
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, true);
    }
    /** Posts ExplosionEvent.Start (cancellable) and .Detonate, then breaks and hurts plainly. */
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction, boolean spawnParticles) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            // BLOCK, TNT and MOB explosions always decay drops here. The game picks decaying or
            // full drops from a separate game rule for each kind, and TNT's rule gives full drops
            // by default.
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion)).isCanceled()) return explosion;
        explosion.explode();
        double reach = radius * 2.0D;
        List<Entity> affected = getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, affected));
        if (!isClientSide) explosion.finalizeExplosion(spawnParticles);
        return explosion;
    }

    // ---- effects: nothing is drawn or heard in the stand-in ----
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}

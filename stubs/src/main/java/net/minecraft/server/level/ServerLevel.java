// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.Fluid;

import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The server's level: what Level keeps, plus its players, saved data, scheduled block ticks, random ticks,
 * forced chunks, and a tick() that advances time and ticks entities (EntityTickEvent / PlayerTickEvent
 * around each) and block-entity tickers.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final PathTypeCache pathTypeCache = new PathTypeCache();
    /** Forgets cached path types (LVL: switch to MOB's pathfinder.PathTypeCache when it exists). */
    public static final class PathTypeCache { public void invalidate(BlockPos pos) {} }
    private long subTickCount;
    public boolean noSave;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(registryAccess());
        this.chunkSource = new ServerChunkCache(this);
        updateSkyBrightness();
    }
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(registryAccess());
        this.chunkSource = new ServerChunkCache(this);
        updateSkyBrightness();
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public GameRules getGameRules() { return server != null ? server.getGameRules() : super.getGameRules(); }
    @Override public ServerScoreboard getScoreboard() { return server.getScoreboard(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public PathTypeCache getPathTypeCache() { return pathTypeCache; }
    public void save(Object progress, boolean flush, boolean skipSave) { if (!skipSave) dataStorage.save(); }

    // ---- players ----
    @Override public List<ServerPlayer> players() { return players; }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) { return getPlayers(filter, Integer.MAX_VALUE); }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter, int max) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players) {
            if (filter.test(p)) { out.add(p); if (out.size() >= max) break; }
        }
        return out;
    }
    @Override public Player getPlayerByUUID(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    /** Adds a player that joins (or respawns into) this level. */
    public void addNewPlayer(ServerPlayer player) { addPlayer(player); }
    @Override public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addPlayer(player); else addFreshEntity(entity);
    }
    private void addPlayer(ServerPlayer player) {
        if (player.level() != this) player.setLevel(this);
        if (addFreshEntity(player) && !players.contains(player)) players.add(player);
    }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.setRemoved(reason);
        players.remove(player);
        removeEntityFromStore(player);
    }
    @Override protected void purgeRemovedEntities() {
        players.removeIf(Entity::isRemoved);
        super.purgeRemovedEntities();
    }
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }
    private final net.minecraft.world.entity.raid.Raids raids = new net.minecraft.world.entity.raid.Raids(this);
    public boolean isRaided(BlockPos pos) { return raids.getNearbyRaid(pos, 9216) != null; }

    // ---- chunks kept loaded ----
    /** Marks the chunk forced (or not); true when that changed anything. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        // Only the in-memory set changes, plus the chunk is made; the game also adds a forced
        // ticket to the chunk cache and marks its saved forced-chunk data dirty.
        if (forced) getChunk(x, z);
        return changed;
    }
    public LongSet getForcedChunks() { return forcedChunks; }

    // ---- scheduled ticks ----
    @Override public LevelTicks<Block> getBlockTicks() { return blockTicks; }
    @Override public LevelTicks<Fluid> getFluidTicks() { return fluidTicks; }
    @Override public long nextSubTickCount() { return subTickCount++; }
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.schedule(new ScheduledTick<>(block, pos.immutable(), gameTime + delay, nextSubTickCount()));
    }
    @Override public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        fluidTicks.schedule(new ScheduledTick<>(fluid, pos.immutable(), gameTime + delay, nextSubTickCount()));
    }

    // ---- effects (nothing is drawn; the count is returned as the game does) ----
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Returns the count of every player in the level, with no distance check, while the game
        // counts only those players near enough to be sent the particles.
        return players.size();
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // True for any player of this level, whatever its distance, unlike the game's range check.
        return players.contains(player);
    }

    // ---- the tick ----
    /** One level tick: time, tickets, scheduled and random block ticks, natural spawning, raids, entities, block entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        updateSkyBrightness();
        chunkSource.tick();
        blockTicks.tick(gameTime, 65536, (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, random);
        });
        // Due fluid ticks are drained with nothing run, while the game ticks the fluid at each due
        // position.
        fluidTicks.tick(gameTime, 65536, (pos, fluid) -> {});
        tickRandomBlocks(getGameRules().getInt(GameRules.RULE_RANDOMTICKING));
        net.minecraft.world.level.NaturalSpawner.spawnMonsters(this);
        if (!getGameRules().getBoolean(GameRules.RULE_DISABLE_RAIDS)) raids.tick();
        tickEntities();
        tickBlockEntities();
        purgeRemovedEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    /** Picks randomTickSpeed positions in every section that holds a randomly ticking block. */
    private void tickRandomBlocks(int speed) {
        if (speed <= 0) return;
        // Walks every chunk the level holds, not only ticking chunks near players, and runs no
        // fluid random ticks, unlike the game.
        for (LevelChunk chunk : chunksForStandIn()) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                if (!sections[i].isRandomlyTicking()) continue;
                int baseY = getSectionYFromSectionIndex(i) << 4;
                for (int n = 0; n < speed; n++) {
                    BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + random.nextInt(16), baseY + random.nextInt(16), chunk.getPos().getMinBlockZ() + random.nextInt(16));
                    BlockState state = chunk.getBlockState(pos);
                    if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
                }
            }
        }
    }

    /** Ticks each entity that is not riding (its passengers after it), with the tick events around it. */
    private void tickEntities() {
        // Every entity is ticked wherever it is, while the game ticks only entities in
        // entity-ticking chunks.
        for (Entity entity : entitiesForStandIn()) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            entity.checkDespawn();
            if (entity.isRemoved()) continue;
            guardEntityTick(this::tickNonPassenger, entity);
        }
    }
    private void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (entity instanceof Player player) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            entity.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        } else {
            entity.tick();
        }
        for (Entity passenger : new ArrayList<>(entity.getPassengers())) tickPassenger(entity, passenger);
    }
    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) { passenger.stopRiding(); return; }
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(passenger)).isCanceled()) return;
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        if (passenger instanceof Player player) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            passenger.rideTick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        } else {
            passenger.rideTick();
        }
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(passenger));
        for (Entity p : new ArrayList<>(passenger.getPassengers())) tickPassenger(passenger, p);
    }

    @Override public String toString() { return "ServerLevel[" + dimension.location() + "]"; }
}

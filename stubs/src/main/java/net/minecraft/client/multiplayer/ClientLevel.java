// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

/** The client's copy of a level (blocks and entities as the client sees them). */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final Scoreboard scoreboard = new Scoreboard();
    private ClientChunkCache chunkSource;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    /** The server's level of this dimension, whose blocks and light the client reads (as the chunks it is sent). */
    private Level blockSource;
    public void readBlocksFrom(Level level) { this.blockSource = level; }
    @Override public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return blockSource == null ? super.getBlockState(pos) : blockSource.getBlockState(pos);
    }
    @Override public int getBrightness(net.minecraft.world.level.LightLayer layer, net.minecraft.core.BlockPos pos) {
        return blockSource == null ? super.getBrightness(layer, pos) : blockSource.getBrightness(layer, pos);
    }

    public ClientPacketListener getConnection() { return connection; }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public ClientChunkCache getChunkSource() {
        if (chunkSource == null) chunkSource = new ClientChunkCache(this);
        return chunkSource;
    }

    /** Adds an entity the server sent (or the local player). */
    public void addEntity(Entity entity) { addFreshEntity(entity); }
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) {
            entity.setRemoved(reason);
            removeEntityFromStore(entity);
        }
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    @Override public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /** Ticks the client-side entities once. */
    public void tickEntities() {
        for (Entity entity : entitiesForStandIn()) if (!entity.isRemoved() && !entity.isPassenger()) { entity.tickCount++; entity.tick(); }
        purgeRemovedEntities();
        gameTime++;
        dayTime++;
    }

    public void setGameTime(long time) { this.gameTime = time; }
    public void setDayTime(long time) { this.dayTime = time; }

    /** A chunk arrived from the server. */
    public void onChunkLoaded(net.minecraft.world.level.ChunkPos pos) {}
    /** A chunk is dropped from the client. */
    public void unload(net.minecraft.world.level.chunk.LevelChunk chunk) {}

    /** The sky colour seen from a position: the plains sky, darkened at night. */
    public Vec3 getSkyColor(Vec3 position, float partialTick) {
        float daylight = Mth.clamp(Mth.cos(getTimeOfDay(partialTick) * ((float) Math.PI * 2F)) * 2.0F + 0.5F, 0.0F, 1.0F);
        return new Vec3(0.47 * daylight, 0.65 * daylight, 1.0 * daylight);
    }

    /** Particles on the client go to the particle engine. */
    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level == this) minecraft.particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }
    @Override public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }
}

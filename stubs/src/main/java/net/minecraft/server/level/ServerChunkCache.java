// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The server level's chunks: every chunk is there (made on first use); tickets are only recorded. */
public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final ServerLevel level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) { super(level); this.level = level; }

    @Override public ServerLevel getLevel() { return level; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
    public LevelChunk getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }
    /**
     * Always true in this stub, while the real cache answers true only for chunks that are already
     * loaded.
     */
    public boolean hasChunk(int x, int z) { return true; }
    @Override public LevelLightEngine getLightEngine() { return lightEngine; }
    /**
     * Does nothing here, while the real cache queues the change to be sent to players watching
     * that chunk.
     */
    public void blockChanged(BlockPos pos) {}
    public synchronized <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.add(new Ticket<>(type, pos, distance, value, level.getGameTime())); }
    public synchronized <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) { addRegionTicket(type, pos, distance, value); }
    public synchronized <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t.type == type && t.pos.equals(pos) && t.distance == distance && java.util.Objects.equals(t.value, value));
    }
    public synchronized <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value, boolean forceTicks) { removeRegionTicket(type, pos, distance, value); }
    /** Drops tickets whose lifespan has passed. */
    public synchronized void tick() {
        long now = level.getGameTime();
        tickets.removeIf(t -> t.type.timeout() > 0 && now - t.createdAt >= t.type.timeout());
    }
    public void save(boolean flush) { level.getDataStorage().save(); }

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value, long createdAt) {}
}

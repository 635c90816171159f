// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.entity;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;

public interface EntityPersistentStorage<T> extends AutoCloseable {
    CompletableFuture<ChunkEntities<T>> loadEntities(ChunkPos pos);
    void storeEntities(ChunkEntities<T> entities);
    void flush(boolean synchronize);
    @Override default void close() throws java.io.IOException {}
}

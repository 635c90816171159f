// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Something that reloads when the resource packs change. */
public interface PreparableReloadListener {
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }

    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() { return getClass().getSimpleName(); }
}

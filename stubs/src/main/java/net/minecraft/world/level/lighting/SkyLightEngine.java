// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** Sky light: 15 from the top of each column down to the first blocking block, then spreading sideways. */
public class SkyLightEngine extends LightEngine<SkyLightSectionStorage.SkyDataLayerStorageMap, SkyLightSectionStorage> {
    public SkyLightEngine(LightChunkGetter chunkSource) { this(chunkSource, new SkyLightSectionStorage(chunkSource)); }
    protected SkyLightEngine(LightChunkGetter chunkSource, SkyLightSectionStorage storage) { super(chunkSource, storage); }

    /**
     * This stub scans the level column from the top for the first block that cuts light, while
     * Minecraft's engine reads each chunk's stored sky light sources.
     */
    private int getLowestSourceY(int x, int z, int fallback) {
        int top = chunkSource.getLevel().getMaxBuildHeight() - 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = top; y >= chunkSource.getLevel().getMinBuildHeight(); y--) {
            BlockState s = getState(cursor.set(x, y, z));
            if (s.getLightBlock(chunkSource.getLevel(), cursor) > 0 || !isEmptyShape(s)) return y + 1;
        }
        return fallback;
    }
    @Override protected void checkNode(long pos) {
        BlockPos p = BlockPos.of(pos);
        int lowest = getLowestSourceY(p.getX(), p.getZ(), Integer.MAX_VALUE);
        if (p.getY() >= lowest) {
            storage.setStoredLevel(pos, 15);
            enqueueIncrease(pos, QueueEntry.increaseLightFromEmission(15, isEmptyShape(getState(p))));
        } else {
            removeSourcesBelow(p.getX(), p.getZ(), p.getY(), lowest);
        }
    }
    private void removeSourcesBelow(int x, int z, int fromY, int toY) {
        for (int y = fromY; y < toY; y++) {
            long pos = BlockPos.asLong(x, y, z);
            if (storage.getStoredLevel(pos) == 15) {
                storage.setStoredLevel(pos, 0);
                enqueueDecrease(pos, QueueEntry.decreaseAllDirections(15));
            }
        }
    }
    @Override protected void propagateIncrease(long pos, long entry, int level) {
        BlockPos from = BlockPos.of(pos);
        for (Direction d : PROPAGATION_DIRECTIONS) {
            if (!QueueEntry.shouldPropagateInDirection(entry, d)) continue;
            BlockPos to = from.relative(d);
            BlockState state = getState(to);
            int next = level - (d == Direction.DOWN && level == 15 && isEmptyShape(state) && state.getLightBlock(chunkSource.getLevel(), to) == 0 ? 0 : getOpacity(state, to));
            if (next <= storage.getStoredLevel(to.asLong())) continue;
            if (shapeOccludes(pos, getState(from), to.asLong(), state, d)) continue;
            storage.setStoredLevel(to.asLong(), next);
            if (next > 1) enqueueIncrease(to.asLong(), QueueEntry.increaseSkipOneDirection(next, isEmptyShape(state), d.getOpposite()));
        }
    }
    @Override protected void propagateDecrease(long pos, long entry) {
        int level = QueueEntry.getFromLevel(entry);
        BlockPos from = BlockPos.of(pos);
        for (Direction d : PROPAGATION_DIRECTIONS) {
            if (!QueueEntry.shouldPropagateInDirection(entry, d)) continue;
            long to = from.relative(d).asLong();
            int stored = storage.getStoredLevel(to);
            if (stored == 0 || stored >= level && stored == 15) continue;
            if (stored < level) {
                storage.setStoredLevel(to, 0);
                enqueueDecrease(to, QueueEntry.decreaseSkipOneDirection(stored, d.getOpposite()));
            }
        }
    }
    /**
     * This stub only calls the empty inherited body, so it has no effect, unlike Minecraft, where
     * the base method records the setting in the section storage.
     */
    @Override public void setLightEnabled(ChunkPos pos, boolean enabled) { super.setLightEnabled(pos, enabled); }
    /**
     * This stub queues one check per column of the chunk and leaves the spreading to
     * runLightUpdates.
     */
    @Override public void propagateLightSources(ChunkPos pos) {
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = pos.getBlockX(dx), z = pos.getBlockZ(dz);
            int lowest = getLowestSourceY(x, z, chunkSource.getLevel().getMinBuildHeight());
            checkBlock(new BlockPos(x, Math.min(lowest, chunkSource.getLevel().getMaxBuildHeight() - 1), z));
        }
    }
}

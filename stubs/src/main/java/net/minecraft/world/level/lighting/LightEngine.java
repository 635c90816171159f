// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A light engine over its section storage: positions to check, then increases and decreases spread through
 * neighbours. (The stand-in level answers brightness on its own; this engine keeps its own stored levels.)
 */
public abstract class LightEngine<M, S extends LayerLightSectionStorage<M>> {
    protected static final Direction[] PROPAGATION_DIRECTIONS = Direction.values();
    protected final LightChunkGetter chunkSource;
    protected final S storage;
    private final LongOpenHashSet blockNodesToCheck = new LongOpenHashSet();
    private final LongArrayFIFOQueue decreaseQueue = new LongArrayFIFOQueue();
    private final LongArrayFIFOQueue increaseQueue = new LongArrayFIFOQueue();

    protected LightEngine(LightChunkGetter chunkSource, S storage) { this.chunkSource = chunkSource; this.storage = storage; }

    public static VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos, BlockState state, Direction direction) {
        return state.canOcclude() ? state.getFaceOcclusionShape(level, pos, direction) : Shapes.empty();
    }
    protected static boolean isEmptyShape(BlockState state) { return !state.canOcclude(); }

    protected BlockState getState(BlockPos pos) { return chunkSource.getLevel().getBlockState(pos); }
    protected int getOpacity(BlockState state, BlockPos pos) { return Math.max(1, state.getLightBlock(chunkSource.getLevel(), pos)); }
    protected boolean shapeOccludes(long fromPos, BlockState from, long toPos, BlockState to, Direction direction) {
        VoxelShape a = isEmptyShape(from) ? Shapes.empty() : getOcclusionShape(chunkSource.getLevel(), BlockPos.of(fromPos), from, direction);
        VoxelShape b = isEmptyShape(to) ? Shapes.empty() : getOcclusionShape(chunkSource.getLevel(), BlockPos.of(toPos), to, direction.getOpposite());
        return Shapes.faceShapeOccludes(a, b);
    }

    public void checkBlock(BlockPos pos) { blockNodesToCheck.add(pos.asLong()); }
    /**
     * This stub's body is empty, so light is never switched per chunk; Minecraft's base method
     * records the setting in its section storage.
     */
    public void setLightEnabled(ChunkPos pos, boolean enabled) {}
    /**
     * This stub does nothing here, while in Minecraft this method is abstract and each engine
     * seeds its own light sources.
     */
    public void propagateLightSources(ChunkPos pos) {}

    protected void enqueueIncrease(long pos, long entry) { increaseQueue.enqueue(pos); increaseQueue.enqueue(entry); }
    protected void enqueueDecrease(long pos, long entry) { decreaseQueue.enqueue(pos); decreaseQueue.enqueue(entry); }

    protected abstract void checkNode(long pos);
    protected abstract void propagateIncrease(long pos, long entry, int level);
    protected abstract void propagateDecrease(long pos, long entry);

    /** Checks the queued positions, then runs the decreases and increases; returns how many steps ran. */
    public int runLightUpdates() {
        long[] nodes = blockNodesToCheck.toLongArray();
        blockNodesToCheck.clear();
        for (long n : nodes) checkNode(n);
        int steps = 0;
        while (!decreaseQueue.isEmpty()) { long pos = decreaseQueue.dequeueLong(); long entry = decreaseQueue.dequeueLong(); propagateDecrease(pos, entry); steps++; }
        while (!increaseQueue.isEmpty()) {
            long pos = increaseQueue.dequeueLong(); long entry = increaseQueue.dequeueLong();
            int level = storage.getStoredLevel(pos);
            // An increase runs only while the stored level still equals the queued level.
            // Minecraft first raises the stored level for entries flagged as emission, a flag this
            // stub's QueueEntry lacks, so callers must store the level before they enqueue.
            if (level == QueueEntry.getFromLevel(entry)) propagateIncrease(pos, entry, level);
            steps++;
        }
        return steps;
    }

    /** Packs a light level and the directions to skip into a long. */
    public static final class QueueEntry {
        private static final long LEVEL_MASK = 15L;
        private static final long FROM_EMPTY_SHAPE = 1L << 4;
        private static final long SKIP_SHIFT = 5;
        private QueueEntry() {}
        public static long decreaseSkipOneDirection(int level, Direction skip) { return withoutDirection(level & LEVEL_MASK, skip); }
        public static long decreaseAllDirections(int level) { return level & LEVEL_MASK; }
        public static long increaseLightFromEmission(int level, boolean fromEmptyShape) { return (level & LEVEL_MASK) | (fromEmptyShape ? FROM_EMPTY_SHAPE : 0L); }
        public static long increaseSkipOneDirection(int level, boolean fromEmptyShape, Direction skip) {
            return withoutDirection(increaseLightFromEmission(level, fromEmptyShape), skip);
        }
        public static int getFromLevel(long entry) { return (int) (entry & LEVEL_MASK); }
        public static boolean shouldPropagateInDirection(long entry, Direction d) { return (entry & (1L << (SKIP_SHIFT + d.ordinal()))) == 0; }
        private static long withoutDirection(long entry, Direction d) { return entry | (1L << (SKIP_SHIFT + d.ordinal())); }
    }
}

/*
 * Keeps a level-15 owned light marker at the open surface of loaded columns inside a Life
 * sanctuary's circle. schedule queues one Refresh per territory with GodServerWorkScheduler. Each
 * run call re-validates the level, node and altar, walks chunks in a spiral out from the center
 * chunk and processes a capped slice of columns. refreshColumn clears owned markers that are off
 * the surface and places one at the surface when that spot is air or an older marker.
 */
package com.cyrivan.game.life;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/** Bounded, ownership-aware air lighting for all loaded sanctuary columns. */
public final class LightTerritoryLighting {
    /**
     * Per-run caps: at most 32 columns processed and 8 chunk visits, and skipped chunks count as
     * visits.
     */
    public static final int COLUMNS_PER_WORK_UNIT = 32;
    public static final int CHUNKS_PER_WORK_UNIT = 8;

    private LightTerritoryLighting() {}

    public static void schedule(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        if (node.godType() != GodType.LIFE) return;
        // Deduplicate queued work by territory id.
        GodServerWorkScheduler.enqueueUnique(level.getServer(), "light-territory:" + node.id(),
                "light-territory", new Refresh(level.dimension(), node));
    }

    /** Whether the column (x, z) lies within the circular radius around the center. */
    static boolean inside(BlockPos center, int radius, int x, int z) {
        // Doubles keep the squared distance from overflowing int for large coordinates or radii.
        double dx = (double) x - center.getX(), dz = (double) z - center.getZ();
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    /**
     * Keeps the sweep cursor between scheduler calls: chunkX and chunkZ name the current chunk,
     * and column is its next column index, 0 to 255, where 256 means take the next chunk from the
     * spiral. Starting at 256 makes the first run fetch the center chunk.
     */
    static final class Refresh implements GodServerWorkScheduler.WorkUnit {
        private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
        private final UUID nodeId; private final BlockPos center; private final int radius;
        private final java.util.Iterator<? extends BlockPos> chunks;
        private int chunkX, chunkZ, column = 256, lastColumns, lastChunks;

        Refresh(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, CyriVanWorldData.ConsecratedGroundNode node) {
            this.dimension = dimension; this.nodeId = node.id(); this.center = node.center().immutable();
            // reach is the spiral's radius in chunks: radius 3 gives (3 + 15) / 16 + 1 = 2, a 5x5
            // chunk square; long arithmetic and the cap keep huge radii from overflowing.
            this.radius = node.radius(); int reach = (int) Math.min(1_875_001L, (radius + 15L) / 16L + 1L);
            this.chunks = BlockPos.spiralAround(new BlockPos(center.getX() >> 4, 0, center.getZ() >> 4),
                    reach, net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.SOUTH).iterator();
        }

        int lastColumns() { return lastColumns; }
        int lastChunks() { return lastChunks; }

        @Override public boolean run(net.minecraft.server.MinecraftServer server) {
            lastColumns = 0; lastChunks = 0;
            ServerLevel level = server.getLevel(dimension);
            // Returning true ends the job, and every validity failure returns true, so a stale
            // unit stops before writing.
            if (level == null) return true;
            // Stop the sweep while the sanctuary's center chunk is not loaded.
            if (level.getChunkSource().getChunkNow(center.getX() >> 4, center.getZ() >> 4) == null) return true;
            CyriVanWorldData.ConsecratedGroundNode current = CyriVanWorldData.get(level).consecratedGroundById(nodeId).orElse(null);
            // Any change to the node's type, dimension, radius or center since construction ends
            // this sweep, because the spiral and circle were built from the old values.
            if (current == null || current.godType() != GodType.LIFE || current.dimension() != dimension
                    || current.radius() != radius || !current.center().equals(center)) return true;
            if (!(level.getBlockEntity(center) instanceof ChurchAltarBlockEntity altar)
                    || !altar.isClaimed() || altar.godType() != GodType.LIFE || !nodeId.equals(altar.nodeId()))
                return true;

            while (lastColumns < COLUMNS_PER_WORK_UNIT && lastChunks < CHUNKS_PER_WORK_UNIT) {
                if (column >= 256) {
                    if (!chunks.hasNext()) return true;
                    BlockPos next = chunks.next(); chunkX = next.getX(); chunkZ = next.getZ(); column = 0;
                }
                lastChunks++;
                // Clamping the center into the chunk gives the chunk's block nearest the center;
                // if even that is outside the circle, no column in the chunk can be inside.
                int nearX = Math.clamp(center.getX(), chunkX << 4, (chunkX << 4) + 15);
                int nearZ = Math.clamp(center.getZ(), chunkZ << 4, (chunkZ << 4) + 15);
                if (!inside(center, radius, nearX, nearZ)) { column = 256; continue; }
                // getChunkNow returns only an already-loaded chunk, so unloaded chunks are skipped
                // without being loaded or generated.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) { column = 256; continue; }
                while (column < 256 && lastColumns < COLUMNS_PER_WORK_UNIT) {
                    // column & 15 is the x offset and column >> 4 the z offset, so column 37 gives
                    // x +5, z +2; every column counts toward the cap, even outside the circle.
                    int x = (chunkX << 4) + (column & 15), z = (chunkZ << 4) + (column >> 4);
                    column++; lastColumns++;
                    if (inside(center, radius, x, z)) refreshColumn(level, chunk, x, z);
                }
            }
            // false tells the scheduler the sweep has more chunks left.
            return false;
        }
    }

    static void refreshColumn(ServerLevel level, LevelChunk chunk, int x, int z) {
        // The chunk height is the topmost motion-blocking non-leaf block, so surface is the first
        // position above it.
        int surface = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        Block light = GodBlocks.CONSECRATED_LIGHT.get();
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Existing owned blocks can be anywhere. Ordinary air/light is never touched.
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // Sections whose palette can't hold an owned marker are skipped; maybeHas may still
            // admit a section without one, which the per-block check handles.
            if (section.hasOnlyAir() || !section.maybeHas(state -> state.is(light))) continue;
            int base = level.getSectionYFromSectionIndex(index) << 4;
            for (int y = Math.max(base, level.getMinBuildHeight());
                 y < Math.min(base + 16, level.getMaxBuildHeight()); y++) {
                // The surface position is handled below, so a correct marker there isn't removed
                // and re-placed.
                if (y == surface) continue;
                cursor.set(x, y, z); BlockState state = chunk.getBlockState(cursor);
                // The fluid state's legacy block turns a marker holding fluid back into that fluid
                // and a dry one into air.
                if (state.is(light))
                    level.setBlock(cursor, state.getFluidState().createLegacyBlock(), Block.UPDATE_CLIENTS);
            }
        }
        // A full column can put the surface at or beyond the build limit, where nothing may be
        // placed.
        if (surface < level.getMinBuildHeight() || surface >= level.getMaxBuildHeight()) return;
        cursor.set(x, surface, z); BlockState existing = chunk.getBlockState(cursor);
        BlockState desired = light.defaultBlockState().setValue(net.minecraft.world.level.block.LightBlock.LEVEL, 15);
        // Only air or an owned marker is replaced, so ordinary lights, water and solid blocks
        // stay; an already matching state is skipped to avoid a redundant update.
        if ((existing.isAir() || existing.is(light)) && !existing.equals(desired))
            level.setBlock(cursor, desired, Block.UPDATE_CLIENTS);
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** One 16x16 column of the level: its sections and block entities. The level keeps all blocks here. */
public class LevelChunk extends ChunkAccess {
    final Level level;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() { return level; }
    @Override public LevelChunkSection[] getSections() { return sections; }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public int getHeight() { return level.getHeight(); }

    @Override public BlockState getBlockState(BlockPos pos) {
        // Minecraft's LevelChunk gives plain air here; void air comes from the level.
        if (level.isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
        return sections[level.getSectionIndex(pos.getY())].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Stores the state; returns the previous one, or null when nothing changed. */
    @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        if (level.isOutsideBuildHeight(pos.getY())) return null;
        LevelChunkSection section = sections[level.getSectionIndex(pos.getY())];
        BlockState previous = section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        if (previous == state) return null;
        // Only the section is written; Minecraft also updates heightmaps, light, block entities
        // and place/remove hooks.
        section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        unsaved = true;
        return previous;
    }
    @Override public void setBlockEntity(BlockEntity blockEntity) { blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity); }
    @Override public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }
    @Override public Map<BlockPos, BlockEntity> getBlockEntities() { return Collections.unmodifiableMap(blockEntities); }

    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            int base = level.getSectionYFromSectionIndex(i) << 4;
            for (int y = base + 15; y >= base; y--) {
                // Returns the first free y above the top match by scanning blocks; Minecraft's
                // chunk reads a stored heightmap and returns one less.
                if (type.isOpaque().test(getBlockState(cursor.set(x, y, z)))) return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }
    @Override public boolean isUnsaved() { return unsaved; }
    @Override public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }
    public ChunkPos getPos() { return chunkPos; }
    public abstract LevelChunkSection[] getSections();
    public LevelChunkSection getSection(int index) { return getSections()[index]; }
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);
    public abstract void setBlockEntity(BlockEntity blockEntity);
    public abstract void removeBlockEntity(BlockPos pos);
    public abstract Map<BlockPos, BlockEntity> getBlockEntities();
    public abstract int getHeight(Heightmap.Types type, int x, int z);
    /**
     * Fixed to false, and setUnsaved ignores its argument; in Minecraft the flag is stored and
     * returned.
     */
    public boolean isUnsaved() { return false; }
    public void setUnsaved(boolean unsaved) {}
}

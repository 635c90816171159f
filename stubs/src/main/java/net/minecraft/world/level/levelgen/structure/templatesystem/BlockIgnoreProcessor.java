// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;

/** Leaves out the listed blocks, so the world keeps what is there. */
public class BlockIgnoreProcessor extends StructureProcessor {
    private final List<Block> toIgnore;
    public BlockIgnoreProcessor(List<Block> toIgnore) { this.toIgnore = List.copyOf(toIgnore); }
    @Override public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings) {
        return current == null || toIgnore.contains(current.state().getBlock()) ? null : current;
    }
}

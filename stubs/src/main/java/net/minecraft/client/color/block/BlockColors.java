// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The block tints registered (RegisterColorHandlersEvent.Block fills it). */
public class BlockColors {
    private final Map<Block, BlockColor> blockColors = new HashMap<>();

    public void register(BlockColor color, Block... blocks) { for (Block block : blocks) blockColors.put(block, color); }
    public BlockColor get(Block block) { return blockColors.get(block); }
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = blockColors.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }
    /**
     * Unregistered blocks give -1 here; the game's three-argument form falls back to the block's
     * map colour.
     */
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos) { return getColor(state, level, pos, 0); }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SeagrassBlock extends BushBlock {
    public SeagrassBlock(Properties properties) { super(properties); }
    /**
     * Minecraft also refuses magma blocks here; this stub accepts any block whose top face is
     * sturdy.
     */
    @Override protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) { return state.isFaceSturdy(level, pos, Direction.UP); }
    @Override protected FluidState getFluidState(BlockState state) { return Fluids.WATER.getSource(false); }
}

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

public class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private final double half;
    private final double height;
    public CrossCollisionBlock(double half, double height, Properties properties) {
        super(properties); this.half = half; this.height = height;
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false).setValue(WEST, false).setValue(WATERLOGGED, false));
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED); }
    /**
     * This one shape serves as both outline and collision, while the game's class builds a
     * separate collision shape with its own height, so fences there block higher than their
     * outline.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape s = box(8 - half, 0, 8 - half, 8 + half, height, 8 + half);
        if (state.getValue(NORTH)) s = Shapes.or(s, box(8 - half, 0, 0, 8 + half, height, 8));
        if (state.getValue(SOUTH)) s = Shapes.or(s, box(8 - half, 0, 8, 8 + half, height, 16));
        if (state.getValue(WEST)) s = Shapes.or(s, box(0, 0, 8 - half, 8, height, 8 + half));
        if (state.getValue(EAST)) s = Shapes.or(s, box(8, 0, 8 - half, 16, height, 8 + half));
        return s;
    }
    @Override protected FluidState getFluidState(BlockState state) { return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state); }
}

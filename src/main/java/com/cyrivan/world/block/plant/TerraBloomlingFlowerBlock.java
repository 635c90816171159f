/*
 * A directional flower block that clings to the neighbour FACING points at and holds a
 * TerraBloomlingFlowerBlockEntity. Support is re-checked only when that neighbour changes:
 * updateShape schedules a tick one game tick later. That tick asks TerraBloomlingLogic to wake the
 * dormant bloomling if support is gone, and destroys the flower if waking fails and the state is
 * unchanged. Random ticks also attempt a wake whatever the support.
 */
package com.cyrivan.world.block.plant;

import com.cyrivan.game.world.TerraBloomlingLogic;
import com.cyrivan.world.block.entity.plant.TerraBloomlingFlowerBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A dormant terra bloomling, folded into a flower against its support. FACING points at the
 * support. A threat nearby, or losing safe support, wakes it into a bloomling.
 */
public final class TerraBloomlingFlowerBlock extends DirectionalBlock implements EntityBlock {
    public static final MapCodec<TerraBloomlingFlowerBlock> CODEC = simpleCodec(TerraBloomlingFlowerBlock::new);

    public TerraBloomlingFlowerBlock(Properties properties) {
        super(properties);
        // By default the flower faces down, resting on the block below; placement replaces this
        // with the side opposite the clicked face.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A low bloom of petals lying on the support.
        return switch (state.getValue(FACING)) {
            // Each case is a 4-pixel-thick slab, 14 by 14 pixels with a 1-pixel inset, pressed
            // against the side toward the support; for DOWN it spans y 0 to 4.
            case DOWN -> box(1.0, 0.0, 1.0, 15.0, 4.0, 15.0);
            case UP -> box(1.0, 12.0, 1.0, 15.0, 16.0, 15.0);
            case NORTH -> box(1.0, 1.0, 0.0, 15.0, 15.0, 4.0);
            case SOUTH -> box(1.0, 1.0, 12.0, 15.0, 15.0, 16.0);
            case WEST -> box(0.0, 1.0, 1.0, 4.0, 15.0, 15.0);
            case EAST -> box(12.0, 1.0, 1.0, 16.0, 15.0, 15.0);
        };
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // The support is the neighbour in the FACING direction, and the face tested is the one
        // turned back toward the flower; for example, FACING NORTH tests the SOUTH face of the
        // block to the north.
        BlockPos support = pos.relative(facing);
        BlockState supportState = level.getBlockState(support);
        // Cover blocks recognised by TerraBloomlingLogic count as support even when they have no
        // sturdy face.
        return TerraBloomlingLogic.isBloomlingCoverBlock(supportState)
                || supportState.isFaceSturdy(level, support, facing.getOpposite());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of a block gives clicked face UP, so FACING becomes DOWN and the flower
        // sits on that block.
        BlockState state = defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
        // Returning null cancels placement when the chosen support would not hold the flower.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        // A change of the support is judged on the next tick, where the bloomling can wake.
        if (direction == state.getValue(FACING)) {
            // Only a change on the support side schedules anything, and the 1-tick delay moves the
            // decision out of the neighbour update and into tick.
            level.scheduleTick(pos, this, 1);
        }
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Support may have been restored by the time the tick runs; in that case nothing happens.
        if (state.canSurvive(level, pos)) {
            return;
        }
        // Without safe support the bloomling wakes; if it cannot, the flower falls away.
        if (!TerraBloomlingLogic.tryWakeDormant(level, pos, state) && level.getBlockState(pos) == state) {
            // Reached only when tryWakeDormant returned false and the position still holds this
            // exact state; the false argument destroys the block without drops.
            level.destroyBlock(pos, false);
        }
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The wake result is ignored here, so TerraBloomlingLogic alone decides whether a random
        // tick wakes the flower.
        TerraBloomlingLogic.tryWakeDormant(level, pos, state);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed flower gets its own block entity.
        return new TerraBloomlingFlowerBlockEntity(pos, state);
    }
}

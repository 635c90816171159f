package com.cyrivan.world.block.plant;

import com.cyrivan.game.plant.vine.PlantVineLifecycle;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One segment of a viper vine column. FACING is the column's growth direction, TIP marks the
 * exposed end and AGE is a fixed per-segment variant. The column itself is kept in world data; a
 * random tick on the tip lets it grow.
 */
public final class PlantVineBlock extends Block {
    public static final MapCodec<PlantVineBlock> CODEC = simpleCodec(PlantVineBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;
    public static final BooleanProperty TIP = BooleanProperty.create("tip");

    public PlantVineBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP).setValue(AGE, 0).setValue(TIP, true));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, AGE, TIP);
    }

    /**
     * The variant of a segment depends only on its position and growth direction, so a column
     * rebuilt from world data looks the same every time.
     */
    public static int ageFor(BlockPos pos, Direction direction) {
        long mixed = pos.asLong() * 31L + direction.ordinal();
        mixed ^= mixed >>> 29;
        return (int) Math.floorMod(mixed * 0x9E3779B97F4A7C15L >>> 32, 4L);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A 6-pixel-thick stalk along the growth axis.
        return switch (state.getValue(FACING).getAxis()) {
            case X -> box(0.0, 5.0, 5.0, 16.0, 11.0, 11.0);
            case Y -> box(5.0, 0.0, 5.0, 11.0, 16.0, 11.0);
            case Z -> box(5.0, 5.0, 0.0, 11.0, 11.0, 16.0);
        };
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        // A segment is the tip exactly when no segment of the same column continues beyond it.
        if (direction == state.getValue(FACING)) {
            boolean continued = neighbor.is(this) && neighbor.getValue(FACING) == direction;
            return state.setValue(TIP, !continued);
        }
        return state;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        PlantVineLifecycle.randomTick(level, pos, random);
    }
}

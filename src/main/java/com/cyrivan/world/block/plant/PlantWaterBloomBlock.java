package com.cyrivan.world.block.plant;

import com.cyrivan.game.plant.vine.PlantVineLifecycle;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A water bloom. Its site in world data sprays water on nearby fires and burning mobs; the block is
 * the flower standing on its support.
 */
public final class PlantWaterBloomBlock extends BushBlock {
    public static final MapCodec<PlantWaterBloomBlock> CODEC = simpleCodec(PlantWaterBloomBlock::new);
    private static final VoxelShape SHAPE = box(3.0, 0.0, 3.0, 13.0, 12.0, 13.0);

    public PlantWaterBloomBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return PlantVineLifecycle.isValidSupport(state);
    }
}

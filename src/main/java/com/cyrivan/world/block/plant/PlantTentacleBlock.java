package com.cyrivan.world.block.plant;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A lashing segment of a viper vine. The lash runtime owns it and clears it when the lash ends; it
 * has no behaviour of its own.
 */
public final class PlantTentacleBlock extends Block {
    public static final MapCodec<PlantTentacleBlock> CODEC = simpleCodec(PlantTentacleBlock::new);
    private static final VoxelShape SHAPE = box(5.0, 5.0, 5.0, 11.0, 11.0, 11.0);

    public PlantTentacleBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}

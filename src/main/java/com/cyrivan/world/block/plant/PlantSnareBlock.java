package com.cyrivan.world.block.plant;

import com.cyrivan.game.plant.vine.PlantVineLifecycle;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The two halves of a Flora snare trap. The trap's state lives in world data and is processed
 * there; the block only needs support that vines accept.
 */
public final class PlantSnareBlock extends DoublePlantBlock {
    public static final MapCodec<PlantSnareBlock> CODEC = simpleCodec(PlantSnareBlock::new);

    public PlantSnareBlock(Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends DoublePlantBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return PlantVineLifecycle.isValidSupport(state);
    }
}

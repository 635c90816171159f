package com.cyrivan.world.block.fungal;

import com.cyrivan.world.block.entity.fungal.FungalMushroomProductionBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A giant mushroom, grown from four plain ones. Its production block entity holds the sources it
 * was merged from, so it delivers more biomass per cycle on the giant cycle.
 */
public class FungalGiantMushroomBlock extends FungalMushroomBlock implements EntityBlock {
    public static final MapCodec<FungalGiantMushroomBlock> CODEC = simpleCodec(FungalGiantMushroomBlock::new);

    public FungalGiantMushroomBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // A 12×14 pixel cap reaching almost across the cell.
        return switch (state.getValue(FACE)) {
            case UP -> box(2.0, 0.0, 2.0, 14.0, 14.0, 14.0);
            case DOWN -> box(2.0, 2.0, 2.0, 14.0, 16.0, 14.0);
            case NORTH -> box(2.0, 2.0, 2.0, 14.0, 14.0, 16.0);
            case SOUTH -> box(2.0, 2.0, 0.0, 14.0, 14.0, 14.0);
            case WEST -> box(2.0, 2.0, 2.0, 16.0, 14.0, 14.0);
            case EAST -> box(0.0, 2.0, 2.0, 14.0, 14.0, 14.0);
        };
    }

    @Override
    protected boolean giant() {
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new FungalMushroomProductionBlockEntity(position, state);
    }
}

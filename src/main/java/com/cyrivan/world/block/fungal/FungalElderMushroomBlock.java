package com.cyrivan.world.block.fungal;

import com.cyrivan.world.block.entity.fungal.FungalMushroomProductionBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The base of an elder mushroom, grown from four giants. The stem and cap around it are infested
 * wood and caps recorded in its production block entity; they fall with the base.
 */
public final class FungalElderMushroomBlock extends FungalGiantMushroomBlock {
    public static final MapCodec<FungalElderMushroomBlock> CODEC = simpleCodec(FungalElderMushroomBlock::new);

    public FungalElderMushroomBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // The base is a whole stem block, solid like the stem above it.
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos position, BlockState newState, boolean movedByPiston) {
        // Only the loss of the elder itself takes its structure down, not a change of its state.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(position) instanceof FungalMushroomProductionBlockEntity production) {
            production.clearStructure(serverLevel);
        }
        super.onRemove(state, level, position, newState, movedByPiston);
    }
}

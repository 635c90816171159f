package com.cyrivan.world.block.wind;

import com.cyrivan.world.block.entity.wind.WindCloudBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A cloud left by wind carry. Its block entity keeps its tint; the sky light engine treats it as a
 * full-strength sky light source, so it never shades what lies beneath.
 */
public final class WindCloudBlock extends BaseEntityBlock {
    public static final MapCodec<WindCloudBlock> CODEC = simpleCodec(WindCloudBlock::new);

    public WindCloudBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WindCloudBlockEntity(pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Light blocks hidden beneath a vanishing cloud go with it.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof WindCloudBlockEntity cloud) {
            cloud.clearShadowConcealment();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

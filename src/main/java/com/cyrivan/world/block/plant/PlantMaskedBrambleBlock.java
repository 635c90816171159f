/*
 * Defines a bramble block variant that also acts as an entity block. The game asks it for a block
 * entity at each placed position, and its own codec rebuilds it from block properties alone.
 */
package com.cyrivan.world.block.plant;

import com.cyrivan.world.block.entity.plant.PlantBrambleBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A bramble block that carries a bramble block entity. */
public final class PlantMaskedBrambleBlock extends PlantBrambleBlock implements EntityBlock {
    public static final MapCodec<PlantMaskedBrambleBlock> CODEC = simpleCodec(PlantMaskedBrambleBlock::new);

    public PlantMaskedBrambleBlock(final BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends PlantBrambleBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Each placement gets a new bramble block entity bound to that position and state.
        return new PlantBrambleBlockEntity(pos, state);
    }
}

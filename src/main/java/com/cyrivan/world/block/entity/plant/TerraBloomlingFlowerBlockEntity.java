/*
 * Block entity for the Terra bloomling flower; it only binds its position and state to the
 * registered block entity type and stores no data.
 */
package com.cyrivan.world.block.entity.plant;

import com.cyrivan.registry.GodBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class TerraBloomlingFlowerBlockEntity extends BlockEntity {
    public TerraBloomlingFlowerBlockEntity(BlockPos pos, BlockState blockState) {
        super(GodBlockEntities.TERRA_BLOOMLING_FLOWER.get(), pos, blockState);
    }
}

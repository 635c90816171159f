package com.cyrivan.world.item.church;

import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The altar as an item. An altar broken in survival carries the levels it had reached; placing it
 * hands them to the new altar, which can then recover them once claimed.
 */
public final class ChurchAltarItem extends BlockItem {
    public ChurchAltarItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        boolean changed = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (level.isClientSide || data == null) {
            return changed;
        }
        CompoundTag tag = data.copyTag();
        if (tag.contains(ChurchAltarBlockEntity.PORTABLE_HISTORY_KEY)
                && level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            altar.restorePortableHistory(tag.getCompound(ChurchAltarBlockEntity.PORTABLE_HISTORY_KEY));
            return true;
        }
        return changed;
    }
}

/*
 * pickup removes a block in place and returns its state plus a full save of its block entity.
 * restore later rebuilds that block entity from the saved data at a new position. Before lifting a
 * container, pickup closes the menu of every player viewing it, then rechecks the block, because
 * closing menus can change it. usesContainer is the test closeViewers applies to each open menu
 * slot.
 */
package com.cyrivan.game.wind;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Lifts a block together with its saved block entity data for wind carry and restores that data
 * where the block is placed again.
 */
final class WindBlockTransfer {
    /**
     * blockEntityTag is null when the lifted block had no block entity.
     */
    record Pickup(BlockState state, CompoundTag blockEntityTag) {}

    private WindBlockTransfer() {}

    /**
     * Returns null when the chunk is not loaded, the block differs from expected, the block entity
     * changed while viewers were being closed, or setBlock did not replace the block.
     */
    static Pickup pickup(ServerLevel level, BlockPos pos, BlockState expected) {
        if (!level.hasChunkAt(pos) || !level.getBlockState(pos).equals(expected)) {
            return null;
        }
        BlockEntity original = level.getBlockEntity(pos);
        if (original instanceof Container container) {
            closeViewers(level, container);
        }
        if (!level.getBlockState(pos).equals(expected) || level.getBlockEntity(pos) != original) {
            return null;
        }
        // The block entity is saved before removal, because afterwards its data is no longer in
        // the level.
        CompoundTag saved = original == null ? null : original.saveWithFullMetadata(level.registryAccess());
        boolean removed = false;
        // Removal and air placement run inside the scope from WindCarryDropSuppression.begin,
        // which try-with-resources closes even if setBlock throws.
        try (WindCarryDropSuppression.Transfer ignored = WindCarryDropSuppression.begin(level, pos)) {
            if (original != null) {
                level.removeBlockEntity(pos);
            }
            removed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        } finally {
            // If the block was not replaced and is still the expected one but has lost its block
            // entity, the original entity is reattached and marked changed so the block keeps its
            // data.
            if (!removed && original != null
                    && level.getBlockState(pos).equals(expected)
                    && level.getBlockEntity(pos) == null) {
                original.clearRemoved();
                level.setBlockEntity(original);
                original.setChanged();
            }
        }
        if (!removed) {
            return null;
        }
        // Tells neighbours such as comparators that the output signal at pos has changed.
        level.updateNeighbourForOutputSignal(pos, expected.getBlock());
        if (expected.getBlock() instanceof ChestBlock) {
            // Carried chests are always single chests.
            expected = expected.setValue(ChestBlock.TYPE, ChestType.SINGLE);
        }
        return new Pickup(expected, saved);
    }

    static boolean waterBecomesCloud(BlockState state) {
        return state.getBlock() instanceof LiquidBlock && state.getFluidState().is(FluidTags.WATER);
    }

    /**
     * A null tag means there is nothing to restore. The tag is copied and given the new x, y and
     * z, so the loaded block entity belongs at pos and the carried tag stays unchanged.
     */
    static void restore(ServerLevel level, BlockPos pos, BlockState state, CompoundTag saved) {
        if (saved == null) {
            return;
        }
        CompoundTag copy = saved.copy();
        copy.putInt("x", pos.getX());
        copy.putInt("y", pos.getY());
        copy.putInt("z", pos.getZ());
        BlockEntity restored = BlockEntity.loadStatic(pos, state, copy, level.registryAccess());
        if (restored != null) {
            level.setBlockEntity(restored);
            restored.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
        }
    }

    /**
     * Also matches a double-chest compound containing the source, so players viewing either half
     * are found.
     */
    static boolean usesContainer(Container open, Container source) {
        return open == source
                || (open instanceof CompoundContainer combined && combined.contains(source));
    }

    private static void closeViewers(ServerLevel level, Container source) {
        for (ServerPlayer player : level.players()) {
            // Skips players whose only open menu is their own inventory.
            if (player.containerMenu == player.inventoryMenu) {
                continue;
            }
            boolean viewingLifted = player.containerMenu.slots.stream()
                    .anyMatch(slot -> usesContainer(slot.container, source));
            if (viewingLifted) {
                player.closeContainer();
            }
        }
    }
}

/*
 * Keeps a wind cloud block's tint color and a set of light block positions with one shared light
 * level. Both are saved to NBT and sent whole to clients through the update tag and data packet.
 * On the server, onLoad calls clearShadowConcealment, which removes those light blocks from the
 * column below, and then asks the light engine to recheck this position.
 */
package com.cyrivan.world.block.entity.wind;

import com.cyrivan.registry.GodBlockEntities;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class WindCloudBlockEntity extends BlockEntity {
    /**
     * Used when a saved tag has no TintColor entry.
     */
    public static final int DEFAULT_TINT_COLOR = 0xFFDDF6FF;

    private int tintColor = DEFAULT_TINT_COLOR;
    /**
     * Positions of light blocks that clearShadowConcealment removes later; each one is removed
     * only if it still holds a light block at shadowLightLevel.
     */
    private final Set<BlockPos> shadowLightPositions = new HashSet<>();
    private int shadowLightLevel;

    public WindCloudBlockEntity(BlockPos pos, BlockState blockState) {
        super(GodBlockEntities.WIND_CLOUD.get(), pos, blockState);
    }

    public int getTintColor() {
        return this.tintColor;
    }

    public void setTintColor(int tintColor) {
        // Returning early on an unchanged color skips both the dirty mark and the client resend.
        if (this.tintColor == tintColor) {
            return;
        }
        this.tintColor = tintColor;
        this.setChanged();
        if (this.level != null) {
            // With flag 3, the new tint is sent to clients, which receive it through
            // getUpdatePacket.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        this.clearShadowConcealment();
        if (this.level instanceof ServerLevel) {
            // Relights this position after any light blocks below it were removed.
            this.level.getChunkSource().getLightEngine().checkBlock(this.worldPosition);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("TintColor", this.tintColor);
        // When the set is empty neither key is written, so on reload the level reads back as
        // getInt's default of 0.
        if (!this.shadowLightPositions.isEmpty()) {
            tag.putInt("ShadowLightLevel", this.shadowLightLevel);
            var list = new net.minecraft.nbt.ListTag();
            for (BlockPos position : this.shadowLightPositions) {
                list.add(net.minecraft.nbt.LongTag.valueOf(position.asLong()));
            }
            tag.put("ShadowLightPositions", list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // An explicit fallback is needed because getInt returns 0 rather than the default color.
        this.tintColor = tag.contains("TintColor") ? tag.getInt("TintColor") : DEFAULT_TINT_COLOR;
        this.shadowLightLevel = tag.getInt("ShadowLightLevel");
        // Clearing first means a reload or a client sync replaces the set instead of merging into
        // it.
        this.shadowLightPositions.clear();
        if (tag.contains("ShadowLightPositions", Tag.TAG_LIST)) {
            var list = tag.getList("ShadowLightPositions", Tag.TAG_LONG);
            for (int i = 0; i < list.size(); i++) {
                this.shadowLightPositions.add(BlockPos.of(((net.minecraft.nbt.LongTag) list.get(i)).getAsLong()));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full save data, so clients also receive the shadow fields.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        this.loadAdditional(tag, registries);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(
            Connection connection,
            net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries
    ) {
        if (packet.getTag() != null) {
            this.loadAdditional(packet.getTag(), registries);
        }
    }

    public void clearShadowConcealment() {
        // Only the server removes blocks, and an empty set does not mark the entity dirty.
        if (!(this.level instanceof ServerLevel serverLevel) || this.shadowLightPositions.isEmpty()) {
            return;
        }

        this.shadowLightPositions.removeIf(position -> {
            // Returning false keeps an entry for a later call when it is outside this column, at
            // or above this block, or in an unloaded chunk. For example, with this block at
            // (10,64,5), an entry at (10,60,5) in a loaded chunk is processed, while (10,70,5)
            // stays in the set.
            if (position.getX() != this.worldPosition.getX()
                    || position.getZ() != this.worldPosition.getZ()
                    || position.getY() >= this.worldPosition.getY()
                    || !serverLevel.hasChunkAt(position)) {
                return false;
            }

            BlockState state = serverLevel.getBlockState(position);
            // A block that is no longer a light at the recorded level is left in place, but its
            // entry is still dropped.
            if (state.is(Blocks.LIGHT) && state.getValue(LightBlock.LEVEL) == this.shadowLightLevel) {
                serverLevel.removeBlock(position, false);
            }
            return true;
        });

        // The level is reset only when no entries remain, so kept entries still match it on later
        // calls.
        if (this.shadowLightPositions.isEmpty()) {
            this.shadowLightLevel = 0;
        }
        this.setChanged();
    }
}

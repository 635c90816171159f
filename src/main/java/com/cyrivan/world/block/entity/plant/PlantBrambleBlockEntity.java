/*
 * Stores an optional block id that lets a bramble render as a leaves block, and keeps that id in
 * step between server and client. setDisguiseBlockId normalizes and stores the id, then pushes the
 * change out. The save, update-tag and data-packet paths all go through loadAdditional, which asks
 * the client to re-render when the value changes. The id is resolved again on every render query,
 * so an id that names no valid leaves block just shows the plain bramble.
 */
package com.cyrivan.world.block.entity.plant;

import com.cyrivan.registry.GodBlockEntities;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.plant.PlantMaskedBrambleBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public final class PlantBrambleBlockEntity extends BlockEntity {
    /**
     * Key under which getModelData publishes the state resolved by getRenderState.
     */
    public static final ModelProperty<BlockState> MASK = new ModelProperty<>();

    /**
     * Never null: the setter maps null to an empty string, and loading maps a missing key to one.
     * A blank value means no disguise.
     */
    private String disguiseBlockId = "";

    public PlantBrambleBlockEntity(BlockPos position, BlockState state) {
        super(GodBlockEntities.PLANT_BRAMBLE.get(), position, state);
    }

    public String getDisguiseBlockId() {
        return this.disguiseBlockId;
    }

    /**
     * Always non-null: any id that getDisguiseState rejects falls back to the plain bramble's
     * default state.
     */
    public BlockState getRenderState() {
        var disguise = getDisguiseState();
        return disguise != null ? disguise : GodBlocks.PLANT_BRAMBLE.get().defaultBlockState();
    }

    public ModelData getModelData() {
        return ModelData.of(MASK, getRenderState());
    }

    public void setDisguiseBlockId(String disguiseBlockId) {
        // Surrounding spaces are dropped before comparing, so " minecraft:oak_leaves " and
        // "minecraft:oak_leaves" count as the same value and cause no update.
        var normalized = disguiseBlockId == null ? "" : disguiseBlockId.trim();
        if (normalized.equals(this.disguiseBlockId)) {
            return;
        }

        this.disguiseBlockId = normalized;
        setChanged();
        refreshClientModel();

        // Server side only: marks the block changed in the chunk and sends a flag-2 update so
        // clients receive the new data. refreshClientModel covers the client side.
        if (this.level instanceof ServerLevel serverLevel) {
            serverLevel.getChunkSource().blockChanged(this.worldPosition);
            serverLevel.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Returns null for blank or unparsable ids, unregistered blocks, air, any block outside the
     * leaves tag, and masked brambles, so callers fall back to the bramble.
     */
    private BlockState getDisguiseState() {
        if (this.disguiseBlockId.isBlank()) {
            return null;
        }

        var blockId = ResourceLocation.tryParse(this.disguiseBlockId);
        if (blockId == null) {
            return null;
        }

        var state = BuiltInRegistries.BLOCK.getOptional(blockId).map(Block::defaultBlockState).orElse(null);
        if (state == null || state.isAir() || !state.is(BlockTags.LEAVES) || state.getBlock() instanceof PlantMaskedBrambleBlock) {
            return null;
        }

        return state;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A blank id writes no key at all, and loadAdditional reads the missing key back as an
        // empty string.
        if (!this.disguiseBlockId.isBlank()) {
            tag.putString("DisguiseBlockId", this.disguiseBlockId);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        var loaded = tag.contains("DisguiseBlockId") ? tag.getString("DisguiseBlockId") : "";
        // Only a changed value triggers a client refresh. Unlike the setter, this path does not
        // trim the loaded string.
        if (!loaded.equals(this.disguiseBlockId)) {
            this.disguiseBlockId = loaded;
            refreshClientModel();
        }
    }

    private void refreshClientModel() {
        // Client only: requests fresh model data and a re-render. On the server this does nothing.
        if (this.level != null && this.level.isClientSide) {
            requestModelDataUpdate();
            this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved data, so a chunk sent to a client carries the disguise
        // id.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // A packet without a tag leaves the current id untouched.
        if (packet.getTag() != null) {
            loadAdditional(packet.getTag(), registries);
        }
    }
}

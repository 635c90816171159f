/*
 * Stores a dormant guardian's node link, health, yaw and optional name in NBT and mirrors the same
 * data to clients. `initialize` sets all four fields, marks the entity dirty and, once it is in a
 * level, pushes a block update. That update sends a packet built from `saveWithoutMetadata`, and
 * `onDataPacket` on the client reloads it through `loadAdditional`, so both sides read the same
 * fields.
 */
package com.cyrivan.world.block.entity.wind;

import com.cyrivan.registry.GodBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds a stored wind guardian: the altar node it defends and the health, yaw and name it wakes
 * with. The yaw is also sent to clients so the resting guardian faces the way it lay down.
 */
public final class WindGuardianDormantBlockEntity extends BlockEntity {
    /**
     * Null until `initialize` runs or a load finds a "Node" UUID; while null, `belongsTo` answers
     * false for every node.
     */
    private UUID nodeId;
    private float health;
    private float yaw;
    private Component customName;

    public WindGuardianDormantBlockEntity(BlockPos pos, BlockState blockState) {
        super(GodBlockEntities.WIND_GUARDIAN_DORMANT.get(), pos, blockState);
    }

    /**
     * Without a level there is no one to notify yet; the fields are still saved with the chunk
     * later because `setChanged` is called first.
     */
    public void initialize(UUID nodeId, float health, float yaw, Component customName) {
        this.nodeId = nodeId;
        this.health = health;
        this.yaw = yaw;
        this.customName = customName;
        setChanged();
        if (level != null) {
            // Flag 3 both notifies neighbours and sends the change to clients, which is what
            // carries the new yaw to them.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Null-safe on both sides: a missing node id or a null argument gives false.
     */
    public boolean belongsTo(UUID node) {
        return nodeId != null && nodeId.equals(node);
    }

    public UUID nodeId() {
        return nodeId;
    }

    public float health() {
        return health;
    }

    public float yaw() {
        return yaw;
    }

    public Component customName() {
        return customName;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A missing node or name is left out of the tag rather than written; `loadAdditional` maps
        // the absence back to null.
        if (nodeId != null) {
            tag.putUUID("Node", nodeId);
        }
        tag.putFloat("Health", health);
        tag.putFloat("Yaw", yaw);
        if (customName != null) {
            tag.putString("CustomName", Component.Serializer.toJson(customName, registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        nodeId = tag.hasUUID("Node") ? tag.getUUID("Node") : null;
        // An absent key reads as 0, so an untouched tag loads as health 0 and yaw 0.
        health = tag.getFloat("Health");
        yaw = tag.getFloat("Yaw");
        customName = tag.contains("CustomName") ? Component.Serializer.fromJson(tag.getString("CustomName"), registries) : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full field set without id and position, so the initial chunk data already includes
        // the yaw.
        return saveWithoutMetadata(registries);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection,
                             net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        // Reads the sent tag straight into the fields.
        if (packet.getTag() != null) {
            loadAdditional(packet.getTag(), registries);
        }
    }
}

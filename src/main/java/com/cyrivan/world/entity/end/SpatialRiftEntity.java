/*
 * A gravity-free entity that cannot be picked or pushed and carries a rift's owner, facing and
 * hallway, linked and ready flags as synced data for clients to render. Each client tick moves an
 * animated length toward a value from SpatialRiftGeometry. Every fifth server tick it asks
 * EndSpatialRiftLogic whether it may stay, and passes linked non-hallway rifts to touch.
 */
package com.cyrivan.world.entity.end;

import com.cyrivan.game.end.rift.EndSpatialRiftLogic;
import com.cyrivan.game.end.rift.SpatialRiftGeometry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class SpatialRiftEntity extends Entity {
    /**
     * These values are synced entity data, so values set on the server reach client copies; their
     * defaults are declared in defineSynchedData.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(SpatialRiftEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Direction> NORMAL =
            SynchedEntityData.defineId(SpatialRiftEntity.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Boolean> LINKED =
            SynchedEntityData.defineId(SpatialRiftEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> HALL =
            SynchedEntityData.defineId(SpatialRiftEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> READY =
            SynchedEntityData.defineId(SpatialRiftEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Client animation state only: length advances each client tick and previousLength keeps the
     * prior value for visualLength; neither is synced.
     */
    private double length = 192.0;
    private double previousLength = length;

    public SpatialRiftEntity(EntityType<? extends SpatialRiftEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty());
        builder.define(NORMAL, Direction.NORTH);
        builder.define(LINKED, false);
        builder.define(HALL, false);
        builder.define(READY, false);
    }

    /**
     * LINKED and READY are untouched here, so they stay at their false defaults until setLinked or
     * setReady is called.
     */
    public void configure(UUID owner, Direction normal, boolean hallway) {
        entityData.set(OWNER, Optional.of(owner));
        entityData.set(NORMAL, normal);
        entityData.set(HALL, hallway);
    }

    public Optional<UUID> owner() {
        return entityData.get(OWNER);
    }

    public Direction normal() {
        return entityData.get(NORMAL);
    }

    public boolean hallway() {
        return entityData.get(HALL);
    }

    public boolean linked() {
        return entityData.get(LINKED);
    }

    public boolean ready() {
        return entityData.get(READY);
    }

    public void setLinked(boolean linked) {
        entityData.set(LINKED, linked);
    }

    public void setReady(boolean ready) {
        entityData.set(READY, ready);
    }

    /**
     * Linear blend of the last two client lengths, e.g. previousLength 100, length 120,
     * partialTick 0.25 gives 100 + 20 * 0.25 = 105.
     */
    public double visualLength(float partialTick) {
        return previousLength + (length - previousLength) * partialTick;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Hallway rifts use a fixed box: 4 either side on X, 1 below to 7 above on Y, and 3 behind
        // to 194 ahead on Z. Other rifts take their box from the geometry helper using the facing.
        if (hallway()) {
            return new AABB(
                    getX() - 4.0,
                    getY() - 1.0,
                    getZ() - 3.0,
                    getX() + 4.0,
                    getY() + 6.0 + 1.0,
                    getZ() + 194.0
            );
        }
        return SpatialRiftGeometry.bounds(position(), normal());
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the rift renders only within 128 blocks.
        return distance < 128.0 * 128.0;
    }

    @Override
    public void tick() {
        super.tick();
        // The client branch returns early, so the ownership and touch checks below run only on the
        // server.
        if (level().isClientSide) {
            previousLength = length;
            length = SpatialRiftGeometry.visualLength(length, ready());
            return;
        }
        // Server work runs on one tick in five, e.g. ticks 0, 5 and 10.
        if (!(level() instanceof ServerLevel serverLevel) || tickCount % 5 != 0) {
            return;
        }
        if (!EndSpatialRiftLogic.ownsVisual(this)) {
            discard();
        } else if (!hallway() && linked()) {
            EndSpatialRiftLogic.touch(this, serverLevel);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}

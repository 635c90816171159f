// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.level.Level;

/** A boat; it can be leashed. */
public class Boat extends Entity implements Leashable {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    private Leashable.LeashData leashData;

    @Override
    public Leashable.LeashData getLeashData() { return this.leashData; }

    @Override
    public void setLeashData(Leashable.LeashData leashData) { this.leashData = leashData; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Nothing is read or written in this stub, unlike Minecraft's boat, which saves its wood type
     * and its leash.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A horse-like animal, tamed by a player who then owns it. */
public abstract class AbstractHorse extends Animal implements OwnableEntity {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /**
     * Only save data sets this in this stub; Minecraft also sets it when a player tames the horse.
     */
    private boolean tamed;
    private UUID ownerUUID;

    public boolean isTamed() { return this.tamed; }

    @Override
    public UUID getOwnerUUID() { return this.ownerUUID; }

    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tame", this.tamed);
        if (this.ownerUUID != null) tag.putUUID("Owner", this.ownerUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.tamed = tag.getBoolean("Tame");
        this.ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}

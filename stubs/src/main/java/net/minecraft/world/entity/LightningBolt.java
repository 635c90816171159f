// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/** A lightning bolt; a visual-only bolt does no damage and lights no fire. */
public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    /** On its first server tick a real bolt hurts and ignites living entities within 3 blocks; any bolt is gone after 20 ticks. */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        if (this.life == 0 && !this.visualOnly) {
            for (LivingEntity living : this.level().getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(3.0D))) {
                if (living.hurt(this.damageSources().lightningBolt(), 5.0F)) living.igniteForSeconds(8.0F);
            }
        }
        if (++this.life >= 20) this.discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;

/** A mob that becomes angry at a target for a while. */
public interface NeutralMob {
    int getRemainingPersistentAngerTime();

    void setRemainingPersistentAngerTime(int time);

    UUID getPersistentAngerTarget();

    void setPersistentAngerTarget(UUID target);

    void startPersistentAngerTimer();

    default boolean isAngryAt(LivingEntity entity) {
        UUID target = this.getPersistentAngerTarget();
        return entity != null && target != null && target.equals(entity.getUUID());
    }

    default boolean isAngry() {
        return this.getRemainingPersistentAngerTime() > 0;
    }

    default void stopBeingAngry() {
        this.setPersistentAngerTarget(null);
        this.setRemainingPersistentAngerTime(0);
    }
}

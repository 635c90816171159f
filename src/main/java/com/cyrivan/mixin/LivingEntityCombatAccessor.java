/*
 * Exposes LivingEntity internals to mod code: reading the death score, setting the player-hurt
 * timer, and fetching the synched health data key.
 */
package com.cyrivan.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityCombatAccessor {
    @Accessor("deathScore")
    int cyrivan$deathScore();

    @Accessor("lastHurtByPlayerTime")
    void cyrivan$setLastHurtByPlayerTime(int time);

    @Accessor("DATA_HEALTH_ID")
    static EntityDataAccessor<Float> cyrivan$healthData() { throw new AssertionError(); }
}

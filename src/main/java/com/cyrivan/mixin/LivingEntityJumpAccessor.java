/*
 * Exposes LivingEntity's jumping field as a read-only getter.
 */
package com.cyrivan.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityJumpAccessor {
    @Accessor("jumping")
    boolean cyrivan$isJumping();
}

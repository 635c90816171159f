/*
 * Exposes a mob's goal selector and target selector fields, so fungal logic can reach its AI goal
 * lists.
 */
package com.cyrivan.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface FungalMobGoalsAccessor {
    @Accessor("goalSelector") GoalSelector cyrivan$goals();
    @Accessor("targetSelector") GoalSelector cyrivan$targets();
}

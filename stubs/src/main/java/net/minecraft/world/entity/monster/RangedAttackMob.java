// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

/** A mob with a ranged attack. */
public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float velocity);
}

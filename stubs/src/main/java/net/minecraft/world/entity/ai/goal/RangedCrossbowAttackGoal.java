// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

/** A crossbow user's ranged attack. */
public class RangedCrossbowAttackGoal<T extends Monster & RangedAttackMob> extends RangedAttackGoal {
    public RangedCrossbowAttackGoal(T mob, double speedModifier, float attackRadius) {
        super(mob, speedModifier, 20, attackRadius);
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A pillager: a ranged illager. */
public class Pillager extends AbstractIllager implements RangedAttackMob {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        this.doHurtTarget(target);
    }
}

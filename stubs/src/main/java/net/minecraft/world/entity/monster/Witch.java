// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

/** A witch: a ranged raider. */
public class Witch extends Raider implements RangedAttackMob {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        this.doHurtTarget(target);
    }
}

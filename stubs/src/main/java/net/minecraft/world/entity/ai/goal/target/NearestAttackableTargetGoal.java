// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then (one tick in ten) targets the nearest attackable entity of a class within the follow range. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> targetType;
    private LivingEntity nearest;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        super(mob, mustSee);
        this.targetType = targetType;
    }

    @Override
    public boolean canUse() {
        if (this.mob.getRandom().nextInt(10) != 0) return false;
        this.nearest = null;
        for (T candidate : this.mob.level().getEntitiesOfClass(this.targetType, this.mob.getBoundingBox().inflate(this.getFollowDistance()))) {
            if ((this.nearest == null || this.mob.distanceToSqr(candidate) < this.mob.distanceToSqr(this.nearest)) && this.canAttack(candidate)) {
                this.nearest = candidate;
            }
        }
        return this.nearest != null;
    }

    @Override
    public void start() { this.mob.setTarget(this.nearest); }
}

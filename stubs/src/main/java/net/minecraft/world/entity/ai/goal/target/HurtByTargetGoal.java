// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;

/** Targets the mob that last hurt this one, once for each hurt. */
public class HurtByTargetGoal extends TargetGoal {
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob) {
        super(mob, true);
    }

    @Override
    public boolean canUse() {
        return this.mob.getLastHurtByMobTimestamp() != this.timestamp && this.canAttack(this.mob.getLastHurtByMob());
    }

    @Override
    public void start() {
        this.timestamp = this.mob.getLastHurtByMobTimestamp();
        this.mob.setTarget(this.mob.getLastHurtByMob());
    }
}

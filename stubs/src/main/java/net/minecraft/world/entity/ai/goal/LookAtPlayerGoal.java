// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Looks at the nearest entity of a class within range, for a while. */
public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    protected Entity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        this.setFlags(EnumSet.of(Flag.LOOK));
    }

    /**
     * This stub searches on every call. Minecraft's goal first passes only with a set probability,
     * 0.02 by default, and looks at the mob's current target when it has one.
     */
    @Override
    public boolean canUse() {
        this.lookAt = null;
        double best = this.lookDistance * this.lookDistance;
        for (LivingEntity candidate : this.mob.level().getEntitiesOfClass(this.lookAtType,
                this.mob.getBoundingBox().inflate(this.lookDistance))) {
            if (candidate == this.mob || !candidate.isAlive()) continue;
            double d = this.mob.distanceToSqr(candidate);
            if (d <= best) {
                best = d;
                this.lookAt = candidate;
            }
        }
        return this.lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return this.lookAt != null && this.lookAt.isAlive() && this.lookTime > 0
                && this.mob.distanceToSqr(this.lookAt) <= this.lookDistance * this.lookDistance;
    }

    @Override
    public void start() { this.lookTime = 40 + this.mob.getRandom().nextInt(40); }

    @Override
    public void stop() { this.lookAt = null; }

    @Override
    public void tick() {
        if (this.lookAt != null && this.lookAt.isAlive()) {
            this.mob.getLookControl().setLookAt(this.lookAt.getX(), this.lookAt.getEyeY(), this.lookAt.getZ());
            this.lookTime--;
        }
    }
}

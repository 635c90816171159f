// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Picks the mob's target (through Mob.setTarget) and keeps it while it stays attackable; stopping clears it. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;

    protected TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    protected double getFollowDistance() { return this.mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    /** Alive, attackable, no creative or spectator player, within the follow range and (if it must) in sight. */
    protected boolean canAttack(LivingEntity target) {
        double range = this.getFollowDistance();
        return target != null && target != this.mob && target.isAlive() && this.mob.canAttack(target)
                && !(target instanceof Player player && (player.isCreative() || player.isSpectator()))
                && this.mob.distanceToSqr(target) <= range * range && (!this.mustSee || this.mob.hasLineOfSight(target));
    }

    @Override
    public boolean canContinueToUse() { return this.canAttack(this.mob.getTarget()); }

    @Override
    public void stop() { this.mob.setTarget(null); }
}

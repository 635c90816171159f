// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;

/** An enderman; neutral. */
public class EnderMan extends Monster implements NeutralMob {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    /** Neutral: strikes in melee only the one that hurt it. */
    @Override
    protected void registerGoals() {
        // Unlike Minecraft, nothing here angers it at a player who stares at it, and it never
        // teleports.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0D, true));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;

    @Override
    public int getRemainingPersistentAngerTime() { return this.remainingPersistentAngerTime; }

    @Override
    public void setRemainingPersistentAngerTime(int time) { this.remainingPersistentAngerTime = time; }

    @Override
    public UUID getPersistentAngerTarget() { return this.persistentAngerTarget; }

    @Override
    public void setPersistentAngerTarget(UUID target) { this.persistentAngerTarget = target; }

    @Override
    public void startPersistentAngerTimer() { this.setRemainingPersistentAngerTime(400 + this.getRandom().nextInt(400)); }
}

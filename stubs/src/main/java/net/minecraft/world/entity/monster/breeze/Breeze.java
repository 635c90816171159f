// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster.breeze;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/** A breeze: a brain-driven monster whose target is its ATTACK_TARGET memory. */
public class Breeze extends Monster {
    public Breeze(EntityType<? extends Breeze> type, Level level) {
        super(type, level);
    }

    private Brain<Breeze> brain;

    @Override
    public Brain<Breeze> getBrain() {
        if (this.brain == null) {
            this.brain = new Brain<>(List.of(
                    MemoryModuleType.ATTACK_TARGET,
                    MemoryModuleType.NEAREST_ATTACKABLE,
                    MemoryModuleType.WALK_TARGET,
                    MemoryModuleType.LOOK_TARGET,
                    MemoryModuleType.HURT_BY,
                    MemoryModuleType.HURT_BY_ENTITY,
                    MemoryModuleType.BREEZE_JUMP_TARGET));
        }
        return this.brain;
    }

    @Override
    protected void customServerAiStep() {
        if (this.level() instanceof ServerLevel level) this.getBrain().tick(level, this);
    }

    /** The target is the brain's ATTACK_TARGET memory. */
    @Override
    public LivingEntity getTarget() {
        return this.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
    }

    /** Posts LivingChangeTargetEvent like any mob; the (possibly changed) target goes to ATTACK_TARGET. */
    @Override
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = CommonHooks.onLivingChangeTarget(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (event.isCanceled()) return;
        LivingEntity updated = event.getNewAboutToBeSetTarget();
        if (updated == null) this.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        else this.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, updated);
    }
}

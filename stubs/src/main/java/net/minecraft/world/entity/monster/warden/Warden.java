// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster.warden;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/** A warden: anger per entity (the most angered one is its suspect), targets held in its brain. */
public class Warden extends Monster {
    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    private final Map<Entity, Integer> anger = new HashMap<>();
    private Brain<Warden> brain;

    @Override
    public Brain<Warden> getBrain() {
        if (this.brain == null) {
            this.brain = new Brain<>(List.of(
                    MemoryModuleType.ATTACK_TARGET,
                    MemoryModuleType.ROAR_TARGET,
                    MemoryModuleType.WALK_TARGET,
                    MemoryModuleType.LOOK_TARGET,
                    MemoryModuleType.HURT_BY,
                    MemoryModuleType.HURT_BY_ENTITY,
                    MemoryModuleType.DIG_COOLDOWN));
        }
        return this.brain;
    }

    @Override
    protected void customServerAiStep() {
        if (this.level() instanceof ServerLevel level) this.getBrain().tick(level, this);
        // Anger never wears off here, unlike Minecraft, where it decays over time; entries leave
        // only when their entity dies or is removed, or through clearAnger.
        this.anger.keySet().removeIf(entity -> !entity.isAlive() || entity.isRemoved());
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

    public boolean canTargetEntity(Entity entity) {
        return entity instanceof LivingEntity living && this.level() == entity.level() && living.isAlive()
                && !living.isInvulnerable() && !living.isSpectator() && !(entity instanceof Warden);
    }

    public void setAttackTarget(LivingEntity target) {
        this.getBrain().eraseMemory(MemoryModuleType.ROAR_TARGET);
        // Minecraft also starts a sonic boom cooldown here; this stub does not.
        this.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
    }

    public void increaseAngerAt(Entity entity, int amount, boolean playSound) {
        // playSound is ignored here; Minecraft's warden plays its listening sound when it is set
        // and also resets a dig cooldown.
        if (!this.isNoAi() && this.canTargetEntity(entity)) this.anger.merge(entity, amount, (a, b) -> Math.min(150, a + b));
    }

    public void clearAnger(Entity entity) {
        this.anger.remove(entity);
    }

    public Optional<LivingEntity> getEntityAngryAt() {
        return this.anger.entrySet().stream()
                .filter(e -> e.getKey() instanceof LivingEntity && e.getValue() >= AngerLevel.ANGRY.getMinimumAnger())
                .max(Map.Entry.comparingByValue())
                .map(e -> (LivingEntity) e.getKey());
    }

    public int getActiveAnger() {
        return this.anger.values().stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    public AngerLevel getAngerLevel() {
        return AngerLevel.byAnger(this.getActiveAnger());
    }
}

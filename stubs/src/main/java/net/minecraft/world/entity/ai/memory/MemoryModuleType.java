// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.util.Unit;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;

/** A kind of memory a brain can hold, with the type of its value. */
public class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>("home");
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>("job_site");
    public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = new MemoryModuleType<>("potential_job_site");
    public static final MemoryModuleType<Long> LAST_WORKED_AT_POI = new MemoryModuleType<>("last_worked_at_poi");
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = new MemoryModuleType<>("meeting_point");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<PositionTracker> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<LivingEntity> NEAREST_ATTACKABLE = new MemoryModuleType<>("nearest_attackable");
    public static final MemoryModuleType<DamageSource> HURT_BY = new MemoryModuleType<>("hurt_by");
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("hurt_by_entity");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
    public static final MemoryModuleType<LivingEntity> ROAR_TARGET = new MemoryModuleType<>("roar_target");
    public static final MemoryModuleType<Unit> DIG_COOLDOWN = new MemoryModuleType<>("dig_cooldown");
    public static final MemoryModuleType<BlockPos> BREEZE_JUMP_TARGET = new MemoryModuleType<>("breeze_jump_target");

    private final String name;

    /**
     * This stub takes only a name and registers nothing, while Minecraft's types take an optional
     * codec and are entered in the memory module registry.
     */
    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + this.name;
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.schedule.Activity;

/**
 * Plain brain: memories of the registered kinds (a value and an optional time to live, counted
 * down by tick) and a set of active activities (IDLE by default). No sensors run; the only
 * behaviours are walking to WALK_TARGET and looking at LOOK_TARGET.
 */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<Object>> memories = new HashMap<>();
    private final Map<MemoryModuleType<?>, Long> expiries = new HashMap<>();
    private final Set<Activity> activeActivities = new HashSet<>();

    public Brain() {
        this.activeActivities.add(Activity.IDLE);
    }

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes) {
        this();
        for (MemoryModuleType<?> type : memoryTypes) this.memories.put(type, Optional.empty());
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return this.checkMemory(type, MemoryStatus.VALUE_PRESENT);
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<Object> value = this.memories.get(type);
        if (value == null) return false;
        return switch (status) {
            case REGISTERED -> true;
            case VALUE_PRESENT -> value.isPresent();
            case VALUE_ABSENT -> value.isEmpty();
        };
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<Object> value = this.memories.get(type);
        if (value == null) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return (Optional<U>) value;
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (!this.memories.containsKey(type)) return;
        this.memories.put(type, Optional.ofNullable(value));
        this.expiries.remove(type);
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        this.setMemory(type, value.orElse(null));
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long timeToLive) {
        if (!this.memories.containsKey(type)) return;
        this.memories.put(type, Optional.ofNullable(value));
        this.expiries.put(type, timeToLive);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        if (this.memories.containsKey(type)) this.memories.put(type, Optional.empty());
        this.expiries.remove(type);
    }

    public boolean isActive(Activity activity) {
        return this.activeActivities.contains(activity);
    }

    /** With no schedule, the brain stays on its current activity. */
    public void updateActivityFromSchedule(long dayTime, long gameTime) {
    }

    /**
     * Counts down memory lifetimes and forgets expired ones. A mob walks to its WALK_TARGET (which is
     * forgotten once within its close-enough distance, counted in blocks along the axes) and looks
     * at its LOOK_TARGET.
     */
    public void tick(ServerLevel level, E entity) {
        if (entity instanceof Mob mob) {
            Optional<Object> walk = this.memories.get(MemoryModuleType.WALK_TARGET);
            if (walk != null && walk.isPresent() && walk.get() instanceof WalkTarget target) {
                BlockPos pos = target.getTarget().currentBlockPosition();
                if (pos.distManhattan(mob.blockPosition()) <= target.getCloseEnoughDist()) {
                    this.eraseMemory(MemoryModuleType.WALK_TARGET);
                } else if (mob.getNavigation().isDone() || !pos.equals(mob.getNavigation().getTargetPos())) {
                    mob.getNavigation().moveTo(mob.getNavigation().createPath(pos, 0), target.getSpeedModifier());
                }
            }
            Optional<Object> look = this.memories.get(MemoryModuleType.LOOK_TARGET);
            if (look != null && look.isPresent() && look.get() instanceof PositionTracker tracker) {
                mob.getLookControl().setLookAt(tracker.currentPosition());
            }
        }
        Iterator<Map.Entry<MemoryModuleType<?>, Long>> it = this.expiries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<MemoryModuleType<?>, Long> entry = it.next();
            long left = entry.getValue() - 1L;
            if (left <= 0L) {
                this.memories.put(entry.getKey(), Optional.empty());
                it.remove();
            } else {
                entry.setValue(left);
            }
        }
    }
}

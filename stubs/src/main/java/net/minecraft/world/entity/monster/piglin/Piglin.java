// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster.piglin;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;

/** A piglin, with a brain. */
public class Piglin extends AbstractPiglin {
    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }

    private Brain<Piglin> brain;

    @Override
    public Brain<Piglin> getBrain() {
        if (this.brain == null) {
            this.brain = new Brain<>(List.of(
                    MemoryModuleType.ANGRY_AT,
                    MemoryModuleType.ATTACK_TARGET,
                    MemoryModuleType.HURT_BY,
                    MemoryModuleType.HURT_BY_ENTITY,
                    MemoryModuleType.WALK_TARGET,
                    MemoryModuleType.LOOK_TARGET));
        }
        return this.brain;
    }

    @Override
    protected void customServerAiStep() {
        // Minecraft also updates the piglin's activity after the brain ticks; this stub only ticks
        // it.
        if (this.level() instanceof ServerLevel level) this.getBrain().tick(level, this);
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.npc;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;

/** A villager: brain memories (home, job site, meeting point, walk and look targets) and villager data. */
public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        // Minecraft also enables opening doors and picking up loot here.
        this.getNavigation().setCanFloat(true);
    }

    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);

    public VillagerData getVillagerData() { return this.villagerData; }

    private Brain<Villager> brain;
    private final net.minecraft.world.entity.ai.behavior.Swim<Villager> swim = new net.minecraft.world.entity.ai.behavior.Swim<>(0.8F);

    @Override
    public Brain<Villager> getBrain() {
        if (this.brain == null) {
            this.brain = new Brain<>(List.of(
                    MemoryModuleType.HOME,
                    MemoryModuleType.JOB_SITE,
                    MemoryModuleType.POTENTIAL_JOB_SITE,
                    MemoryModuleType.MEETING_POINT,
                    MemoryModuleType.LAST_WORKED_AT_POI,
                    MemoryModuleType.WALK_TARGET,
                    MemoryModuleType.LOOK_TARGET,
                    MemoryModuleType.HURT_BY,
                    MemoryModuleType.HURT_BY_ENTITY));
        }
        return this.brain;
    }

    @Override
    protected void customServerAiStep() {
        // Minecraft ticks swimming as a core brain behaviour; here it runs apart, before the
        // brain.
        swim.tick(this);
        if (this.level() instanceof ServerLevel level) this.getBrain().tick(level, this);
    }
}

// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** Posted about a mob being spawned into a level. */
public abstract class MobSpawnEvent extends EntityEvent {
    private final LevelAccessor level;
    private final double x;
    private final double y;
    private final double z;

    protected MobSpawnEvent(Mob mob, LevelAccessor level, double x, double y, double z) {
        super(mob);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Mob getEntity() {
        return (Mob) super.getEntity();
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Asked whether a mob may spawn where it stands. FAIL refuses, SUCCEED allows, DEFAULT leaves
     * it to the mob's own spawn rules.
     */
    public static class PositionCheck extends MobSpawnEvent {
        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }

        private final MobSpawnType spawnType;
        private final Object spawner;
        private Result result = Result.DEFAULT;

        public PositionCheck(Mob mob, LevelAccessor level, MobSpawnType spawnType, Object spawner) {
            super(mob, level, mob.getX(), mob.getY(), mob.getZ());
            this.spawnType = spawnType;
            this.spawner = spawner;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }
}

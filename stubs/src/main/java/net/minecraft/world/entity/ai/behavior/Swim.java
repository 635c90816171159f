// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.Mob;

/** The brain behaviour that keeps a mob swimming up while in water or lava. */
public class Swim<T extends Mob> {
    private final float chance;

    public Swim(float chance) {
        this.chance = chance;
    }

    /** Each brain tick: a mob that should swim jumps (swims up) at the behaviour's chance. */
    public void tick(T mob) {
        if (shouldSwim(mob) && mob.getRandom().nextFloat() < chance) mob.getJumpControl().jump();
    }

    public static <T extends Mob> boolean shouldSwim(T mob) {
        return mob.isInWater() || mob.isInLava();
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A piglin-like monster. */
public abstract class AbstractPiglin extends Monster {
    protected AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }
}

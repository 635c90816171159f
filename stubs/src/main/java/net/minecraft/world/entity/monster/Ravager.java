// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

/** A ravager. */
public class Ravager extends Raider {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }
}

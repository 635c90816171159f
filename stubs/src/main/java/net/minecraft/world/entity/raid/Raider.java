// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.level.Level;

/** A raider: may belong to a raid. */
public abstract class Raider extends PatrollingMonster {
    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    private Raid raid;

    public Raid getCurrentRaid() { return this.raid; }

    public void setCurrentRaid(Raid raid) { this.raid = raid; }
}

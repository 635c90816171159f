// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

/** A vex, summoned by a mob that owns it. */
public class Vex extends Monster implements TraceableEntity {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    private Mob owner;

    @Override
    public Mob getOwner() { return this.owner; }

    public void setOwner(Mob owner) { this.owner = owner; }
}

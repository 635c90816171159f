// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/** Asked whether a player's attack sweeps; cancelling makes it not sweep. */
public class SweepAttackEvent extends PlayerEvent implements ICancellableEvent {
    private final Entity target;
    private final boolean isVanillaSweep;
    private boolean isSweeping;

    public SweepAttackEvent(Player player, Entity target, boolean isVanillaSweep) {
        super(player);
        this.target = target;
        this.isVanillaSweep = isVanillaSweep;
        this.isSweeping = isVanillaSweep;
    }

    public Entity getTarget() {
        return target;
    }

    public boolean isVanillaSweep() {
        return isVanillaSweep;
    }

    public boolean isSweeping() {
        return isSweeping;
    }

    public void setSweeping(boolean sweep) {
        this.isSweeping = sweep;
    }
}

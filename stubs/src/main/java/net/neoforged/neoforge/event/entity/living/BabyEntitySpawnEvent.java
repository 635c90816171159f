// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when two mobs breed; the child may be replaced, cancelling makes none. */
public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA;
    private final Mob parentB;
    private final Player causedByPlayer;
    private AgeableMob child;

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, AgeableMob proposedChild) {
        this(parentA, parentB, proposedChild, loveCause(parentA, parentB));
    }

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, AgeableMob proposedChild, Player causedByPlayer) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = proposedChild;
        this.causedByPlayer = causedByPlayer;
    }

    /** The player who fed either parent, if any. */
    private static Player loveCause(Mob parentA, Mob parentB) {
        Player cause = parentA instanceof Animal animal ? animal.getLoveCause() : null;
        if (cause == null && parentB instanceof Animal animal) {
            cause = animal.getLoveCause();
        }
        return cause;
    }

    public Mob getParentA() {
        return parentA;
    }

    public Mob getParentB() {
        return parentB;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }

    public AgeableMob getChild() {
        return child;
    }

}

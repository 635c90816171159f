// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.entity;

import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** What the entity section manager needs of an entity (Entity implements it). */
public interface EntityAccess {
    int getId();
    UUID getUUID();
    BlockPos blockPosition();
    AABB getBoundingBox();
    void setRemoved(Entity.RemovalReason reason);
    default boolean shouldBeSaved() { return true; }
    default boolean isAlwaysTicking() { return false; }
    default Stream<? extends EntityAccess> getSelfAndPassengers() { return Stream.of(this); }
    default Stream<? extends EntityAccess> getPassengersAndSelf() { return Stream.of(this); }
}

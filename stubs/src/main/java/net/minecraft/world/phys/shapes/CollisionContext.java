// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }
    boolean isDescending();
    default boolean isHoldingItem(net.minecraft.world.item.Item item) { return false; }
}

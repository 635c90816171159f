// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

/** An entity that knows the entity that caused it. */
public interface TraceableEntity {
    Entity getOwner();
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
}

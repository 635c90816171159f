// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.entity;

public abstract class PartEntity<T extends net.minecraft.world.entity.Entity> {
}

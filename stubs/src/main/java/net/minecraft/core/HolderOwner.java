// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.core;

/** Who holders belong to (a registry or lookup). */
public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> other) { return other == this; }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.crafting;

/** A recipe (the stand-in keeps recipes by id only; it crafts nothing). */
public interface Recipe<I> {
    default net.minecraft.world.item.ItemStack getResultItem(net.minecraft.core.HolderLookup.Provider registries) { return net.minecraft.world.item.ItemStack.EMPTY; }
}

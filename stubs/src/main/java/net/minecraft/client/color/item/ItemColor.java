// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** Tints an item's layers. */
@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}

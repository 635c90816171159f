// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a trade costs: an item and a count. */
public record ItemCost(ItemLike item, int count) {
    public ItemCost(ItemLike item) { this(item, 1); }
    public ItemStack itemStack() { return new ItemStack(item, count); }
    public boolean test(ItemStack stack) { return stack.is(item.asItem()) && stack.getCount() >= count; }
}

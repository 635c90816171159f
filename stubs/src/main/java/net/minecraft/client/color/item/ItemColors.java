// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** The item tints registered (RegisterColorHandlersEvent.Item fills it). */
public class ItemColors {
    private final Map<Item, ItemColor> itemColors = new HashMap<>();

    public void register(ItemColor color, ItemLike... items) { for (ItemLike item : items) itemColors.put(item.asItem(), color); }
    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor color = itemColors.get(stack.getItem());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }
}

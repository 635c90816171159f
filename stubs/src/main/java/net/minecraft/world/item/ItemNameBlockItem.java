// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.world.level.block.Block;

/** A block item named as an item (seeds, potatoes...). */
public class ItemNameBlockItem extends BlockItem {
    public ItemNameBlockItem(Block block, Properties properties) { super(block, properties); }
    ItemNameBlockItem(Supplier<Block> block, Properties properties) { super(block, properties); }
    @Override public String getDescriptionId() { return getOrCreateDescriptionId(); }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.world.item.ItemStack;

/** A loot table: plainly, a function from the roll's parameters to the stacks it gives (EMPTY gives none). */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(params -> List.of());
    private final Function<LootParams, List<ItemStack>> roll;

    public LootTable(Function<LootParams, List<ItemStack>> roll) { this.roll = roll; }
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (ItemStack s : roll.apply(params)) out.add(s.copy());
        return out;
    }
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) { return getRandomItems(params); }
}

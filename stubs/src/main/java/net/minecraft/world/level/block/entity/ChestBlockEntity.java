// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest: 27 slots kept in a list. */
public class ChestBlockEntity extends BlockEntity {
    private java.util.List<ItemStack> items = emptyItems();

    private static java.util.List<ItemStack> emptyItems() { return new java.util.ArrayList<>(java.util.Collections.nCopies(27, ItemStack.EMPTY)); }

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CHEST, pos, state); }

    public int getContainerSize() { return 27; }
    public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    public ItemStack getItem(int slot) { return items.get(slot); }
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = items.get(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        setChanged();
        return taken;
    }
    public ItemStack removeItemNoUpdate(int slot) { ItemStack s = items.get(slot); items.set(slot, ItemStack.EMPTY); return s; }
    /**
     * Stores the stack as given in this stub, while Minecraft's chest first unpacks any pending
     * loot table and then caps the stack at the slot's maximum size.
     */
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }
    /**
     * Always true in this stub, whereas Minecraft's chest refuses a player who is too far away or
     * when the block entity has gone.
     */
    public boolean stillValid(Player player) { return true; }
    public void clearContent() { items = emptyItems(); setChanged(); }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = emptyItems();
        ListTag list = tag.getList("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.parseOptional(registries, entry));
        }
    }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) i);
            list.add(stack.save(registries, entry));
        }
        tag.put("Items", list);
    }
}

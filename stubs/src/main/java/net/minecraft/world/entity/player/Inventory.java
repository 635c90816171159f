// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A player's inventory: 36 main slots (0-8 the hotbar), 4 armour slots, the offhand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final List<ItemStack> items = filled(INVENTORY_SIZE);
    public final List<ItemStack> armor = filled(4);
    public final List<ItemStack> offhand = filled(1);
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;

    private static List<ItemStack> filled(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        return Arrays.asList(stacks);
    }
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelected(), stack)) return selected;
        if (hasRemainingSpaceForItem(offhand.get(0), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack in, ItemStack stack) {
        return !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && in.isStackable() && in.getCount() < in.getMaxStackSize();
    }

    /** Puts the stack into the inventory (merging, then free slots); what fits is taken from it. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == -1) {
            while (!stack.isEmpty()) {
                int target = getSlotWithRemainingSpace(stack);
                if (target == -1) target = getFreeSlot();
                if (target == -1) break;
                ItemStack in = getItem(target);
                if (in.isEmpty()) {
                    // Minecraft also sets a short pop animation time on stacks it adds; this stub
                    // does not.
                    setItem(target, stack.copyAndClear());
                } else {
                    int move = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                    if (move <= 0) break;
                    in.grow(move);
                    stack.shrink(move);
                }
            }
            setChanged();
            if (!stack.isEmpty() && player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
            return stack.isEmpty();
        }
        if (getItem(slot).isEmpty()) {
            setItem(slot, stack.copyAndClear());
            return true;
        }
        return false;
    }

    private List<ItemStack> compartment(int[] slot) {
        for (List<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    public ItemStack getItem(int slot) {
        int[] s = {slot};
        List<ItemStack> list = compartment(s);
        return list == null ? ItemStack.EMPTY : list.get(s[0]);
    }

    public void setItem(int slot, ItemStack stack) {
        int[] s = {slot};
        List<ItemStack> list = compartment(s);
        if (list != null) list.set(s[0], stack);
    }

    public ItemStack removeItem(int slot, int amount) {
        ItemStack in = getItem(slot);
        return in.isEmpty() ? ItemStack.EMPTY : in.split(amount);
    }

    public void removeItem(ItemStack stack) {
        for (List<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) if (list.get(i) == stack) { list.set(i, ItemStack.EMPTY); return; }
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack in = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return in;
    }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    public boolean isEmpty() {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }

    public void setChanged() { timesChanged++; }
    /**
     * Minecraft's inventory instead stays valid while its owner is not removed and the viewer is
     * within 8 blocks; here only the owner, alive, qualifies.
     */
    public boolean stillValid(Player player) { return player == this.player && player.isAlive(); }

    public void clearContent() { for (List<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.EMPTY); }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public boolean contains(net.minecraft.tags.TagKey<Item> tag) {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && s.is(tag)) return true;
        return false;
    }

    public int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) { ItemStack s = getItem(i); if (s.getItem() == item) n += s.getCount(); }
        return n;
    }

    public void dropAll() {
        for (List<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.isEmpty()) { player.drop(s, true, false); list.set(i, ItemStack.EMPTY); }
            }
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag tag = new CompoundTag();
            // Slots are saved by flat index here (armour 36-39, offhand 40); Minecraft saves
            // armour from 100 and the offhand at 150.
            tag.putInt("Slot", i);
            list.add(s.save(player.registryAccess(), tag));
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            // Slots are read as flat indices, matching save above; Minecraft maps 100 and up and
            // 150 and up back to armour and offhand, so its saves do not load the same way here.
            int slot = tag.getInt("Slot");
            ItemStack.parse(player.registryAccess(), tag).ifPresent(s -> setItem(slot, s));
        }
    }

    /** Maps an equipment slot onto this inventory's stack. */
    ItemStack getBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getSelected();
            case OFFHAND -> offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    void setBySlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> items.set(selected, stack);
            case OFFHAND -> offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> armor.set(slot.getIndex(), stack);
            default -> {}
        }
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A piece of armour for one slot (used, put on). */
public class ArmorItem extends Item {
    private final Type type;
    private final int defense;

    /**
     * Takes the defence number directly and gives no armour attribute modifiers, unlike
     * Minecraft's ArmorItem, which takes an armour material and derives them from it.
     */
    public ArmorItem(Type type, int defense, Properties properties) { super(properties); this.type = type; this.defense = defense; }
    public Type getType() { return type; }
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return swapWithEquipmentSlot(level, player, hand); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"), BOOTS(EquipmentSlot.FEET, 13, "boots"), BODY(EquipmentSlot.BODY, 16, "body");
        private final EquipmentSlot slot;
        private final int unitDurability;
        private final String name;
        Type(EquipmentSlot slot, int unitDurability, String name) { this.slot = slot; this.unitDurability = unitDurability; this.name = name; }
        public EquipmentSlot getSlot() { return slot; }
        public String getName() { return name; }
    }
}

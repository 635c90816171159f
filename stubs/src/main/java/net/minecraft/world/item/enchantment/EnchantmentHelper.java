// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.effects.Ignite;

/** Reading and changing enchantments, and running their attack effects. */
public class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) { return stack.getEnchantments().getLevel(enchantment); }
    /** The level on the stack (NeoForge: including enchantments granted by the item). */
    public static int getTagEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) { return getItemEnchantmentLevel(enchantment, stack); }
    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> updater) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        updater.accept(m);
        ItemEnchantments result = m.toImmutable();
        stack.set(DataComponents.ENCHANTMENTS, result);
        return result;
    }

    /** After an attack: each enchantment on the attacker's main-hand item runs its Ignite effects on the target. */
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
        if (!(source.getEntity() instanceof LivingEntity attacker)) return;
        ItemStack stack = attacker.getMainHandItem();
        for (Map.Entry<Holder<Enchantment>, Integer> entry : stack.getEnchantments().entrySet()) {
            for (Ignite ignite : entry.getKey().value().postAttackIgnite()) {
                ignite.apply(level, entry.getValue(), new EnchantedItemInUse(stack, EquipmentSlot.MAINHAND, attacker), target, target.position());
            }
        }
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/** A sword. */
public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, Properties properties) { super(tier, properties); }
    @Override public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return true; }
    @Override public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { stack.hurtAndBreak(1, attacker, net.minecraft.world.entity.EquipmentSlot.MAINHAND); }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Wings worn on the chest (used, put on); fly while not broken. */
public class ElytraItem extends Item {
    public ElytraItem(Properties properties) { super(properties); }
    public static boolean isFlyEnabled(ItemStack stack) { return stack.getDamageValue() < stack.getMaxDamage() - 1; }
    @Override public boolean canElytraFly(ItemStack stack, LivingEntity entity) { return isFlyEnabled(stack); }
    @Override public boolean elytraFlightTick(ItemStack stack, LivingEntity entity, int flightTicks) { return true; }
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return swapWithEquipmentSlot(level, player, hand); }
}

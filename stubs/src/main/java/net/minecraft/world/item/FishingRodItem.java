// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

/** A fishing rod: a use casts a hook along the view; the next reels it in, and the rod takes the hook's damage. */
public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack rod = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            if (player.fishing != null) {
                rod.hurtAndBreak(player.fishing.retrieve(rod), player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
                player.fishing = null;
            } else {
                player.fishing = new FishingHook(player, level, 0, 0);
                player.fishing.setDeltaMovement(player.getLookAngle().scale(0.6D));
                level.addFreshEntity(player.fishing);
            }
        }
        return InteractionResultHolder.sidedSuccess(rod, level.isClientSide());
    }
}

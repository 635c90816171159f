/*
 * An item bound to one GodType. Its tooltip adds two lines naming the god, one for consecrating
 * and one for converting, plus an extra coloured credit line only for WATER and WIND.
 */
package com.cyrivan.game.support;

import com.cyrivan.game.alignment.GodType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class EssenceItem extends Item {
    /**
     * Fixed at construction; it drives every god-specific tooltip line below.
     */
    private final GodType godType;

    public EssenceItem(GodType godType, Properties properties) {
        super(properties);
        this.godType = godType;
    }

    public GodType godType() {
        return this.godType;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        // The base tooltip is added first, so the essence lines appear after it.
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.translatable("cyrivan.item.essence.consecrate", this.godType.displayName())
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.translatable("cyrivan.item.essence.convert", this.godType.displayName())
                .withStyle(ChatFormatting.DARK_GRAY));
        // Only WATER and WIND get a third line; every other god type stops at the two shared
        // lines.
        switch (this.godType) {
            case WATER -> tooltipComponents.add(Component.translatable("cyrivan.item.essence.credit.water")
                    .withStyle(ChatFormatting.AQUA));
            case WIND -> tooltipComponents.add(Component.translatable("cyrivan.item.essence.credit.wind")
                    .withStyle(ChatFormatting.GRAY));
            default -> {
            }
        }
    }
}

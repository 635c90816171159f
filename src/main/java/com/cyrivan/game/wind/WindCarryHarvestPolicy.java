/*
 * Decides whether a block state may be harvested without a pickaxe. The state overload gathers
 * three facts about the block and passes them to the boolean overload, which applies the rule.
 */
package com.cyrivan.game.wind;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

final class WindCarryHarvestPolicy {
    private WindCarryHarvestPolicy() {
    }

    static boolean canHarvest(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        boolean woodenAxeOrShovelCanHarvest = canHarvestWith(state, Items.WOODEN_AXE)
                || canHarvestWith(state, Items.WOODEN_SHOVEL);
        return canHarvest(state.requiresCorrectToolForDrops(), state.is(BlockTags.MINEABLE_WITH_PICKAXE), woodenAxeOrShovelCanHarvest);
    }

    static boolean canHarvest(boolean requiresCorrectTool, boolean pickaxeMineable, boolean woodenAxeOrShovelCanHarvest) {
        // The pickaxe tag wins over everything else, so even a block that drops without any tool
        // is refused when it is tagged.
        if (pickaxeMineable) {
            return false;
        }
        return !requiresCorrectTool || woodenAxeOrShovelCanHarvest;
    }

    private static boolean canHarvestWith(BlockState state, Item tool) {
        return new ItemStack(tool).isCorrectToolForDrops(state);
    }
}

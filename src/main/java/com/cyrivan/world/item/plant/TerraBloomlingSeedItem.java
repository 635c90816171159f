package com.cyrivan.world.item.plant;

import net.minecraft.world.item.Item;

/**
 * A dormant bloomling collected as a seed. Flora chooses it as a heart core to take bloomling
 * form and may offer it at an altar; both read the item where it is used.
 */
public final class TerraBloomlingSeedItem extends Item {
    public TerraBloomlingSeedItem(Properties properties) {
        super(properties);
    }
}

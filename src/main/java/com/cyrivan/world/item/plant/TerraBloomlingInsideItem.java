package com.cyrivan.world.item.plant;

import net.minecraft.world.item.Item;

/**
 * The soft inside of a terra bloomling. It is eaten like food; its food values are given where the
 * item is registered.
 */
public final class TerraBloomlingInsideItem extends Item {
    public TerraBloomlingInsideItem(Properties properties) {
        super(properties);
    }
}

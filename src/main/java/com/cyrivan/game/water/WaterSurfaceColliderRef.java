/*
 * Pairs a dimension key with a block position; record equality compares both.
 */
package com.cyrivan.game.water;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WaterSurfaceColliderRef(ResourceKey<Level> dimension, BlockPos pos) {
}

/*
 * Identifies one water-surface collider by its dimension key and block position.
 */
package com.cyrivan.game.water.surface;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

record WaterSurfaceColliderRef(ResourceKey<Level> dimension, BlockPos pos) {
}

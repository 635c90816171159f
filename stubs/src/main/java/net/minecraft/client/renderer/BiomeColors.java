// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Biome tints (the plains colours in the stand-in). */
public class BiomeColors {
    public static int getAverageGrassColor(BlockAndTintGetter level, BlockPos pos) { return 0x91BD59; }
    public static int getAverageFoliageColor(BlockAndTintGetter level, BlockPos pos) { return 0x77AB2F; }
}

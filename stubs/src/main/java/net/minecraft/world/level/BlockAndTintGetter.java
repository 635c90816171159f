// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface BlockAndTintGetter extends BlockGetter {
    default float getShade(Direction direction, boolean shade) { return 1.0F; }
    /**
     * Sky is always 15 and block light is only the block's own emission, with no light engine.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : getLightEmission(pos); }
    default int getRawBrightness(BlockPos pos, int amount) { return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - amount); }
    default boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) >= 15; }
    default int getBlockTint(BlockPos pos, net.minecraft.world.level.ColorResolver resolver) { return -1; }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** Light is worked out on demand by the level here; these calls have nothing left to do. */
public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {}
    public int runLightUpdates() { return 0; }
}

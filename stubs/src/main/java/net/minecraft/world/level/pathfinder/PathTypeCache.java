// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** A level's cache of path types by block. Plain paths (straight lines) look no path types up, so nothing is cached. */
public class PathTypeCache {
    public void invalidate(BlockPos pos) {
    }
}

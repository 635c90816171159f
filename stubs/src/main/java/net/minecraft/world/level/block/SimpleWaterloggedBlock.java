// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block;

/** A block that can hold water in its WATERLOGGED property (the block's own state and fluid state carry it). */
public interface SimpleWaterloggedBlock {
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.dimension;

/** The facts of a dimension kind. */
public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural, double coordinateScale,
                            boolean bedWorks, boolean respawnAnchorWorks, int minY, int height, float ambientLight) {
    public static final DimensionType OVERWORLD_STANDIN = new DimensionType(true, false, false, true, 1.0D, true, false, -64, 384, 0.0F);
    public static final DimensionType NETHER_STANDIN = new DimensionType(false, true, true, false, 8.0D, false, true, 0, 256, 0.1F);
    public static final DimensionType END_STANDIN = new DimensionType(false, false, false, false, 1.0D, false, false, 0, 256, 0.0F);
}

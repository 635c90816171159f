// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A square border around a center. */
public class WorldBorder {
    public static final WorldBorder UNBOUNDED = new WorldBorder();
    /**
     * Never assigned, so this border always sits at 0,0 with the default size; Minecraft's can be
     * moved and resized.
     */
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7F;
    private int absoluteMaxSize = 29999984;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0D, pos.getZ() + 1.0D); }
    public boolean isWithinBounds(Vec3 pos) { return isWithinBounds(pos.x, pos.z); }
    public boolean isWithinBounds(ChunkPos pos) { return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX() + 1.0D, pos.getMaxBlockZ() + 1.0D); }
    public boolean isWithinBounds(AABB box) { return isWithinBounds(box.minX, box.minZ, box.maxX - 1.0E-5F, box.maxZ - 1.0E-5F); }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(double x, double z, double margin) { return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin; }
    private boolean isWithinBounds(double x0, double z0, double x1, double z1) { return isWithinBounds(x0, z0) && isWithinBounds(x1, z1); }
    public double getMinX() { return Math.max(centerX - size / 2.0D, -absoluteMaxSize); }
    public double getMinZ() { return Math.max(centerZ - size / 2.0D, -absoluteMaxSize); }
    public double getMaxX() { return Math.min(centerX + size / 2.0D, absoluteMaxSize); }
    public double getMaxZ() { return Math.min(centerZ + size / 2.0D, absoluteMaxSize); }
    public double getSize() { return size; }
}

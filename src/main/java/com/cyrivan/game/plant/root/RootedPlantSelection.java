/*
 * Picks which of several voxel shapes a ray segment hits first, after mapping world points into a
 * yaw-rotated local frame.
 */
package com.cyrivan.game.plant.root;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RootedPlantSelection {
    private RootedPlantSelection() {}

    /**
     * Subtracts the origin, rotates about Y by the yaw in degrees, then shifts half a block in X
     * and Z, so a point at the origin maps to (0.5, 0, 0.5).
     */
    public static Vec3 toLocal(Vec3 world, Vec3 origin, float bodyYaw) {
        return world.subtract(origin).yRot((float) Math.toRadians(bodyYaw)).add(0.5, 0.0, 0.5);
    }

    /**
     * Returns -1 for an empty list or a miss; since the comparison is strict, a tie keeps the
     * earlier index.
     */
    public static int closest(List<VoxelShape> shapes, Vec3 start, Vec3 end) {
        int selected = -1;
        double nearest = Double.POSITIVE_INFINITY;
        for (int index = 0; index < shapes.size(); index++) {
            // BlockPos.ZERO leaves the shape unshifted, so start and end must already be local.
            BlockHitResult hit = shapes.get(index).clip(start, end, BlockPos.ZERO);
            if (hit != null) {
                double distance = start.distanceToSqr(hit.getLocation());
                if (distance < nearest) {
                    nearest = distance;
                    selected = index;
                }
            }
        }
        return selected;
    }
}

/*
 * Computes an entity's size from a plant body given as block states placed at offsets. bounds
 * merges each part's shape box into one horizontal footprint and a top height, and dimensions
 * turns those bounds into clamped fixed entity dimensions, from which eyeHeight takes three
 * quarters of the height.
 */
package com.cyrivan.game.plant.root;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RootedPlantGeometry {
    /**
     * Used when no part counts, giving a 0.625-wide footprint and a 0.875 top.
     */
    private static final Bounds FALLBACK_BOUNDS = new Bounds(0.1875D, 0.8125D, 0.1875D, 0.8125D, 0.875D);

    private RootedPlantGeometry() {
    }

    public static EntityDimensions dimensions(List<RootedPlantBodyCodec.Part> bodyParts) {
        // A list holding only null or air parts is not caught here and gets the fallback bounds
        // instead.
        if (bodyParts == null || bodyParts.isEmpty()) {
            return null;
        }
        Bounds bounds = bounds(bodyParts);
        // Width is the larger horizontal span, so spans of 2.5 and 0.6 give 1.8 after clamping;
        // height uses maxY alone, measured from the body origin.
        float width = (float) Mth.clamp(Math.max(bounds.maxX() - bounds.minX(), bounds.maxZ() - bounds.minZ()), 0.35D, 1.8D);
        float height = (float) Mth.clamp(bounds.maxY(), 0.35D, 6.0D);
        return EntityDimensions.fixed(width, height);
    }

    public static float eyeHeight(EntityDimensions dimensions) {
        if (dimensions == null) {
            return 0.0F;
        }
        // A height of 2.0 gives 1.5; the 0.18 floor only matters for heights below 0.24.
        return Math.max(0.18F, dimensions.height() * 0.75F);
    }

    public static Bounds bounds(List<RootedPlantBodyCodec.Part> bodyParts) {
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (RootedPlantBodyCodec.Part part : bodyParts) {
            if (part == null) {
                continue;
            }
            BlockState state = part.state();
            if (state == null || state.isAir()) {
                continue;
            }
            // The shape is read in an empty world at the origin, so its bounds are local block
            // coordinates shifted by the part offset.
            VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            // Parts without a shape use the same box as the fallback bounds.
            double partMinX = part.x() + (shape.isEmpty() ? 0.1875D : shape.bounds().minX);
            double partMaxX = part.x() + (shape.isEmpty() ? 0.8125D : shape.bounds().maxX);
            double partMinZ = part.z() + (shape.isEmpty() ? 0.1875D : shape.bounds().minZ);
            double partMaxZ = part.z() + (shape.isEmpty() ? 0.8125D : shape.bounds().maxZ);
            double partMaxY = part.y() + (shape.isEmpty() ? 0.875D : shape.bounds().maxY);
            minX = Math.min(minX, partMinX);
            maxX = Math.max(maxX, partMaxX);
            minZ = Math.min(minZ, partMinZ);
            maxZ = Math.max(maxZ, partMaxZ);
            maxY = Math.max(maxY, partMaxY);
        }
        // Infinite values remain only when every part was skipped.
        if (!Double.isFinite(minX) || !Double.isFinite(maxX) || !Double.isFinite(minZ) || !Double.isFinite(maxZ) || !Double.isFinite(maxY)) {
            return FALLBACK_BOUNDS;
        }
        return new Bounds(minX, maxX, minZ, maxZ, maxY);
    }

    public record Bounds(double minX, double maxX, double minZ, double maxZ, double maxY) {
    }
}

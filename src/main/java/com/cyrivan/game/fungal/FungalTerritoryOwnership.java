/*
 * Finds the core that owns a cell: the nearest core within the radius, boundary included, or null
 * when no core is in range.
 */
package com.cyrivan.game.fungal;

import java.util.List;

import net.minecraft.core.BlockPos;

/** Deterministic ownership for overlapping fungal territory circles. */
public final class FungalTerritoryOwnership {
    private FungalTerritoryOwnership() {
    }

    public static BlockPos owner(BlockPos cell, List<BlockPos> cores, int radius) {
        BlockPos owner = null;
        double bestDistance = (double) radius * radius;
        for (var core : cores) {
            double distance = core.distSqr(cell);
            // Equal distances go to the lower-ordered position, so the winner does not depend on
            // the order of the cores list.
            if (distance < bestDistance || (distance == bestDistance && (owner == null || core.compareTo(owner) < 0))) {
                owner = core;
                bestDistance = distance;
            }
        }
        return owner;
    }
}

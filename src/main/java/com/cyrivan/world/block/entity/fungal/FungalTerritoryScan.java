/*
 * Walks breadth-first outward from an origin in bounded steps, so one territory scan can spread
 * across several calls. The caller's inspect function classifies each cell. Expanding cells queue
 * their six neighbours, resting surfaces are recorded in visit order, and adjacent core ids are
 * collected without duplicates. Neighbours are accepted only within the radius, and only until the
 * seen count reaches the limit.
 */
package com.cyrivan.world.block.entity.fungal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

final class FungalTerritoryScan {
    private final BlockPos origin;
    private final int radius;
    private final int limit;

    record Cell(boolean expand, boolean restingSurface, UUID adjacentCore) {
    }

    private final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    private final Set<BlockPos> seen = new HashSet<>();
    private final Set<UUID> adjacentCores = new HashSet<>();
    private final List<BlockPos> surfaces = new ArrayList<>();
    private int examined;

    FungalTerritoryScan(BlockPos origin, int radius, int limit) {
        this.origin = origin.immutable();
        this.radius = Math.max(0, radius);
        this.limit = Math.max(1, limit);
        offer(origin);
    }

    /**
     * Handles up to allowance cells and returns true once nothing is pending. A null cell still
     * counts as examined but adds nothing.
     */
    boolean advance(int allowance, Function<BlockPos, Cell> inspect) {
        for (int work = 0; work < allowance && !pending.isEmpty(); work++) {
            BlockPos pos = pending.removeFirst();
            examined++;
            Cell cell = inspect.apply(pos);
            if (cell == null) {
                continue;
            }
            if (cell.adjacentCore() != null) {
                adjacentCores.add(cell.adjacentCore());
            }
            if (cell.restingSurface()) {
                surfaces.add(pos);
            }
            if (cell.expand()) {
                for (Direction face : Direction.values()) {
                    offer(pos.relative(face));
                }
            }
        }
        return pending.isEmpty();
    }

    // Queues a position if it is new, within the radius and the cell limit.
    private void offer(BlockPos pos) {
        // Compares squared block distance with radius squared. With radius 3, an offset of (2,2,1)
        // gives 9 and is kept, while (2,2,2) gives 12 and is dropped. The origin itself uses one
        // of the limit slots.
        if (seen.size() >= limit
                || origin.distSqr(pos) > (double) radius * radius
                || !seen.add(pos.immutable())) {
            return;
        }
        pending.addLast(pos.immutable());
    }

    int surfaces() {
        return surfaces.size();
    }

    BlockPos surfaceAt(int index) {
        return surfaces.get(index);
    }

    int examined() {
        return examined;
    }

    Set<UUID> adjacentCores() {
        return Set.copyOf(adjacentCores);
    }
}

/*
 * Walks a connected mass of stem blocks breadth-first from one start, expanding a bounded number
 * of stems per call so a large mass can be examined over several passes. advance classifies the 26
 * neighbours of each expanded stem through the caller's inspect function. It accumulates the stem
 * set, the least root and cap, and the flags that disqualify the mass. eligible is meaningful only
 * after advance has returned true.
 */
package com.cyrivan.game.fungal;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

/** Bounded, incremental traversal of one infested giant-mushroom stem mass. */
final class FungalTreeDiscovery {
    /**
     * The start counts toward this limit, so a mass of exactly 512 stems finishes normally, and
     * finding a 513th stops the walk as incomplete.
     */
    static final int MAX_STEMS = 512;

    enum Cell { OTHER, STEM, CAP, NATIVE_MUSHROOM, UNLOADED }

    private final ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    private final Set<BlockPos> seen = new HashSet<>();
    private final Set<BlockPos> stems = new HashSet<>();
    private BlockPos root;
    private BlockPos cap;
    private boolean incomplete;
    private boolean nativeMushroom;

    FungalTreeDiscovery(BlockPos start) {
        root = start.immutable();
        seen.add(root);
        stems.add(root);
        pending.add(root);
    }

    /** Returns true once the entire reachable stem mass has been examined. */
    boolean advance(int allowance, Function<BlockPos, Cell> inspect) {
        for (int work = 0; work < allowance && !pending.isEmpty(); work++) {
            BlockPos stem = pending.removeFirst();
            // A queued stem is inspected again because the world may have changed since it was
            // queued.
            if (inspect.apply(stem) != Cell.STEM) {
                incomplete = true;
                continue;
            }
            // Keeping the least stem by height, then by compareTo, makes the final root
            // independent of the order of the walk.
            if (stem.getY() < root.getY()
                || (stem.getY() == root.getY() && stem.compareTo(root) < 0)) {
                root = stem;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos next = stem.offset(dx, dy, dz);
                        if (!seen.add(next)) {
                            continue;
                        }
                        switch (inspect.apply(next)) {
                            case STEM -> {
                                if (stems.size() >= MAX_STEMS) {
                                    incomplete = true;
                                    // Clearing the queue makes the walk report finished, while
                                    // incomplete keeps it ineligible.
                                    pending.clear();
                                    return true;
                                }
                                stems.add(next);
                                pending.addLast(next);
                            }
                            case CAP -> {
                                if (cap == null || next.compareTo(cap) < 0) {
                                    cap = next;
                                }
                            }
                            case NATIVE_MUSHROOM -> nativeMushroom = true;
                            case UNLOADED -> incomplete = true;
                            case OTHER -> { }
                        }
                    }
                }
            }
        }
        // A start that is not a stem also finishes at once: it is dequeued, flagged incomplete,
        // and nothing further is queued.
        return pending.isEmpty();
    }

    BlockPos root() {
        return root;
    }

    BlockPos cap() {
        return cap;
    }

    List<BlockPos> stems() {
        return List.copyOf(stems);
    }

    boolean eligible() {
        return pending.isEmpty() && cap != null && !incomplete && !nativeMushroom;
    }
}

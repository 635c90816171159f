/*
 * Scans one block column through two predicates. A solid start is raised up to `STEP_UP` blocks to
 * the first two-high gap, and if none fits the result is a closed span at y. From the open
 * position it searches up to `REACH` blocks down for a floor barrier and up for a solid roof.
 */
package com.cyrivan.game.spirit;

import java.util.function.IntPredicate;

/** Deterministic vertical standability scan for a single block column. */
public final class SpiritCaveColumn {
    public static final int REACH = 64;
    public static final int STEP_UP = 3;

    public record Span(boolean closed, Integer floor, Integer roof) {}

    private SpiritCaveColumn() {
    }

    public static Span scan(int y, int min, int max, IntPredicate solid, IntPredicate floorBarrier) {
        // A start outside [min, max) yields an open span with no bounds.
        if (y < min || y >= max) return new Span(false, null, null);
        if (solid.test(y)) {
            int raised = y;
            for (int step = 1; step <= STEP_UP && y + step + 1 < max; step++) {
                if (!solid.test(y + step) && !solid.test(y + step + 1)) {
                    raised = y + step;
                    break;
                }
            }
            // A closed span reports y as both floor and roof.
            if (raised == y) return new Span(true, y, y);
            y = raised;
        }
        Integer floor = null;
        Integer roof = null;
        for (int offset = 1; offset <= REACH && (floor == null || roof == null); offset++) {
            if (floor == null && y - offset >= min && floorBarrier.test(y - offset)) {
                // The floor is the block above the barrier, so y=70 with a barrier at 67 gives
                // floor 68. A bound not found within reach stays null.
                floor = y - offset + 1;
            }
            if (roof == null && y + offset < max && solid.test(y + offset)) roof = y + offset;
        }
        return new Span(false, floor, roof);
    }
}

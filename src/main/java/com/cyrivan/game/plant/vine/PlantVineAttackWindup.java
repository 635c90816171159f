/*
 * Tracks how long a vine attack has been winding up at one column and position. Each tick the
 * caller passes the previous windup to advance, which keeps the start tick while the same column
 * and position recur within MAX_GAP ticks and otherwise restarts. ready then reports when DURATION
 * ticks have elapsed.
 */
package com.cyrivan.game.plant.vine;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record PlantVineAttackWindup(UUID columnId, BlockPos position, int startedTick, int lastTick) {
    public static final int DURATION = 40;
    public static final int MAX_GAP = 45;

    public static PlantVineAttackWindup advance(PlantVineAttackWindup previous, UUID columnId, BlockPos position, int currentTick) {
        if (previous == null
            || !previous.columnId().equals(columnId)
            || !previous.position().equals(position)
            || !previous.fresh(currentTick)) {
            return new PlantVineAttackWindup(columnId, position.immutable(), currentTick, currentTick);
        }
        return new PlantVineAttackWindup(columnId, position.immutable(), previous.startedTick(), currentTick);
    }

    public boolean ready() {
        // The long cast keeps the subtraction from overflowing; for example, a start of 100 and a
        // last tick of 140 give 40, which is ready.
        return (long) lastTick - startedTick >= DURATION;
    }

    public boolean fresh(int currentTick) {
        // With lastTick 100, tick 145 is still fresh but 146 is not; a tick earlier than lastTick
        // is always stale.
        return currentTick >= lastTick && (long) currentTick - lastTick <= MAX_GAP;
    }
}

/*
 * Decides whether an altar at a given position acts on this game tick. The position hash places
 * each altar in a different second of its interval.
 */
package com.cyrivan.game.world;

import net.minecraft.core.BlockPos;

final class AltarTickSchedule {
    private static final int ALTAR_TICK_INTERVAL = 20;

    private AltarTickSchedule() {}

    static boolean isDue(long gameTime, BlockPos pos, int intervalTicks) {
        if (intervalTicks <= 0 || intervalTicks % ALTAR_TICK_INTERVAL != 0) {
            throw new IllegalArgumentException("Altar interval must be a positive number of seconds");
        }

        int intervalSeconds = intervalTicks / ALTAR_TICK_INTERVAL;
        // Only whole-second ticks qualify. With a 100-tick interval (5 seconds), an altar whose
        // hash mod 5 is 2 acts at seconds 2, 7, 12 and so on.
        return gameTime % ALTAR_TICK_INTERVAL == 0
                && Math.floorMod(gameTime / ALTAR_TICK_INTERVAL, intervalSeconds)
                        == Math.floorMod(pos.hashCode(), intervalSeconds);
    }
}

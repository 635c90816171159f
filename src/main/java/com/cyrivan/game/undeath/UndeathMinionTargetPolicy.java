/*
 * Staggers minion target scans so each minion scans once per interval, while a null ID or an
 * interval of 1 or less scans every tick.
 */
package com.cyrivan.game.undeath;

import java.util.UUID;

public final class UndeathMinionTargetPolicy {
    private UndeathMinionTargetPolicy() {
    }

    public static boolean shouldScan(UUID minionId, int gameTime, int interval) {
        if (minionId == null || interval <= 1) {
            return true;
        }
        // Offset comes from the ID's low bits; with interval 4 and offset 2, scans happen at times
        // 2, 6, 10.
        int offset = Math.floorMod(minionId.getLeastSignificantBits(), interval);
        return Math.floorMod(gameTime, interval) == offset;
    }
}

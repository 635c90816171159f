/*
 * Computes free active minion slots; negative inputs count as zero, so limit 3 with count 5 gives
 * 0.
 */
package com.cyrivan.game.undeath;

public final class UndeathMinionRosterPolicy {
    private UndeathMinionRosterPolicy() {
    }

    public static int availableActiveSlots(int activeLimit, int activeCount) {
        return Math.max(0, Math.max(0, activeLimit) - Math.max(0, activeCount));
    }
}

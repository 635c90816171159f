/*
 * Counts down a fixed number of probes. A negative start is clamped to zero, and from then on
 * tryProbe returns false.
 */
package com.cyrivan.world.block.entity.fungal;

final class FungalFrontierBudget {
    private int remaining;

    FungalFrontierBudget(int probes) {
        this.remaining = Math.max(0, probes);
    }

    boolean tryProbe() {
        if (exhausted()) {
            return false;
        }
        --remaining;
        return true;
    }

    boolean exhausted() {
        return remaining == 0;
    }
}

package com.cyrivan.game.undeath;

/** Pure resource rules for the shared Undeath dark reserve. */
public final class DarkReservePolicy {
    /**
     * Despite the name, this is compared against the reserve amount: an amount at or above it
     * clears depletion.
     */
    public static final int RECOVERY_TICKS = Math.max(1, 30);
    public static final State FULL = new State(150, false);

    private DarkReservePolicy() {
    }

    /**
     * Clamps the amount and applies the recovery hysteresis: zero is always depleted, and
     * reaching {@link #RECOVERY_TICKS} clears depletion.
     */
    public record State(int amount, boolean depleted) {
        public State {
            // Amounts from 1 to 29 keep the incoming flag. A reserve that hit zero stays depleted
            // until it is refilled to 30.
            amount = Math.max(0, Math.min(150, amount));
            if (amount == 0) {
                depleted = true;
            } else if (amount >= RECOVERY_TICKS) {
                depleted = false;
            }
        }
    }

    public static State advance(State current, boolean charging, boolean draining, boolean sanctuary) {
        // Each tick, charging or sanctuary adds 2 up to 150, and otherwise draining removes 1.
        // From 0, sanctuary first lifts the amount to 30, so the result is 32.
        int amount = current.amount();
        // Sanctuary guarantees at least the recovery threshold.
        if (sanctuary) {
            amount = Math.max(amount, RECOVERY_TICKS);
        }
        if (!charging && !sanctuary) {
            if (draining) {
                amount = Math.max(0, amount - 1);
            }
        } else {
            amount = Math.min(150, amount + 2);
        }

        // Sanctuary clears depletion; otherwise the previous flag carries over until the record normalizes it.
        return new State(amount, sanctuary ? false : current.depleted());
    }
}

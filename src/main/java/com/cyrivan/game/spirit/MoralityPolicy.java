/*
 * Computes a bounded alignment score from discrete actions as immutable State values that callers
 * pass in and store themselves. age fades the score one point toward zero for each full
 * DECAY_INTERVAL of game time. apply ages first, then charges the action against per-day hunting
 * and care budgets. The State constructor normalizes every field, so a State rebuilt from stored
 * numbers needs no further checks.
 */
package com.cyrivan.game.spirit;

/** Pure god-alignment morality model; durable state lives on its player. */
public final class MoralityPolicy {

    public static final int LIMIT = 100, DAILY_HUNTING_LIMIT = 5, DAILY_CARE_LIMIT = 10;
    public static final long DECAY_INTERVAL = 24_000L;

    public enum Action {
        KILL_CIVILIAN(-30), HUNT_ANIMAL(-1), CURE_VILLAGER(20), HARVEST_CROP(1), BREED_ANIMAL(2);
        private final int change;

        Action(int change) {
            this.change = change;
        }
    }

    private MoralityPolicy() {
    }

    /**
     * The compact constructor clamps score to -100..100, huntingSpent to 0..5 and careEarned to
     * 0..10. huntingDay is kept at -1 or above, and neutral uses -1 to mean no day recorded yet.
     */
    public record State(int score, long updated, long huntingDay, int huntingSpent, int careEarned) {
        public State {
            score = Math.clamp(score, -LIMIT, LIMIT);
            updated = Math.max(0, updated);
            huntingDay = Math.max(-1, huntingDay);
            huntingSpent = Math.clamp(huntingSpent, 0, DAILY_HUNTING_LIMIT);
            careEarned = Math.clamp(careEarned, 0, DAILY_CARE_LIMIT);
        }
    }

    public static State neutral(long now) {
        return new State(0, now, -1, 0, 0);
    }

    /** Full in-game days toward zero; a reversed clock is clamped rather than rewarded. */
    public static State age(State state, long now) {
        now = Math.max(0, now);
        if (now < state.updated()) {
            return new State(state.score(), now, -1, 0, 0);
        }
        // Example: updated 0 and now 50_000 give days 2, so a score of 7 becomes 5 and updated
        // moves to 48_000, keeping the leftover 2_000 ticks toward the next fade.
        long days = (now - state.updated()) / DECAY_INTERVAL;
        int fade = (int) Math.min(LIMIT, days);
        int score = state.score() > 0
                ? Math.max(0, state.score() - fade)
                : Math.min(0, state.score() + fade);
        return new State(score, state.updated() + days * DECAY_INTERVAL,
                state.huntingDay(), state.huntingSpent(), state.careEarned());
    }

    public static State apply(State state, Action action, long now) {
        state = age(state, now);
        long day = Math.max(0, now) / DECAY_INTERVAL;
        // Both counters are stored against huntingDay, so they carry over only within the same day
        // index and restart at zero on any other day.
        int spent = state.huntingDay() == day ? state.huntingSpent() : 0;
        int earned = state.huntingDay() == day ? state.careEarned() : 0;
        int change = action.change;

        if (action == Action.HUNT_ANIMAL) {
            // A sixth hunt in one day returns the aged state unchanged, so the score does not
            // move.
            if (spent == DAILY_HUNTING_LIMIT) {
                return state;
            }
            spent++;
        }
        if (action == Action.HARVEST_CROP || action == Action.BREED_ANIMAL) {
            // Example: earned 9 plus BREED_ANIMAL's 2 caps change at 1 and earned at 10, so later
            // care that day adds 0.
            change = Math.min(change, DAILY_CARE_LIMIT - earned);
            earned += change;
        }
        return new State(state.score() + change, state.updated(), day, spent, earned);
    }

    public static String disposition(int score) {
        return score >= 25 ? "preserving" : score <= -25 ? "destructive" : "neutral";
    }
}

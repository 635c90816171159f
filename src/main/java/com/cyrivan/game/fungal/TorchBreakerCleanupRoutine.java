/*
 * Enforces a fixed state machine over the cleanup stages and tracks when the current stage last
 * made progress, so a caller can detect a stall. enter validates each move and resets the progress
 * clock, while progress and observeRemaining refresh that clock during a stage.
 */
package com.cyrivan.game.fungal;

/** Tracks cleanup stages and rejects invalid transitions between them. */
public final class TorchBreakerCleanupRoutine {
    public enum Stage { WAIT, INSPECT, APPROACH, TURN, ADJUST, REACH, WITHDRAW, RETREAT }

    public static final int INSPECTION_TICKS = 16;
    public static final int STALL_TICKS = 60;

    private Stage stage = Stage.WAIT;
    private long lastProgress;
    private double bestMetric = Double.POSITIVE_INFINITY;

    public Stage stage() {
        return stage;
    }

    public void enter(Stage next, long now) {
        // Re-entering the current stage is a no-op and does not reset the stall clock.
        if (next == stage) {
            return;
        }
        boolean valid = switch (stage) {
            case WAIT -> next == Stage.INSPECT || next == Stage.APPROACH || next == Stage.RETREAT;
            case INSPECT -> next == Stage.APPROACH || next == Stage.RETREAT || next == Stage.WAIT;
            case APPROACH -> next == Stage.TURN || next == Stage.ADJUST || next == Stage.RETREAT || next == Stage.WAIT;
            case TURN -> next == Stage.APPROACH || next == Stage.ADJUST || next == Stage.RETREAT || next == Stage.WAIT;
            case ADJUST -> next == Stage.APPROACH || next == Stage.REACH || next == Stage.RETREAT || next == Stage.WAIT;
            case REACH -> next == Stage.APPROACH || next == Stage.WITHDRAW || next == Stage.RETREAT || next == Stage.WAIT;
            case WITHDRAW -> next == Stage.WAIT || next == Stage.RETREAT;
            case RETREAT -> next == Stage.WAIT;
        };
        if (!valid) {
            throw new IllegalStateException("Invalid cleanup transition: " + stage + " -> " + next);
        }
        stage = next;
        lastProgress = now;
        // Each stage starts with no best metric, so its first finite observation always counts as
        // progress.
        bestMetric = Double.POSITIVE_INFINITY;
    }

    public void progress(long now) {
        lastProgress = now;
    }

    public void observeRemaining(double metric, long now) {
        // A metric counts only if it drops more than 0.01 below the best so far, so tiny
        // fluctuations do not reset the clock.
        if (metric < bestMetric - 0.01d) {
            bestMetric = metric;
            progress(now);
        }
    }

    public boolean stalled(long now) {
        // Only the three movement stages can stall, after 60 ticks without progress. Entering
        // APPROACH at tick 100 with no improvement reports a stall from tick 160 on.
        return (stage == Stage.APPROACH || stage == Stage.TURN || stage == Stage.ADJUST)
                && now - lastProgress >= STALL_TICKS;
    }
}

package com.cyrivan.game.performance;

/** Admission policy that bounds the backlog of fungal background work. */
public final class GodWorkAdmissionPolicy {
    public static final int FUNGAL_BACKLOG_LIMIT = 4_096;

    private GodWorkAdmissionPolicy() {
    }

    /**
     * Rejects fungal keys once the queue has reached the backlog limit;
     * all other keys are accepted.
     */
    public static boolean accepts(String key, int currentBacklog) {
        // Only "fungal-" keys are limited. They are refused once 4,096 units of any category are
        // queued.
        return !key.startsWith("fungal-") || currentBacklog < FUNGAL_BACKLOG_LIMIT;
    }
}

/*
 * Constants and pure helpers for Light wisps: morality gate, combat cooldown check and capped
 * attention total.
 */
package com.cyrivan.game.spirit;

public final class LightWispPolicy {
    public static final int COMBAT_COOLDOWN = 100;
    public static final int CURE_ATTENTION = 4;
    public static final int SEARCH_COLUMNS = 8;
    public static final int MAX_ROUTES = 4;

    private LightWispPolicy() {
    }

    public static boolean acceptsMorality(int score) {
        return !"destructive".equals(MoralityPolicy.disposition(score));
    }

    public static boolean canCreditCombat(boolean recorded, long elapsed) {
        return !recorded || elapsed < 0L || elapsed >= COMBAT_COOLDOWN;
    }

    public static int attention(int saved, long elapsed, int gained) {
        // Saved attention survives only for 0 to 48,000 elapsed ticks. Saved 10, gained 4 gives
        // 12.
        int current = elapsed >= 0L && elapsed <= 48_000L ? Math.clamp(saved, 0, 12) : 0;
        return Math.clamp(current + Math.clamp(gained, 0, 12), 0, 12);
    }
}

/*
 * Holds the limits for undeath sense, covering snapshot interval, entry cap, maximum cast length,
 * staleness window and name length, plus helpers that clamp health values, judge urgency and clean
 * display names.
 */
package com.cyrivan.game.undeath;

/** Bounds and sanitization for undeath sense data. */
public final class UndeathSensePolicy {
    public static final int UPDATE_TICKS = 10;
    public static final int MAX_ENTRIES = 16;
    public static final int MAX_DURATION = 600;
    public static final int STALE_TICKS = 40;
    public static final int NAME_LIMIT = 80;

    private UndeathSensePolicy() {}

    public static float maximum(float value) {
        // Non-finite or sub-1 maxima become 1, so the result never yields a zero divisor.
        return Float.isFinite(value) ? Math.max(1.0F, value) : 1.0F;
    }

    public static float health(float value, float maximum) {
        // Non-finite health reads as 0; otherwise it is clamped, e.g. 25 with maximum 20 gives 20.
        return Float.isFinite(value) ? Math.clamp(value, 0.0F, maximum(maximum)) : 0.0F;
    }

    public static boolean urgent(float health, float maximum, boolean attacked) {
        // E.g. 7 of 20 gives 0.35 and is urgent, while 10 of 20 is urgent only when attacked.
        float ratio = health(health, maximum) / maximum(maximum);
        return ratio <= 0.35F || attacked && ratio <= 0.60F;
    }

    /** True only for a nonnegative tick age no greater than STALE_TICKS. */
    public static boolean recentAttack(int now, int last) {
        // Widening to long keeps the difference from overflowing; a negative age, with last ahead
        // of now, is not recent.
        long age = (long) now - last;
        return age >= 0 && age <= STALE_TICKS;
    }

    public static String name(String value) {
        StringBuilder result = new StringBuilder();
        // Drops control characters and code point 167, and caps the name at NAME_LIMIT code points
        // rather than chars.
        value.codePoints().filter(codePoint -> !Character.isISOControl(codePoint) && codePoint != 167)
                .limit(NAME_LIMIT).forEach(result::appendCodePoint);
        return result.toString();
    }
}

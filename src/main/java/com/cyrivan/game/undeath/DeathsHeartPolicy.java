/*
 * Stateless arithmetic for a pulsing effect. damage scales a hit by two optional multipliers.
 * pulse turns a tick age into a double heartbeat curve in [0,1]. tint uses that pulse to darken a
 * packed ARGB color, mostly in its green channel.
 */
package com.cyrivan.game.undeath;

public final class DeathsHeartPolicy {
  public static final double RANGE = 48;
  public static final int DURATION_TICKS = 20 * 20;
  public static final int BEAT_TICKS = 36;

  private DeathsHeartPolicy() {
  }

  public static float damage(float base, boolean empowered, boolean surrounding) {
    if (!Float.isFinite(base) || base <= 0) return base;
    // The multipliers stack. A base of 8 that is both empowered and surrounding gives 8 * 1.25 *
    // 0.85 = 8.5. Non-finite or non-positive bases are returned unchanged by the guard above.
    double result = base * (empowered ? 1.25 : 1) * (surrounding ? 0.85 : 1);
    return (float) Math.min(Float.MAX_VALUE, result);
  }

  public static float pulse(double age) {
    if (!Double.isFinite(age)) return 0;
    // Wraps the age into one 36-tick period. The correction keeps negative ages in [0,36), so -4
    // becomes 32.
    double phase = age % BEAT_TICKS;
    if (phase < 0) phase += BEAT_TICKS;
    // Two Gaussian bumps, centred at ticks 3 and 9 with the second weaker, make a double beat.
    // Their sum is capped at 1.
    double first = beat(phase, 3, 2);
    double second = beat(phase, 9, 2.3) * 0.65;
    return (float) Math.min(1, first + second);
  }

  public static int tint(int color, float pulse) {
    // The pulse is clamped to [0,1] and scaled to at most 0.85. At full pulse, green loses about
    // 60%, red about 24% and blue about 3%, and alpha is kept.
    float frame = Float.isFinite(pulse) ? Math.clamp(pulse, 0, 1) * 0.85f : 0;
    int red = Math.round(((color >>> 16) & 255) * (1 - frame * 0.28f));
    int green = Math.round(((color >>> 8) & 255) * (1 - frame * 0.70f));
    int blue = Math.round((color & 255) * (1 - frame * 0.04f));
    return (color & 0xFF000000) | (red << 16) | (green << 8) | blue;
  }

  private static double beat(double phase, double center, double width) {
    // IEEEremainder gives the signed shortest distance around the 36-tick cycle, so a bump near
    // the period's start also spreads across the wrap.
    double distance = Math.IEEEremainder(phase - center, BEAT_TICKS) / width;
    return Math.exp(-distance * distance);
  }
}

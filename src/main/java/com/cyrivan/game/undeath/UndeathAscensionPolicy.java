/*
 * Treats an XP multiplier of 16 or more as ascended, which yields a 1.5 stat multiplier. invertRgb
 * flips the RGB bits and keeps alpha.
 */
package com.cyrivan.game.undeath;

public final class UndeathAscensionPolicy {
  public static final double THRESHOLD = 16;
  public static final double STAT_MULTIPLIER = 1.5;

  private UndeathAscensionPolicy() {
  }

  public static boolean isAscended(double multiplier) {
    return Double.isFinite(multiplier) && multiplier >= THRESHOLD;
  }

  public static int invertRgb(int color) {
    // Colors with zero alpha, such as 0x00123456, are returned unchanged.
    if ((color >>> 24) == 0) return color;
    return color ^ 0x00FFFFFF;
  }

  public static double statMultiplier(double xpMultiplier) {
    return isAscended(xpMultiplier) ? STAT_MULTIPLIER : 1;
  }
}

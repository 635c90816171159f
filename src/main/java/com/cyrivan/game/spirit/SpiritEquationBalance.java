/*
 * Returns 1 + 0.12 * sin(angle), so results stay within 0.88 to 1.12. It rejects non-finite inputs
 * and non-positive speed.
 */
package com.cyrivan.game.spirit;

/** Slow periodic factor oscillating around 1 with a fixed amplitude. */
public final class SpiritEquationBalance {
  public static final double AMPLITUDE = 0.12D;
  public static final double RATE = 0.0012D;

  private SpiritEquationBalance() {}

  public static double value(double worldTime, double phase, double speed) {
    if (!Double.isFinite(worldTime) || !Double.isFinite(phase)
        || !Double.isFinite(speed) || speed <= 0.0D) {
      throw new IllegalArgumentException(
          "Finite balance inputs and positive speed required");
    }
    // Speed 1 gives a period of 2π / 0.0012 ≈ 5,236 ticks.
    double period = Math.PI * 2.0D / (RATE * speed);
    // Reducing worldTime modulo the period before scaling keeps the angle small and precise for
    // very large world times. The phase is reduced modulo 2π.
    double angle = Math.IEEEremainder(phase, Math.PI * 2.0D)
        + Math.IEEEremainder(worldTime, period) * RATE * speed;
    return 1.0D + AMPLITUDE * Math.sin(angle);
  }
}

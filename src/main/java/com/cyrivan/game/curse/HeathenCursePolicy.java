package com.cyrivan.game.curse;

import com.cyrivan.game.alignment.GodType;

import net.minecraft.world.phys.Vec3;

/**
 * The small, pure rules behind Heathen Curses.
 */
public final class HeathenCursePolicy {

  /** Points at which a curse awakens; also the cap on saved points. */
  public static final int AWAKENING = 3;

  /** Weight at which swimming is fully weighed down. */
  public static final int WATER_WEIGHT_TICKS = 60;

  /** Ticks before killing the same victim counts again. */
  public static final int REPEAT_KILL_TICKS = 12_000;

  /** Bound on the saved ledger of recent victims. */
  public static final int RECENT_VICTIM_LIMIT = 32;

  /** Mask of every curse bit. */
  public static final int ALL = 31;

  private HeathenCursePolicy() {
  }

  /**
   * One bit per cursed faith, which together make ALL. Null and every other faith get 0 and can
   * never be cursed.
   */
  public static int bit(GodType faith) {
    if (faith == null) return 0;
    return switch (faith) {
      case PLANT -> 1;
      case WATER -> 2;
      case FIRE -> 4;
      case END -> 8;
      case UNDEATH -> 16;
      default -> 0;
    };
  }

  public static int earn(int previous, boolean god) {
    // Clamps corrupt saved values. A god kill jumps straight to 3; otherwise 1 becomes 2.
    return Math.min(AWAKENING, Math.clamp(previous, 0, AWAKENING) + (god ? AWAKENING : 1));
  }

  public static boolean repeatAllowed(long previous, long now) {
    // A stored tick later than now is treated as allowed rather than blocking.
    return now < previous || now - previous >= REPEAT_KILL_TICKS;
  }

  public static int waterWeight(int previous, boolean exhausted) {
    return exhausted ? Math.min(WATER_WEIGHT_TICKS, Math.clamp(previous, 0, WATER_WEIGHT_TICKS) + 1)
        : 0;
  }

  public static double swimPenalty(int weight) {
    if (weight <= 0) return 0.0;
    return -0.95 * Math.clamp(weight / (double) WATER_WEIGHT_TICKS, 0.0, 1.0);
  }

  public static Vec3 weightedSwimming(Vec3 velocity, int weight) {
    if (weight <= 0) return velocity;
    double t = Math.clamp(weight / (double) WATER_WEIGHT_TICKS, 0.0, 1.0);
    // At full weight, horizontal speed is multiplied by 0.8 and vertical speed is capped at -0.06.
    return new Vec3(
        velocity.x * (1.0 - 0.20 * t),
        Math.min(velocity.y, 0.04 - 0.10 * t),
        velocity.z * (1.0 - 0.20 * t));
  }
}

package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.FaithAlignment;
import com.cyrivan.game.alignment.GodType;

import net.minecraft.world.phys.Vec3;

public final class DeathCallingPolicy {
  /**
   * Phase values stored in the saved "phase" field. Changing them breaks states that were already
   * saved.
   */
  public static final int NONE = 0, GUIDING = 1, INVITING = 2, BURNING = 3, BODYLESS = 4;
  public static final int MAX_WATCHERS = 12, BURN_TICKS = 240, ENCOUNTER_TICKS = 3_600;
  public static final int MAX_CHAINS = 6;
  /** Morality at or below which a player may receive the calling. */
  public static final int EVIL_THRESHOLD = -25;
  private DeathCallingPolicy() {}

  public static boolean accepts(GodType faith) {
    return faith != null && faith.faithAlignment() == FaithAlignment.EVIL;
  }

  /** A survival, unaffiliated player in the valley whose morality is low enough. */
  public static boolean eligible(boolean survival, boolean unaffiliated, int morality, boolean valley) {
    return survival
        && unaffiliated
        && valley
        && morality <= EVIL_THRESHOLD;
  }

  public static double remainingHealth(double maximum, int age) {
    // Invalid or sub-1 maxima return 1, so health never reaches 0.
    if (!Double.isFinite(maximum) || maximum < 1.0) return 1.0;
    // Burn grows linearly over BURN_TICKS. For example, maximum 20 at age 60 leaves 15, and at 240
    // or more it is floored at 1.
    double consumed = Math.clamp(age / (double) BURN_TICKS, 0.0, 1.0);
    return Math.max(1.0, maximum * (1.0 - consumed));
  }

  public static boolean inFire(net.minecraft.world.phys.Vec3 player, net.minecraft.world.phys.Vec3 fire) {
    // Within 1.6 vertically and 0.65 horizontally. The horizontal check compares squares to avoid
    // a square root.
    return Math.abs(player.y - fire.y) < 1.6
        && player.subtract(fire).horizontalDistanceSqr() < 0.65 * 0.65;
  }

  /**
   * Integer steps with negative inputs treated as 0. For example, stage 160 and pressure 45 give 1
   * + 2 + 2 = 5, capped at MAX_CHAINS.
   */
  public static int chains(int stage, int gravePressure) {
    return Math.clamp(1 + Math.max(0, stage) / 80 + Math.max(0, gravePressure) / 20, 1, MAX_CHAINS);
  }

  /**
   * Light reaching a surface point from a source: the facing term raised to 0.8, times a
   * quadratic falloff that reaches zero at the given radius.
   */
  public static double illumination(
      net.minecraft.world.phys.Vec3 point,
      net.minecraft.world.phys.Vec3 normal,
      net.minecraft.world.phys.Vec3 source,
      double radius) {
    net.minecraft.world.phys.Vec3 toSource = source.subtract(point);
    double distance = toSource.length();
    // A zero distance would divide by zero below, so it returns no light.
    if (distance >= radius || distance < 1e-6D || radius <= 0.0D) return 0.0D;
    // Surfaces facing away from the source get 0. For example, full facing at distance 2 with
    // radius 4 gives 1 * 0.5² = 0.25.
    double facing = Math.max(0.0D, normal.normalize().dot(toSource.scale(1.0D / distance)));
    double normalized = 1.0D - distance / radius;
    normalized = Math.clamp(normalized, 0.0D, 1.0D);
    return Math.pow(facing, 0.8D) * normalized * normalized;
  }
}

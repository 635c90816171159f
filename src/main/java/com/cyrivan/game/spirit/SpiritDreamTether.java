/*
 * Shapes the tether curve between two points, with defaults tuned for a 24-block limit. tension
 * and visibility are smoothstep ramps on distance relative to that limit. point interpolates along
 * the line and drops it by a sine-shaped sag that disappears as tension reaches 1. links picks a
 * segment count from distance.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/** Sagging link between the body and the dream spirit. */
public final class SpiritDreamTether {
  public static final int MAX_LINKS = 80;

  private SpiritDreamTether() {}

  public static double tension(double distance) { return tension(distance, 24.0D); }

  public static double tension(double distance, double limit) {
    // Ramps from 0 at 0.75 of the limit to 1 at the limit. With 24: 18 gives 0, 21 gives 0.5, 24
    // gives 1.
    return smooth((distance - limit * 0.75D) / (limit * 0.25D));
  }

  public static double visibility(double distance) { return visibility(distance, 24.0D); }

  public static double visibility(double distance, double limit) {
    // Ramps from 0 at 0.80 of the limit to 1 at the limit: 19.2 to 24 by default.
    return smooth((distance - limit * 0.80D) / (limit * 0.20D));
  }

  public static int links(double distance) {
    // One link per 0.3 blocks, clamped to 1 to 80. Distance 6 gives 20, and 30 gives ceil(100),
    // capped at 80.
    return Math.max(1, Math.min(MAX_LINKS, (int) Math.ceil(distance / 0.30D)));
  }

  public static Vec3 point(Vec3 body, Vec3 dream, double fraction) {
    return point(body, dream, fraction, 24.0D);
  }

  public static Vec3 point(Vec3 body, Vec3 dream, double fraction, double limit) {
    double t = Math.max(0.0D, Math.min(1.0D, fraction));
    double length = body.distanceTo(dream);
    // Sag is 18% of the length, capped at 3 blocks, deepest at t = 0.5. Length 10 has tension 0,
    // so the midpoint drops 1.8.
    double sag = Math.min(3.0D, length * 0.18D) * (1.0D - tension(length, limit));
    return body.lerp(dream, t).add(0.0D, -Math.sin(t * Math.PI) * sag, 0.0D);
  }

  private static double smooth(double value) {
    // A non-finite ramp input, as from a limit of 0, yields 0.
    if (!Double.isFinite(value)) {
      return 0.0D;
    }
    double unit = Math.max(0.0D, Math.min(1.0D, value));
    return unit * unit * (3.0D - 2.0D * unit);
  }
}

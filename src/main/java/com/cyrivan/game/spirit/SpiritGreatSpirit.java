/*
 * Simulates a large spirit that circles a fixed origin on an elliptical path. It follows the
 * terrain, tints itself from the dream currents and exposes interpolated position and facing for
 * drawing. Each tick computes the next route point, fits it to the terrain, then either snaps to
 * it or moves from the last position, keeping the previous state for interpolation. Escort slots,
 * clearance, avoidance and wake are all measured from the current position along the facing axis.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

public final class SpiritGreatSpirit {
  public static final double MAX_WAKE = 0.008, BODY_LENGTH = 25;
  public static final SpiritTerrainClearance.Body TERRAIN_BODY =
      new SpiritTerrainClearance.Body(20, 12, 12, 20);
  private static final double RATE = 0.00135;
  private final Vec3 origin;
  private final double phase;
  private Vec3 previous, position, previousFacing, facing;
  private double red = 220, green = 220, blue = 220;
  private long previousTick = Long.MIN_VALUE;
  private long previousAnimationTick;
  private long lastClientTick = Long.MIN_VALUE;
  private int age;
  private boolean terrainVisible = true;

  public SpiritGreatSpirit(Vec3 origin, long seed) {
    this.origin = origin;
    // Phase falls in [0, 6.28318], so seeds differing by a multiple of 628319 share the same path;
    // a seed of -1 wraps to 6.28318.
    this.phase = Math.floorMod(seed, 628319) / 100000.0;
    position = previous = route(0);
    facing = previousFacing = direction(0);
  }

  public void tick(SpiritDreamCurrents currents, long ticks) {
    tick(currents, ticks, SpiritTerrainClearance.EMPTY);
  }

  public void tickClient(SpiritDreamCurrents currents, long clientTick, long worldTick,
      SpiritTerrainClearance terrain) {
    // Runs at most once per client tick. After the first call it advances its own counter by one
    // instead of following worldTick, so a jump in worldTick does not cause a snap.
    if (lastClientTick == clientTick) return;
    lastClientTick = clientTick;
    tick(currents, previousTick == Long.MIN_VALUE ? worldTick : previousTick + 1L, terrain);
  }

  public double animationTime(float partial) {
    if (previousTick == Long.MIN_VALUE) return 0.0;
    double fraction = Float.isFinite(partial) ? Math.clamp(partial, 0.0F, 1.0F) : 0.0;
    // Blends from the previous animation tick to the current one, e.g. 99 and 100 with partial
    // 0.25 gives 99.25. A NaN or infinite partial counts as 0.
    return previousAnimationTick
        + ((double) previousTick - previousAnimationTick) * fraction;
  }

  public void tick(SpiritDreamCurrents currents, long ticks, SpiritTerrainClearance terrain) {
    // A repeated tick value changes nothing, so duplicate ticks are ignored.
    if (ticks == previousTick) return;
    Vec3 next = route(ticks);
    // Snap instead of interpolating after the first tick, gaps or time going backwards
    boolean reset = previousTick == Long.MIN_VALUE || ticks - previousTick > 20 || ticks < previousTick;
    Vec3 placed = terrain.place(next, TERRAIN_BODY);
    // Becoming placeable again after being hidden counts as a reset and restarts the fade-in from
    // age 0.
    if (!terrainVisible && placed != null) {
      reset = true;
      age = 0;
    }
    // On reset the body jumps straight to the placed point; otherwise terrain.move steps from the
    // current position toward it.
    if (reset) next = placed == null ? next : placed;
    else next = terrain.move(position, placed == null ? next : placed, TERRAIN_BODY, 0.065);
    // Whether the final point is clear decides opacity, avoidance and wake until the next tick.
    terrainVisible = terrain.clear(next, TERRAIN_BODY);
    previous = reset ? next : position;
    previousFacing = reset ? direction(ticks) : facing;
    position = next;
    facing = direction(ticks);
    // Setting both animation ticks equal on reset stops animationTime from blending across the
    // jump.
    previousAnimationTick = reset ? ticks : previousTick;
    previousTick = ticks;
    // Age caps at 160, and opacity reaches 1 at age 120, so 60 ticks after a reset the opacity is
    // 0.5.
    age = Math.min(160, age + 1);
    int tint = currents.sample(position, ticks).color();
    // Each channel eases 1.8% of the remaining distance toward the sampled 0xRRGGBB tint per tick,
    // so colour changes settle over many ticks.
    red += ((tint >> 16 & 255) - red) * 0.018;
    green += ((tint >> 8 & 255) - green) * 0.018;
    blue += ((tint & 255) - blue) * 0.018;
  }

  public Vec3 position(float partial) {
    return previous.lerp(position, partial);
  }

  public Vec3 facing(float partial) {
    return previousFacing.lerp(facing, partial).normalize();
  }

  public float opacity() { return terrainVisible ? Math.min(1, age / 120.0F) : 0; }

  public int color() { return (int) red << 16 | (int) green << 8 | (int) blue; }

  public double phase() { return phase; }

  // Elliptical orbit around the origin with a gentle vertical bob
  private Vec3 route(double ticks) {
    // One orbit takes about 2π / 0.00135 ≈ 4654 ticks. The ellipse has an x radius of 21 and a z
    // radius of 18 plus a second-harmonic wobble of 2, and the height bobs 8 ± 2.5 above the
    // origin.
    double a = ticks * RATE + phase;
    return origin.add(21 * Math.cos(a) + 2 * Math.sin(a * 2), 8 + 2.5 * Math.sin(a * 0.7 + phase),
        18 * Math.sin(a) + 2 * Math.cos(a * 2));
  }

  // Derivative of the route, used as the heading
  private Vec3 direction(double ticks) {
    double a = ticks * RATE + phase;
    return new Vec3(-21 * Math.sin(a) + 4 * Math.cos(a * 2), 1.75 * Math.cos(a * 0.7 + phase),
        18 * Math.cos(a) - 4 * Math.sin(a * 2)).normalize();
  }

  public Vec3 escort(int index) {
    Vec3 side = side();
    int sign = index % 2 == 0 ? 1 : -1;
    // Even indices sit on one side and odd ones on the other. Index 4 gives a slot 6.7 to the
    // side, 3 behind and 1.3 up.
    return position.add(side.scale(sign * (6.3 + index % 3 * 0.4)))
        .subtract(facing.scale(1 + index % 3 * 2)).add(0, 1.3, 0);
  }

  public double clearance(Vec3 point) {
    Vec3 delta = point.subtract(position);
    // Distance from the point to a segment reaching 8 either way along the facing, minus 3.6, so
    // points within that radius give negative values.
    double along = Math.clamp(delta.dot(facing), -8, 8);
    return delta.subtract(facing.scale(along)).length() - 3.6;
  }

  public Vec3 avoidance(Vec3 point) {
    if (!terrainVisible) return Vec3.ZERO;
    Vec3 delta = point.subtract(position);
    double along = Math.clamp(delta.dot(facing), -8, 8);
    Vec3 radial = delta.subtract(facing.scale(along));
    // Points on the axis get the sideways direction instead, so normalize still has a direction.
    if (radial.lengthSqr() < 1e-8) radial = side();
    // Push falls linearly from 0.06 on the axis to 0 at 5.5 away, e.g. 0.03 at a radial distance
    // of 2.75.
    double force = Math.clamp((5.5 - radial.length()) / 5.5, 0, 1);
    return radial.normalize().scale(force * 0.06);
  }

  public Vec3 wake(Vec3 point) {
    if (!terrainVisible) return Vec3.ZERO;
    Vec3 delta = point.subtract(position);
    double behind = -delta.dot(facing);
    if (behind <= 2 || behind >= 27) return Vec3.ZERO;
    // Because delta·facing equals -behind, adding facing·behind leaves only the part of delta
    // across the axis.
    Vec3 radial = delta.add(facing.scale(behind));
    double distance = radial.length();
    if (distance >= 9) return Vec3.ZERO;
    // Envelope peaks at 1 on the axis 14.5 behind, where the push reaches MAX_WAKE. It fades to 0
    // at 2 and 27 behind and at radius 9.
    double envelope = Math.pow(Math.sin(Math.PI * (behind - 2) / BODY_LENGTH), 2)
        * Math.pow(1 - distance / 9, 2);
    Vec3 curl = facing.cross(radial).scale(0.12);
    // The push leans forward along facing, with a small swirl around the axis from the cross
    // product.
    Vec3 push = facing.scale(0.65).add(curl);
    return push.lengthSqr() < 1e-10 ? Vec3.ZERO : push.normalize().scale(MAX_WAKE * envelope);
  }

  private Vec3 side() {
    Vec3 side = facing.cross(new Vec3(0, 1, 0));
    // A vertical facing has no horizontal side, so x is used instead.
    return side.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : side.normalize();
  }
}

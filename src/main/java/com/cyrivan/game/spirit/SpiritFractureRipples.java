/*
 * Builds one flat rectangle per edge of every SpiritRecursiveInterior entry, using the same three
 * corners as the rim, and stores the four corner positions of each strip. The static u and v give
 * each corner's coordinates along and across its edge, and strip uses them to place the corners.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

public final class SpiritFractureRipples {
  public static final float MARGIN = 0.32F;
  public static final int MAX_STRIPS = 128;
  // Four corners of x, y, z per strip
  private final float[] points;

  public SpiritFractureRipples(SpiritRecursiveInterior mesh) {
    int count = mesh.entries() * 3;
    // Three strips per entry, so at most 42 entries fit under 128.
    if (count > MAX_STRIPS) throw new IllegalArgumentException("Fracture ripple budget exceeded");
    points = new float[count * 4 * 3];
    for (int entry = 0; entry != mesh.entries(); ++entry) {
      int steps = mesh.steps(entry);
      Vec3 a = point(mesh, entry, 0);
      Vec3 b = point(mesh, entry, SpiritRecursiveInterior.vertex(steps, steps, 0));
      Vec3 c = point(mesh, entry, SpiritRecursiveInterior.vertex(steps, 0, steps));
      strip(entry * 3, a, b);
      strip(entry * 3 + 1, b, c);
      strip(entry * 3 + 2, c, a);
    }
  }

  public int strips() { return points.length / 12; }

  public float component(int strip, int corner, int axis) {
    return points[strip * 12 + corner * 3 + axis];
  }

  /**
   * With m = MARGIN, the corners run (-m, -m), (1+m, -m), (1+m, m), (-m, m), tracing the
   * rectangle's outline in order.
   */
  public static float u(int corner) { return corner == 0 || corner == 3 ? -MARGIN : 1 + MARGIN; }

  public static float v(int corner) { return corner < 2 ? -MARGIN : MARGIN; }

  private void strip(int index, Vec3 a, Vec3 b) {
    Vec3 along = b.subtract(a);
    // The negated comparison makes a NaN length fail too, so near-zero, NaN and infinite edges are
    // all rejected.
    if (!(along.lengthSqr() > 1e-14) || !Double.isFinite(along.lengthSqr()))
      throw new IllegalArgumentException("Degenerate fracture edge");
    // A quarter turn of along in x-y that keeps its x-y length, so the margins scale with the
    // edge. For a = (0,0,0) and b = (1,0,0), corner 0 lands at (-0.32, -0.32, 0) and corner 2 at
    // (1.32, 0.32, 0).
    Vec3 across = new Vec3(-along.y, along.x, 0);
    for (int corner = 0; corner != 4; ++corner) {
      Vec3 p = a.add(along.scale(u(corner))).add(across.scale(v(corner)));
      int offset = index * 12 + corner * 3;
      points[offset] = (float) p.x;
      points[offset + 1] = (float) p.y;
      points[offset + 2] = (float) p.z;
    }
  }

  private static Vec3 point(SpiritRecursiveInterior mesh, int entry, int index) {
    return new Vec3(mesh.component(entry, index, 0), mesh.component(entry, index, 1),
        mesh.component(entry, index, 2));
  }
}

/*
 * Builds a fixed triangle buffer that outlines every entry of a SpiritRecursiveInterior with a
 * thin, shaded crack along each of its three corner-to-corner edges. The constructor picks three
 * corners per entry and calls edge for each one. edge walks the sides, segments and layers and
 * passes every quad corner to emit, which offsets the point sideways and in z and appends four
 * floats at the shared cursor. Callers read the result through vertices and component.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

public final class SpiritFractureRim {
  public static final int MAX_TRIANGLES = 2304;
  private static final int SEGMENTS = 4;
  // x, y, z and shade per vertex
  private final float[] vertices;
  private int cursor;

  public SpiritFractureRim(SpiritRecursiveInterior mesh) {
    // Each entry has 3 edges × 4 segments × 2 sides × 2 layer bands × 2 triangles per quad, which
    // is 96 triangles, so the 2304 cap admits at most 24 entries.
    int triangles = mesh.entries() * 3 * SEGMENTS * 2 * 2 * 2;
    if (triangles > MAX_TRIANGLES) throw new IllegalArgumentException("Fracture rim budget exceeded");
    // Three vertices per triangle, four floats per vertex.
    vertices = new float[triangles * 3 * 4];
    for (int entry = 0; entry != mesh.entries(); ++entry) {
      int steps = mesh.steps(entry);
      Vec3 a = point(mesh, entry, 0);
      Vec3 b = point(mesh, entry, SpiritRecursiveInterior.vertex(steps, steps, 0));
      Vec3 c = point(mesh, entry, SpiritRecursiveInterior.vertex(steps, 0, steps));
      edge(a, b, entry * 3);
      edge(b, c, entry * 3 + 1);
      edge(c, a, entry * 3 + 2);
    }
    // Checks that edge emitted exactly as many floats as the size formula reserved.
    if (cursor != vertices.length) throw new IllegalStateException("Incomplete fracture rim");
  }

  public int vertices() { return vertices.length / 4; }

  public float component(int vertex, int axis) { return vertices[vertex * 4 + axis]; }

  private void edge(Vec3 a, Vec3 b, int seed) {
    Vec3 delta = b.subtract(a);
    double length = delta.length();
    // Unit perpendicular to the edge in the x-y plane; emit adds the depth separately along z.
    Vec3 outward = new Vec3(delta.y, -delta.x, 0).scale(1 / length);
    // Two quads per segment and layer on each side of the edge
    for (int side : new int[] {-1, 1})
      for (int segment = 0; segment != SEGMENTS; ++segment)
        for (int layer = 0; layer != 2; ++layer) {
          double u = segment / (double) SEGMENTS;
          double v = (segment + 1) / (double) SEGMENTS;
          // Each group of six vertices is one quad between (u, layer) and (v, layer + 1), split
          // into two triangles, so emit sees layer values 0 to 2.
          emit(a, delta, outward, length, seed, side, u, layer);
          emit(a, delta, outward, length, seed, side, v, layer);
          emit(a, delta, outward, length, seed, side, v, layer + 1);
          emit(a, delta, outward, length, seed, side, u, layer);
          emit(a, delta, outward, length, seed, side, v, layer + 1);
          emit(a, delta, outward, length, seed, side, u, layer + 1);
        }
  }

  private void emit(Vec3 a, Vec3 delta, Vec3 outward, double length, int seed, int side,
      double u, int layer) {
    // Worked example at u = 0.5 (taper 1) on an edge of length 1: depth lies between 0.014 and
    // 0.026 and width is 0.004. The sine taper shrinks both to zero at u = 0 and u = 1, so the
    // crack closes at each corner.
    double taper = Math.sin(Math.PI * u);
    double phase = seed * 2.399963;
    double depth = Math.min(length * 0.06, 0.014 + 0.012 * (0.5 + 0.5 * Math.sin(phase + u * 7))) * taper;
    double width = Math.min(0.004, length * 0.008) * taper;
    // Layer 0 sits on the edge itself, layer 1 at 35% of the offset and layer 2 at the full
    // offset.
    double fraction = layer == 0 ? 0 : layer == 1 ? 0.35 : 1;
    Vec3 p = a.add(delta.scale(u)).add(outward.scale(width * fraction)).add(0, 0, side * depth * fraction);
    // Shade brightens from the edge line outward and varies by at most 20% along the edge, driven
    // by the per-edge phase.
    float shade = (float) ((layer == 0 ? 0.14 : layer == 1 ? 0.38 : 0.64) * (0.8 + 0.2 * Math.sin(phase + u * 9)));
    vertices[cursor++] = (float) p.x;
    vertices[cursor++] = (float) p.y;
    vertices[cursor++] = (float) p.z;
    vertices[cursor++] = shade;
  }

  private static Vec3 point(SpiritRecursiveInterior mesh, int entry, int index) {
    return new Vec3(mesh.component(entry, index, 0), mesh.component(entry, index, 1),
        mesh.component(entry, index, 2));
  }
}

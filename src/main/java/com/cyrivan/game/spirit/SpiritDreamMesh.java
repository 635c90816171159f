/*
 * Tessellates parametric surfaces into shaded triangles. surface samples a (rows+1) by (columns+1)
 * grid over u and v in [0, 1]. At each grid point it estimates the surface normal from central
 * differences and shades it against a fixed light. It then splits each grid quad into two
 * triangles through triangle, which drops near-degenerate ones and attaches a bounding box.
 * ellipsoid uses this to build a unit sphere.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiritDreamMesh {
  public record Vertex(Vec3 point, float shade, float opacity) {}

  public record Triangle(Vertex a, Vertex b, Vertex c, float tone, AABB bounds) {}

  @FunctionalInterface
  public interface Surface {
    /**
     * Called with u and v slightly outside [0, 1] (by 0.0001) when derivatives are taken at the
     * grid edges.
     */
    Vec3 point(double u, double v);
  }

  @FunctionalInterface
  public interface Opacity {
    float at(double u, double v);
  }

  private static final Vec3 LIGHT = new Vec3(0.35D, 0.85D, -0.39D).normalize();

  private SpiritDreamMesh() {}

  public static void surface(
      List<Triangle> out, int rows, int columns, float tone, Surface surface) {
    surface(out, rows, columns, tone, surface, (u, v) -> 1.0F);
  }

  public static void surface(
      List<Triangle> out, int rows, int columns, float tone, Surface surface, Opacity opacity) {
    Vertex[][] vertices = new Vertex[rows + 1][columns + 1];
    for (int row = 0; row <= rows; row++) {
      for (int column = 0; column <= columns; column++) {
        double u = row / (double) rows;
        double v = column / (double) columns;
        Vec3 point = surface.point(u, v);
        // Central difference with a step of 0.0001 on each side. Dividing by the 0.0002 gap is the
        // scale of 5,000.
        Vec3 du = surface.point(u + 0.0001D, v).subtract(surface.point(u - 0.0001D, v))
            .scale(5_000.0D);
        Vec3 dv = surface.point(u, v + 0.0001D).subtract(surface.point(u, v - 0.0001D))
            .scale(5_000.0D);
        Vec3 tangent = du.cross(dv);
        // Falls back to straight up where the two tangents are parallel or vanish, as at the
        // sphere's poles.
        Vec3 normal = tangent.lengthSqr() < 1.0e-12D
            ? new Vec3(0.0D, 1.0D, 0.0D)
            : tangent.scale(1.0D / Math.sqrt(tangent.lengthSqr()));
        // The absolute value lights both faces alike, so shade runs from 0.38 (edge-on to the
        // light) to 1.0 (facing it).
        float shade = (float) (0.38D + 0.62D * Math.abs(normal.dot(LIGHT)));
        vertices[row][column] = new Vertex(point, shade, opacity.at(u, v));
      }
    }

    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        // Each quad becomes (r,c),(r+1,c),(r+1,c+1) and (r,c),(r+1,c+1),(r,c+1), sharing the
        // diagonal and keeping one winding.
        triangle(out, vertices[row][column], vertices[row + 1][column],
            vertices[row + 1][column + 1], tone);
        triangle(out, vertices[row][column], vertices[row + 1][column + 1],
            vertices[row][column + 1], tone);
      }
    }
  }

  static void triangle(List<Triangle> out, Vertex a, Vertex b, Vertex c, float tone) {
    triangle(out, a, b, c, tone, 1.0e-14D);
  }

  static void triangle(
      List<Triangle> out, Vertex a, Vertex b, Vertex c, float tone, double minimumAreaSquared) {
    // The cross product's squared length is four times the squared area, so triangles below the
    // threshold (1e-14 by default) are skipped.
    if (b.point.subtract(a.point).cross(c.point.subtract(a.point)).lengthSqr() < minimumAreaSquared) {
      return;
    }
    // Inflated slightly so that triangles lying flat in an axis plane still get a box of non-zero
    // thickness.
    AABB bounds = new AABB(
            Math.min(a.point.x, Math.min(b.point.x, c.point.x)),
            Math.min(a.point.y, Math.min(b.point.y, c.point.y)),
            Math.min(a.point.z, Math.min(b.point.z, c.point.z)),
            Math.max(a.point.x, Math.max(b.point.x, c.point.x)),
            Math.max(a.point.y, Math.max(b.point.y, c.point.y)),
            Math.max(a.point.z, Math.max(b.point.z, c.point.z)))
        .inflate(1.0e-5D);
    out.add(new Triangle(a, b, c, tone, bounds));
  }

  /**
   * segments wrap the full azimuth and rings run pole to pole. v = 0 maps to (0, 1, 0), the top
   * pole.
   */
  public static List<Triangle> ellipsoid(int segments, int rings) {
    ArrayList<Triangle> triangles = new ArrayList<>();
    surface(triangles, segments, rings, 1.0F, (u, v) -> {
      double azimuth = u * Math.PI * 2.0D;
      double altitude = v * Math.PI;
      return new Vec3(
          Math.cos(azimuth) * Math.sin(altitude),
          Math.cos(altitude),
          Math.sin(azimuth) * Math.sin(altitude));
    });
    return List.copyOf(triangles);
  }
}

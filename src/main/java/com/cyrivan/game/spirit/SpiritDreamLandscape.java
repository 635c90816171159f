/*
 * Builds the triangle mesh for one terrain cell of the dream landscape, plus a separate spiral
 * ribbon. anchor picks a noise-displaced centre for a cell, taken from the 16-block vertical band
 * the observer stands in. cell rejects sparse cells by the field's shape density at that anchor,
 * then meshes a SpiritDreamDensity at resolutions 8, 6 and 4 until the result fits the triangle
 * budget. echoes builds a spiral ribbon from a field seeded by the caller. The overloads without a
 * field use one shared field built with seed 0.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class SpiritDreamLandscape {
  public static final int CELL_SIZE = 8;
  public static final int MAX_CELL_TRIANGLES = 1_200;

  private static final SpiritDreamField REFERENCE = new SpiritDreamField(0L);

  private SpiritDreamLandscape() {}

  public static Vec3 anchor(Vec3 observer, int cellX, int cellZ) {
    return anchor(observer, cellX, cellZ, REFERENCE);
  }

  public static Vec3 anchor(Vec3 observer, int cellX, int cellZ, SpiritDreamField field) {
    // Snaps the observer's height down to a multiple of 16, for example y = 37.5 becomes 32, so
    // anchors only jump when the observer crosses a 16-block band.
    double floorY = Math.floor(observer.y / 16.0D) * 16.0D;
    // Centre of the cell in XZ: cellX = 2 gives 2 * 8 + 4 = 20.
    Vec3 start = new Vec3(cellX * CELL_SIZE + CELL_SIZE / 2.0D, floorY, cellZ * CELL_SIZE + CELL_SIZE / 2.0D);
    // Vertical offset mixes two samples at different frequencies, weighted 32 and 24. The second
    // sample is taken 179 blocks higher so the two draw on different parts of the field.
    double center = field.value(start, 0.026D) * 32.0D + field.value(start.add(0.0D, 179.0D, 0.0D), 0.120D) * 24.0D;
    // Horizontal jitter of up to the field value times 4, sampled 91 blocks away along x and along
    // z so the two axes do not move together.
    return start.add(
        field.value(start.add(91.0D, 0.0D, 0.0D), 0.043D) * 4.0D,
        center,
        field.value(start.add(0.0D, 0.0D, 91.0D), 0.043D) * 4.0D);
  }

  public static List<SpiritDreamMesh.Triangle> cell(
      Vec3 observer, int cellX, int cellZ, GodType faith) {
    return cell(observer, cellX, cellZ, faith, REFERENCE);
  }

  public static List<SpiritDreamMesh.Triangle> cell(
      Vec3 observer, int cellX, int cellZ, GodType faith, SpiritDreamField field) {
    Vec3 start = anchor(observer, cellX, cellZ, field);
    SpiritDreamField.Shape shape = field.shape(start);
    // Cells with shape density below 0.025 return an empty list without meshing.
    if (shape.density() < 0.025D) {
      return List.of();
    }

    SpiritDreamDensity density = new SpiritDreamDensity(field, start, faith);
    // Each resolution is meshed and filtered to its major components. The first result with at
    // most 1,200 triangles is returned, and the exception below is thrown only if all three exceed
    // it.
    for (int resolution : new int[] {8, 6, 4}) {
      List<SpiritDreamMesh.Triangle> mesh =
          SpiritIsoSurface.majorComponents(SpiritIsoSurface.mesh(
              resolution, density::sample, density::place, density::normal));
      if (mesh.size() <= MAX_CELL_TRIANGLES) {
        return mesh;
      }
    }
    throw new IllegalStateException("Spirit formation exceeded its fixed mesh budget");
  }

  public static List<SpiritDreamMesh.Triangle> arrival(Vec3 anchor) {
    return List.of();
  }

  public static List<SpiritDreamMesh.Triangle> echoes(Vec3 anchor, long seed, GodType faith) {
    SpiritDreamField field = new SpiritDreamField(seed);
    SpiritDreamField.Shape shape = field.shape(anchor);
    ArrayList<SpiritDreamMesh.Triangle> paths = new ArrayList<>();
    SpiritDreamMesh.surface(
        paths,
        28,
        3,
        1.0F,
        (u, v) -> {
          // Angle sweeps along u by 1.3 plus fold half-turns, starting at the shape's phase, so
          // the ribbon winds around the anchor.
          double angle = u * Math.PI * (1.3D + shape.fold()) + shape.phase();
          // The width factor is zero at both ends, which tapers the ribbon to a point. The guard
          // also covers the u values just outside [0, 1] that surface samples for derivatives.
          double side = u <= 0.0D || u >= 1.0D ? 0.0D : Math.pow(Math.sin(u * Math.PI), 0.7D);
          double radius = 1.5D + field.value(anchor.add(u * 5.0D, 0.0D, 0.0D), 0.18D) + (v - 0.5D)
              * 0.35D * side;
          // Rises from 3 blocks above the anchor by 2 plus the shape's height over the full sweep,
          // wobbling vertically by fold.
          return anchor.add(
              Math.cos(angle) * radius,
              3.0D + u * (2.0D + shape.height()) + Math.sin(angle * 2.0D) * shape.fold(),
              Math.sin(angle) * radius);
        },
        (u, v) ->
            u <= 0.0D || u >= 1.0D || v <= 0.0D || v >= 1.0D
                ? 0.0F
                : (float) (Math.pow(Math.sin(u * Math.PI), 0.7D)
                    * Math.pow(Math.sin(v * Math.PI), 2.0D)));
    return List.copyOf(paths);
  }
}

/*
 * Turns a patch's coarse samples into a layered mesh: four layers at fixed offsets, each with one
 * floor quad and at most one ceiling quad per 4-block cell. A cell is skipped when any corner is
 * unknown or its floor spans more than 16 blocks. The mesh also carries the average floor and
 * ceiling heights of the known samples. Only the coarse samples are read, even for cave patches.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;

public final class SpiritTerrainVeil {
    /**
     * Four layers of four cells, each with a floor and a ceiling quad, bound a mesh at 32 quads.
     */
    public static final int LAYERS = 4;
    public static final int MAX_QUADS = 32;
    public static final int MAX_CACHED_PATCHES = 128;
    /**
     * Offsets as fractions of the shell thickness: -0.18 sits just beneath the surface, the others
     * rise away from it.
     */
    private static final double[] HEIGHTS = {-0.18, 0.18, 0.52, 0.86};

    public record Vertex(double x, double y, double z) {}

    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d, float height, float direction, float opacity) {}

    public record Layer(List<Quad> floor, List<Quad> ceiling) {}

    /**
     * floorHeight is 0.0 and ceilingHeight NaN when no known sample supplies one.
     */
    public record Mesh(List<Layer> layers, double floorHeight, double ceilingHeight) {
        public int quads() {
            return layers.stream().mapToInt(layer -> layer.floor().size() + layer.ceiling().size()).sum();
        }
    }

    private SpiritTerrainVeil() {
    }

    public static Mesh create(int x, int z, SpiritTerrainTrace.Patch patch) {
        var layers = new ArrayList<Layer>(LAYERS);
        var floorTotal = 0.0;
        var ceilingTotal = 0.0;
        var floorCount = 0;
        var ceilingCount = 0;
        for (var sample = 0; sample < 9; sample++) {
            var value = patch.sample(sample);
            if (value.known()) {
                floorTotal += value.height();
                floorCount++;
            }
            if (value.known() && Double.isFinite(value.ceiling())) {
                ceilingTotal += value.ceiling();
                ceilingCount++;
            }
        }
        for (var level : HEIGHTS) {
            var floor = new ArrayList<Quad>(4);
            var ceiling = new ArrayList<Quad>(4);
            for (var row = 0; row < SpiritTerrainTrace.GRID - 1; row++)
                for (var column = 0; column < SpiritTerrainTrace.GRID - 1; column++) {
                    var index = row * SpiritTerrainTrace.GRID + column;
                    var values = List.of(
                            patch.sample(index),
                            patch.sample(index + 1),
                            patch.sample(index + SpiritTerrainTrace.GRID + 1),
                            patch.sample(index + SpiritTerrainTrace.GRID));
                    if (values.stream().anyMatch(value -> !value.known())) continue;
                    var floorMin = values.stream().mapToDouble(SpiritTerrainTrace.Sample::height).min().orElseThrow();
                    var floorMax = values.stream().mapToDouble(SpiritTerrainTrace.Sample::height).max().orElseThrow();
                    if (floorMax - floorMin > 16.0) continue;
                    // DoubleStream.min gives NaN if any corner has a NaN ceiling, so a ceiling
                    // quad needs finite ceilings at all four corners and more than 0.5 blocks of
                    // clearance at each.
                    var clearance = values.stream()
                            .mapToDouble(value -> value.ceiling() - value.height())
                            .min()
                            .orElse(Double.NaN);
                    // Floor opacity drops by 0.72 at full water cover: two water corners give 1 -
                    // 0.5 × 0.72 = 0.64.
                    var shelter = values.stream()
                            .filter(SpiritTerrainTrace.Sample::water)
                            .count() / 4.0F;
                    floor.add(quad(x, z, row, column, values, level, false, 1.0F - shelter * 0.72F));
                    if (Double.isFinite(clearance) && clearance > 0.5)
                        ceiling.add(quad(x, z, row, column, values, level, true, 1.0F));
                }
            layers.add(new Layer(List.copyOf(floor), List.copyOf(ceiling)));
        }
        return new Mesh(
                List.copyOf(layers),
                floorCount == 0 ? 0.0 : floorTotal / floorCount,
                ceilingCount == 0 ? Double.NaN : ceilingTotal / ceilingCount);
    }

    /**
     * Vertex order matches the sample order from create: origin, +x, +x+z, +z; floor layers rise
     * and ceiling layers sink by level times a per-vertex thickness.
     */
    private static Quad quad(
            int x,
            int z,
            int row,
            int column,
            List<SpiritTerrainTrace.Sample> values,
            double level,
            boolean ceiling,
            float opacity) {
        var minX = x * 8.0 + column * SpiritTerrainTrace.SPACING;
        var minZ = z * 8.0 + row * SpiritTerrainTrace.SPACING;
        var span = SpiritTerrainTrace.SPACING;
        var points = new Vertex[4];
        var xOffsets = new int[]{0, span, span, 0};
        var zOffsets = new int[]{0, 0, span, span};
        for (var index = 0; index < 4; index++) {
            var value = values.get(index);
            var base = ceiling ? value.ceiling() : value.height();
            var clearance = value.ceiling() - value.height();
            // Thickness is 22 percent of that vertex's clearance, capped at 3: 10 blocks of
            // clearance give 2.2, so layer 0.86 sits 1.892 above the floor; without usable
            // clearance it is the full 3.
            var thickness = Double.isFinite(clearance) && clearance > 0.5
                    ? Math.min(3.0, clearance * 0.22)
                    : 3.0;
            points[index] = new Vertex(
                    minX + xOffsets[index],
                    base + (ceiling ? -1 : 1) * level * thickness,
                    minZ + zOffsets[index]);
        }
        return new Quad(
                points[0],
                points[1],
                points[2],
                points[3],
                (float) level,
                ceiling ? -1.0F : 1.0F,
                opacity);
    }
}

/*
 * update keeps a flat array of world-space vertices for every cloud stroke, plus a fixed backdrop
 * sphere. The constructor precomputes the backdrop nodes and then calls update. update turns the
 * camera into the cloud field's rotated frame and finds its column and lane on each layer. If any
 * layer's cell changed, refresh rebuilds the 3-by-5 neighbourhood of tiles, reusing cached ones.
 * Then every stroke's nodes and visibility are recomputed. Accessors index strokes and nodes:
 * stroke / 3 selects the tile, stroke % 3 the brush, and node = stroke * NODES + segment * (ACROSS
 * + 1) + side.
 */
package com.cyrivan.game.spirit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Layered cloud brush strokes in camera-relative cells at fixed altitudes, plus a spherical backdrop. */
public final class SpiritDreamSky {
  public static final int LAYERS = 3;
  /**
   * 15 cells per layer are 3 columns by 5 lanes, matching the loops in refresh.
   */
  public static final int CELLS_PER_LAYER = 15;
  public static final int BRUSHES_PER_CELL = 3;
  public static final int MAX_CELLS = LAYERS * CELLS_PER_LAYER;
  public static final int STROKES = MAX_CELLS * BRUSHES_PER_CELL;
  public static final int SEGMENTS = 16;
  public static final int ACROSS = 2;
  public static final int SKY_COLUMNS = 64;
  public static final int SKY_ROWS = 32;
  public static final int SKY_NODES = (SKY_ROWS + 1) * (SKY_COLUMNS + 1);
  public static final int NODES = (SEGMENTS + 1) * (ACROSS + 1);
  /**
   * 135 strokes * 16 * 2 * 2 + 64 * 32 * 2 = 8,640 + 4,096 = 12,736 triangles.
   */
  public static final int TRIANGLES = STROKES * SEGMENTS * ACROSS * 2 + SKY_COLUMNS * SKY_ROWS * 2;

  private static final double[] SCALES = {192.0D, 640.0D, 2_048.0D};
  private static final double[] HEIGHTS = {256.0D, 640.0D, 1_536.0D};
  private static final double[] WEIGHTS = {0.9D, 0.55D, 0.32D};

  private record Cell(int layer, int column, int lane) {}

  public record CloudId(int layer, int column, int lane, int brush) {}

  /**
   * Per-cell brush parameters, drawn from a RandomSource seeded with the cell's identity so that
   * revisiting a cell reproduces the same strokes.
   */
  private static final class Tile {
    final Cell cell;
    final double[] width = new double[BRUSHES_PER_CELL];
    final double[] offset = new double[BRUSHES_PER_CELL];
    final double[] start = new double[BRUSHES_PER_CELL];
    final double[] span = new double[BRUSHES_PER_CELL];
    final float[] pigment = new float[BRUSHES_PER_CELL];
    final int[] brushSeed = new int[BRUSHES_PER_CELL];
    final CloudId[] ids = new CloudId[BRUSHES_PER_CELL];

    Tile(Cell cell, long identity) {
      this.cell = cell;
      RandomSource random = RandomSource.create(identity);
      for (int brush = 0; brush < BRUSHES_PER_CELL; brush++) {
        ids[brush] = new CloudId(cell.layer, cell.column, cell.lane, brush);
        // Brush 0 is the widest at 0.28, brush 1 is 0.17 and brush 2 is 0.09, in cell units of
        // half-width.
        width[brush] = brush == 0 ? 0.28D : brush == 1 ? 0.17D : 0.09D;
        offset[brush] = (random.nextDouble() - 0.5D) * 0.6D;
        // Brushes 0 and 1 start before the column and span 1.2, overrunning it on both ends. Brush
        // 2 starts at 0 to 0.2 and spans 0.7 to 1.0, skipping random draws for the first two.
        // Reordering these calls changes every cloud for a given seed.
        start[brush] = brush < 2 ? -0.10D : random.nextDouble() * 0.20D;
        span[brush] = brush < 2 ? 1.20D : 0.70D + random.nextDouble() * 0.30D;
        pigment[brush] = (float) (0.60D + random.nextDouble() * 0.40D);
        brushSeed[brush] = random.nextInt(4_096);
      }
    }
  }

  private final SpiritDreamField seed;
  private final SpiritCloudField field;
  private final Map<Cell, Tile> cache = new HashMap<>();
  /**
   * Filled by refresh with layer 2 first, so strokes 0 to 44 belong to the highest layer and 90 to
   * 134 to the lowest.
   */
  private final Tile[] tiles = new Tile[MAX_CELLS];
  private final int[] columns = new int[LAYERS];
  private final int[] lanes = new int[LAYERS];
  /**
   * Per layer: [0] the camera's fraction within its column, [1] its offset within its lane, [2]
   * the lane index, [3] the layer's height above the camera in layer units.
   */
  private final double[][] anchors = new double[LAYERS][4];
  private final double[][] phases = new double[LAYERS][4];
  private final double[] backdropX = new double[SKY_NODES];
  private final double[] backdropY = new double[SKY_NODES];
  private final double[] backdropZ = new double[SKY_NODES];
  private final double[] x = new double[STROKES * NODES];
  private final double[] y = new double[STROKES * NODES];
  private final double[] z = new double[STROKES * NODES];
  private final float[] visibility = new float[STROKES * NODES];
  private Vec3 camera;
  private double lastTime = Double.NaN;

  public SpiritDreamSky(SpiritDreamField seed, Vec3 camera, long worldTime) {
    this.seed = seed;
    this.field = new SpiritCloudField(seed);
    // Starting columns at Integer.MIN_VALUE makes the first update see a changed cell and fill
    // tiles. Every stroke accessor depends on tiles being filled.
    Arrays.fill(columns, Integer.MIN_VALUE);
    for (int row = 0; row <= SKY_ROWS; row++) {
      for (int column = 0; column <= SKY_COLUMNS; column++) {
        double azimuth = column * Math.PI * 2.0D / SKY_COLUMNS;
        // Latitude runs from -π/2 to π/2 across the rows, giving a sphere of radius 270 centred on
        // the origin.
        double latitude = (row / (double) SKY_ROWS - 0.5D) * Math.PI;
        int index = row * (SKY_COLUMNS + 1) + column;
        backdropX[index] = 270.0D * Math.cos(latitude) * Math.cos(azimuth);
        backdropY[index] = 270.0D * Math.sin(latitude);
        backdropZ[index] = 270.0D * Math.cos(latitude) * Math.sin(azimuth);
      }
    }
    update(worldTime, camera);
  }

  public double x(int node) { return x[node]; }
  public double y(int node) { return y[node]; }
  public double z(int node) { return z[node]; }
  public float pigment(int stroke) {
    // The brush's own pigment is scaled by its layer weight: 0.8 on layer 2 gives 0.8 * 0.32 =
    // 0.256.
    return tile(stroke).pigment[stroke % BRUSHES_PER_CELL] * (float) WEIGHTS[layer(stroke)];
  }
  public float shade(int stroke) {
    return stroke % BRUSHES_PER_CELL == 0 ? 0.48F
        : stroke % BRUSHES_PER_CELL == 1 ? 0.85F : 1.0F;
  }
  public float elevationFade(int node) { return visibility[node]; }
  public int brushSeed(int stroke) { return tile(stroke).brushSeed[stroke % BRUSHES_PER_CELL]; }
  public CloudId identity(int stroke) {
    return tile(stroke).ids[stroke % BRUSHES_PER_CELL];
  }
  public int layer(int stroke) { return tile(stroke).cell.layer; }
  public int cellCount() { return cache.size(); }
  public Vec3 weather() { return field.weather(); }
  public double anchor(int layer, int component) { return anchors[layer][component]; }
  public double phase(int layer, int component) { return phases[layer][component]; }
  public double height(int layer) { return HEIGHTS[layer]; }
  public static double scale(int layer) { return SCALES[layer]; }
  public double backdropX(int node) { return backdropX[node]; }
  public double backdropY(int node) { return backdropY[node]; }
  public double backdropZ(int node) { return backdropZ[node]; }

  /**
   * Valid only after refresh has run, which the constructor guarantees.
   */
  private Tile tile(int stroke) { return tiles[stroke / BRUSHES_PER_CELL]; }

  /**
   * Smoothstep over elevation 0.18 to 0.50. Elevation is the sine of the angle above the horizon,
   * as passed in from update. 0.34 gives unit 0.5 and a fade of 0.5.
   */
  public static float fadeAtElevation(double elevation) {
    double unit = Math.max(0.0D, Math.min(1.0D, (elevation - 0.18D) / 0.32D));
    return (float) (unit * unit * (3.0D - 2.0D * unit));
  }

  public void update(double worldTime) { update(worldTime, camera); }

  public void update(double worldTime, Vec3 camera) {
    // Skips all work when time and camera are unchanged. lastTime starts as NaN, so the first call
    // always proceeds.
    if (worldTime == lastTime && camera.equals(this.camera)) {
      return;
    }
    this.camera = camera;
    lastTime = worldTime;
    double cos = Math.cos(field.orientation());
    double sin = Math.sin(field.orientation());
    boolean changed = false;
    for (int layer = 0; layer < LAYERS; layer++) {
      double rotatedX = cos * camera.x + sin * camera.z;
      double rotatedZ = -sin * camera.x + cos * camera.z;
      double u = rotatedX / SCALES[layer];
      double v = rotatedZ / SCALES[layer];
      int column = (int) Math.floor(u);
      // Lanes are 1.35 column-units deep. v = 3.0 gives lane floor(2.22) = 2 and an in-lane offset
      // of 3.0 - 2.7 = 0.3.
      int lane = (int) Math.floor(v / 1.35D);
      // Accumulates across layers, so a crossing on any single layer triggers one refresh of all
      // tiles.
      changed |= columns[layer] != column || lanes[layer] != lane;
      columns[layer] = column;
      lanes[layer] = lane;
      anchors[layer][0] = u - column;
      anchors[layer][1] = v - lane * 1.35D;
      anchors[layer][2] = lane;
      anchors[layer][3] = (height(layer) - camera.y) / SCALES[layer];
      phases[layer][0] = SpiritCloudField.wrap(column * 1.25D + field.weather().y * 0.08D);
      phases[layer][1] = SpiritCloudField.wrap(column * 2.30D + field.weather().z * 0.05D);
      // The column wrapped into the 64 backdrop columns: column -1 gives 63.
      phases[layer][2] = Math.floorMod(column, SKY_COLUMNS);
      phases[layer][3] = SpiritCloudField.wrap(column * 0.31D);
    }
    if (changed) {
      refresh();
    }

    for (int stroke = 0; stroke < STROKES; stroke++) {
      Tile tile = tile(stroke);
      Cell cell = tile.cell;
      int layer = cell.layer;
      int brush = stroke % BRUSHES_PER_CELL;
      // Reconstructs the camera's unwrapped u and v in layer units, for the rim distance below.
      double cameraU = columns[layer] + anchors[layer][0];
      double cameraV = lanes[layer] * 1.35D + anchors[layer][1];
      for (int segment = 0; segment <= SEGMENTS; segment++) {
        double t = segment / (double) SEGMENTS;
        // Position along the stroke, in column units, from start to start + span.
        double directionU = cell.column + tile.start[brush] + t * tile.span[brush];
        double centerV = field.center(directionU, cell.lane, layer, worldTime) + tile.offset[brush];
        double slope = field.slope(directionU, cell.lane, layer, worldTime);
        // Unit vector perpendicular to the centre line (-slope, 1). s runs from -width (side 0)
        // through 0 to +width (side 2).
        double normal = 1.0D / Math.sqrt(1.0D + slope * slope);
        for (int side = 0; side <= ACROSS; side++) {
          double s = (side / (double) ACROSS - 0.5D) * tile.width[brush] * 2.0D;
          double positionU = directionU - slope * normal * s;
          double positionV = centerV + normal * s;
          int node = stroke * NODES + segment * (ACROSS + 1) + side;
          // Rotates back out of the field frame and scales cell units to blocks.
          x[node] = (cos * positionU - sin * positionV) * SCALES[layer];
          z[node] = (sin * positionU + cos * positionV) * SCALES[layer];
          // Each brush sits 0.4 blocks above the previous one so overlapping strokes stack rather
          // than coincide.
          y[node] = height(layer) + brush * 0.40D;
          // Chebyshev distance from the camera in column units, with lanes rescaled by 1.35. The
          // smoothstep fades strokes between 0.40 and 0.65: a rim of 0.525 gives edge 0.5, halving
          // visibility.
          double rim = Math.max(
              Math.abs(positionU - cameraU), Math.abs(positionV - cameraV) / 1.35D);
          double edge = Math.max(0.0D, Math.min(1.0D, (rim - 0.40D) / 0.25D));
          edge = edge * edge * (3.0D - 2.0D * edge);
          double dx = x[node] - camera.x;
          double dy = y[node] - camera.y;
          double dz = z[node] - camera.z;
          // Final visibility is elevation fade times (1 - edge) times the field's life value at
          // this point.
          visibility[node] = fadeAtElevation(dy / Math.sqrt(dx * dx + dy * dy + dz * dz))
              * (float) ((1.0D - edge)
                  * field.life(directionU, cell.lane, layer, worldTime));
        }
      }
    }
  }

  private void refresh() {
    // Tiles outside the new neighbourhood are not carried over, so the cache never holds more than
    // 45 cells.
    HashMap<Cell, Tile> retained = new HashMap<>();
    int slot = 0;
    for (int layer = LAYERS - 1; layer >= 0; layer--) {
      for (int lane = -2; lane <= 2; lane++) {
        for (int column = -1; column <= 1; column++) {
          Cell key = new Cell(layer, columns[layer] + column, lanes[layer] + lane);
          Tile tile = cache.get(key);
          if (tile == null) {
            // The cell's seed comes from the field's detail seed, mixed in turn with column, lane
            // and layer. The same cell therefore always gets the same tile.
            long value = mix(seed.detailSeed(Vec3.ZERO, 991L)
                + key.column * 0x9E3779B97F4A7C15L);
            value = mix(value + key.lane * 0xBF58476D1CE4E5B9L);
            tile = new Tile(key, mix(value + key.layer));
          }
          tiles[slot++] = tile;
          retained.put(key, tile);
        }
      }
    }
    cache.clear();
    cache.putAll(retained);
  }

  /**
   * SplitMix64 finalizer: spreads nearby inputs to unrelated 64-bit values.
   */
  private static long mix(long value) {
    value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
    value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
    return value ^ (value >>> 31);
  }
}

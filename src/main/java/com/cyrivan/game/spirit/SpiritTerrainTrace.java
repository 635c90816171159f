/*
 * Builds a renderable trace of one 8-by-8 block terrain patch from a 3-by-3 grid of samples 4
 * blocks apart, optionally with a 9-by-9 cave grid 1 block apart. The Patch constructor places
 * motes once: floor motes from vein dots over usable cells, up to 40 ceiling motes, and, without a
 * cave grid, runs of motes down steep edges between neighbouring samples. Each frame, position
 * interpolates the samples under a mote with a small time-driven wobble, and opacity dims floor
 * motes over water.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;

public final class SpiritTerrainTrace {
    /**
     * Samples fall on local offsets 0, 4 and 8, so a patch's border samples share blocks with its
     * neighbours' border samples.
     */
    public static final int GRID = 3;
    public static final int SPACING = 4;
    public static final int SURFACE_MOTES = 320;
    /**
     * Only cliff motes stop at MAX_MOTES; at most 320 vein and 40 ceiling motes leave room for at
     * least 56 of them.
     */
    public static final int MAX_MOTES = 416;

    public record Sample(
            boolean known,
            double height,
            double ceiling,
            boolean water,
            SpiritTerrainMist.Signal surfaceMist) {
        public static final Sample UNKNOWN = new Sample(false, 0.0, Double.NaN, false);

        public Sample(boolean known, double height, double ceiling, boolean water) {
            this(known, height, ceiling, water, SpiritTerrainMist.Signal.NEUTRAL);
        }

        /**
         * Infinite values are rejected, but a NaN ceiling is allowed and means no ceiling; unknown
         * samples and a null signal always get NEUTRAL mist.
         */
        public Sample {
            if (!Double.isFinite(height) || (!Double.isNaN(ceiling) && !Double.isFinite(ceiling))) {
                throw new IllegalArgumentException("Terrain heights must be finite");
            }
            surfaceMist = known && surfaceMist != null ? surfaceMist : SpiritTerrainMist.Signal.NEUTRAL;
        }

        /**
         * A NaN ceiling never equals the height, so a sample without a ceiling is never closed.
         */
        public boolean closed() {
            return known && ceiling == height;
        }
    }

    public static final class Patch {
        private final int x;
        private final int z;
        private final List<Sample> samples;
        private final List<Mote> motes;
        /**
         * When present, the cave grid replaces the coarse samples for validity and heights, but
         * opacity still reads the coarse ones.
         */
        private final List<Sample> fine;

        public Patch(int x, int z, List<Sample> samples) {
            this(x, z, samples, null);
        }

        public Patch(int x, int z, List<Sample> samples, List<Sample> fine) {
            if (samples.size() != GRID * GRID) throw new IllegalArgumentException("Expected nine terrain samples");
            if (fine != null && fine.size() != 9 * 9) throw new IllegalArgumentException("Expected 81 cave samples");
            this.fine = fine == null ? null : List.copyOf(fine);
            // Stored in blocks: patch 3 starts at block 24, and vein dots are shifted by it into
            // local 0 to 8 coordinates.
            this.x = x * 8;
            this.z = z * 8;
            this.samples = List.copyOf(samples);
            var made = new ArrayList<Mote>();
            // Only cliff motes draw from this generator, so their phases and heights repeat for
            // the same patch and samples.
            var seed = SpiritPresence.detailSeed(x, 0, z, 718L);
            var random = new Random(seed);
            var veins = SpiritTerrainVeins.points(x, z);
            for (var vein : veins) {
                var localX = vein.x() - this.x;
                var localZ = vein.z() - this.z;
                if (known(localX, localZ)) {
                    made.add(new Mote(localX, localZ, vein.phase(), vein.brightness(), -1, -1, 0.0));
                }
            }
            // Takes up to 40 evenly spaced vein dots: with 320 dots the indices are 0, 8, ...,
            // 312; with none, the bound is zero and no division happens.
            for (var index = 0; index < Math.min(40, veins.size()); index++) {
                var vein = veins.get(index * veins.size() / Math.min(40, veins.size()));
                var localX = vein.x() - this.x;
                var localZ = vein.z() - this.z;
                if (knownCeiling(localX, localZ))
                    made.add(new Mote(localX, localZ, vein.phase(), vein.brightness() * 0.6, -2, -1, 0));
            }
            for (var row = 0; row < GRID; row++)
                for (var column = 0; column < GRID; column++) {
                    var index = row * GRID + column;
                    // Pairing each sample with its right and lower neighbour visits all 12 grid
                    // edges once.
                    if (fine == null && column < GRID - 1) cliff(made, index, index + 1, random);
                    if (fine == null && row < GRID - 1) cliff(made, index, index + GRID, random);
                }
            this.motes = List.copyOf(made);
        }

        private void cliff(List<Mote> made, int first, int second, Random random) {
            var a = samples.get(first);
            var b = samples.get(second);
            // Edges with an unknown end or a drop under 3 blocks get no cliff motes.
            if (!a.known || !b.known || Math.abs(a.height - b.height) < 3.0) return;
            // About three motes per two blocks of drop, at most 12: a 5-block drop gives ceil(7.5)
            // = 8.
            var count = Math.min(12, (int) Math.ceil(Math.abs(a.height - b.height) * 1.5));
            for (var index = 0; index < count && made.size() < MAX_MOTES; index++) {
                // Samples 0 and 1 give u = 2, v = 0, the edge midpoint; fraction places one mote
                // in each equal slice of the drop.
                made.add(new Mote((first % GRID + second % GRID) * SPACING * 0.5, (first / GRID + second / GRID) * SPACING * 0.5, random.nextDouble() * Math.PI * 2.0, 0.75, first, second, (index + random.nextDouble()) / count));
            }
        }

        public List<Mote> motes() {
            return motes;
        }

        public boolean complete() {
            return (fine == null ? samples : fine).stream().allMatch(Sample::known);
        }

        public Sample sample(int index) {
            return samples.get(index);
        }

        public boolean cave() {
            return fine != null;
        }

        public int spacing() {
            return cave() ? 1 : SPACING;
        }

        public Sample sampleAt(int column, int row) {
            // Coarse offsets round down to grid points: column 5, row 8 maps to sample 7.
            return cave() ? fine.get(row * 9 + column) : samples.get(row / SPACING * GRID + column / SPACING);
        }

        List<Sample> corners(double localX, double localZ) {
            var step = spacing();
            // Clamping makes a point at 8 use the last cell, starting at 4 on the coarse grid or 7
            // on the fine one; corners come back as origin, +x, +x+z, +z.
            var column = Math.clamp((int) Math.floor(localX / step), 0, 8 / step - 1) * step;
            var row = Math.clamp((int) Math.floor(localZ / step), 0, 8 / step - 1) * step;
            return List.of(
                    sampleAt(column, row),
                    sampleAt(column + step, row),
                    sampleAt(column + step, row + step),
                    sampleAt(column, row + step));
        }

        public void retainSamples(int eyeY, Map<BlockPos, Sample> target) {
            var step = spacing();
            for (var row = 0; row <= 8; row += step)
                for (var column = 0; column <= 8; column += step) {
                    var sample = sampleAt(column, row);
                    // putIfAbsent keeps whichever patch wrote a shared border point first.
                    if (sample.known()) target.putIfAbsent(new BlockPos(x + column, eyeY, z + row), sample);
                }
        }

        public void position(Mote mote, double tick, Vector3d target) {
            var phase = tick * 0.012 + mote.phase;
            // Cliff motes slide between the two edge heights by fraction and only bob vertically
            // by 0.04.
            if (mote.edgeA >= 0) {
                var a = samples.get(mote.edgeA).height;
                var b = samples.get(mote.edgeB).height;
                target.set(x + mote.u, a + (b - a) * mote.fraction + Math.sin(phase) * 0.04, z + mote.v);
                return;
            }
            // Drift of up to 0.12 blocks is clamped inside the patch, so lookups never leave this
            // grid.
            var localX = Math.max(0.001, Math.min(7.999, mote.u + Math.sin(phase) * 0.12));
            var localZ = Math.max(0.001, Math.min(7.999, mote.v + Math.cos(phase * 0.8) * 0.12));
            // A drifted point over an unusable cell falls back to the rest point, which was
            // checked when the mote was made.
            if (!known(localX, localZ) || mote.edgeA == -2 && !knownCeiling(localX, localZ)) {
                localX = mote.u;
                localZ = mote.v;
            }
            if (mote.edgeA == -2) target.set(x + localX, height(localX, localZ, true) - 0.045, z + localZ);
            else target.set(x + localX, height(localX, localZ) + 0.045, z + localZ);
        }

        /**
         * Floor motes lose 0.85 times the water fraction of the coarse corners: two water corners
         * leave 0.575 of the brightness, four leave 0.15.
         */
        public double opacity(Mote mote) {
            if (mote.edgeA != -1) return mote.brightness;
            var cell = index(mote.u, mote.v);
            var water = 0.0;
            if (samples.get(cell).water) water += 0.25;
            if (samples.get(cell + 1).water) water += 0.25;
            if (samples.get(cell + GRID).water) water += 0.25;
            if (samples.get(cell + GRID + 1).water) water += 0.25;
            return mote.brightness * (1.0 - water * 0.85);
        }

        private int index(double localX, double localZ) {
            // Both axes clamp to 1 so cell + GRID + 1 stays within the nine samples: local (5, 2)
            // gives 1, local (8, 8) gives 4.
            return Math.min(GRID - 2, (int) (localZ / SPACING)) * GRID + Math.min(GRID - 2, (int) (localX / SPACING));
        }

        private boolean known(double localX, double localZ) {
            if (cave()) return SpiritTerrainLandforms.usable(corners(localX, localZ), false);
            var cell = index(localX, localZ);
            return samples.get(cell).known
                    && samples.get(cell + 1).known
                    && samples.get(cell + GRID).known
                    && samples.get(cell + GRID + 1).known;
        }

        private double height(double localX, double localZ) {
            return height(localX, localZ, false);
        }

        private boolean knownCeiling(double localX, double localZ) {
            if (cave()) return SpiritTerrainLandforms.usable(corners(localX, localZ), true);
            var cell = index(localX, localZ);
            return known(localX, localZ)
                    && Double.isFinite(samples.get(cell).ceiling)
                    && Double.isFinite(samples.get(cell + 1).ceiling)
                    && Double.isFinite(samples.get(cell + GRID).ceiling)
                    && Double.isFinite(samples.get(cell + GRID + 1).ceiling);
        }

        private double height(double localX, double localZ, boolean ceiling) {
            if (cave()) {
                var values = corners(localX, localZ);
                // Offset within the 1-block cell, using the same clamp as corners; smoothstep 3t²
                // - 2t³ then turns 0.25 into 0.15625 so heights ease between cells.
                var sampleX = localX - Math.min(8 - spacing(), Math.floor(localX));
                var sampleZ = localZ - Math.min(8 - spacing(), Math.floor(localZ));
                sampleX = sampleX * sampleX * (3 - 2 * sampleX);
                sampleZ = sampleZ * sampleZ * (3 - 2 * sampleZ);
                var p00 = ceiling ? values.get(0).ceiling : values.get(0).height;
                var p10 = ceiling ? values.get(1).ceiling : values.get(1).height;
                var p11 = ceiling ? values.get(2).ceiling : values.get(2).height;
                var p01 = ceiling ? values.get(3).ceiling : values.get(3).height;
                return (p00 + (p10 - p00) * sampleX) * (1 - sampleZ) + (p01 + (p11 - p01) * sampleX) * sampleZ;
            }
            var cell = index(localX, localZ);
            // Coarse cells use plain linear weights: localX 6 in cell column 1 gives 6 / 4 - 1 =
            // 0.5.
            var column = localX / SPACING - cell % GRID;
            var row = localZ / SPACING - cell / GRID;
            var a00 = ceiling ? samples.get(cell).ceiling : samples.get(cell).height;
            var a10 = ceiling ? samples.get(cell + 1).ceiling : samples.get(cell + 1).height;
            var a01 = ceiling ? samples.get(cell + GRID).ceiling : samples.get(cell + GRID).height;
            var a11 = ceiling ? samples.get(cell + GRID + 1).ceiling : samples.get(cell + GRID + 1).height;
            return (a00 + (a10 - a00) * column) * (1 - row) + (a01 + (a11 - a01) * column) * row;
        }
    }

    /**
     * u and v are patch-local; edgeA is -1 for floor, -2 for ceiling, otherwise the cliff's first
     * sample, with edgeB the second and fraction the height between them.
     */
    public record Mote(double u, double v, double phase, double brightness, int edgeA, int edgeB, double fraction) {}

    private SpiritTerrainTrace() {
    }
}

/*
 * Derives smooth, repeatable noise from a seed and turns it into per-location shape parameters.
 * value() layers three ImprovedNoise generators into one warped signal. shape() samples value() at
 * several offsets and frequencies to build a Shape record. seed() and detailSeed() mix a dimension
 * name or a position into that seed.
 */
package com.cyrivan.game.spirit;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.phys.Vec3;

/// Deterministically varies local dream-shape parameters.
public final class SpiritDreamField {
    public record Shape(double density, double size, double height, double hollow, double fold,
                        double twist, double yaw, double tilt, double phase) {}
    private final ImprovedNoise broad;
    private final ImprovedNoise warp;
    private final ImprovedNoise detail;
    private final long seed;

    public SpiritDreamField(final long obfuscatedRevisionSeed) {
        seed = obfuscatedRevisionSeed;
        final var random = RandomSource.create(obfuscatedRevisionSeed);
        // All three generators draw from one RandomSource in sequence, so reordering these lines
        // changes every output for the same seed.
        broad = new ImprovedNoise(random);
        warp = new ImprovedNoise(random);
        detail = new ImprovedNoise(random);
    }

    public long detailSeed(final Vec3 position, final long leafRevision) {
        // Position is floored to block coordinates, so every point within one block and one
        // revision gets the same detail seed.
        return seed ^ SpiritPresence.detailSeed((int) Math.floor(position.x),
                (int) Math.floor(position.y), (int) Math.floor(position.z), leafRevision);
    }

    /// Mixes the dimension name into the seed (FNV-1a style) so each dimension gets its own field.
    public static long seed(final long obfuscatedRevisionSeed, final String dimension) {
        long result = 0xCBF29CE484222325L;
        for (int i = 0; i < dimension.length(); i++) {
            result = (result ^ dimension.charAt(i)) * 0x100000001B3L;
        }
        return obfuscatedRevisionSeed ^ result;
    }

    /**
     * The octave weights 0.68, 0.23 and 0.09 sum to 1, keeping the result on the scale of a single
     * noise call.
     */
    public double value(final Vec3 position, final double frequency) {
        final double x = position.x * frequency, y = position.y * frequency, z = position.z * frequency;
        // Folding noise warps the broad octave while the higher detail octaves break up flat areas.
        final double fold = warp.noise(x * 0.7, y * 0.7, z * 0.7) * 1.7;
        return broad.noise(x + fold, y, z - fold) * 0.68
                + detail.noise(x * 2.03, y * 2.03, z * 2.03) * 0.23
                + warp.noise(x * 4.07, y * 4.07, z * 4.07) * 0.09;
    }

    public Shape shape(final Vec3 position) {
        final double density = value(position, 0.013);
        // The fixed offsets make each parameter read a different part of the field, so size,
        // height and phase do not move in lockstep.
        final double scale = value(position.add(137, 31, -79), 0.071);
        final double ridge = value(position.add(-51, 113, 29), 0.029);
        // Height never drops below 2.5 because the ridge enters through its absolute value.
        return new Shape(density * 0.55 + scale * 0.45, 3.4 + density * 2.5 + scale,
                2.5 + Math.abs(ridge) * 6.0, scale + ridge * 0.5, 0.3 + Math.abs(scale) * 2.0,
                ridge * 3.5, value(position.add(31, 0, 71), 0.023) * Math.PI * 4.0,
                value(position.add(0, 97, 0), 0.031) * 1.1,
                scale * 17.0 + density * 11.0);
    }
}

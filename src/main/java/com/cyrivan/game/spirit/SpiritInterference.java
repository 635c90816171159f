/*
 * Defines a seeded density field that moves with time, made of interfering wave crests inside a
 * soft ellipsoidal envelope. The constructor draws a Genome once from the seed. phase and balance
 * turn a tick count into wave timing, and density combines that timing with a position to give a
 * non-negative value. reduce and smooth keep phase angles small and give a clamped blend.
 */
package com.cyrivan.game.spirit;

import java.util.Random;

/** Seeded interference field whose wave phase advances with time. */
public final class SpiritInterference {
    public record Genome(double first, double second, double third, double phase, double speed,
                         double sourceU, double sourceV, double otherU, double otherV) {}

    private final Genome genome;

    public SpiritInterference(long seed) {
        // Nine draws happen in a fixed order, so reordering them changes every genome for existing
        // seeds; first falls in 18 to 24, second in 20 to 26, third in 11 to 15 and speed in 0.8
        // to 1.2.
        Random draw = new Random(seed ^ 0x5eac71L);
        double firstWave = 18.0 + draw.nextDouble() * 6.0;
        double secondWave = 20.0 + draw.nextDouble() * 6.0;
        double height = 11.0 + draw.nextDouble() * 4.0;
        double phase = draw.nextDouble() * Math.PI * 2.0;
        double speed = 0.8 + draw.nextDouble() * 0.4;
        double sourceU = draw.nextDouble() * Math.PI * 2.0;
        double sourceV = draw.nextDouble() * Math.PI * 2.0;
        this.genome = new Genome(
            firstWave,
            secondWave,
            height,
            phase,
            speed,
            sourceU,
            sourceV,
            (sourceU + 1.7 + draw.nextDouble() * 0.8) % (Math.PI * 2.0),
            (sourceV + 2.0 + draw.nextDouble() * 0.6) % (Math.PI * 2.0)
        );
    }

    public Genome genome() {
        return genome;
    }

    public double phase(double ticks) {
        // For example, speed 1.0 over 400 ticks adds 10 radians to the starting phase.
        return ticks * 0.025 * genome.speed + genome.phase;
    }

    public double balance(double ticks) {
        return SpiritEquationBalance.value(ticks, genome.phase, genome.speed);
    }

    public double density(double x, double y, double z, double ticks) {
        double phase = phase(ticks);
        // IEEEremainder maps each phase into [-π, π], so cosine arguments stay small as ticks
        // grow; the factors 0.91 and 0.63 make the three waves drift at different rates.
        double phaseX = reduce(phase);
        double phaseZ = reduce(phase * 0.91);
        double phaseY = reduce(phase * 0.63);
        double balance = balance(ticks);
        double warp = 0.32 * Math.sin(x * 1.8 + z * 1.3 + phaseY);
        double cosU = Math.cos(genome.sourceU);
        double sinU = Math.sin(genome.sourceU);
        // Rotates the pair (x, warp) by the angle sourceU.
        double warpedX = x * cosU + warp * sinU;
        double warpedZ = -x * sinU + warp * cosU;
        double radius = Math.sqrt(x * x * 0.85 * 0.85 + y * y * 1.15 * 1.15 + z * z * 0.95 * 0.95);
        // The radius scales each axis differently, so the envelope is ellipsoidal: it is 1 inside
        // radius 0.68, 0 beyond 1.04, and 0.5 at 0.86.
        double envelope = 1.0 - smooth(0.68, 1.04, radius);
        double waveA = (z * 0.75 + warpedX * 0.50 + 0.20 * Math.sin(y * 2.6 - warpedX)) * genome.second * balance * 0.42 - phaseZ;
        double waveB = (y + 0.3 * Math.sin(warpedX * 2.1 + z * 1.2) + warpedZ * 0.3) * genome.first * balance * 0.48 - phaseX;
        double waveC = (y + 0.32 * Math.sin(warpedX * 2.4 + z)) * genome.third * balance * 0.45 + phaseY;
        // The weights sum to 2.65, so this stays within [-1, 1].
        double boundedInterference = (Math.cos(waveA) + Math.cos(waveB) + 0.65 * Math.cos(waveC)) / 2.65;
        // The 18th power leaves narrow peaks: the value is 1 at a crest and 0.5^18, about 3.8e-6,
        // where the cosine is 0.
        double crestA = Math.pow(0.5 + 0.5 * Math.cos(waveA), 18.0);
        double crestB = Math.pow(0.5 + 0.5 * Math.cos(waveB), 18.0);
        double interference = crestA + crestB;
        // The result lies between 0 and 2: the crests sum to at most 2, the blend factor spans
        // 0.25 to 1 and the envelope spans 0 to 1.
        return interference * (0.25 + 0.75 * smooth(-0.15, 0.8, boundedInterference)) * envelope;
    }

    private static double reduce(double value) {
        double tau = Math.PI * 2.0;
        return Math.IEEEremainder(value, tau);
    }

    /**
     * This is a clamped smoothstep, and lower must differ from upper; the midpoint t = 0.5 gives
     * 0.5.
     */
    private static double smooth(double lower, double upper, double value) {
        double t = Math.max(0.0, Math.min(1.0, (value - lower) / (upper - lower)));
        return t * t * (3.0 - 2.0 * t);
    }
}

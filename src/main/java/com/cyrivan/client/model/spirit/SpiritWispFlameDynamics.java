package com.cyrivan.client.model.spirit;

/**
 * Pure flame-lick math for the spirit wisp.
 */
public final class SpiritWispFlameDynamics {
    /**
     * The licks are spread 360 / MAX_LICKS degrees apart around the body.
     */
    public static final int MAX_LICKS = 3;
    public static final int MAX_DETAILED_WISPS = 8;
    public static final double DETAIL_DISTANCE = 18.0;

    private SpiritWispFlameDynamics() {}

    public record Lick(float x, float y, float z, float width, float height,
                       float bend, float alpha) {}

    /**
     * Shape of one flame lick at the given time; each lick runs through a looping phase,
     * offset by its index and spread evenly around the body.
     */
    public static Lick lick(double ticks, int index) {
        double phase = ticks * 0.017 + index * 0.37;
        // Keeps the fractional part in 0..1, even for negative ticks. One loop lasts about 59
        // ticks.
        phase -= Math.floor(phase);
        // This is 0 at both ends of the loop and 1 at mid-phase, so each lick grows and fades once
        // per loop.
        double center = Math.pow(Math.sin(phase * Math.PI), 2.0);
        double heading = index * Math.PI * 2.0 / MAX_LICKS
                + 0.3 * Math.sin(ticks * 0.07);
        double height = 0.35 + 0.30 * center;
        return new Lick(
                (float) (Math.cos(heading) * 0.04 * center),
                (float) (-0.19 * (1.0 - height) + 0.215 * center),
                (float) (Math.sin(heading) * 0.035 * center),
                (float) (0.12 + 0.45 * center),
                (float) height,
                (float) (Math.cos(heading) * 0.22 * center),
                (float) (0.9 * center));
    }

    /**
     * Encodes ticks as fixed point with 7 fractional bits, clamped to 30 bits; non-finite input gives zero.
     */
    public static int timeBits(double ticks) {
        if (!Double.isFinite(ticks)) return 0;
        // Example: 10.5 ticks gives 1344. The cap is reached at about 8.39 million ticks, and
        // negative ticks give 0.
        return Math.clamp(Math.round(ticks * 128.0), 0, (1 << 30) - 1);
    }

    /** Quantizes z in [-0.5, 1.5] to steps of 1/16000. */
    public static int zBits(double z) {
        // Example: -0.5 maps to 0 and 1.5 maps to 32000. Values outside that range are clamped.
        return Math.clamp(Math.round((z + 0.5) * 16_000.0), 0, 32_000);
    }
}

package com.cyrivan.game.spirit;

/** Stateless motion curves for decorative spirit motes. */
public final class SpiritMoteMotion {
    private SpiritMoteMotion() {}

    /** Wrapped cycle progress with a slight sinusoidal drift. */
    public static double progress(double cycles) {
        double u = cycles - Math.floor(cycles);
        // The drift is zero at both ends of a cycle and its slope never cancels the ramp, so
        // progress stays continuous and increasing.
        return u + 0.04 * Math.sin(u * Math.PI * 2.0);
    }

    public static double envelope(double u) {
        // sin² is 0 at both ends and peaks at 1 when u is 0.5.
        double value = Math.sin(Math.PI * Math.clamp(u, 0.0, 1.0));
        return value * value;
    }

    public static double pulse(double ticks, int seed) {
        // Ranges 0.72 to 1.0. The remainder keeps the sine argument small for large tick counts,
        // and the seed offsets each mote's phase.
        return 0.86 + 0.14 * Math.sin(Math.IEEEremainder(
                ticks * 0.009 + seed * 0.618_033_988_75, Math.PI * 2.0));
    }
}

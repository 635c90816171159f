package com.cyrivan.game.spirit;

/**
 * The shared beat of the wraith. The curl, sway and lift are all functions of one clock built from
 * the animation ticks and a phase, so they repeat seamlessly every {@link #PERIOD} ticks.
 */
public final class SpiritWraithFrondStroke {
    public static final double PERIOD = 144.0;
    private static final double ROLL_START = 8.0;
    private static final double ROLL_TRAVEL = 46.0;
    private static final double LIFT_START = 43.88;
    private static final double LIFT_DURATION = 26.0;

    private SpiritWraithFrondStroke() {
    }

    /**
     * Normalised opening and closing of the veil, in the range -0.45 to +0.45: a quick rise over
     * {@code LIFT_DURATION} ticks followed by a slow fall over the rest of the period.
     */
    public static double lift(double animationTicks, double framePhase) {
        double beat = clock(animationTicks, framePhase) - LIFT_START;
        // clock is below PERIOD, so one wrap is enough.
        if (beat < 0.0) beat += PERIOD;
        double open = beat < LIFT_DURATION
                ? smooth(beat / LIFT_DURATION)
                : 1.0 - smooth((beat - LIFT_DURATION) / (PERIOD - LIFT_DURATION));
        return 0.90 * (open - 0.5);
    }

    // A curl that rolls from the root to the tip: it rises, then eases back out, later for points
    // further along. The amplitude grows along the frond and fades in over the first part.
    static double curl(double animationTicks, double framePhase, double along) {
        // Starts shift 46 ticks from root to tip. The 66-tick wave runs at the tip from clock 54
        // to 120, never crossing the wrap at 144.
        double beat = clock(animationTicks, framePhase) - ROLL_START - along * ROLL_TRAVEL;
        double wave = beat < 0.0 || beat >= 66.0 ? 0.0
                : beat < 20.0 ? smooth(beat / 20.0)
                : 1.0 - smooth((beat - 20.0) / 46.0);
        // Zero at the base and full from along 0.16 on, so the root never curls.
        double distal = smooth(Math.min(1.0, Math.max(0.0, along / 0.16)));
        return -(0.40 + 0.65 * along) * distal * wave;
    }

    /** Sway phase in radians, wrapped once per {@link #PERIOD}. */
    public static double cycle(double animationTicks, double framePhase) {
        return clock(animationTicks, framePhase) * Math.PI * 2.0 / PERIOD;
    }

    private static double clock(double animationTicks, double framePhase) {
        // framePhase is in radians, so π shifts the clock by 72 ticks. floor keeps negative times
        // in [0, 144) too.
        double time = animationTicks + framePhase * PERIOD / (Math.PI * 2.0);
        return time - Math.floor(time / PERIOD) * PERIOD;
    }

    private static double smooth(double value) {
        // Quintic smootherstep: 0 at 0 and 1 at 1, with zero first and second derivatives at both
        // ends, so stages join without jumps.
        return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
    }
}

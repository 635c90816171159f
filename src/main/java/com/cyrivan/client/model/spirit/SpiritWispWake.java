/*
 * Keeps a short trail of positions, oldest first, fed by one tick call per game tick and read
 * through an unmodifiable live view. Samples are pushed no more often than every second tick,
 * capped at six and expired after twelve ticks, while alpha maps a sample's age to its fade.
 */
package com.cyrivan.client.model.spirit;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;

import net.minecraft.world.phys.Vec3;

/** Recent world-space positions for the motion trail. */
public final class SpiritWispWake {
    public static final int MAX_SAMPLES = 6;
    public static final int LIFETIME = 12;
    public record Sample(Vec3 position, int tick) {}

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private final Collection<Sample> view = Collections.unmodifiableCollection(samples);
    private Vec3 previous;
    private int lastTick = Integer.MIN_VALUE;

    public Collection<Sample> samples() { return view; }
    public void clear() { samples.clear(); previous = null; lastTick = Integer.MIN_VALUE; }

    public void tick(Vec3 position, int tick, boolean emitting) {
        // Time running backwards or a jump of more than one block since the last call drops the
        // whole trail.
        if (tick < lastTick || previous != null && previous.distanceToSqr(position) > 1.0) clear();
        while (!samples.isEmpty() && tick - samples.getFirst().tick >= LIFETIME) samples.removeFirst();
        // A sample needs 2 ticks since the last one and a move over 0.02 blocks (4e-4 squared); it
        // stores the previous call's position stamped with the current tick.
        if (emitting && previous != null && tick - lastTick >= 2 && previous.distanceToSqr(position) > 4.0e-4) {
            if (samples.size() == MAX_SAMPLES) samples.removeFirst();
            samples.addLast(new Sample(previous, tick));
            lastTick = tick;
        }
        previous = position;
        // After a clear the first call starts the interval, so the earliest sample comes 2 ticks
        // later.
        if (lastTick == Integer.MIN_VALUE) lastTick = tick;
    }

    /** Quadratic fade over the sample lifetime. */
    public static double alpha(double age) {
        if (!Double.isFinite(age) || age < 0.0 || age >= LIFETIME) return 0.0;
        // 24·(1 − age/12)²: age 0 gives 24, age 6 gives 6, age 11 about 0.17.
        double remaining = 1.0 - age / LIFETIME;
        return 24.0 * remaining * remaining;
    }
}

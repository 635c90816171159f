/*
 * Derives a fixed weather vector from three samples of the dream field, then feeds it into sine
 * formulas for cloud lane centres, their slopes and a life factor. Every result is deterministic
 * for the same field, lane, layer, position and ticks.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/** Deterministic cloud lanes shaped by a dream field's weather. */
public final class SpiritCloudField {
    public static final double SPACING = 1.35D;

    private final Vec3 weather;

    public SpiritCloudField(SpiritDreamField seed) {
        // Each component samples the field at its own offset and scale, multiplied by 80.
        weather = new Vec3(
                seed.value(Vec3.ZERO, 0.003D) * 80.0D,
                seed.value(new Vec3(113.0D, 71.0D, 0.0D), 0.004D) * 80.0D,
                seed.value(new Vec3(0.0D, 43.0D, -97.0D), 0.003D) * 80.0D);
    }

    public Vec3 weather() {
        return weather;
    }

    public double orientation() {
        return weather.x * 0.12D;
    }

    public double lanePhase(int lane, int layer) {
        // Layers shift the lane index by 31 modulo 97, so phases repeat every 97 lanes and lie in
        // [0, 16.608].
        return Math.floorMod(lane + layer * 31, 97) * 0.173D;
    }

    public double center(double u, int lane, int layer, double ticks) {
        double p = lanePhase(lane, layer);
        double t = ticks * 0.0005D;
        double amplitude = 0.38D + 0.12D * Math.sin(p * 1.7D + weather.x);
        return lane * SPACING
                + amplitude * Math.sin(u * 1.25D + weather.y * 0.08D + t * 0.10D + p)
                + 0.18D * Math.sin(u * 2.30D + weather.z * 0.05D - t * 0.04D + p * 0.7D);
    }

    /**
     * The derivative of `center` in u: 1.25 comes from the first wave, and 0.414 is 0.18 times
     * 2.30. Both must change together with `center`.
     */
    public double slope(double u, int lane, int layer, double ticks) {
        double p = lanePhase(lane, layer);
        double t = ticks * 0.0005D;
        double amplitude = 0.38D + 0.12D * Math.sin(p * 1.7D + weather.x);
        return amplitude * 1.25D * Math.cos(u * 1.25D + weather.y * 0.08D + t * 0.10D + p)
                + 0.414D * Math.cos(u * 2.30D + weather.z * 0.05D - t * 0.04D + p * 0.7D);
    }

    public double life(double u, int lane, int layer, double ticks) {
        // Ranges from 0.44 to 1.0.
        return 0.72D + 0.28D * Math.sin(u * 0.31D + lanePhase(lane, layer) + ticks * 0.0005D * 0.18D);
    }

    public static double wrap(double phase) {
        // Maps any phase into [0, 2π). For example, -1 becomes 2π - 1.
        return phase - Math.floor(phase / (Math.PI * 2.0D)) * Math.PI * 2.0D;
    }
}

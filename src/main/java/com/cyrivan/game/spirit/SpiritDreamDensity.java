package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;

import net.minecraft.world.phys.Vec3;

/// Bounded volumetric density derived from [SpiritDreamField].
public final class SpiritDreamDensity {
    private final SpiritDreamField field;
    private final Vec3 center;
    private final double size;
    private final double height;
    private final double depth;
    private final double porosity;
    private final double branching;
    private final double fx;
    private final double fy;
    private final double fz;
    private final double phase;
    private final double twist;
    private final double tilt;
    private final double yaw;

    /**
     * All shape parameters are fixed here from the field at the center. Sampling only reuses them.
     */
    public SpiritDreamDensity(final SpiritDreamField field, final Vec3 center, final GodType faith) {
        this.field = field;
        this.center = center;
        final var shape = field.shape(center);
        // The horizontal size is never below 2.5.
        size = Math.max(2.0, shape.size()) * 1.25;
        height = shape.height() * (faith == GodType.FIRE ? 1.65
                : faith == GodType.UNDEATH ? 1.45
                : faith == GodType.WATER ? 0.55
                : faith == GodType.FUNGAL ? 0.70
                : faith == GodType.LIFE ? 1.30 : 1.0);
        depth = size * (0.70 + Math.abs(Math.sin(shape.phase())) * 0.70);
        // Porosity stays within 0.06 to 0.88, so neither the island volume nor the skeleton is
        // ever dropped entirely.
        porosity = clamp(0.40 + shape.hollow() * 1.4
                + (faith == GodType.END ? 0.20 : faith == GodType.WIND ? 0.12 : 0.0), 0.06, 0.88);
        branching = (0.5 + 0.5 * Math.sin(shape.phase() * 0.70))
                * (faith == GodType.PLANT ? 0.80 : 0.55);
        fx = Math.PI * (1.0 + 0.30 * Math.sin(shape.phase()));
        fy = Math.PI * (1.10 + 0.40 * Math.cos(shape.phase() * 0.70));
        fz = Math.PI * (1.00 + 0.30 * Math.cos(shape.phase() * 1.30));
        phase = shape.phase();
        twist = shape.twist() * (faith == GodType.END ? 1.8 : 1.0);
        tilt = shape.tilt();
        yaw = shape.yaw();
    }

    /// Positive values are dream material. Coordinates and the result are dimensionless: convert
    /// with [#place(Vec3)] to get world positions.
    public double sample(final Vec3 point) {
        // Scales per axis to world space without rotation, only to read the noise fields.
        final var world = center.add(point.x * size, point.y * height, point.z * depth);
        // Low-frequency fields twist and bend the surface and add vertical relief.
        final double warpX = field.value(world, 0.160) * 0.24;
        // The offset samples an unrelated part of the field, so the vertical relief does not
        // follow the X warp.
        final double warpY = field.value(world.add(17.0, 93.0, -31.0), 0.290);
        final double sinT = Math.sin(point.y * twist + warpX * 2.0);
        final double cosT = Math.cos(point.y * twist + warpX * 2.0);
        // Rotates around Y by an angle that grows with height, twisting the shape along its
        // vertical axis.
        final double twistedX = point.x * cosT - point.z * sinT;
        final double twistedZ = point.x * sinT + point.z * cosT;
        final double x = twistedX + warpX;
        final double y = point.y + warpY * 0.12;
        final double z = twistedZ - warpX;
        final double gx = x * fx + phase;
        final double gy = y * fy - phase * 0.30;
        final double gz = z * fz + phase * 0.60;
        // A gyroid membrane, a branch network, and an island volume are blended by the
        // porosity and branching derived from the faith and the random shape.
        final double gyroid = Math.sin(gx) * Math.cos(gy)
                + Math.sin(gy) * Math.cos(gz) + Math.sin(gz) * Math.cos(gx);
        final double branchWave = Math.sin(gx * 0.80 + phase)
                + Math.sin(gz * 0.80 - phase);
        // Positive only in a thin layer around the gyroid's zero surface.
        final double sheet = 0.38 + 0.09 * Math.cos(phase) - Math.abs(gyroid);
        final double branches = 0.36 - Math.sqrt(gyroid * gyroid
                + branchWave * branchWave * 0.45);
        final double skeleton = sheet * (1.0 - branching) + branches * branching;
        // Island-like envelope that narrows towards the bottom and is capped at the top.
        final double upward = 1.0 + Math.max(0.0, -y) * 0.50;
        final double islands = Math.min(0.75 - (x * x + z * z) * upward - y * y * 0.60
                + warpY * 0.18,
                0.38 - y + warpY * 0.18 + Math.sin(gx * 0.70 + gz * 0.80) * 0.08);
        final double densityNoise = islands * (1.0 - porosity) + skeleton * porosity;
        // The unit ellipsoid is only a conservative containment envelope.
        final double containment = 0.87 - point.lengthSqr();
        return Math.min(containment, densityNoise);
    }

    /// Maps a parameter-space point into world space by scaling, rotating and offsetting by the center.
    public Vec3 place(final Vec3 point) {
        return center.add(rotate(new Vec3(point.x * size, point.y * height, point.z * depth)));
    }

    /// Gradients are the inverse-transpose image of surface directions after the anisotropic
    /// parameter-space scale.
    public Vec3 normal(final Vec3 gradient) {
        // Divides instead of multiplying, then applies the same rotation as place. The result is
        // not normalized.
        return rotate(new Vec3(gradient.x / size, gradient.y / height,
                gradient.z / depth));
    }

    private Vec3 rotate(final Vec3 point) {
        // Tilts around the X axis first, then turns around Y by the yaw.
        final double y0 = point.y * Math.cos(tilt) - point.z * Math.sin(tilt);
        final double z0 = point.y * Math.sin(tilt) + point.z * Math.cos(tilt);
        return new Vec3(point.x * Math.cos(yaw) - z0 * Math.sin(yaw), y0,
                point.x * Math.sin(yaw) + z0 * Math.cos(yaw));
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}

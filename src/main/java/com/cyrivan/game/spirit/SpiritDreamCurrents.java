/*
 * Models the drift current inside a dream. The constructor buckets per-faith presence samples into
 * 8-block columns keyed by packed cell coordinates. sample() smoothly interpolates the four
 * surrounding cells to weight each faith's vector field. It then adds a slow ambient sway, pulls
 * from up to eight attractors and the optional great spirit's wake, and clamps the sum to
 * MAX_PUSH. tether() is a separate static step for movement near a spherical boundary.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class SpiritDreamCurrents {
    public static final double MAX_PUSH = 0.035;
    public static final int MAX_ATTRACTORS = 8;
    /**
     * The values are cached once, and every Region array is sized and indexed by enum ordinal, so
     * the two always line up.
     */
    private static final GodType[] FAITHS = GodType.values();
    /**
     * Fallback for any cell with no sample; its strengths are whatever a default SpiritPresence
     * reports.
     */
    private static final Region NEUTRAL = new Region(new SpiritPresence(), 0xD0D0D0);

    private final Vec3 origin;
    /**
     * Keys are cell coordinates packed with BlockPos.asLong at y = 0, and the map is immutable
     * after construction.
     */
    private final Map<Long,Region> regions;
    private final List<Attractor> attractors;
    private SpiritGreatSpirit greatSpirit;

    public void setGreatSpirit(final SpiritGreatSpirit spirit) { this.greatSpirit = spirit; }

    public record Attractor(Vec3 center, double radius, int strength) {}
    public record Flow(Vec3 velocity, int color, GodType faith) {}

    public static final class Region {
        /**
         * Strengths are copied out of the presence once, so sampling never calls back into
         * SpiritPresence.
         */
        private final double[] strengths = new double[FAITHS.length];
        private final int color;

        public Region(final SpiritPresence presence, final int color) {
            for (final var faith : FAITHS) strengths[faith.ordinal()] = presence.strength(faith);
            this.color = color;
        }

        public double strength(final GodType faith) { return strengths[faith.ordinal()]; }
    }

    public SpiritDreamCurrents(final Vec3 origin, final Map<BlockPos,Region> samples,
                               final List<Attractor> attractors) {
        this.origin = origin;
        final var indexed = new HashMap<Long,Region>();
        // floorDiv keeps negative blocks in the correct cell: x = -1 gives cell -1, covering
        // -8..-1. When two samples share a cell, the one visited later replaces the earlier.
        samples.forEach((position, region) -> indexed.put(
                key(Math.floorDiv(position.getX(), 8), Math.floorDiv(position.getZ(), 8)), region));
        regions = Map.copyOf(indexed);
        // Only the first MAX_ATTRACTORS entries, in list order, are kept.
        this.attractors = attractors.stream().limit(MAX_ATTRACTORS).toList();
    }

    public Flow sample(final Vec3 position, final double ticks) {
        // Subtracting 4 puts cell centres on whole numbers. For example, x = 12 gives rx = 1.0,
        // exactly cell 1's centre, and x = 16 gives 1.5, halfway between cells 1 and 2.
        final double rx = (position.x - 4.0) / 8.0, rz = (position.z - 4.0) / 8.0;
        final var x0 = (int) Math.floor(rx); final var z0 = (int) Math.floor(rz);
        // Smoothstep eases the blend so the field has no visible seams at cell centres: a fraction
        // of 0.25 becomes 0.15625.
        final double tx = smooth(rx - x0), tz = smooth(rz - z0);
        final var r00 = region(x0, z0); final var r10 = region(x0+1, z0);
        final var r01 = region(x0, z0+1); final var r11 = region(x0+1, z0+1);
        final double local = position.x - origin.x, vertical = position.y - origin.y, seaward = position.z - origin.z;
        final double t = ticks * 0.0008;
        final var ambient = new Vec3(
                Math.cos(seaward * 0.07 + t) * 0.004,
                Math.sin(local * 0.08 + t) * 0.002,
                Math.sin(local * 0.06 - t) * 0.003);
        // The faiths' vector fields are blended by their local strength first; the
        // combined velocity is limited to MAX_PUSH at the end.
        var church = Vec3.ZERO; double sum = 0, strongest = 0; GodType dominant = null;
        for (final var faith : FAITHS) {
            final int i = faith.ordinal();
            final double s = blend(r00.strengths[i], r10.strengths[i],
                    r01.strengths[i], r11.strengths[i], tx, tz);
            // Zero or negative strengths add nothing to the sum or the choice of dominant faith,
            // so dominant stays null when no faith is present.
            if (s <= 0) continue;
            // The comparison is strict, so on a tie the faith with the lower ordinal stays
            // dominant.
            if (s > strongest) { strongest = s; dominant = faith; }
            sum += s;
            church = church.add(direction(faith, local, vertical, seaward, t, ticks).scale(s * 0.028));
        }
        // Dividing by max(1, sum) averages only crowded spots. A total of 2 halves the blend,
        // while a total of 0.5 is left as is, so weak presence yields a weak current.
        var velocity = ambient.add(church.scale(1.0 / Math.max(1.0, sum)));
        for (final var attractor : attractors) {
            final var to = attractor.center.subtract(position);
            // Influence uses horizontal distance only, but the pull vector keeps its vertical
            // part.
            final double distance = Math.sqrt(to.x * to.x + to.z * to.z);
            final double weight = SpiritPresence.churchInfluence(
                    distance, attractor.radius, attractor.strength) * MAX_PUSH;
            // Dividing by at least 4 gives a unit direction beyond 4 blocks and a linear fade
            // inside. At a length of 2 the pull is weight × 0.5.
            velocity = velocity.add(to.scale(weight / Math.max(4.0, to.length())));
        }
        // Each colour channel is interpolated separately and truncated to an int before repacking.
        final int red = (int) blend((r00.color >> 16)&255, (r10.color >> 16)&255, (r01.color >> 16)&255, (r11.color >> 16)&255, tx, tz);
        final int green = (int) blend((r00.color >> 8)&255, (r10.color >> 8)&255, (r01.color >> 8)&255, (r11.color >> 8)&255, tx, tz);
        final int blue = (int) blend(r00.color&255, r10.color&255, r01.color&255, r11.color&255, tx, tz);
        // The great spirit's wake is added before the final limit.
        if (greatSpirit != null) velocity = velocity.add(greatSpirit.wake(position));
        return new Flow(limit(velocity), red << 16 | green << 8 | blue, dominant);
    }

    private static Vec3 direction(final GodType faith, final double x, final double y,
                                  final double z, final double t, final double ticks) {
        // Returns an unscaled base vector; sample() multiplies it by strength × 0.028. LIFE and
        // FIRE rise, UNDEATH sinks with a -0.9 y, and WATER runs mostly along +x.
        return switch (faith) {
            case LIFE -> new Vec3(0.25 * Math.sin(z * 0.10), 0.55, 0.25 * Math.cos(x * 0.10));
            case END -> new Vec3(-Math.sin(z * 0.10), 0.25 * Math.cos(x * 0.10 + t), Math.sin(x * 0.10));
            case FUNGAL -> new Vec3(Math.sin(x * 0.20) * Math.cos(z * 0.16), 0.2 * Math.sin(y * 0.12),
                    Math.sin(z * 0.20) * Math.cos(x * 0.16))
                    .scale(0.65 + 0.35 * Math.sin(ticks * 0.024));
            case WATER -> new Vec3(0.9 + 0.1 * Math.cos(z * 0.12),
                    0.1 * Math.sin(x * 0.10 + t), 0.35 * Math.sin(z * 0.08 + x * 0.04));
            case WIND -> new Vec3(Math.cos(z * 0.07 + t), 0.25 * Math.sin(y * 0.05 + t) + 0.12,
                    0.5 * Math.sin(x * 0.06 + t));
            case PLANT -> new Vec3(Math.sin(x * 0.19) + Math.sin(z * 0.24),
                    0.4 * Math.cos(x * 0.14) * Math.sin(z * 0.11), Math.cos(z * 0.13 - x * 0.08));
            case FIRE -> new Vec3(-0.4 * Math.sin(z * 0.20 + t), 1.3 + 0.2 * Math.sin(x * 0.1),
                    0.4 * Math.cos(x * 0.20 + t));
            case UNDEATH -> new Vec3(-0.3 * Math.sin(x * 0.16), -0.9, -0.3 * Math.sin(z * 0.16));
        };
    }

    /**
     * Rescales only vectors longer than MAX_PUSH, so (0.05, 0, 0) becomes (0.035, 0, 0) and the
     * zero vector is never normalised.
     */
    public static Vec3 limit(final Vec3 velocity) {
        return velocity.lengthSqr() > MAX_PUSH * MAX_PUSH
                ? velocity.normalize().scale(MAX_PUSH) : velocity;
    }

    /// Near the wall, remove only outward travel. Other motion remains intact, so the
    /// player can slide along the shell.
    public static Vec3 tether(final Vec3 current, final Vec3 fromBody, final double radius) {
        final double distance = fromBody.length();
        // The tether is inactive until within 6 of the radius, and a near-zero offset returns
        // early to avoid dividing by zero.
        if (distance < radius - 6.0 || distance < 1.0E-6) return current;
        final var outward = fromBody.scale(1.0 / distance);
        final double outwardSpeed = current.dot(outward);
        if (outwardSpeed <= 0) return current;
        // The outward damping ramps over 4 blocks. With a radius of 100 and a distance of 96, (96
        // - 94) / 4 = 0.5 smooths to 0.5, removing half the outward speed; full removal starts at
        // radius - 2.
        double weight = smooth(Math.min(1.0, Math.max(0.0, (distance - (radius - 6.0)) / 4.0)));
        return current.subtract(outward.scale(outwardSpeed * weight));
    }

    private Region region(final int x, final int z) {
        return regions.getOrDefault(key(x, z), NEUTRAL);
    }

    private static long key(final int x, final int z) { return BlockPos.asLong(x, 0, z); }
    private static double smooth(final double value) { return value*value*(3.0-2.0*value); }
    private static double blend(final double a, final double b, final double c, final double d,
                                final double x, final double z) {
        // Bilinear blend with a at (0,0), b at (1,0), c at (0,1) and d at (1,1); x = z = 0.5 gives
        // their mean.
        return (a + (b-a)*x) * (1.0-z) + (c + (d-c)*x) * z;
    }
}

/*
 * Pure math for the invitation light: `approach` fades it in as the soul nears, `phase` staggers
 * and drifts each of the 48 motes through `SpiritMoteMotion`, `opacity` fades motes at the path
 * ends and up close, and `point` places a mote on a sideways-curving, lifted arc from soul to
 * blossom.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/** Calm deterministic light whose motes spiral from the soul to the blossom. */
public final class SpiritCallingInvitation {
    public static final int MOTES = 48;

    private SpiritCallingInvitation() {
    }

    public static double approach(double distance) {
        if (!Double.isFinite(distance) || distance < 0.0D) return 0.0D;
        // A smoothstep of t: distance 9 or more gives 0, 3 or less gives 1, and 6 gives t=0.5 and
        // a result of 0.5.
        double t = Math.clamp((9.0D - distance) / 6.0D, 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    public static double phase(int mote, double ticks) {
        return SpiritMoteMotion.progress(
                (mote + 0.25D * Math.sin(mote * 2.3999632297D)) / MOTES + ticks * 0.0019D);
    }

    public static double opacity(double u, double distance) {
        if (!Double.isFinite(u) || !Double.isFinite(distance) || distance < 0.0D) return 0.0D;
        // Zero at u=0 and u=1 and full between 0.125 and 0.875. The distance factor is 0 at 2
        // blocks or less and full from 5.
        return Math.clamp(u * 8.0D, 0.0D, 1.0D) * Math.clamp((1.0D - u) * 8.0D, 0.0D, 1.0D)
                * Math.clamp((distance - 2.0D) / 3.0D, 0.0D, 1.0D);
    }

    public static Vec3 point(Vec3 soul, Vec3 blossom, double u) {
        return point(soul, blossom, u, 0);
    }

    public static Vec3 point(Vec3 soul, Vec3 blossom, double u, int mote) {
        u = Math.clamp(u, 0.0D, 1.0D);
        Vec3 delta = blossom.subtract(soul);
        // Horizontal distance is floored at 1. (-dz, dx)/distance is the horizontal perpendicular
        // along which `curve` pushes the mote sideways.
        double distance = Math.max(1.0D, Math.sqrt(delta.x * delta.x + delta.z * delta.z));
        double turn = u * Math.PI * 2.0D;
        double curl = SpiritMoteMotion.envelope(u) * 0.28D;
        double curve = Math.sin(u * Math.PI) * 0.45D + Math.cos(turn) * curl;
        double scatter = SpiritMoteMotion.envelope(u) * 0.035D * Math.sin(mote * 2.3999632297D);
        return soul.lerp(blossom, u).add(
                -delta.z / distance * curve + scatter,
                0.55D + Math.sin(u * Math.PI) * 0.4D + Math.sin(turn) * curl * 0.7D,
                delta.x / distance * curve + scatter);
    }
}

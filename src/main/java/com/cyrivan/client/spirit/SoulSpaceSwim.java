/*
 * Derives a soul's swim pose between two points from age alone, so equal inputs always give equal
 * poses. pose maps age through an eased 33–83 window into progress along path, and bodyPoint bends
 * model vertices into a tail wave.
 */
package com.cyrivan.client.spirit;

import net.minecraft.world.phys.Vec3;

/// Deterministic swim path and body wave for the soul form.
final class SoulSpaceSwim {
    record Pose(Vec3 center, double yaw, double pitch) {}

    private SoulSpaceSwim() {}

    static Pose pose(Vec3 origin, Vec3 destination, double age) {
        double progress = SoulSpaceGeometry.smooth(33.0, 83.0, age);
        // Every sine offset in path is zero at progress 0 and 1, so snapping to the endpoints here
        // joins the curve without a jump.
        Vec3 center = progress <= 0.0 ? origin : progress >= 1.0 ? destination
                : path(origin, destination, progress);
        Vec3 direction = path(origin, destination, progress + 0.002)
                .subtract(path(origin, destination, progress - 0.002));
        return new Pose(center, Math.atan2(-direction.z, direction.x),
                Math.clamp(Math.atan2(direction.y, Math.hypot(direction.x, direction.z)), -0.72, 0.72));
    }

    private static Vec3 path(Vec3 origin, Vec3 destination, double progress) {
        double phase = progress * Math.PI * 2.0;
        return origin.lerp(destination, progress).add(0.57 * Math.sin(phase),
                0.54 * Math.sin(Math.PI * progress) + 0.16 * Math.sin(phase),
                0.44 * Math.sin(phase) * Math.sin(Math.PI * progress) - 0.4 * Math.sin(Math.PI * progress));
    }

    static Vec3 bodyPoint(double x, double y, double z, double age, double readiness) {
        // tail is 0 for x at or above 0.33 and 1 at x = -0.92; squared, it keeps the front rigid
        // while the rear sways.
        double tail = Math.clamp((0.33 - x) / 1.25, 0.0, 1.0);
        double wave = age * 0.52 - tail * 2.1;
        return new Vec3(x, y + Math.sin(wave * 2.0) * tail * tail * 0.038 * readiness,
                z + Math.sin(wave) * tail * tail * 0.35 * readiness);
    }
}

/*
 * Geometry helpers for placing a clinging leviathan relative to its host. They check that a local
 * offset lies near the host's bounds, rotate offsets between host-local and world space by body
 * yaw, and turn an attachment point plus its outward normal into the leviathan's position.
 */
package com.cyrivan.game.water.form;

import net.minecraft.world.phys.Vec3;

public final class WaterLeviathanClingGeometry {
    private WaterLeviathanClingGeometry() {
    }

    public static boolean finite(Vec3 point) {
        return point != null
                && Double.isFinite(point.x)
                && Double.isFinite(point.y)
                && Double.isFinite(point.z);
    }

    public static boolean validOffset(Vec3 offset, double width, double height) {
        // Accepts offsets up to 0.75 blocks beyond the larger of the host's width and height on X
        // and Z, and from 0.75 below the feet to 0.75 above the head.
        double horizontal = Math.max(width, height) + 0.75;
        return finite(offset)
                && Math.abs(offset.x) <= horizontal
                && Math.abs(offset.z) <= horizontal
                && offset.y >= -0.75
                && offset.y <= height + 0.75;
    }

    public static Vec3 toWorld(Vec3 offset, float bodyYaw) {
        return offset.yRot((float) Math.toRadians(-bodyYaw));
    }

    /**
     * Rotates by +yaw, the inverse of toWorld, so toLocal(toWorld(v, y), y) returns v.
     */
    public static Vec3 toLocal(Vec3 offset, float bodyYaw) {
        return offset.yRot((float) Math.toRadians(bodyYaw));
    }

    public static Frame frame(Vec3 hostPosition, Vec3 offset, Vec3 normal, float bodyYaw) {
        return new Frame(hostPosition.add(toWorld(offset, bodyYaw)), toWorld(normal, bodyYaw).normalize());
    }

    public static Vec3 bodyPosition(Frame frame, double width, double eyeHeight) {
        // Pushes the body out from the surface by 0.6 of its width along the normal and lowers it
        // by eye height, so the eyes sit at the offset point.
        return frame.point().add(frame.normal().scale(width * 0.60)).subtract(0.0, eyeHeight, 0.0);
    }

    public static Vec3 bodyPosition(
            Vec3 targetPosition,
            Vec3 offset,
            float yaw,
            double targetHeight,
            double width,
            double eyeHeight) {
        // Points outward from the host's vertical middle. An offset at the middle has no
        // direction, so it falls back to local -Z.
        Vec3 outward = offset.subtract(0.0, targetHeight * 0.5, 0.0);
        if (outward.lengthSqr() < 1.0E-4) {
            outward = new Vec3(0.0, 0.0, -1.0);
        }
        Vec3 local = offset.add(outward.normalize().scale(width * 0.60));
        return targetPosition.add(toWorld(local, yaw)).subtract(0.0, eyeHeight, 0.0);
    }

    public record Frame(Vec3 point, Vec3 normal) {
    }
}

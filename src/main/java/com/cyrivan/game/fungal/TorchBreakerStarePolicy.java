/*
 * Places the breaker's eye in world space and tests whether a camera is looking toward it.
 */
package com.cyrivan.game.fungal;

import net.minecraft.world.phys.Vec3;

/** Eye placement of the breaker and whether a camera is looking at it. */
public final class TorchBreakerStarePolicy {
    private TorchBreakerStarePolicy() {}

    public static Vec3 eyePosition(Vec3 feetPosition, float bodyYawDegrees, float crouchFraction) {
        TorchBreakerGeometry.Point eye = TorchBreakerGeometry.eye(crouchFraction);
        double yaw = Math.toRadians(180F - bodyYawDegrees);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // The model-space eye offset is turned about the vertical axis by 180 minus the body yaw.
        return feetPosition.add(eye.x() * cos + eye.z() * sin, eye.y(), -eye.x() * sin + eye.z() * cos);
    }

    public static boolean lookingAt(Vec3 cameraPosition, Vec3 lookDirection, Vec3 eyePosition) {
        Vec3 toEye = eyePosition.subtract(cameraPosition);
        // A dot above 0.9 accepts eyes within about 26 degrees of the view axis.
        return toEye.lengthSqr() > 1.0E-8D && lookDirection.normalize().dot(toEye.normalize()) > 0.9D;
    }
}

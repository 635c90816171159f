/*
 * Builds matrices that map clip space back into a mirror's local space, where the mirror center is
 * the origin, lengths are divided by scale and the turn is applied about Y. interior pairs that
 * matrix with the camera eye in the same space. While the eye lies outside the region |x|k + |y|/k
 * + |z| <= 1.55, it reflects both the eye and the matrix across the violated face, for at most 64
 * folds.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Inverse transform and bounded render eye for a first-person mirror interior. */
public final class SpiritMirrorView {
    private SpiritMirrorView() {}

    public static Matrix4f clipToLocal(
            Matrix4f projection, Matrix4f modelView, Matrix4f cameraPose, Vec3 centerRelative,
            double scale, double turn) {
        // Inverting projection times modelView times cameraPose maps clip coordinates into the
        // space that centerRelative is measured in.
        Matrix4f inverse = new Matrix4f(projection).mul(modelView).mul(cameraPose).invert();
        return local(centerRelative, scale, turn).mul(inverse);
    }

    /** @return the camera position in the mirror's local, unit-scaled space. */
    public static Vector3f eye(Vec3 centerRelative, double scale, double turn) {
        return local(centerRelative, scale, turn).transformPosition(new Vector3f());
    }

    public record Interior(Matrix4f clipToLocal, Vector3f eye) {}

    public static Interior interior(
            Matrix4f projection, Matrix4f modelView, Matrix4f cameraPose, Vec3 centerRelative,
            double scale, double turn) {
        return interior(projection, modelView, cameraPose, centerRelative, scale, turn, 1.0);
    }

    public static Interior interior(
            Matrix4f projection, Matrix4f modelView, Matrix4f cameraPose, Vec3 centerRelative,
            double scale, double turn, double balance) {
        // balance must lie in [0.88, 1.12]; NaN and infinities are rejected.
        if (!Double.isFinite(balance) || balance < 0.88 || balance > 1.12) {
            throw new IllegalArgumentException("Mirror balance outside safe range");
        }
        Matrix4f matrix = clipToLocal(projection, modelView, cameraPose, centerRelative, scale, turn);
        Vector3f eye = eye(centerRelative, scale, turn);
        float k = (float) balance;
        float inverseK = 1.0F / k;
        // Fold the eye back across the violated face plane until it lies inside the bounded octahedron.
        for (int fold = 0; fold < 64; fold++) {
            // The face is picked by the eye's signs. Example with k=1 and eye (1,1,0): 2-1.55
            // gives a violation of 0.45 on the face with normal (1,1,1).
            float violation = Math.abs(eye.x) * k + Math.abs(eye.y) * inverseK + Math.abs(eye.z) - 1.55F;
            if (violation <= 1.0e-5F) {
                break;
            }
            float x = eye.x < 0.0F ? -k : k;
            float y = eye.y < 0.0F ? -inverseK : inverseK;
            float z = eye.z < 0.0F ? -1.0F : 1.0F;
            // Reflects across the plane n·p = 1.55, where n is the face normal: p' = p -
            // factor(n·p - 1.55)n. Continuing the example, (1,1,0) goes to (0.7,0.7,-0.3), which
            // still violates by 0.15, and a second fold gives (0.6,0.6,-0.2), inside.
            float factor = 2.0F / (x * x + y * y + z * z);
            Matrix4f reflection = new Matrix4f()
                    .m00(1.0F - factor * x * x)
                    .m11(1.0F - factor * y * y)
                    .m22(1.0F - factor * z * z)
                    .m01(-factor * x * y)
                    .m10(-factor * x * y)
                    .m02(-factor * x * z)
                    .m20(-factor * x * z)
                    .m12(-factor * y * z)
                    .m21(-factor * y * z)
                    .m30(factor * 1.55F * x)
                    .m31(factor * 1.55F * y)
                    .m32(factor * 1.55F * z);
            reflection.transformPosition(eye);
            // Pre-multiplying keeps the clip-to-local matrix mapping into the folded space where
            // eye now lies.
            matrix = reflection.mul(matrix);
        }
        return new Interior(matrix, eye);
    }

    private static Matrix4f local(Vec3 centerRelative, double scale, double turn) {
        if (!Double.isFinite(scale) || scale <= 0.0) {
            throw new IllegalArgumentException("Positive mirror scale required");
        }
        // Applied to a point, this translates by -centerRelative, then scales by 1/scale, then
        // rotates by turn.
        return new Matrix4f().rotateY((float) turn).scale((float) (1.0 / scale))
                .translate((float) -centerRelative.x, (float) -centerRelative.y, (float) -centerRelative.z);
    }
}

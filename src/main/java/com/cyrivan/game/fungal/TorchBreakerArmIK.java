/*
 * Two-bone arm geometry that places an elbow and a wrist. solveTransported turns the rest pose's
 * elbow bend by the rotation from the rest reach axis to the target axis, then passes the result
 * to solve as a pole, and solve places the joints with the law of cosines. surfaceRotation builds
 * orthonormal frames from normal and forward pairs and returns the rotation between them.
 * needsStep reports when a point has drifted too far from its ideal or the body has moved too far.
 */
package com.cyrivan.game.fungal;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TorchBreakerArmIK {
    private TorchBreakerArmIK() {
    }

    public static Quaternionf surfaceRotation(Vector3f fromNormal, Vector3f fromForward, Vector3f normal, Vector3f forward) {
        // Rotation taking the source frame to the destination frame: the target basis times the
        // inverse of the source basis, which for a unit quaternion is its conjugate.
        return surfaceBasis(normal, forward).mul(surfaceBasis(fromNormal, fromForward).conjugate()).normalize();
    }

    private static Quaternionf surfaceBasis(Vector3f normalIn, Vector3f forwardIn) {
        Vector3f normal = new Vector3f(normalIn);
        if (normal.lengthSquared() < 1e-8) {
            normal.set(0f, 1f, 0f);
        }
        normal.normalize();
        // Removes the normal component from forward, so the tangent lies in the surface plane.
        Vector3f tangent = new Vector3f(forwardIn).fma(-forwardIn.dot(normal), normal);
        if (tangent.lengthSquared() < 1e-8) {
            // When forward is parallel to the normal there is no tangent, so a world axis away
            // from the normal is projected instead, using X when the normal is close to vertical.
            tangent.set(Math.abs(normal.y) > 0.9 ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f));
            tangent.fma(-tangent.dot(normal), normal);
        }
        tangent.normalize();
        Vector3f bitangent = new Vector3f(normal).cross(tangent).normalize();
        // Columns tangent, bitangent and normal form a right-handed orthonormal basis, since
        // tangent × (normal × tangent) = normal, so the matrix is a pure rotation.
        return new Quaternionf().setFromNormalized(new Matrix3f()
                .setColumn(0, tangent)
                .setColumn(1, bitangent)
                .setColumn(2, normal));
    }

    public record Pose(Vec3 elbow, Vec3 wrist) {
    }

    /**
     * Carries the rest-pose elbow bend along with the rotation from the rest reach axis to the target axis.
     * Nearly reversed reaches blend toward a rotation that passes through the bend direction.
     */
    public static Pose solveTransported(Vec3 shoulder, Vec3 target, Vec3 restElbow, Vec3 restWrist,
                                        double upper, double lower) {
        Vec3 fromAxis = restWrist.subtract(shoulder).normalize();
        Vec3 toAxis = target.subtract(shoulder).normalize();
        // A zero-length Vec3 normalizes to zero, so a short result flags a degenerate axis, and
        // the plain solve with the rest elbow as pole is used.
        if (fromAxis.lengthSqr() < 1e-3 || toAxis.lengthSqr() < 1e-3) {
            return solve(shoulder, target, restElbow, upper, lower);
        }
        Vec3 bend = restElbow.subtract(shoulder);
        // Keeps only the part of the rest elbow offset that is perpendicular to the rest axis;
        // this is the bend direction to carry.
        bend = bend.subtract(fromAxis.scale(bend.dot(fromAxis)));
        if (bend.lengthSqr() < 1e-8) {
            // A straight rest arm has no bend, so a world axis away from the reach axis supplies
            // one.
            Vec3 seed = Math.abs(fromAxis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            bend = seed.subtract(fromAxis.scale(seed.dot(fromAxis)));
        }
        Quaternionf forward = new Quaternionf().rotationTo((float) fromAxis.x, (float) fromAxis.y, (float) fromAxis.z,
                (float) toAxis.x, (float) toAxis.y, (float) toAxis.z);
        double alignment = fromAxis.dot(toAxis);
        // Near-opposite axes leave rotationTo's choice of axis unstable. The blend argument is 0
        // at alignment -0.8 and 1 at -0.9; for example, -0.85 gives 0.05 / 0.10 = 0.5 before
        // smooth is applied.
        if (alignment < -0.8) {
            Vec3 via = bend.normalize();
            // Two-stage rotation from the rest axis to the bend and then from the bend to the
            // target axis, so its path passes through the bend direction.
            Quaternionf through = new Quaternionf()
                    .rotationTo((float) via.x, (float) via.y, (float) via.z,
                            (float) toAxis.x, (float) toAxis.y, (float) toAxis.z)
                    .mul(new Quaternionf().rotationTo((float) fromAxis.x, (float) fromAxis.y, (float) fromAxis.z,
                            (float) via.x, (float) via.y, (float) via.z));
            forward.slerp(through, TorchBreakerPolicy.smooth((float) ((-0.8 - alignment) / 0.10)));
        }
        Vector3f moved = forward.transform(new Vector3f((float) bend.x, (float) bend.y, (float) bend.z));
        // The rotated bend, offset from the shoulder, becomes the pole that picks the elbow side.
        return solve(shoulder, target, shoulder.add(moved.x, moved.y, moved.z), upper, lower);
    }

    /** Two-bone solve toward a pole; when pole and chain become collinear it falls back to a fixed axis. */
    public static Pose solve(Vec3 shoulder, Vec3 target, Vec3 pole, double upper, double lower) {
        // Floors keep both bone lengths positive, even if they are passed as zero or negative.
        upper = Math.max(1e-3, upper);
        lower = Math.max(1e-3, lower);
        Vec3 toTarget = target.subtract(shoulder);
        // A target at the shoulder has no direction, so the chain points straight down.
        Vec3 axis = toTarget.lengthSqr() > 1e-10 ? toTarget.normalize() : new Vec3(0, -1, 0);
        // Clamps the reach strictly inside (|upper − lower|, upper + lower) so that a triangle
        // exists. For example, with upper 1, lower 1 and a target 5 away, distance becomes 1.9999
        // and the wrist stops short.
        double distance = Math.max(Math.abs(upper - lower) + 1e-4,
                Math.min(upper + lower - 1e-4, toTarget.length()));
        // Law of cosines gives the elbow's projection along the axis. With upper 1, lower 1 and
        // distance 1.2, along = 1.44 / 2.4 = 0.6 and lift = sqrt(1 − 0.36) = 0.8.
        double along = (upper * upper - lower * lower + distance * distance) / (2 * distance);
        double lift = Math.sqrt(Math.max(0, upper * upper - along * along));
        Vec3 polar = pole.subtract(shoulder);
        // Projects the pole onto the plane perpendicular to the reach axis; its direction there
        // decides which side the elbow lifts toward.
        polar = polar.subtract(axis.scale(polar.dot(axis)));
        if (polar.lengthSqr() < 1e-10) {
            Vec3 fallback = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            polar = fallback.subtract(axis.scale(fallback.dot(axis)));
        }
        // The wrist sits at the clamped distance along the axis, which is not necessarily at the
        // target.
        return new Pose(shoulder.add(axis.scale(along)).add(polar.normalize().scale(lift)),
                shoulder.add(axis.scale(distance)));
    }

    public static boolean needsStep(Vec3 current, Vec3 ideal, double limit, Vec3 bodyDelta) {
        // A step is needed when there is no current point, when it is farther than 90% of limit
        // from ideal (0.81 = 0.9²), or when the body moved more than 0.4 (0.16 = 0.4²).
        return current == null || current.distanceToSqr(ideal) > limit * limit * 0.81 || bodyDelta.lengthSqr() > 0.16;
    }
}

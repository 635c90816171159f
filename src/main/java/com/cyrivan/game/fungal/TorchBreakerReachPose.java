package com.cyrivan.game.fungal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Poses a measured breaker reach arm toward a local point and returns the posed arm boxes that
 * {@link TorchBreakerLimbClearance} collides against.
 */
public final class TorchBreakerReachPose {
    private TorchBreakerReachPose() {}

    public record Pose(Vec3 elbow, Vec3 wrist, Quaternionf upper, Quaternionf lower, Quaternionf hand,
            List<Piece> pieces) {}

    /** One posed arm box and the body part it belongs to. */
    public record Piece(
            int part,
            TorchBreakerLimbClearance.Box box) {}

    /**
     * This is the fully extended pose. The list is empty when the arm cannot reach.
     */
    public static List<Piece> solve(TorchBreakerGeometry.ReachArm measured, Vec3 measuredTip, float facing) {
        Pose pose = pose(measured, measuredTip, facing, 1F);
        return pose == null ? List.of() : pose.pieces();
    }

    /** The pose with the highest arc, 0.9 blocks. */
    public static Pose pose(TorchBreakerGeometry.ReachArm measured, Vec3 measuredTip, float facing, float phase) {
        return pose(measured, measuredTip, facing, phase, 0.9F);
    }

    /**
     * Phase is clamped to [0, 1]. arc is how high the wrist swings over its path at mid-reach.
     * Returns null when the tip sits at the shoulder or the solved wrist misses its target.
     */
    public static Pose pose(TorchBreakerGeometry.ReachArm measured, Vec3 measuredTip, float facing, float phase,
            float arc) {
        float phaseFraction = Math.clamp(phase, 0F, 1F);
        Vec3 shoulder = vec(measured.shoulder());
        Vec3 elbow = vec(measured.elbow());
        Vec3 wrist = vec(measured.wrist());
        Vec3 outward = shoulder.subtract(measuredTip).normalize();
        // A normalized non-zero vector has length 1, so this only catches a zero offset.
        if (outward.lengthSqr() < 1.0E-3D) return null;
        // A reference up direction not parallel to the outward axis.
        Vector3f out = vector(outward);
        Vector3f up = Math.abs(out.y) < 0.7 ? new Vector3f(0, 1, 0) : new Vector3f(0, 0, -1);
        Quaternionf wristOrientation = TorchBreakerHandPose.orientation(vector(wrist),
                measured.tips().stream().map(TorchBreakerReachPose::vector).toList(),
                measured.knuckles().stream().map(TorchBreakerReachPose::vector).toList(),
                vector(measured.normal()), out, up);
        // The hand must clear the measured surface, so the wrist target is lifted off it.
        float contactLift = TorchBreakerHandPose.wristLift(vector(wrist),
                measured.handVertices().stream().map(TorchBreakerReachPose::vector).toList(),
                wristOrientation, out);
        // The wrist moves from rest toward a point 0.06 beyond the lifted contact. The sine arc
        // adds height that peaks at arc blocks when phase is 0.5 and is zero at both ends.
        Vec3 modelTarget = wrist.lerp(measuredTip.add(outward.scale(contactLift + 0.06D)), phaseFraction)
                .add(0, Math.sin(phaseFraction * Math.PI) * arc, 0);
        // Slerping from identity eases the hand rotation in, so phase 0 leaves the hand unrotated.
        wristOrientation = new Quaternionf().slerp(wristOrientation, phaseFraction);
        TorchBreakerArmIK.Pose solved = TorchBreakerArmIK.solveTransported(shoulder, modelTarget, elbow, wrist,
                shoulder.distanceTo(elbow), elbow.distanceTo(wrist));
        // 0.0025 is 0.05 squared, so a solve that misses the target by more than 0.05 blocks is
        // rejected.
        if (solved.wrist().distanceToSqr(modelTarget) > 0.0025D) return null;
        Quaternionf upperModel = new Quaternionf().rotationTo(
                vector(elbow.subtract(shoulder)).normalize(),
                vector(solved.elbow().subtract(shoulder)).normalize());
        Quaternionf lowerModel = new Quaternionf().rotationTo(
                vector(wrist.subtract(elbow)).normalize(),
                vector(solved.wrist().subtract(solved.elbow())).normalize());
        Quaternionf handRotation = wristOrientation;

        // Rotate the posed model into the body's yaw.
        Quaternionf worldRotation = new Quaternionf().rotateY((float) Math.toRadians(180.0F - facing));

        List<Piece> pieces = new ArrayList<>();
        for (TorchBreakerGeometry.ReachPiece piece : measured.pieces()) {
            int part = piece.part();
            // Part 0 turns about the shoulder and part 1 about the elbow. Any other value is
            // treated as the hand about the wrist.
            Vec3 joint = part == 0 ? shoulder : part == 1 ? elbow : wrist;
            Vec3 posed = part == 0 ? shoulder : part == 1 ? solved.elbow() : solved.wrist();
            Quaternionf partRotation = part == 0 ? upperModel : part == 1 ? lowerModel : handRotation;
            Vector3f origin = vector(vec(piece.center()).subtract(joint));
            // The order matters: the offset is rotated about its joint in model space and moved to
            // the posed joint, and only then is yaw applied.
            partRotation.transform(origin).add(vector(posed));
            worldRotation.transform(origin);
            Vector3f half = vector(piece.half());
            // The box orientation composes body yaw, then the limb rotation, then the piece's own
            // rotation.
            Quaternionf world = new Quaternionf(worldRotation)
                    .mul(partRotation)
                    .mul(piece.rotation());
            TorchBreakerLimbClearance.Box obb = new TorchBreakerLimbClearance.Box(
                    origin, half, world);
            pieces.add(new Piece(part, obb));
        }
        return new Pose(solved.elbow(), solved.wrist(), upperModel, lowerModel, handRotation,
                List.copyOf(pieces));
    }

    private static Vec3 vec(TorchBreakerGeometry.Point p) {
        return new Vec3(p.x(), p.y(), p.z());
    }

    private static Vector3f vector(TorchBreakerGeometry.Point p) {
        return new Vector3f((float) p.x(), (float) p.y(), (float) p.z());
    }

    private static Vector3f vector(Vec3 p) {
        return new Vector3f((float) p.x, (float) p.y, (float) p.z);
    }
}

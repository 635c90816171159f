/*
 * Decides whether the body can move, turn or change crouch without hitting solid boxes. The bounds
 * of each body part, rotated by yaw, select candidate solids through the supplied lookup, and each
 * of that part's pieces is then tested as an oriented box against those solids. fits covers a
 * straight move, turns and folds sample yaw or crouch and call fits for each sample, and escapes
 * allows a small move out of an existing overlap. A null list from the lookup makes every check
 * fail.
 */
package com.cyrivan.game.fungal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Whole-body clearance checks for movement, turning and posture folds. */
public final class TorchBreakerBodyClearance {
    private TorchBreakerBodyClearance() {
    }

    public static boolean fits(float crouch, float yaw, Vec3 delta, float radius,
                               Function<AABB, List<AABB>> solids) {
        // Part bounds are clipped at y 0, but a downward move lowers the query floor to delta.y so
        // that solids below are still fetched.
        double gridMin = Math.min(0, delta.y);
        Quaternionf heading = new Quaternionf().rotateY((float) Math.toRadians(180f - yaw));
        for (TorchBreakerGeometry.BodyPart part : TorchBreakerGeometry.bodyParts(crouch)) {
            TorchBreakerGeometry.Bounds b = TorchBreakerClearance.rotate(part.bounds(), yaw);
            // The broad query sweeps the part bounds along delta and pads them by radius.
            AABB exactQuery = new AABB(b.minX(), Math.max(0, b.minY()), b.minZ(),
                    b.maxX(), b.maxY(), b.maxZ()).expandTowards(delta).inflate(radius);
            AABB query = new AABB(exactQuery.minX, Math.max(gridMin, exactQuery.minY), exactQuery.minZ,
                    exactQuery.maxX, exactQuery.maxY, exactQuery.maxZ);
            List<AABB> nearby = solids.apply(query);
            // A null answer ends the check as blocked, while an empty answer clears this part.
            if (nearby == null) {
                return false;
            }
            if (nearby.isEmpty()) {
                continue;
            }
            List<TorchBreakerLimbClearance.Box> moving = new ArrayList<>();
            for (TorchBreakerGeometry.ReachPiece piece : part.pieces()) {
                TorchBreakerGeometry.Point c = piece.center();
                TorchBreakerGeometry.Point h = piece.half();
                Vector3f center = heading.transform(new Vector3f((float) c.x(), (float) c.y(), (float) c.z()));
                // Moves the centre to the middle of the sweep; together with the half-extents
                // grown by the motion below, the box encloses the piece along its whole path.
                center.add((float) delta.x / 2f, (float) delta.y / 2f, (float) delta.z / 2f);
                Quaternionf orientation = new Quaternionf(heading).mul(piece.rotation());
                // Expresses the motion in the piece's local axes and adds half its absolute value
                // per axis to the half-extents; for example, a local move of (0.2, 0, -0.1) adds
                // (0.1, 0, 0.05).
                Vector3f motionHalf = new Quaternionf(orientation).conjugate()
                        .transform(new Vector3f((float) delta.x, (float) delta.y, (float) delta.z)).absolute().mul(0.5f);
                Vector3f half = new Vector3f((float) h.x(), (float) h.y(), (float) h.z())
                        .add(motionHalf).add(radius, radius, radius);
                moving.add(new TorchBreakerLimbClearance.Box(center, half, orientation));
            }
            for (AABB solid : nearby) {
                // Solids whose top is at or below the floor are ignored, so a surface level with
                // the body's base does not count as a hit.
                if (solid.maxY <= gridMin + 1e-3) {
                    continue;
                }
                for (TorchBreakerLimbClearance.Box limb : moving) {
                    if (limb.intersects(solid)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Checks a yaw sweep in sampled steps, each padded by the arc travelled between samples. */
    public static boolean turns(float crouch, float source, float target,
                                Function<AABB, List<AABB>> solids) {
        // travel is the yaw change in radians; multiplied by the horizontal radius, it gives the
        // arc swept by the frame's far corner.
        double travel = Math.toRadians(Math.abs(target - source));
        TorchBreakerGeometry.Frame frame = TorchBreakerGeometry.frame(crouch);
        double horizontalRadius = Math.hypot(frame.width(), frame.depth());
        // Takes one sample per 0.04 of arc, between 1 and 32 samples. For example, a 90° turn with
        // radius 1 has an arc of about 1.571, which gives 40 steps capped at 32, so each sample is
        // padded by about 0.049.
        int steps = Math.max(1, Math.min(32,
                (int) Math.ceil(travel * horizontalRadius / 0.04)));
        float radius = (float) (travel * horizontalRadius / steps);
        // Both endpoints are included, so steps + 1 yaw poses are tested.
        for (int i = 0; i <= steps; i++) {
            float yaw = source + (target - source) * i / steps;
            if (!fits(crouch, yaw, Vec3.ZERO, radius, solids)) {
                return false;
            }
        }
        return true;
    }

    /** Checks every crouch step between the two postures. */
    public static boolean folds(float from, float to, float yaw,
                                Function<AABB, List<AABB>> solids) {
        // Crouch is sampled in steps of 1/128; for example, going from 0.25 to 0.5 tests indices
        // 32 through 64.
        int first = Math.round(Math.min(from, to) * 128f);
        int last = Math.round(Math.max(from, to) * 128f);
        for (int i = first; i <= last; i++) {
            if (!fits(i / 128f, yaw, Vec3.ZERO, 0.04f, solids)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows a small move out of an existing overlap: no new contact may appear, no overlap may grow,
     * and at least one piece must already be in contact.
     */
    public static boolean escapes(float crouch, float yaw, Vec3 delta,
                                  Function<AABB, List<AABB>> solids) {
        // Only small corrective moves qualify.
        if (delta.lengthSqr() > 0.016) {
            return false;
        }
        Quaternionf heading = new Quaternionf().rotateY((float) Math.toRadians(180f - yaw));
        boolean penetrating = false;
        for (TorchBreakerGeometry.BodyPart part : TorchBreakerGeometry.bodyParts(crouch)) {
            TorchBreakerGeometry.Bounds b = TorchBreakerClearance.rotate(part.bounds(), yaw);
            // This query has no radius padding, because contacts here are judged on exact boxes.
            AABB query = new AABB(b.minX(), Math.max(0, b.minY()), b.minZ(),
                    b.maxX(), b.maxY(), b.maxZ()).expandTowards(delta);
            List<AABB> nearby = solids.apply(query);
            if (nearby == null) {
                return false;
            }
            for (TorchBreakerGeometry.ReachPiece piece : part.pieces()) {
                TorchBreakerGeometry.Point c = piece.center();
                TorchBreakerGeometry.Point h = piece.half();
                Vector3f center = heading.transform(new Vector3f((float) c.x(), (float) c.y(), (float) c.z()));
                Quaternionf orientation = new Quaternionf(heading).mul(piece.rotation());
                Vector3f half = new Vector3f((float) h.x(), (float) h.y(), (float) h.z());
                // Builds the same unpadded piece before and after the move, so that contact can be
                // compared directly.
                TorchBreakerLimbClearance.Box before = new TorchBreakerLimbClearance.Box(center, half, orientation);
                TorchBreakerLimbClearance.Box after = new TorchBreakerLimbClearance.Box(
                        new Vector3f(center).add((float) delta.x, (float) delta.y, (float) delta.z), half, orientation);
                for (AABB solid : nearby) {
                    // Solids that end at or below y 0 are ignored, matching the clipped query
                    // floor.
                    if (solid.maxY <= 1e-3) {
                        continue;
                    }
                    boolean intersectedBefore = before.intersects(solid);
                    boolean intersectsAfter = after.intersects(solid);
                    // Touching a solid that was clear before counts as a new contact and rejects
                    // the move.
                    if (!intersectedBefore && intersectsAfter) {
                        return false;
                    }
                    if (intersectedBefore) {
                        penetrating = true;
                        // Overlap volume is compared on the boxes' axis-aligned bounds, and the
                        // 1e-7 margin lets an unchanged overlap pass despite rounding.
                        if (intersectsAfter && overlap(after.bounds(), solid) > overlap(before.bounds(), solid) + 1e-7) {
                            return false;
                        }
                    }
                }
            }
        }
        // This is true only when some piece started in contact, so a body that is already clear
        // never counts as escaping.
        return penetrating;
    }

    private static double overlap(AABB a, AABB b) {
        // Each axis overlap is clamped at zero, so disjoint boxes give volume 0; for example,
        // [0,2] and [1,3] overlap by 1 on that axis.
        double x = Math.max(0, Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX));
        double y = Math.max(0, Math.min(a.maxY, b.maxY) - Math.max(a.minY, b.minY));
        double z = Math.max(0, Math.min(a.maxZ, b.maxZ) - Math.max(a.minZ, b.minZ));
        return x * y * z;
    }
}

/*
 * Plans where each of the creature's two hands touches nearby block surfaces by clipping rays from
 * the shoulders against block collision shapes and planting a hand on the best hit. update runs
 * probes at most every 6 ticks. It drops holds that no longer touch their surface or are out of
 * reach, and it re-plants at most one already-held hand per probe, alternating hands through
 * activeHand. contact eases a planted hand from its last visible spot to its anchor over 12 ticks.
 * updateReach picks one hand whose contact reachContact pulls toward a target point. The
 * approach/accept pairs limit how fast the displayed contact and wrist rotation follow a desired
 * value.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.game.fungal.TorchBreakerArmIK;
import com.cyrivan.game.fungal.TorchBreakerPolicy;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

public final class TorchBreakerHandPlacement {
    public record Contact(Vec3 position, Vec3 normal, float weight) {}

    /**
     * Per-hand hold state. A weight of zero means the hand is released even if anchor is still
     * set. previous and previousNormal are where the 12-tick interpolation starts, started is the
     * plant tick, and plantedBody is the body position at planting, used to measure drift since
     * then.
     */
    private static final class Hand {
        Vec3 anchor;
        Vec3 previous;
        Vec3 plantedBody;
        Vec3 normal;
        Vec3 previousNormal;
        BlockPos support;
        int started;
        float weight;
    }

    private final Hand[] hands = {new Hand(), new Hand()};
    private int nextProbe;
    /**
     * Only this hand may re-step an existing anchor, and plantHand sets it to the opposite arm, so
     * re-steps alternate between hands.
     */
    private int activeHand;
    private Vec3 lastBody;

    /**
     * -1 means no hand is currently reaching; otherwise 0 or 1.
     */
    private int reachHand = -1;
    private BlockPos reachBlock;

    private Vec3 reachPoint;
    /**
     * The last contact and age handed to acceptContact for each side; approachContact moves from
     * these, and a body jump in update clears them.
     */
    private final Contact[] accepted = new Contact[2];
    private final float[] acceptedAge = new float[2];
    private final Quaternionf[] wristRotations = new Quaternionf[2];

    Contact retainedContact(int side) { return accepted[side]; }

    Quaternionf retainedRotation(int side) {
        // A copy is returned because approachRotation's slerp mutates the quaternion it is called
        // on; no stored rotation yields identity.
        return wristRotations[side] == null ? new Quaternionf() : new Quaternionf(wristRotations[side]);
    }

    Quaternionf approachRotation(int side, Quaternionf desired, float age) {
        Quaternionf current = retainedRotation(side);
        // The absolute dot product measures the shorter of the two equivalent rotations, giving
        // the angle in radians.
        float angle = 2.0F * (float) Math.acos(Math.clamp(Math.abs(current.dot(desired)), 0.0F, 1.0F));
        float elapsed = Math.clamp(age - acceptedAge[side], 0.0F, 1.0F);
        // Caps turning at 0.12 radians per unit of elapsed age, with elapsed clamped to 1. For
        // example, angle 0.6 and elapsed 1 give alpha 0.2, a 0.12-radian turn. A near-zero angle
        // snaps straight to desired.
        float alpha = angle < 1.0e-6 ? 1.0F : Math.min(1.0F, 0.12F * elapsed / angle);
        return current.slerp(desired, alpha);
    }

    void acceptRotation(int side, Quaternionf state) { wristRotations[side] = new Quaternionf(state); }

    /**
     * The position moves at most 0.25 blocks per unit of elapsed age, and the normal closes 20% of
     * the gap per unit. With no accepted contact it starts from the shoulder. For example, a
     * distance of 1 and elapsed 0.5 give sliding 0.125.
     */
    Contact approachContact(int side, Contact desired, Vec3 shoulder, float age) {
        Contact current = accepted[side];
        if (current == null) current = new Contact(shoulder, desired.normal(), 1.0F);
        float elapsed = Math.clamp(age - acceptedAge[side], 0.0F, 1.0F);
        double distance = current.position().distanceTo(desired.position());
        double sliding = distance < 1.0e-6 ? 1.0 : Math.min(1.0, elapsed * 0.25 / distance);
        Vec3 normal = current.normal().lerp(desired.normal(), elapsed * 0.2);
        // Opposite normals can cancel to near zero when lerped, so desired is used instead of
        // normalising a degenerate vector.
        if (normal.lengthSqr() < 1.0e-3) normal = desired.normal();
        return new Contact(current.position().lerp(desired.position(), sliding), normal.normalize(), 1.0F);
    }

    void acceptContact(int side, Contact contact, float age) {
        accepted[side] = contact;
        acceptedAge[side] = age;
    }

    public void update(TorchBreakerEntity self, Vec3 bodyPosition, Vec3[] shoulders, double[] baseReaches) {
        // A move of more than 3 blocks (9 squared) since the last call clears every hold, the
        // reach state, the probe timer and the retained contacts and rotations, so nothing
        // interpolates across the jump.
        if (lastBody != null && lastBody.distanceToSqr(bodyPosition) > 9.0) {
            for (Hand hand : hands) {
                hand.anchor = null;
                hand.weight = 0.0F;
            }
            reachHand = -1;
            reachBlock = null;
            nextProbe = 0;

            accepted[0] = accepted[1] = null;
            wristRotations[0] = wristRotations[1] = null;
        }
        // Recorded before the early returns so jump detection sees every call.
        lastBody = bodyPosition;

        if (self.behavior() == 1) return;
        if (self.tickCount < nextProbe) return;
        nextProbe = self.tickCount + 6;

        if (self.behavior() == 2) {
            // Behaviour 2 only releases the weights once its age reaches 24. Anchors stay set, but
            // contact treats zero weight as no hold.
            if (self.behaviorAge(0.0F) >= 24.0F) releaseHands();
            return;
        }

        Vec3 forward = Vec3.directionFromRotation(0.0F, self.collisionYaw());
        // forward rotated 90 degrees in the horizontal plane.
        Vec3 left = new Vec3(forward.z, 0.0, -forward.x);
        // In behaviour 3, only empty hands whose shoulder is at least 0.25 above the body are
        // planted. Each casts a vertical ray from 0.75 above to 0.5 below a point 0.65 out and
        // 0.45 ahead, and accepts only an upward face (normal y above 0.9) within 98% of reach.
        if (self.behavior() == 3) {
            for (int arm = 0; arm < 2; ++arm) {
                Hand hand = hands[arm];
                if (shoulders[arm].y < bodyPosition.y + 0.25 || hand.anchor != null) continue;
                Vec3 side = lateral(shoulders, arm, left);
                Vec3 probe = bodyPosition.add(side.scale(0.65)).add(forward.scale(0.45));
                Candidate climb = probe(self, probe.add(0.0, 0.75, 0.0), probe.add(0.0, -0.5, 0.0));
                if (climb != null && climb.normal.y > 0.9
                        && climb.point.distanceToSqr(shoulders[arm]) < baseReaches[arm] * baseReaches[arm] * 0.98) {
                    plantHand(arm, shoulders[arm], bodyPosition, baseReaches[arm], climb.point, climb.normal, climb.support, self.tickCount);
                }
            }
            return;
        }
        // Validation pass: a hold survives only while it has weight, its support chunk is loaded,
        // it still touches its surface, it is within 99% of reach and it stays on its own side of
        // the body. The reaching hand is skipped so its hold is not cleared.
        for (int arm = 0; arm < 2; ++arm) {
            if (arm == reachHand) continue;
            Hand hand = hands[arm];
            boolean usable = hand.anchor != null && hand.weight > 0.0F && self.level().isLoaded(hand.support)
                    && surfaceStillPresent(self, hand)
                    && hand.anchor.distanceToSqr(shoulders[arm]) < baseReaches[arm] * baseReaches[arm] * 0.99
                    && sameSide(shoulders, arm, hand.anchor, left);
            if (!usable) {
                hand.anchor = null;
                hand.weight = 0.0F;
            }
        }

        // Ensures at most one already-planted hand moves per probe.
        boolean rehomeUsed = false;
        for (int arm = 0; arm < 2; ++arm) {
            if (arm == reachHand) continue;
            Hand hand = hands[arm];
            boolean held = hand.anchor != null && hand.weight > 0.0F;
            // Body displacement since planting, which needsStep weighs together with anchor
            // distance.
            Vec3 driven = hand.plantedBody == null ? Vec3.ZERO : bodyPosition.subtract(hand.plantedBody);
            boolean step = TorchBreakerArmIK.needsStep(hand.anchor, shoulders[arm], baseReaches[arm], driven);

            // While another hand is reaching, only a hand without a valid hold may be placed.
            if (reachHand >= 0 && held) continue;
            // A planted hand only steps once per probe, and only if it is the active one and the other hand holds.
            if (hand.anchor != null && (rehomeUsed || arm != activeHand || self.tickCount - hand.started < 12
                    || !hasSettledSupport(arm, self.tickCount) || !step)) continue;

            Candidate selected = null;
            Vec3 side = lateral(shoulders, arm, left);
            Vec3 rest = shoulders[arm];
            // Three rays from the shoulder: far sideways, diagonally forward and sideways, and
            // downward. A hit counts only on this hand's side and within 98% of reach, and the
            // highest score wins.
            Vec3[] directions = {
                rest.add(side.scale(baseReaches[arm] * 0.9)).add(forward.scale(0.3)),
                rest.add(side.scale(baseReaches[arm] * 0.65)).add(forward.scale(baseReaches[arm] * 0.55)),
                rest.add(forward.scale(0.45)).add(side.scale(0.15)).add(0.0, -baseReaches[arm], 0.0)
            };
            for (Vec3 direction : directions) {
                Candidate candidate = probe(self, rest, direction);
                if (candidate == null || !sameSide(shoulders, arm, candidate.point, left)) continue;
                if (candidate.point.distanceToSqr(rest) > baseReaches[arm] * baseReaches[arm] * 0.98) continue;
                if (selected == null || candidate.score > selected.score) selected = candidate;
            }
            // Re-plants only if the new point is more than 0.1 block (1e-2 squared) from the
            // current anchor; moving an existing anchor uses up this probe's rehome.
            if (selected != null && (hand.anchor == null || selected.point.distanceToSqr(hand.anchor) > 1.0e-2)) {
                if (hand.anchor != null) rehomeUsed = true;
                plantHand(arm, rest, bodyPosition, baseReaches[arm], selected.point, selected.normal, selected.support, self.tickCount);
            }
        }
    }

    /**
     * A horizontal unit vector from the other shoulder toward this one. If the shoulders are under
     * 0.01 apart horizontally, it falls back to left, negated for arm 0.
     */
    static Vec3 lateral(Vec3[] shoulders, int arm, Vec3 left) {
        Vec3 outward = shoulders[arm].subtract(shoulders[1 - arm]).multiply(1.0, 0.0, 1.0);
        return outward.lengthSqr() > 1.0e-4 ? outward.normalize() : left.scale(arm == 0 ? -1.0 : 1.0);
    }

    static boolean sameSide(Vec3[] shoulders, int arm, Vec3 point, Vec3 left) {
        // The point is on the arm's side when its offset from the shoulder midpoint has a
        // non-negative projection on that arm's lateral; the midpoint itself counts for both arms.
        Vec3 centre = shoulders[0].add(shoulders[1]).scale(0.5);
        return point.subtract(centre).dot(lateral(shoulders, arm, left)) >= 0.0;
    }

    void updateReach(BlockPos target, Vec3[] shoulders, float age) {
        updateReach(target, shoulders, age, -1);
    }

    void updateReach(BlockPos target, Vec3[] shoulders, float age, int side) {
        updateReach(target, shoulders, age, side, Vec3.atCenterOf(target));
    }

    void updateReach(BlockPos target, Vec3[] shoulders, float age, int side, Vec3 exactPoint) {
        // BlockPos.ZERO serves as the no-target value.
        boolean hasTarget = !target.equals(BlockPos.ZERO);
        if (hasTarget) {
            reachPoint = exactPoint;
            if (!target.equals(reachBlock)) {
                // The hand is chosen once per new block as the nearer shoulder, with ties going to
                // hand 0. A side of 0 or 1 overrides it on every call. Without a target, the reach
                // state is cleared only once age is at most 0.001.
                reachHand = exactPoint.distanceToSqr(shoulders[0]) <= exactPoint.distanceToSqr(shoulders[1]) ? 0 : 1;
                reachBlock = target.immutable();
            }
            if (side >= 0 && side < 2) reachHand = side;
        } else if (age <= 0.001F) {
            reachHand = -1;
            reachBlock = null;
        }
    }

    Contact reachContact(int side, Vec3 cached, Vec3 shoulder, float amount, float age) {
        Contact automatic = contact(side, age);
        // A hand that is not reaching gets its planted contact, or else the cached position with
        // its last accepted normal, or else null.
        if (side != reachHand || reachBlock == null) return automatic != null ? automatic : accepted[side] == null ? null
                : new Contact(cached, accepted[side].normal(), 1.0F);
        Vec3 torch = reachPoint;
        Vec3 toShoulder = shoulder.subtract(torch);
        Vec3 normal = toShoulder.normalize();
        if (normal.lengthSqr() < 1.0e-3) normal = new Vec3(0.0, 1.0, 0.0);
        Vec3 plantedPosition = automatic == null ? cached : automatic.position();
        Vec3 plantedNormal = automatic == null ? normal : automatic.normal();

        float progress = Math.clamp(amount, 0.0F, 1.0F);
        Vec3 blendedNormal = plantedNormal.lerp(normal, progress);
        blendedNormal = blendedNormal.lengthSqr() < 1.0e-3 ? normal : blendedNormal.normalize();
        // The lift points halfway between the planted normal and straight up; sin(progress·π)
        // makes it 0 at both ends and 0.9 blocks at progress 0.5.
        Vec3 approachLift = plantedNormal.add(0.0, 1.0, 0.0).normalize().scale(Math.sin(progress * Math.PI) * 0.9);
        // The endpoint sits 0.06 blocks off the target toward the shoulder.
        Vec3 position = plantedPosition.lerp(torch.add(normal.scale(0.06)), progress).add(approachLift);
        return new Contact(position, blendedNormal, 1.0F);
    }

    boolean returningToRest(int side, float age) {
        return (side != reachHand || reachBlock == null) && contact(side, age) == null;
    }

    void releaseHands() {
        for (Hand hand : hands) hand.weight = 0.0F;
    }

    /**
     * The support is always the other hand, and it counts as settled after holding for 12 ticks,
     * the same span contact uses to finish interpolating.
     */
    boolean hasSettledSupport(int draggingHand, int currentTick) {
        Hand support = hands[1 - draggingHand];
        return support.anchor != null && support.weight > 0.0F && currentTick - support.started >= 12;
    }

    private static boolean surfaceStillPresent(TorchBreakerEntity self, Hand hand) {
        // Collision shapes are in block-local coordinates, so the anchor is made relative to the
        // support block's corner.
        Vec3 local = hand.anchor.subtract(Vec3.atLowerCornerOf(hand.support));
        return touchesSurface(self.level().getBlockState(hand.support).getCollisionShape(self.level(), hand.support), local, hand.normal);
    }

    /**
     * Whether the point lies just outside the collision shape (within 0.12 blocks of its closest point)
     * on the side the planted normal faces.
     */
    static boolean touchesSurface(VoxelShape shape, Vec3 local, Vec3 normal) {
        return shape.closestPointTo(local).map(projection -> {
            Vec3 separation = local.subtract(projection);
            double distanceSquared = separation.lengthSqr();
            // A point on or inside the shape has a near-zero separation and fails. The dot test
            // requires the separation to lie within 60 degrees of the planted normal.
            return distanceSquared > 1.0e-8 && distanceSquared <= 0.0144
                    && separation.normalize().dot(normal) > 0.5;
        }).orElse(false);
    }

    /**
     * Interpolation starts from the hand's currently visible contact so a re-plant does not jump.
     * With none, it starts 0.75 of the reach below the shoulder. The other arm then becomes
     * activeHand.
     */
    void plantHand(int arm, Vec3 shoulder, Vec3 bodyPosition, double baseReach, Vec3 point, Vec3 normal, BlockPos support, int tick) {
        Hand hand = hands[arm];
        Contact visible = contact(arm, tick);
        hand.previous = visible == null ? shoulder.add(0.0, -baseReach * 0.75, 0.0) : visible.position();
        hand.previousNormal = visible == null ? normal : visible.normal();
        hand.anchor = point;
        hand.normal = normal;
        hand.support = support;
        hand.started = tick;
        hand.plantedBody = bodyPosition;
        hand.weight = 1.0F;
        activeHand = 1 - arm;
    }

    private record Candidate(Vec3 point, Vec3 normal, BlockPos support, double score) {}

    private static Candidate probe(TorchBreakerEntity self, Vec3 from, Vec3 to) {
        // Returns null when any chunk in the box spanned by the ray is unloaded, before clip is
        // called.
        if (!self.level().hasChunksAt(BlockPos.containing(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z)),
                BlockPos.containing(Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z)))) return null;
        BlockHitResult collision = self.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
        if (collision.getType() != HitResult.Type.BLOCK) return null;
        Vec3 normal = Vec3.atLowerCornerOf(collision.getDirection().getNormal());
        // Offsetting 0.035 along the face normal keeps the point just outside the surface, inside
        // touchesSurface's 0.12 band, so the hold passes later validation.
        Vec3 point = collision.getLocation().add(normal.scale(0.035));
        // Side faces get a bonus of 2, minus 0.1 per block from the ray start. For example, a wall
        // 1 block away scores 1.9, while a floor 0.5 away scores -0.05.
        double score = (collision.getDirection().getAxis() != Direction.Axis.Y ? 2 : 0) - point.distanceTo(from) * 0.1;
        return new Candidate(point, normal, collision.getBlockPos().immutable(), score);
    }

    public Contact contact(int arm, float age) {
        Hand hand = hands[arm];
        if (hand.anchor == null || hand.weight == 0.0F) return null;
        // Progress runs over 12 ticks from planting, reshaped by smooth.
        float progress = TorchBreakerPolicy.smooth((age - hand.started) / 12.0F);
        Vec3 normal = hand.previousNormal.lerp(hand.normal, progress);
        normal = normal.lengthSqr() < 1.0e-3 ? hand.normal : normal.normalize();

        // A bulge of up to 0.08 along the normal, peaking mid-way, lifts the hand slightly off the
        // surface while it travels.
        Vec3 position = hand.previous.lerp(hand.anchor, progress).add(normal.scale(Math.sin(progress * Math.PI) * 0.08));
        return new Contact(position, normal, hand.weight);
    }
}

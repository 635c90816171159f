/*
 * Turns per-tick heading and position updates of a long swimming body into a smoothed head heading
 * plus per-joint yaw, pitch and roll for a trailing tail. On each new entity tick, update eases
 * the heading and blend values and pushes the previous tick's position and heading onto a
 * newest-first trail. It then recomputes eased bend targets for every segment from that trail.
 * Between ticks the getters interpolate previous and current values by partialTick, and
 * jointRotation layers a time-driven wave on the bends. State resets on a tick gap, a large
 * position jump, or clear.
 */
package com.cyrivan.game.water.form;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class WaterLeviathanProceduralPose {
    public static final int TRAILING_SEGMENT_COUNT = 14;

    /**
     * Trail samples are kept newest first, one per tick, so the deque holds at most 220 ticks of
     * history for the tail to look back along.
     */
    private static final int MAX_TRAIL_SAMPLES = 220;
    private static final float TICKS_PER_TAIL_SEGMENT = 1.5F;
    /**
     * update resets when more than 5 ticks pass between calls, or when the tick position jumps
     * more than 16 blocks (256 is the squared distance) from the last sample.
     */
    private static final int TRAIL_ABSENCE_RESET_TICKS = 5;
    private static final int TRAIL_IDLE_RESET_TICKS = 12;
    private static final double TRAIL_TELEPORT_DISTANCE_SQR = 256.0D;

    private final Deque<TurnSample> samples = new ArrayDeque<>();
    private int lastRecordedTick = Integer.MIN_VALUE;
    private int lastSeenTick;
    private int idleTicks;
    /**
     * tickSample is the head pose at the last recorded tick and doubles as the initialized flag;
     * latestSample starts each frame as that pose and is then moved to the render position with
     * interpolated heading, serving as the zero-distance start of the trail.
     */
    private TurnSample tickSample;
    private TurnSample latestSample;
    private float previousYaw;
    private float previousPitch;
    private float previousRoll;
    private float smoothedYaw;
    private float smoothedPitch;
    private float smoothedRoll;
    private float previousLocomotion;
    private float smoothedLocomotion;
    private float previousWaterBlend;
    private float smoothedWaterBlend;
    private float previousAttackBlend;
    private float smoothedAttackBlend;
    /**
     * Bend arrays hold one entry per segment index 0 to TRAILING_SEGMENT_COUNT; segmentBend
     * interpolates from previousBends to currentBends by partialTick.
     */
    private SegmentBend[] previousBends;
    private SegmentBend[] currentBends;

    public boolean initialized() {
        return this.tickSample != null;
    }

    public int lastSeenTick() {
        return this.lastSeenTick;
    }

    public WaterLeviathanProceduralPose update(
            int entityTick,
            float partialTick,
            Vec3 renderPosition,
            Vec3 tickPosition,
            float yaw,
            float pitch,
            boolean inWater,
            float segmentDistance,
            float locomotion,
            boolean attacking
    ) {
        // A lastSeenTick of 0 means never seen or cleared, so the gap check is skipped; a call at
        // tick 110 after tick 104 is a gap of 6 and drops the trail.
        if (this.lastSeenTick > 0 && entityTick - this.lastSeenTick > TRAIL_ABSENCE_RESET_TICKS) {
            reset();
        }
        this.lastSeenTick = entityTick;
        if (this.tickSample != null && this.tickSample.position().distanceToSqr(tickPosition) > TRAIL_TELEPORT_DISTANCE_SQR) {
            reset();
        }

        // Several render frames share one entity tick; only the first of them advances smoothing
        // and the trail, and the rest just reinterpolate.
        boolean newTick = entityTick != this.lastRecordedTick;
        float targetLocomotion = Mth.clamp(locomotion, 0.0F, 1.0F);
        float targetWaterBlend = inWater ? 1.0F : 0.35F;
        float targetAttackBlend = attacking ? 1.0F : 0.0F;
        // After a reset every smoothed value snaps to its target and previous equals smoothed, so
        // interpolation starts without a sweep from stale values.
        if (this.tickSample == null) {
            this.smoothedYaw = yaw;
            this.smoothedPitch = pitch;
            this.smoothedRoll = 0.0F;
            this.previousYaw = this.smoothedYaw;
            this.previousPitch = this.smoothedPitch;
            this.previousRoll = this.smoothedRoll;
            this.smoothedLocomotion = targetLocomotion;
            this.previousLocomotion = this.smoothedLocomotion;
            this.smoothedWaterBlend = targetWaterBlend;
            this.previousWaterBlend = this.smoothedWaterBlend;
            this.smoothedAttackBlend = targetAttackBlend;
            this.previousAttackBlend = this.smoothedAttackBlend;
        } else if (newTick) {
            // Previous values are copied before easing so the getters can lerp from last tick to
            // this one.
            this.previousYaw = this.smoothedYaw;
            this.previousPitch = this.smoothedPitch;
            this.previousRoll = this.smoothedRoll;
            this.previousLocomotion = this.smoothedLocomotion;
            this.previousWaterBlend = this.smoothedWaterBlend;
            this.previousAttackBlend = this.smoothedAttackBlend;
            this.smoothedLocomotion = approachAnimationValue(this.smoothedLocomotion, targetLocomotion, 0.30F);
            this.smoothedWaterBlend = approachAnimationValue(this.smoothedWaterBlend, targetWaterBlend, 0.24F);
            float yawError = Mth.wrapDegrees(yaw - this.smoothedYaw);
            float yawLag = Mth.clamp(yawError, -24.0F, 24.0F);
            // The smoothed water blend runs from 0.35 on land to 1 in water and is rescaled to
            // 0..1 here; at 0.675 it gives 0.5, so heading response is 0.33 and pitch response
            // 0.22.
            float waterBlend = Mth.clamp((this.smoothedWaterBlend - 0.35F) / 0.65F, 0.0F, 1.0F);
            float headingResponse = Mth.lerp(waterBlend, 0.24F, 0.42F);
            // Yaw error is wrapped, then capped at 24 degrees, so in water the heading turns at
            // most 10.08 degrees per tick: a 100 degree turn from 0 moves to 10.08 first.
            this.smoothedYaw = Mth.wrapDegrees(this.smoothedYaw + yawLag * headingResponse);
            float pitchError = limitPitchDelta(pitch - this.smoothedPitch);
            float pitchResponse = Mth.lerp(waterBlend, 0.18F, 0.26F);
            this.smoothedPitch += pitchError * pitchResponse;
            // Roll leans into the turn: a 24 degree lag gives a roll target of 5.28 degrees in
            // water and 1.848 on land.
            float targetRoll = Mth.clamp(yawLag * 0.22F, -11.0F, 11.0F) * Mth.lerp(waterBlend, 0.35F, 1.0F);
            this.smoothedRoll += (targetRoll - this.smoothedRoll) * 0.24F;
            this.smoothedAttackBlend = approachAnimationValue(
                    this.smoothedAttackBlend,
                    targetAttackBlend,
                    attacking ? 0.48F : 0.26F
            );
        }

        if (newTick) {
            this.lastRecordedTick = entityTick;
            if (this.tickSample != null) {
                // The sample from the last tick goes to the front, so iteration runs from newest
                // to oldest and the oldest drops off past 220.
                this.samples.addFirst(this.tickSample);
            }
            while (this.samples.size() > MAX_TRAIL_SAMPLES) {
                this.samples.removeLast();
            }
            // Idle means locomotion input at or below 0.04 and under 0.15 degrees of heading
            // change this tick; after 12 such ticks in a row the trail is emptied, so the tail
            // rebuilds from the current position.
            boolean standingStill = targetLocomotion <= 0.04F
                    && Math.abs(Mth.wrapDegrees(this.smoothedYaw - this.previousYaw)) < 0.15F;
            this.idleTicks = standingStill ? this.idleTicks + 1 : 0;
            if (shouldClearTrailSamples(this.idleTicks)) {
                this.samples.clear();
            }
            this.tickSample = new TurnSample(tickPosition, this.smoothedYaw, this.smoothedPitch);
            // latestSample is pointed at the tick pose before bends are computed, so bend targets
            // come from tick positions and not from this frame's render position.
            this.latestSample = this.tickSample;
            updateBendTargets(segmentDistance, this.smoothedLocomotion);
        }

        // Replaced after the bend update with the render position and interpolated heading, this
        // sample is what segmentBend's direct path measures from.
        this.latestSample = new TurnSample(
                renderPosition,
                interpolateHeadingYaw(this.previousYaw, this.smoothedYaw, partialTick),
                Mth.lerp(partialTick, this.previousPitch, this.smoothedPitch)
        );
        return this;
    }

    /**
     * Uses cached per-tick bends when available; before the first tick, or for an index outside
     * 0..TRAILING_SEGMENT_COUNT, it samples the trail directly for the current frame.
     */
    public SegmentBend segmentBend(int segmentIndex, float segmentDistance, float partialTick) {
        if (this.previousBends == null || this.currentBends == null || segmentIndex < 0 || segmentIndex >= this.currentBends.length) {
            return calculateSegmentBend(segmentIndex, segmentDistance);
        }
        SegmentBend previous = this.previousBends[segmentIndex];
        SegmentBend current = this.currentBends[segmentIndex];
        float alpha = Mth.clamp(partialTick, 0.0F, 1.0F);
        return new SegmentBend(
                interpolateTailAngle(previous.yaw(), current.yaw(), alpha),
                interpolateTailAngle(previous.pitch(), current.pitch(), alpha),
                interpolateTailAngle(previous.roll(), current.roll(), alpha)
        );
    }

    private SegmentBend calculateSegmentBend(int segmentIndex, float segmentDistance) {
        // Each segment compares the trail point at its own distance behind the head with the point
        // one segment nearer; for segment 0 both are the head and both heading delays resolve to
        // the latest yaw, so it bends by 0.
        double segmentStart = Math.max(0.0D, segmentIndex * segmentDistance);
        double previousStart = Math.max(0.0D, segmentStart - segmentDistance);
        TurnSample segmentSample = sample(segmentStart);
        TurnSample previousSample = sample(previousStart);

        // Yaw adds the heading difference between delays 1.5 ticks apart to a lateral offset term,
        // then caps the sum at 22 degrees.
        float yaw = Mth.clamp(
                calculateTrailingYaw(
                        headingAtDelay(segmentIndex * TICKS_PER_TAIL_SEGMENT),
                        headingAtDelay((segmentIndex - 1) * TICKS_PER_TAIL_SEGMENT)
                ) + calculateLateralTrailYaw(
                        previousSample.position(),
                        segmentSample.position(),
                        previousSample.yaw(),
                        segmentDistance
                ),
                -22.0F,
                22.0F
        );
        float pitch = calculateTrailingPitch(segmentSample.pitch(), previousSample.pitch());
        // Roll leans opposite to yaw at 0.22 per degree, so a full 22 degree yaw rolls -4.84,
        // inside the 5.5 cap.
        float roll = Mth.clamp(-yaw * 0.22F, -5.5F, 5.5F);
        return new SegmentBend(yaw, pitch, roll);
    }

    private void updateBendTargets(float segmentDistance, float locomotion) {
        SegmentBend[] next = new SegmentBend[TRAILING_SEGMENT_COUNT + 1];
        float movementBlend = tailMovementBlend(locomotion);
        for (int segment = 0; segment < next.length; segment++) {
            SegmentBend target = calculateSegmentBend(segment, segmentDistance);
            // Pitch targets are scaled by the movement blend, so a still body flattens its tail
            // pitch.
            target = new SegmentBend(target.yaw(), target.pitch() * movementBlend, target.roll());
            // The first computation after a reset takes the targets directly, with no easing.
            if (this.currentBends == null) {
                next[segment] = target;
                continue;
            }
            SegmentBend current = this.currentBends[segment];
            // Activity rises with movement or with a large target yaw and loosens both easing and
            // step limit: with no movement and a 4 degree target, activity is 0.5, giving yaw ease
            // 0.27 and at most 2.175 degrees per tick.
            float activity = Math.max(movementBlend, Mth.clamp(Math.abs(target.yaw()) / 8.0F, 0.0F, 1.0F));
            float yawEase = Mth.lerp(activity, 0.16F, 0.38F);
            float yawLimit = Mth.lerp(activity, 0.85F, 3.5F);
            float pitchEase = Mth.lerp(movementBlend, 0.10F, 0.20F);
            float pitchLimit = Mth.lerp(movementBlend, 0.45F, 1.15F);
            float yaw = stabilizeTailAngle(current.yaw(), target.yaw(), yawEase, yawLimit);
            float pitch = stabilizeTailAngle(current.pitch(), target.pitch(), pitchEase, pitchLimit);
            float roll = Mth.clamp(-yaw * 0.22F, -5.5F, 5.5F);
            next[segment] = new SegmentBend(yaw, pitch, roll);
        }
        // On the first pass previous gets a copy of next, so interpolation holds still; afterwards
        // the old array becomes previous, and since each tick builds a fresh array it is not
        // written again.
        this.previousBends = this.currentBends == null ? next.clone() : this.currentBends;
        this.currentBends = next;
    }

    /**
     * Smoothed heading values survive, but nulling tickSample makes the next update snap them to
     * its inputs, and the minimum lastRecordedTick forces that update to count as a new tick.
     */
    private void reset() {
        this.samples.clear();
        this.tickSample = null;
        this.latestSample = null;
        this.previousBends = null;
        this.currentBends = null;
        this.idleTicks = 0;
        this.lastRecordedTick = Integer.MIN_VALUE;
    }

    /**
     * Also zeroes lastSeenTick, which turns off the absence check until a later update sets it.
     */
    public void clear() {
        reset();
        this.lastSeenTick = 0;
    }

    public float headingYaw(float partialTick) {
        return interpolateHeadingYaw(this.previousYaw, this.smoothedYaw, partialTick);
    }

    public float headingPitch(float partialTick) {
        return Mth.lerp(partialTick, this.previousPitch, this.smoothedPitch);
    }

    public float headingRoll(float partialTick) {
        return Mth.lerp(partialTick, this.previousRoll, this.smoothedRoll);
    }

    public float locomotion(float partialTick) {
        return Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), this.previousLocomotion, this.smoothedLocomotion);
    }

    public float waterBlend(float partialTick) {
        return Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), this.previousWaterBlend, this.smoothedWaterBlend);
    }

    public float attackBlend(float partialTick) {
        float raw = Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), this.previousAttackBlend, this.smoothedAttackBlend);
        // Smoothstep eases the blend at both ends: raw 0.25 becomes 0.15625, and 0.5 stays 0.5.
        return raw * raw * (3.0F - 2.0F * raw);
    }

    /**
     * Reads heading history by tick delay, treating latestSample as 0 ticks back and the k-th
     * trail sample as k ticks back; a delay of 1.5 rotLerps halfway between samples 1 and 2. With
     * too few samples it holds the oldest yaw, and with none it returns the latest.
     */
    private float headingAtDelay(float ticksBehindHead) {
        if (this.latestSample == null) {
            return 0.0F;
        }
        if (ticksBehindHead <= 0.0F) {
            return this.latestSample.yaw();
        }

        int older = Mth.floor(ticksBehindHead);
        float alpha = ticksBehindHead - older;
        float newerYaw = this.latestSample.yaw();
        float olderYaw = newerYaw;
        int index = 0;
        for (TurnSample sample : this.samples) {
            olderYaw = sample.yaw();
            if (++index > older) {
                break;
            }
            newerYaw = olderYaw;
        }
        return Mth.rotLerp(alpha, newerYaw, olderYaw);
    }

    /**
     * Walks the trail by distance rather than by ticks, subtracting gaps from the latest sample
     * onward: with gaps of 1 and 2, a distance of 1.5 lands a quarter of the way into the second
     * gap. Gaps under 1.0E-5, such as ticks spent still, are stepped over, and a distance beyond
     * the trail returns the oldest sample.
     */
    private TurnSample sample(double distanceBehindHead) {
        if (this.latestSample == null) {
            return new TurnSample(Vec3.ZERO, 0.0F, 0.0F);
        }
        TurnSample newer = this.latestSample;
        TurnSample fallback = this.latestSample;
        for (TurnSample older : this.samples) {
            double gap = newer.position().distanceTo(older.position());
            if (gap > 1.0E-5D && distanceBehindHead <= gap) {
                float alpha = (float) (distanceBehindHead / gap);
                return new TurnSample(
                        newer.position().lerp(older.position(), alpha),
                        Mth.rotLerp(alpha, newer.yaw(), older.yaw()),
                        Mth.lerp(alpha, newer.pitch(), older.pitch())
                );
            }
            distanceBehindHead -= gap;
            newer = older;
            fallback = older;
        }
        return fallback;
    }

    /**
     * Wrapped difference of two headings, capped at 22 degrees; a segment heading of 350 and a
     * head heading of 10 give 20, not -340.
     */
    public static float calculateTrailingYaw(float segmentYaw, float headYaw) {
        return Mth.clamp(Mth.wrapDegrees(headYaw - segmentYaw), -22.0F, 22.0F);
    }

    /**
     * Projects the offset between the two trail points onto the axis (cos yaw, sin yaw), which
     * lies sideways to Minecraft's yaw forward vector (-sin yaw, cos yaw), and turns that offset
     * over one segment length into an angle; an offset equal to the segment length is 45 degrees,
     * scaled to 6.3.
     */
    public static float calculateLateralTrailYaw(Vec3 segmentPosition, Vec3 headPosition, float headYaw, float segmentDistance) {
        if (segmentDistance <= 0.0F) {
            return 0.0F;
        }
        float yawRadians = headYaw * Mth.DEG_TO_RAD;
        double side = (segmentPosition.x - headPosition.x) * Mth.cos(yawRadians)
                + (segmentPosition.z - headPosition.z) * Mth.sin(yawRadians);
        float sideAngle = (float) Math.toDegrees(Math.atan2(side, segmentDistance));
        return Mth.clamp(sideAngle * 0.14F, -8.0F, 8.0F);
    }

    /**
     * A 10 degree pitch difference becomes 13.5 degrees of bend, capped at 14.
     */
    public static float calculateTrailingPitch(float segmentPitch, float headPitch) {
        return Mth.clamp((headPitch - segmentPitch) * 1.35F, -14.0F, 14.0F);
    }

    public static float toModelHeadPitch(float playerPitch) {
        return -playerPitch;
    }

    public static float toModelBodyPitch(float playerPitch) {
        return -playerPitch;
    }

    public static float interpolateHeadingYaw(float previousYaw, float smoothedYaw, float partialTick) {
        return Mth.rotLerp(Mth.clamp(partialTick, 0.0F, 1.0F), previousYaw, smoothedYaw);
    }

    /**
     * Same wrap and 24 degree cap that update applies to yaw error: 350 wraps to -10.
     */
    public static float limitHeadingDelta(float yawError) {
        return Mth.clamp(Mth.wrapDegrees(yawError), -24.0F, 24.0F);
    }

    public static float limitPitchDelta(float pitchError) {
        return Mth.clamp(pitchError, -12.0F, 12.0F);
    }

    public static float interpolateTailAngle(float previousDegrees, float smoothedDegrees, float partialTick) {
        return Mth.rotLerp(Mth.clamp(partialTick, 0.0F, 1.0F), previousDegrees, smoothedDegrees);
    }

    /**
     * Moves an angle toward a target by a fraction of the wrapped error, at most maxStep per call,
     * and snaps once within 0.15 degrees so it settles instead of creeping.
     */
    public static float stabilizeTailAngle(float current, float target, float ease, float maxStep) {
        float error = Mth.wrapDegrees(target - current);
        if (Math.abs(error) < 0.15F) {
            return target;
        }
        float step = Mth.clamp(error * ease, -maxStep, maxStep);
        return Mth.wrapDegrees(current + step);
    }

    public static float tailMovementBlend(float locomotion) {
        // Smoothstep over locomotion 0.04 to 0.36: 0.2 maps to 0.5, and anything at or below 0.04
        // gives 0.
        float raw = Mth.clamp((locomotion - 0.04F) / 0.32F, 0.0F, 1.0F);
        return raw * raw * (3.0F - 2.0F * raw);
    }

    public static boolean shouldClearTrailSamples(int idleTicks) {
        return idleTicks >= TRAIL_IDLE_RESET_TICKS;
    }

    /**
     * Target and ease are clamped to 0..1, and the result snaps to the target within 0.001; going
     * from 0 toward 1 with ease 0.3 gives 0.3, then 0.51.
     */
    public static float approachAnimationValue(float current, float target, float ease) {
        float clampedTarget = Mth.clamp(target, 0.0F, 1.0F);
        float next = Mth.lerp(Mth.clamp(ease, 0.0F, 1.0F), current, clampedTarget);
        return Math.abs(clampedTarget - next) < 0.001F ? clampedTarget : next;
    }

    private record TurnSample(Vec3 position, float yaw, float pitch) {}

    public record SegmentBend(float yaw, float pitch, float roll) {}

    /**
     * Layers a procedural wave over the trail bend: the phase falls by 0.46 per segment index, so
     * crests travel toward the tail as age grows, and swim amplitude runs from 0.2 degrees when
     * still to 4.7 at full movement. The submerged value from WaterLeviathanBeachedAnimation is
     * the lerp weight between its land terms and the sine swim terms, and path pitch and roll are
     * scaled by the water blend.
     */
    public SegmentBend jointRotation(int index, float segmentDistance, float age, float partialTick) {
        SegmentBend pathPose = segmentBend(index, segmentDistance, partialTick);
        float movement = tailMovementBlend(locomotion(partialTick));
        float water = waterBlend(partialTick);
        float submerged = WaterLeviathanBeachedAnimation.submerged(water);
        float phase = age * 0.14F - index * 0.46F;
        float swim = 0.20F + movement * 4.5F;
        // blends the land sway into the swimming wave as the body submerges
        float wave = Mth.lerp(submerged,
                WaterLeviathanBeachedAnimation.landSway(index, age, movement),
                Mth.sin(phase) * swim);
        float waterYaw = pathPose.yaw() * 0.92F + wave;
        float waterPitch = pathPose.pitch() * 0.70F * water + Mth.lerp(submerged,
                WaterLeviathanBeachedAnimation.landPitch(index, age, movement),
                Mth.sin(phase * 0.63F + 1.1F) * swim * 0.28F);
        // The roll swing scales with submerged, so it vanishes wherever that weight is zero.
        float waterRoll = pathPose.roll() * water + Mth.cos(phase * 0.82F) * swim * 0.16F * submerged;
        return new SegmentBend(waterYaw, waterPitch, waterRoll);
    }
}

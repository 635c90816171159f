/*
 * Defines three looping clips as constants built once when the class loads, each a set of channels
 * keyed by model part name. Rotation channels go through rotation() and key(), so their keys are
 * linear and in degrees; only the mainBody position channels are written out inline with
 * Catmull-Rom keys. In every channel the last key sits at the clip's length and repeats the first,
 * so the loop wraps without a jump. In SITTING and FLIGHT the right wing's Y and Z values are the
 * left's negated. In WALKING the shoulders' Y still mirror, but both Z rolls rise by 8 degrees at
 * 0.5 s, leaning with the body's rock from -6 to 6.
 */
package com.cyrivan.client.animation.wind;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe animations of the wind guardian, played by WindGuardianModel. Part names are the ones
 * its createBodyLayer defines. The wings lie along the X axis when spread: folding turns them about
 * Y towards the back, flapping turns them about Z.
 */
public final class WindGuardianAnimation {
    /** Wings folded along the back, the body breathing slowly. Also the dormant pose. */
    public static final AnimationDefinition SITTING = AnimationDefinition.Builder.withLength(2.0F).looping()
            .addAnimation("leftShoulderWing", rotation(
                    key(0.0F, 0.0F, -80.0F, -6.0F), key(1.0F, 0.0F, -78.0F, -8.0F), key(2.0F, 0.0F, -80.0F, -6.0F)))
            .addAnimation("leftWingSegment", rotation(
                    key(0.0F, 0.0F, -70.0F, 0.0F), key(2.0F, 0.0F, -70.0F, 0.0F)))
            .addAnimation("leftWingTip", rotation(
                    key(0.0F, 0.0F, -20.0F, 0.0F), key(2.0F, 0.0F, -20.0F, 0.0F)))
            .addAnimation("rightShoulderWing", rotation(
                    key(0.0F, 0.0F, 80.0F, 6.0F), key(1.0F, 0.0F, 78.0F, 8.0F), key(2.0F, 0.0F, 80.0F, 6.0F)))
            .addAnimation("rightWingSegment", rotation(
                    key(0.0F, 0.0F, 70.0F, 0.0F), key(2.0F, 0.0F, 70.0F, 0.0F)))
            .addAnimation("rightWingTip", rotation(
                    key(0.0F, 0.0F, 20.0F, 0.0F), key(2.0F, 0.0F, 20.0F, 0.0F)))
            .addAnimation("mainBody", new AnimationChannel(AnimationChannel.Targets.POSITION,
                    new Keyframe(0.0F, KeyframeAnimations.posVec(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.CATMULLROM),
                    new Keyframe(1.0F, KeyframeAnimations.posVec(0.0F, 0.3F, 0.0F), AnimationChannel.Interpolations.CATMULLROM),
                    new Keyframe(2.0F, KeyframeAnimations.posVec(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.CATMULLROM)))
            .addAnimation("beak", rotation(
                    key(0.0F, 0.0F, 0.0F, 0.0F), key(1.6F, 6.0F, 0.0F, 0.0F), key(2.0F, 0.0F, 0.0F, 0.0F)))
            .build();

    /** A full wing beat: down stroke, then the segments trail on the up stroke. */
    public static final AnimationDefinition FLIGHT = AnimationDefinition.Builder.withLength(0.6F).looping()
            .addAnimation("leftShoulderWing", rotation(
                    key(0.0F, 0.0F, 0.0F, -35.0F), key(0.3F, 0.0F, 0.0F, 30.0F), key(0.6F, 0.0F, 0.0F, -35.0F)))
            .addAnimation("leftWingSegment", rotation(
                    key(0.0F, 0.0F, 0.0F, 10.0F), key(0.15F, 0.0F, 0.0F, -15.0F), key(0.45F, 0.0F, 0.0F, 20.0F),
                    key(0.6F, 0.0F, 0.0F, 10.0F)))
            .addAnimation("leftWingTip", rotation(
                    key(0.0F, 0.0F, 0.0F, 12.0F), key(0.2F, 0.0F, 0.0F, -18.0F), key(0.5F, 0.0F, 0.0F, 22.0F),
                    key(0.6F, 0.0F, 0.0F, 12.0F)))
            .addAnimation("rightShoulderWing", rotation(
                    key(0.0F, 0.0F, 0.0F, 35.0F), key(0.3F, 0.0F, 0.0F, -30.0F), key(0.6F, 0.0F, 0.0F, 35.0F)))
            .addAnimation("rightWingSegment", rotation(
                    key(0.0F, 0.0F, 0.0F, -10.0F), key(0.15F, 0.0F, 0.0F, 15.0F), key(0.45F, 0.0F, 0.0F, -20.0F),
                    key(0.6F, 0.0F, 0.0F, -10.0F)))
            .addAnimation("rightWingTip", rotation(
                    key(0.0F, 0.0F, 0.0F, -12.0F), key(0.2F, 0.0F, 0.0F, 18.0F), key(0.5F, 0.0F, 0.0F, -22.0F),
                    key(0.6F, 0.0F, 0.0F, -12.0F)))
            .addAnimation("mainBody", new AnimationChannel(AnimationChannel.Targets.POSITION,
                    new Keyframe(0.0F, KeyframeAnimations.posVec(0.0F, -0.6F, 0.0F), AnimationChannel.Interpolations.CATMULLROM),
                    new Keyframe(0.3F, KeyframeAnimations.posVec(0.0F, 0.6F, 0.0F), AnimationChannel.Interpolations.CATMULLROM),
                    new Keyframe(0.6F, KeyframeAnimations.posVec(0.0F, -0.6F, 0.0F), AnimationChannel.Interpolations.CATMULLROM)))
            .build();

    /** A waddle: the body rocks side to side with half-folded wings balancing it. */
    public static final AnimationDefinition WALKING = AnimationDefinition.Builder.withLength(1.0F).looping()
            .addAnimation("mainBody", rotation(
                    key(0.0F, 0.0F, 0.0F, -6.0F), key(0.5F, 0.0F, 0.0F, 6.0F), key(1.0F, 0.0F, 0.0F, -6.0F)))
            .addAnimation("leftShoulderWing", rotation(
                    key(0.0F, 0.0F, -45.0F, -10.0F), key(0.5F, 0.0F, -40.0F, -2.0F), key(1.0F, 0.0F, -45.0F, -10.0F)))
            .addAnimation("leftWingSegment", rotation(
                    key(0.0F, 0.0F, -50.0F, 0.0F), key(1.0F, 0.0F, -50.0F, 0.0F)))
            .addAnimation("rightShoulderWing", rotation(
                    key(0.0F, 0.0F, 45.0F, 2.0F), key(0.5F, 0.0F, 40.0F, 10.0F), key(1.0F, 0.0F, 45.0F, 2.0F)))
            .addAnimation("rightWingSegment", rotation(
                    key(0.0F, 0.0F, 50.0F, 0.0F), key(1.0F, 0.0F, 50.0F, 0.0F)))
            .addAnimation("beak", rotation(
                    key(0.0F, 0.0F, 0.0F, 0.0F), key(0.25F, -4.0F, 0.0F, 0.0F), key(0.5F, 0.0F, 0.0F, 0.0F),
                    key(0.75F, -4.0F, 0.0F, 0.0F), key(1.0F, 0.0F, 0.0F, 0.0F)))
            .build();

    /**
     * Only static constants and helpers live here, so no instance is made.
     */
    private WindGuardianAnimation() {
    }

    /**
     * Wraps the keys, in the order given, in a channel that drives the part's rotation. Every
     * rotation channel in the clips above is built this way, so any change to rotation timing or
     * easing goes through here and key().
     */
    private static AnimationChannel rotation(Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.ROTATION, keyframes);
    }

    /** A linear rotation keyframe in degrees at the given second. */
    private static Keyframe key(float seconds, float x, float y, float z) {
        // degreeVec takes the angles in degrees, and LINEAR moves the pose at a constant rate to
        // the next key, unlike the eased Catmull-Rom body bob. For example, FLIGHT's
        // leftShoulderWing runs from -35 at 0 s to 30 at 0.3 s, so at 0.15 s it reads -2.5 degrees
        // about Z. mainBody sits at its lowest, -0.6, at 0.0 s, when that wing is at -35.
        return new Keyframe(seconds, KeyframeAnimations.degreeVec(x, y, z), AnimationChannel.Interpolations.LINEAR);
    }
}

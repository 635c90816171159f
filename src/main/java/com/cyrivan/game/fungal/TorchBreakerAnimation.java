/*
 * Computes pose values for a torch breaker model as pure static functions with no shared state.
 * Idle sway, stride and look angles come from sine waves phased by a per-entity seed and damped by
 * crouch and reach. Dig and emerge phases pass elapsed ticks through TorchBreakerPolicy.smooth to
 * get sink depth and crouch, and each phase starts after a fixed delay.
 */
package com.cyrivan.game.fungal;

public final class TorchBreakerAnimation {
    private TorchBreakerAnimation() {
    }

    public static float withdrawReach(float ticks, float age) {
        // An infinite or NaN age gives 0, so nothing is withdrawn. Only NaN ticks are replaced,
        // and the result falls from the clamped age as ticks advance over an 18-tick span.
        float safeAge = Float.isFinite(age) ? Math.clamp(age, 0f, 1f) : 0f;
        float safeTicks = Float.isNaN(ticks) ? 0f : ticks;
        return safeAge * (1f - TorchBreakerPolicy.smooth(safeTicks / 18f));
    }

    public static float livingPitch(float ageTicks, int seed, float limbPhase,
            float groundSpeed, float crouch, float reach) {
        // poise reaches 0 at crouch 0.5, so a crouch of half or more stills all breathing and
        // stride pitch.
        float poise = 1f - Math.clamp(crouch * 2f, 0f, 1f);
        float breath = (float) Math.sin(ageTicks * 0.065 + seed * 2.399963) * 0.006f;
        // Stride saturates at ground speed 0.4; at 0.2 it runs at half amplitude.
        float stride = (float) Math.sin(limbPhase * 2f) * 0.009f * Math.clamp(groundSpeed / 0.4f, 0f, 1f);
        // Full reach keeps 20% of this motion, whereas livingRoll drops to zero.
        return (breath + stride) * poise * (1f - 0.80f * Math.clamp(reach, 0f, 1f));
    }

    public static float livingRoll(float limbPhase, float groundSpeed, float microLean, float crouch, float reach) {
        float weight = Math.clamp(groundSpeed / 0.4f, 0f, 1f);
        return (microLean + (float) Math.sin(limbPhase) * 0.012f * weight)
                * (1f - Math.clamp(crouch * 2f, 0f, 1f))
                * (1f - Math.clamp(reach, 0f, 1f));
    }

    public static float idleLookYaw(float ageTicks, int seed) {
        return (float) Math.sin(ageTicks * 0.018 + seed * 2.399963) * 28f;
    }

    public static float idleLookPitch(float ageTicks, int seed) {
        return (float) Math.sin(ageTicks * 0.011 + seed * 1.618034) * 5f;
    }

    /** Moves toward the target by at most a fixed step per call. */
    public static float approachPosture(float current, float target) {
        // Each call moves at most 3/72, about 0.042. From 0 toward 1 it takes 24 calls, and a
        // target within one step is hit exactly.
        return current + Math.clamp(target - current, -3f / 72f, 3f / 72f);
    }

    public static float jointPitch(String bone, float limbPhase, float groundSpeed, float crouch, float reach) {
        float stride = Math.clamp(groundSpeed / 0.4f, 0f, 1f) * (1f - 0.85f * Math.clamp(crouch, 0f, 1f));
        float swing = (float) Math.sin(limbPhase);
        // Leg2_ and Arm3_ bones take the negated swing, so they move in antiphase with the other
        // bones.
        boolean opposite = bone.startsWith("Leg2_") || bone.startsWith("Arm3_");
        float signed = opposite ? -swing : swing;
        // Leg joints bend only on the positive half of the swing, while the shoulder uses the
        // signed swing in both directions.
        float lift = Math.max(0f, signed);
        if (bone.endsWith("_Hip")) {
            return lift * 0.10f * stride;
        }
        if (bone.endsWith("_Knee")) {
            return -lift * 0.14f * stride;
        }
        if (bone.endsWith("_Ankle")) {
            return lift * 0.04f * stride;
        }
        if (bone.endsWith("_Shoulder")) {
            return -signed * 0.025f * stride
                    * (1f - Math.clamp(crouch, 0f, 1f))
                    * (1f - Math.clamp(reach, 0f, 1f));
        }
        return 0f;
    }

    public static float fingerCurl(String bone, float crouch, float reach) {
        return bone.contains("_Finger_")
                ? 0.14f * Math.clamp(reach, 0f, 1f) * (1f - Math.clamp(crouch, 0f, 1f))
                : 0f;
    }

    public static int armPart(String bone, int inherited) {
        if (bone.endsWith("_Shoulder")) {
            return 0;
        }
        if (bone.endsWith("_Elbow")) {
            return 1;
        }
        if (bone.endsWith("_Wrist")) {
            return 2;
        }
        // Other bones return the value passed in, so a caller can carry a parent's part index down
        // a chain.
        return inherited;
    }

    public static float digDepth(float ticks, float eye) {
        // Sinking starts at tick 12, spans 52 ticks and reaches eye height plus 0.5; a negative
        // eye counts as 0.
        float phase = TorchBreakerPolicy.smooth((ticks - 12f) / 52f);
        return phase * (Math.max(0f, eye) + 0.5f);
    }

    public static float digCrouch(float ticks, float lockedCrouch) {
        float start = Float.isFinite(lockedCrouch) ? Math.clamp(lockedCrouch, 0f, 1f) : 0f;
        float phase = TorchBreakerPolicy.smooth((ticks - 4f) / 52f);
        return start + (1f - start) * phase;
    }

    public static float emergeDepth(float ticks, float eye) {
        float phase = TorchBreakerPolicy.smooth((ticks - 8f) / 64f);
        return (1f - phase) * (Math.max(0f, eye) + 0.5f);
    }

    public static float emergeCrouch(float ticks, float finalCrouch) {
        float start = Float.isFinite(finalCrouch) ? Math.clamp(finalCrouch, 0f, 1f) : 0f;
        float phase = TorchBreakerPolicy.smooth((ticks - 8f) / 64f);
        // Starts at full crouch 1 and eases toward the clamped final crouch, using the same tick-8
        // start and 64-tick span as emergeDepth.
        return 1f - (1f - start) * phase;
    }

    public static float emergeRelease(float ticks) {
        return TorchBreakerPolicy.smooth((ticks - 60f) / 20f);
    }
}

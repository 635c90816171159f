/*
 * Computes a crouch pose for a named skeleton from one amount in 0..1. compact and spine turn the
 * amount into a lower-body and an upper-body weight, the rotation overloads pick a local rotation
 * for each bone name (and parent), tuck shifts offsets along x, and the last three methods
 * post-multiply corrections onto a bone matrix. Bones are matched by exact names, prefixes,
 * suffixes and substrings, so the order of the checks decides which rule a name gets. No state is
 * kept: results go into caller-supplied quaternions, vectors and matrices, or are returned as
 * floats.
 */
package com.cyrivan.game.fungal;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TorchBreakerFoldPose {
    private static final String EYE_FLAP = "Fold_Attachment_0ed92eb7-6d35-823e-6608-d446a475423d";
    private static final String LEFT_FACE_MOSS = "Fold_Moss_0f02b5f0-abfb-56ed-a6f1-61531b2b70dd";
    private static final String RIGHT_FACE_MOSS = "Fold_Moss_58448e29-5e29-1182-2402-9236457e315c";
    /**
     * Fixed moss targets of (-15°, -15°, -45°) in XYZ order; RIGHT_MOSS mirrors it by flipping the
     * Y and Z signs.
     */
    private static final Quaternionf LEFT_MOSS =
            new Quaternionf().rotationXYZ(-0.2617994f, -0.2617994f, -0.7853982f);
    private static final Quaternionf RIGHT_MOSS =
            new Quaternionf().rotationXYZ(-0.2617994f, 0.2617994f, 0.7853982f);

    private TorchBreakerFoldPose() {
    }

    /**
     * Lower-body weight: from 0.5 up it equals the clamped amount; below 0.5 it is 0.5 times
     * TorchBreakerPolicy.smooth of (posture - 0.25) / 0.25, so 0.375 gives 0.5 * smooth(0.5) and
     * 1.7 clamps to 1.
     */
    public static float compact(float amount) {
        float posture = Math.clamp(amount, 0f, 1f);
        if (posture >= 0.5f) {
            return posture;
        }
        return 0.5f * TorchBreakerPolicy.smooth((posture - 0.25f) / 0.25f);
    }

    /**
     * Upper-body weight, shaped like compact below 0.5, except that a second term weighted 0.2
     * already moves from posture 0, while the 0.3 term moves from 0.25.
     */
    public static float spine(float amount) {
        float posture = Math.clamp(amount, 0f, 1f);
        if (posture >= 0.5f) {
            return posture;
        }
        return 0.3f * TorchBreakerPolicy.smooth((posture - 0.25f) / 0.25f)
                + 0.2f * TorchBreakerPolicy.smooth(posture / 0.25f);
    }

    /**
     * Each branch calls identity() first, so whatever result held before is discarded. Checks run
     * in order, so a name containing "_Finger_" never reaches the suffix rules below.
     */
    public static Quaternionf rotation(String name, Quaternionf idleRotation, float amount,
            Quaternionf result) {
        float crouch = compact(amount);
        float upper = spine(amount);
        if (name.equals("FoldRoot")) {
            return result.identity();
        }
        if (name.contains("_Finger_")) {
            return result.identity().rotateX(3.1415927f * crouch);
        }
        if (name.equals("FoldSpine0")) {
            return result.identity().rotateX((float) Math.toRadians(-40.0) * crouch);
        }
        if (name.equals("FoldSpine1")) {
            return result.identity().rotateX((float) Math.toRadians(-20.0) * crouch);
        }
        if (name.equals("FoldSpine2") || name.equals("FoldSpine3")) {
            // Combines both weights in degrees: at amount 1 both are 1, giving 30 - 40 = -10°.
            return result.identity().rotateX((float) Math.toRadians(30.0f * crouch + -40.0f * upper));
        }
        if (name.equals("FoldNeck")) {
            return result.identity().rotateX((float) Math.toRadians(80.0) * upper);
        }
        if (name.equals("Leg_Hip") || name.equals("Leg2_Hip")) {
            return result.identity().rotateX((float) Math.toRadians(25.0) * crouch);
        }
        if (name.equals("Leg_Knee") || name.equals("Leg2_Knee")) {
            return result.identity().rotateX((float) Math.toRadians(-75.0) * crouch);
        }
        if (name.equals("Leg_Ankle") || name.equals("Leg2_Ankle")) {
            return result.identity().rotateX((float) Math.toRadians(107.5) * crouch);
        }
        if (name.endsWith("_Shoulder")) {
            // Turns toward the idle pose by the upper weight, then adds up to -35° about X.
            return result.identity().slerp(idleRotation, upper)
                    .rotateX((float) Math.toRadians(-35.0) * upper);
        }
        if (name.endsWith("_Elbow") || name.endsWith("_Wrist")) {
            return result.identity().slerp(idleRotation, upper);
        }
        // Any other bone goes from identity at crouch 0 to its idle rotation at crouch 1.
        return result.identity().slerp(idleRotation, crouch);
    }

    public static Quaternionf rotation(String name, String parent, Quaternionf idleRotation,
            float amount, Quaternionf result) {
        // These three bones stay unrotated for every amount, before any other rule.
        if (name.equals(EYE_FLAP)
                || name.equals(LEFT_FACE_MOSS)
                || name.equals(RIGHT_FACE_MOSS)) {
            return result.identity();
        }
        // parent must be non-null here. Moss under any other parent falls through to the name
        // rules.
        if (name.startsWith("Fold_Moss_")) {
            if (parent.equals("Arm_Shoulder")) {
                return result.identity().slerp(LEFT_MOSS, compact(amount));
            }
            if (parent.equals("Arm3_Shoulder")) {
                return result.identity().slerp(RIGHT_MOSS, compact(amount));
            }
        }
        return rotation(name, idleRotation, amount, result);
    }

    /**
     * Adds to offset in place and returns that same vector. The first two checks sit outside the
     * else-if chain, so those names can also collect a chain shift.
     */
    public static Vector3f tuck(String name, String parent, Vector3f idleStart, Vector3f idleEnd,
            float amount, Vector3f offset) {
        float crouch = TorchBreakerPolicy.smooth(compact(amount));
        if (name.equals(EYE_FLAP) || name.equals(LEFT_FACE_MOSS)) {
            offset.x += 2.0f * crouch;
        }
        if (name.equals(RIGHT_FACE_MOSS)) {
            offset.x -= 3.5f * crouch;
        }
        if (name.equals("Leg")) {
            offset.x += 5.0f * crouch;
        } else if (name.equals("Leg2")) {
            offset.x -= 5.0f * crouch;
        } else if (name.equals("Arm")) {
            offset.x += 8.5f * crouch;
        } else if (name.equals("Arm3")) {
            offset.x -= 8.5f * crouch;
        } else if (name.equals("Hip")) {
            offset.x += 6.0f * crouch;
        } else if (name.equals("Hip2")) {
            offset.x -= 6.0f * crouch;
        } else if (name.equals("Mushroom")) {
            offset.x += 1.25f * crouch;
        } else if (name.equals("Fold_Mushroom2")) {
            offset.x -= 7.0f * crouch;
        } else if (name.equals("Fold_Mushroom3")) {
            offset.x -= 5.5f * crouch;
        } else if (name.startsWith("Fold_Attachment_") && parent.equals("FoldSpine1")) {
            offset.x -= 6.0f * crouch;
        } else if (idleStart != null && parent.equals("Hip2")
                && Math.abs(offset.x + (idleStart.x + idleEnd.x) * 0.5f) < 3.0f) {
            offset.x += 6.0f * crouch;
        } else if (idleStart != null && parent.equals("FoldRoot")) {
            float center = offset.x + (idleStart.x + idleEnd.x) * 0.5f;
            if (Math.abs(center) > 8.0f) {
                offset.x -= Math.signum(center) * 4.0f * crouch;
            }
        }
        return offset;
    }

    public static void foldRibs(Matrix4f matrix, Vector3f start, Vector3f end, float amount) {
        // Only spans wider than 16 units along x are turned, and they turn about their midpoint.
        if (start == null || end.x - start.x <= 16f) {
            return;
        }
        Vector3f center = new Vector3f(start).add(end).mul(0.5f);
        // Normalising removes any scale held in the matrix, so conjugate() below acts as an
        // inverse.
        Quaternionf current = matrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        Quaternionf desired = new Quaternionf(current).slerp(new Quaternionf(-0.5f, -0.5f, -0.5f, 0.5f),
                TorchBreakerPolicy.smooth(compact(amount)));
        // After post-multiplying by current⁻¹·desired, the matrix rotation becomes desired.
        Quaternionf correction = new Quaternionf(current).conjugate().mul(desired);
        matrix.translate(center).rotate(correction).translate(-center.x, -center.y, -center.z);
    }

    public static void bendMoss(Matrix4f matrix, String name, String parent, float amount) {
        if (!name.startsWith("Fold_Attachment_") || !parent.equals("FoldSpine1")) {
            return;
        }
        Quaternionf current = matrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        Quaternionf local = new Quaternionf(current).conjugate();
        Quaternionf desired = new Quaternionf().rotateX((float) Math.toRadians(-15.0) * TorchBreakerPolicy.smooth(compact(amount)));
        // current⁻¹·desired·current makes the -15° X turn act outside the matrix's existing
        // rotation, not along its local axes.
        Quaternionf correction = local.mul(desired).mul(current);
        matrix.rotate(correction);
    }

    public static void foldFingers(Matrix4f matrix, String name, float amount) {
        if (!name.contains("_Finger_")) {
            return;
        }
        Quaternionf current = matrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        Quaternionf local = new Quaternionf(current).conjugate();
        Quaternionf desired = new Quaternionf()
                .rotateX((float) Math.toRadians(-20.0) * TorchBreakerPolicy.smooth(compact(amount)));
        // Same conjugation as bendMoss, so the -20° finger curl is applied in the outer frame.
        Quaternionf correction = local.mul(desired).mul(current);
        matrix.rotate(correction);
    }
}

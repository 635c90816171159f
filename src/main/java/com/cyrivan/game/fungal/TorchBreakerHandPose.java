/*
 * Derives how a hand should be rotated to lie against a surface and how far the wrist must lift to
 * keep the hand above it.
 */
package com.cyrivan.game.fungal;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TorchBreakerHandPose {

    private TorchBreakerHandPose() {
    }

    /**
     * Forward is the mean tip minus the wrist, or straight down with no tips. Across runs from the
     * first to the last knuckle, or +X with fewer than two. Their cross product is the hand's
     * normal, which falls back to authoredNormal when near zero and is flipped to agree with it.
     */
    public static Quaternionf orientation(Vector3f wrist, List<Vector3f> tips,
            List<Vector3f> knuckles, Vector3f authoredNormal, Vector3f normal,
            Vector3f tangent) {
        Vector3f forward = new Vector3f();
        for (Vector3f tip : tips)
            forward.add(tip);
        if (tips.isEmpty())
            forward.set(0.0F, -1.0F, 0.0F);
        else
            forward.div(tips.size()).sub(wrist);
        Vector3f across = knuckles.size() < 2
                ? new Vector3f(1.0F, 0.0F, 0.0F)
                : new Vector3f(knuckles.get(knuckles.size() - 1)).sub(knuckles.get(0));
        Vector3f sourceNormal = across.cross(forward, new Vector3f());
        if (sourceNormal.lengthSquared() < 1.0E-8)
            sourceNormal.set(authoredNormal);
        if (sourceNormal.dot(authoredNormal) < 0.0F)
            sourceNormal.negate();
        return TorchBreakerArmIK.surfaceRotation(sourceNormal, forward, normal, tangent);
    }

    /**
     * minimum starts at 0, so vertices above the surface never lower the lift. A deepest vertex at
     * -0.4 gives 0.435, while one at -0.1 gives 0.135, which is raised to the 0.25 floor.
     */
    public static float wristLift(Vector3f wrist, List<Vector3f> vertices,
            Quaternionf rotation, Vector3f normal) {
        float minimum = 0.0F;
        for (Vector3f point : vertices) {
            minimum = Math.min(minimum,
                    rotation.transform(new Vector3f(point).sub(wrist)).dot(normal));
        }
        return Math.max(0.25F, 0.035F - minimum);
    }
}

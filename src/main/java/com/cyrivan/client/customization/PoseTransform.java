/*
 * Six float offsets and angles for one pose. ZERO replaces a missing pose.
 */
package com.cyrivan.client.customization;

public record PoseTransform(
        float centerOffset,
        float rotationDegrees,
        float verticalOffset,
        float depthOffset,
        float yawOffsetDegrees,
        float bendDegrees
) {
    public static final PoseTransform ZERO = new PoseTransform(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
}

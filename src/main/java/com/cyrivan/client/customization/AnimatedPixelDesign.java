/*
 * Holds one editable pixel design: square main and particle textures as row-major ARGB arrays, two
 * poses, a speed and visibility.
 */
package com.cyrivan.client.customization;

public record AnimatedPixelDesign(
        int[] mainPixels,
        int mainTextureSize,
        int[] particlePixels,
        int particleTextureSize,
        PoseTransform pose1,
        PoseTransform pose2,
        float animationSpeed,
        boolean visible
) {
    public AnimatedPixelDesign {
        // Null arrays become zeroed arrays of size squared, with at least one element. Given
        // arrays are cloned, so later edits by the caller do not reach the record.
        mainPixels = mainPixels == null ? new int[Math.max(1, mainTextureSize * mainTextureSize)] : mainPixels.clone();
        particlePixels = particlePixels == null ? new int[Math.max(1, particleTextureSize * particleTextureSize)] : particlePixels.clone();
        pose1 = pose1 == null ? PoseTransform.ZERO : pose1;
        pose2 = pose2 == null ? PoseTransform.ZERO : pose2;
    }
}

/*
 * Computes render adjustments for a rooted player: crouching adds two pixels scaled by player
 * scale, a pot subtracts two unscaled pixels, and holding shift while unpotted zeroes yaw and uses
 * the block offset.
 */
package com.cyrivan.game.plant.root;

public final class RootedPlantPoseLogic {
    private static final double TWO_PIXELS = 2.0 / 16.0;

    private RootedPlantPoseLogic() {
    }

    public static double verticalOffset(boolean crouching, float playerScale, boolean potted) {
        return (crouching ? TWO_PIXELS * playerScale : 0.0) - (potted ? TWO_PIXELS : 0.0);
    }

    public static float yaw(float bodyYaw, boolean shiftHeld, boolean potted) {
        return shiftHeld && !potted ? 0.0F : bodyYaw;
    }

    public static boolean usesBlockOffset(boolean shiftHeld, boolean potted) {
        return shiftHeld && !potted;
    }
}

package com.cyrivan.game.fungal;

/**
 * Decides whether a torch breaker stands on infected ground. Collision boxes found under the feet
 * are fed in one by one with their top height. The highest top that lies no higher than the feet
 * and no deeper than the probe depth is the surface stood on, and only boxes at that height decide:
 * the ground is infected when any of them belongs to an infected block. A clean slab lying on
 * infected soil therefore hides the infection, while infected soil beside a clean block at the
 * same height still counts.
 */
public final class TorchBreakerGroundSupport {
    // Tops within this distance of each other count as one surface, and a top this far above the
    // feet still counts as under them.
    private static final double EPSILON = 1.0E-3;

    private final double feetY;
    private final double depth;
    private double surfaceY = Double.NEGATIVE_INFINITY;
    private boolean infected;

    public TorchBreakerGroundSupport(double feetY, double depth) {
        this.feetY = feetY;
        this.depth = depth;
    }

    public void include(double topY, boolean fungal) {
        // Boxes rising above the feet are obstacles, not support, and boxes below the probe depth
        // are too deep to be stood on.
        if (topY > feetY + EPSILON || topY < feetY - depth - EPSILON) {
            return;
        }
        if (topY > surfaceY + EPSILON) {
            surfaceY = topY;
            infected = fungal;
        } else if (topY >= surfaceY - EPSILON) {
            infected |= fungal;
        }
    }

    public boolean infected() {
        return infected;
    }
}

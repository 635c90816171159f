/*
 * Integer geometry for circular territories, where any radius counts as at least 1.
 */
package com.cyrivan.game.world;

public final class TerritoryRadiusGeometry {
    private TerritoryRadiusGeometry() {
    }

    public static int maximumNonOverlappingRadius(double centerDistance, int otherRadius) {
        // A distance of 10.5 against a radius of 4 gives floor(6.5)=6.
        return (int) Math.floor(centerDistance - Math.max(1, otherRadius));
    }

    public static boolean overlaps(double centerDistance, int firstRadius, int secondRadius) {
        return centerDistance < (double) Math.max(1, firstRadius) + Math.max(1, secondRadius);
    }
}

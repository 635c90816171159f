/*
 * Sizes icon tiles so neighbouring wheel slots do not overlap, and maps a pointer offset from the
 * wheel centre to a slot index.
 */
package com.cyrivan.client.hud;

/** Geometry helpers for the ability wheel. */
final class AbilityWheelGeometry {
    private AbilityWheelGeometry() {}

    static int tileSize(int requestedSize, int radius, int count) {
        if (count <= 1) {
            return requestedSize;
        }
        // The chord between adjacent slots, 2r·sin(π/count), divided by √2 gives the side of a
        // square whose diagonal spans it. For example, r=50 and count=8 give 27; the 3-pixel
        // margin leaves 24, and the size never drops below 12.
        int halfDiagonal = (int) Math.floor(
                2.0 * radius * Math.sin(Math.PI / count) / Math.sqrt(2.0));
        int safeSize = halfDiagonal - 3;
        return Math.min(requestedSize, Math.max(12, safeSize));
    }

    static int hoveredIndex(double dx, double dy, int count, double innerRadius) {
        if (count <= 0 || dx * dx + dy * dy < innerRadius * innerRadius) {
            return -1;
        }
        // atan2 counts from +x, so adding π/2 moves zero to the top. With screen y pointing down,
        // angles grow clockwise. Rounding centres each slot on its angle, and floorMod wraps
        // negative results.
        double clockwiseFromTop = Math.atan2(dy, dx) + Math.PI / 2.0;
        return Math.floorMod((int) Math.round(clockwiseFromTop * count / (Math.PI * 2.0)), count);
    }
}

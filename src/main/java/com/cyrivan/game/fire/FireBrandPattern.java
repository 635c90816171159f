/*
 * Builds a cellular pattern that tiles every 64 texels, where alpha is brightest near the borders
 * between cells. More borders show as the stack count rises.
 */
package com.cyrivan.game.fire;

/** Tiling cellular mask; returns the alpha of one texel for the given brand stack count. */
public final class FireBrandPattern {
    private FireBrandPattern() {}

    public static int alpha(int x, int y, int stacks) {
        x = Math.floorMod(x, 64); y = Math.floorMod(y, 64);
        double first = Double.MAX_VALUE, second = Double.MAX_VALUE;
        int nearestHash = 0, secondHash = 0;
        for (int cy = Math.floorDiv(y, 8) - 1; cy <= Math.floorDiv(y, 8) + 1; cy++)
        for (int cx = Math.floorDiv(x, 8) - 1; cx <= Math.floorDiv(x, 8) + 1; cx++) {
            int hash = hash(Math.floorMod(cx, 8), Math.floorMod(cy, 8));
            // Feature points sit 1.0 to 6.9 texels into their 8-texel cell, so the 3x3 cell search
            // always finds the nearest two; floorMod keeps offsets non-negative for negative
            // hashes.
            double dx = x - (cx * 8 + 1 + Math.floorMod(hash, 60) / 10.0);
            double dy = y - (cy * 8 + 1 + Math.floorMod(hash >>> 8, 60) / 10.0);
            double distance = Math.sqrt(dx * dx + dy * dy);
            if (distance < first) { second = first; secondHash = nearestHash; first = distance; nearestHash = hash; }
            else if (distance < second) { second = distance; secondHash = hash; }
        }
        // A border shows only when its pair value (0..2) is below stacks, so 3 shows every border
        // and 0 shows none.
        if (Math.floorMod(nearestHash ^ secondHash, 3) >= stacks) return 0;
        // Alpha falls linearly with the gap between the two distances: gap 0 gives 255, 0.425
        // gives 127, 0.85 or more gives 0.
        return (int) (255 * Math.max(0, 1 - (second - first) / 0.85));
    }

    private static int hash(int x, int y) {
        int h = x * 73428767 ^ y * 912931;
        return h ^ (h >>> 13);
    }
}

/*
 * Finds the tight box of non-transparent pixels in an icon texture, then fits that box into a
 * square tile. measure builds a Bounds, and place turns it into a Placement centred in the tile.
 * Callers pass the texture size together with an alpha lookup.
 */
package com.cyrivan.client.hud;

import java.util.function.IntBinaryOperator;

/**
 * Pure bounds and placement maths for ability icons.
 *
 * <p>Placement scales by the larger texture dimension, so the drawn region keeps its aspect and
 * its relative size within the texture.</p>
 */
final class AbilityIconGeometry {
    record Bounds(int textureWidth, int textureHeight, int x, int y, int width, int height) {
    }

    record Placement(int x, int y, int width, int height) {
    }

    private AbilityIconGeometry() {
    }

    /**
     * The alpha operator is called as (column, row). The trackers start outside the texture (left
     * and top at the size, right and bottom at -1), so the first opaque pixel sets all four.
     */
    static Bounds measure(int width, int height, IntBinaryOperator alpha) {
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                if (alpha.applyAsInt(column, row) != 0) {
                    left = Math.min(left, column);
                    top = Math.min(top, row);
                    right = Math.max(right, column);
                    bottom = Math.max(bottom, row);
                }
            }
        }
        // When no pixel is opaque, right stays at -1 and is below left, so the whole texture is
        // used. The same happens when the width or height is zero.
        if (right < left) {
            return new Bounds(width, height, 0, 0, width, height);
        }
        return new Bounds(width, height, left, top, right - left + 1, bottom - top + 1);
    }

    static Placement place(Bounds bounds, int tileX, int tileY, int tileSize) {
        // Example: a 32x16 texture in an 18-pixel tile gives scale 0.5625. A 16x8 box becomes 9 by
        // round(4.5)=5, and the clamps keep each side between 1 and the tile size.
        double scale = tileSize / (double) Math.max(bounds.textureWidth(), bounds.textureHeight());
        int width = Math.clamp((int) Math.round(bounds.width() * scale), 1, tileSize);
        int height = Math.clamp((int) Math.round(bounds.height() * scale), 1, tileSize);
        // Integer halving centres the region. With width 9 in an 18 tile, x is tileX+4.
        return new Placement(
                tileX + (tileSize - width) / 2,
                tileY + (tileSize - height) / 2,
                width,
                height);
    }
}

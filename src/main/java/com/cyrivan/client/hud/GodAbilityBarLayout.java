/*
 * Computes the bar's outer box and tile origin from slot count, orientation and optional faith and
 * resource strips. It places the box by fractions of the free space between screen margins.
 * position turns a dragged left edge back into such a fraction, and slotX and slotY step tiles
 * along the bar's axis.
 */
package com.cyrivan.client.hud;

/** Placement and slot geometry for the customisable god ability bar. */
record GodAbilityBarLayout(
        int left,
        int top,
        int width,
        int height,
        int tileX,
        int tileY,
        int tileWidth,
        int tileHeight,
        boolean vertical) {
    static final int TILE_SIZE = 18;
    static final int GAP = 4;
    static final int MARGIN = 14;

    static GodAbilityBarLayout create(
            int screenWidth, int screenHeight, int slotCount, boolean vertical,
            boolean showFaith, boolean showResource, double xFraction, double yFraction) {
        // Example: 3 slots give 3·18 + 2·4 = 62 pixels along the axis.
        int axisLength = slotCount <= 0 ? 0 : slotCount * TILE_SIZE + (slotCount - 1) * GAP;
        int tilesWidth = vertical ? TILE_SIZE : axisLength;
        int tilesHeight = vertical ? axisLength : TILE_SIZE;
        // The faith strip adds 8 pixels before the tiles. The resource strip adds 6 above a
        // horizontal bar, or 6 after the tiles of a vertical one.
        int contentOffsetX = showFaith ? 8 : 0;
        int contentOffsetY = showResource && !vertical ? 6 : 0;
        int width = contentOffsetX + tilesWidth + (showResource && vertical ? 6 : 0);
        int height = contentOffsetY + tilesHeight;

        // Flooring at MARGIN keeps the range non-negative when the bar is wider or taller than the
        // screen allows.
        int maxX = Math.max(MARGIN, screenWidth - MARGIN - width);
        int maxY = Math.max(MARGIN, screenHeight - MARGIN - height);
        // An invalid or negative x fraction falls back to 1.0, which is the right edge.
        int left = MARGIN + (int) Math.round((maxX - MARGIN) * fraction(xFraction, 1.0));
        int top;
        // A negative y fraction means no stored position: the bar sits 20 pixels above the lowest
        // allowed top, but never above MARGIN.
        if (yFraction < 0.0) {
            top = MARGIN + Math.max(0, maxY - 20 - MARGIN);
        } else {
            top = MARGIN + (int) Math.round((maxY - MARGIN) * fraction(yFraction, 1.0));
        }
        return new GodAbilityBarLayout(left, top, width, height,
                left + contentOffsetX, top + contentOffsetY, tilesWidth, tilesHeight, vertical);
    }

    int slotX(int index) {
        return tileX + (vertical ? 0 : index * (TILE_SIZE + GAP));
    }

    int slotY(int index) {
        return tileY + (vertical ? index * (TILE_SIZE + GAP) : 0);
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    static double position(double desiredLeft, int screenSize, int objectSize) {
        int min = MARGIN;
        int max = screenSize - MARGIN - objectSize;
        // With no free space, every position maps to 0.0.
        if (max <= min) {
            return 0.0;
        }
        return fraction((desiredLeft - min) / (double) (max - min), 0.0);
    }

    private static double fraction(double value, double fallback) {
        // NaN, infinities and negatives return the fallback. Finite values above 1 are clamped to
        // 1.
        if (!Double.isFinite(value) || value < 0.0) {
            return fallback;
        }
        return Math.clamp(value, 0.0, 1.0);
    }
}

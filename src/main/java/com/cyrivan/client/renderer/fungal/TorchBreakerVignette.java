/*
 * Builds and caches the rectangles of a soft screen-edge vignette: 32 nested rectangular rings run
 * from the screen border inward, each split into four non-overlapping strips whose opacity fades
 * toward the centre. patches rebuilds only when the screen size changes, and color turns a patch
 * opacity and a pulse factor into a packed ARGB fill color.
 */
package com.cyrivan.client.renderer.fungal;

import java.util.ArrayList;
import java.util.List;

final class TorchBreakerVignette {
    static final int BANDS = 32;
    record Patch(int left, int top, int right, int bottom, float opacity) {}

    /**
     * Starting at -1 ensures the first call builds the list.
     */
    private int width = -1;
    private int height = -1;
    private List<Patch> patches = List.of();

    List<Patch> patches(int screenWidth, int screenHeight) {
        if (width == screenWidth && height == screenHeight) return patches;
        width = screenWidth;
        height = screenHeight;
        List<Patch> result = new ArrayList<>(BANDS * 4);
        for (int band = 0; band < BANDS; band++) {
            float outer = (float) band / BANDS;
            float inner = (band + 1F) / BANDS;
            // Ring margins grow to 18% of the width and 23% of the height at the innermost band.
            int outerLeft = Math.round(screenWidth * 0.18F * outer);
            int outerRight = screenWidth - outerLeft;
            int outerTop = Math.round(screenHeight * 0.23F * outer);
            int outerBottom = screenHeight - outerTop;
            int innerLeft = Math.round(screenWidth * 0.18F * inner);
            int innerRight = screenWidth - innerLeft;
            int innerTop = Math.round(screenHeight * 0.23F * inner);
            int innerBottom = screenHeight - innerTop;
            // Opacity is a smoothstep of one minus the band's mid fraction: band 0 gets about
            // 0.999 and band 31 about 0.0007.
            float fade = 1F - (outer + inner) * 0.5F;
            float opacity = fade * fade * (3F - 2F * fade);
            // Top and bottom strips span the full width, and the side strips fill only the space
            // between them, so no pixel is covered twice within a band.
            add(result, outerLeft, outerTop, outerRight, innerTop, opacity);
            add(result, outerLeft, innerBottom, outerRight, outerBottom, opacity);
            add(result, outerLeft, innerTop, innerLeft, innerBottom, opacity);
            add(result, innerRight, innerTop, outerRight, innerBottom, opacity);
        }
        patches = List.copyOf(result);
        return patches;
    }

    private static void add(List<Patch> output, int left, int top, int right, int bottom, float opacity) {
        // Empty strips left by rounding on small screens are dropped.
        if (right > left && bottom > top) output.add(new Patch(left, top, right, bottom, opacity));
    }

    static int color(float opacity, float pulse) {
        // Alpha peaks at 90%: an opacity of 1 and a pulse of 1 give round(229.5) = 230.
        int alpha = Math.round(Math.clamp(opacity * pulse * 0.90F, 0F, 1F) * 255F);
        return alpha << 24 | 0xB80816;
    }
}

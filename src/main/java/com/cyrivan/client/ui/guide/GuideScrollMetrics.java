/*
 * Integer scrollbar math: the largest scroll offset, the thumb's size and position, and the
 * inverse that turns a dragged thumb offset back into a scroll value. thumbOffset and scrollAt map
 * each way across the track space left over after the thumb.
 */
package com.cyrivan.client.ui.guide;

final class GuideScrollMetrics {
    private GuideScrollMetrics() {
    }

    static int maximum(int viewport, int content) {
        return Math.max(0, content - Math.max(0, viewport));
    }

    static int thumbHeight(int viewport, int content) {
        if (viewport <= 0) {
            return 0;
        }
        if (content <= viewport) {
            return viewport;
        }
        // The thumb is proportional to viewport²/content, at least 10 and never more than
        // viewport. Example: viewport 100, content 400 gives 25.
        return Math.min(viewport, Math.max(10, (int) ((long) viewport * viewport / content)));
    }

    static int thumbOffset(int viewport, int content, int scroll) {
        int maximum = maximum(viewport, content);
        if (maximum == 0) {
            return 0;
        }
        int available = viewport - thumbHeight(viewport, content);
        return (int) ((long) available * Math.clamp(scroll, 0, maximum) / maximum);
    }

    static int scrollAt(int viewport, int content, double thumbOffset) {
        int available = viewport - thumbHeight(viewport, content);
        if (available <= 0) {
            return 0;
        }
        // Clamping the ratio means a drag past either end gives 0 or maximum.
        double ratio = Math.clamp(thumbOffset / available, 0, 1);
        return (int) Math.round(ratio * maximum(viewport, content));
    }
}

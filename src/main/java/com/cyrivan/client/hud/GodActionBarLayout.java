/*
 * Integer arithmetic that places wrapped action-bar lines: textWidth and capacity derive the line
 * width and rows per page from the screen size, duration picks how long the message stays, and
 * page maps the elapsed time to the page to draw and its top edge.
 */
package com.cyrivan.client.hud;

/**
 * Lays out the mod's action-bar text in a bounded number of rows, paging through longer messages.
 */
public final class GodActionBarLayout {
    private static final int MARGIN = 12;
    private static final int MAX_ROWS = 4;
    private static final int MAX_PAGES = 7;

    private GodActionBarLayout() {
    }

    public static int textWidth(int screenWidth) {
        // The margin shrinks on narrow screens: width 100 gives margin 12 and text width 76; width
        // 20 gives margin 4 and text width 12.
        int margin = Math.min(MARGIN, Math.max(0, (screenWidth - 1) / 4));
        return Math.max(1, screenWidth - margin * 2);
    }

    public static int lastTop(int screenHeight, int fontHeight, int nativeTop) {
        int margin = Math.min(MARGIN, Math.max(0, (screenHeight - fontHeight) / 2));
        // Clamps the native top into [margin, screenHeight - margin - fontHeight].
        return Math.max(margin, Math.min(screenHeight - margin - fontHeight, nativeTop));
    }

    public static int capacity(int screenHeight, int fontHeight, int nativeTop) {
        int margin = Math.min(MARGIN, Math.max(0, (screenHeight - fontHeight) / 2));
        // Rows fit from the margin down to lastTop at fontHeight + 2 spacing, capped to 1..4;
        // height 240, font 9 and nativeTop 200 give 1 + 188 / 11 = 18, capped to 4.
        return Math.max(1, Math.min(MAX_ROWS,
                1 + (lastTop(screenHeight, fontHeight, nativeTop) - margin) / (fontHeight + 2)));
    }

    public static int duration(int lines, int capacity) {
        int pages = Math.min(MAX_PAGES, Math.max(1, (lines + capacity - 1) / capacity));
        // A single page lasts 60; ten lines at capacity 4 make 3 pages, lasting 80 * 3 + 20 = 260.
        return pages == 1 ? 60 : (int) Math.min(600L, 80L * pages + 20L);
    }

    /** True when the lines do not fit in the bounded number of pages. */
    public static boolean needsChatCopy(int lines, int capacity) {
        return lines > capacity * MAX_PAGES;
    }

    public static Page page(int screenHeight, int fontHeight, int nativeTop, int lines, int elapsed, int duration) {
        int capacity = capacity(screenHeight, fontHeight, nativeTop);
        int pages = Math.min(MAX_PAGES, Math.max(1, (lines + capacity - 1) / capacity));
        // Pages share duration minus 20; with duration 260 and 3 pages, elapsed 0-79 shows page 0,
        // 80-159 page 1, and 160 onwards page 2.
        int index = (int) Math.min(pages - 1L, (long) Math.max(0, elapsed) * pages / Math.max(1, duration - 20));
        int first = index * capacity;
        int rows = Math.max(0, Math.min(capacity, lines - first));
        int rowHeight = fontHeight + 2;
        // With several pages the full capacity is reserved, so the top edge stays fixed while
        // pages change; a single page grows upward from lastTop.
        int reserved = pages > 1 ? capacity : rows;
        return new Page(first, rows,
                lastTop(screenHeight, fontHeight, nativeTop) - Math.max(0, reserved - 1) * rowHeight,
                rowHeight, pages);
    }

    public record Page(int firstLine, int rows, int top, int rowHeight, int pages) {}
}

/*
 * Tracks two buffer slots that swap after each copy, a flag saying whether the read slot holds a
 * usable image, and a capture count. The static `resolution` helper scales a requested size down
 * until it fits the pixel cap.
 */
package com.cyrivan.game.spirit;

/** Bounded double buffer state for copied screen views. */
public final class SpiritFeedbackView {
    public static final int SIZE = 512;
    public static final int MAX_PIXELS = 2073600;
    public static final long MAX_COLOR_AND_DEPTH_BYTES = 33177600L;

    public int read() { return read; }

    public int write() { return write; }

    public boolean valid() { return valid; }

    public long captures() { return captures; }

    /**
     * After a copy into `write`, the two slots swap, so the new image becomes readable and the old
     * read slot receives the next copy.
     */
    public void copied() {
        int previous = read;
        read = write;
        write = previous;
        valid = true;
        captures++;
    }

    public void invalidate() { valid = false; }

    public void reset() {
        read = 0;
        write = 1;
        valid = false;
        captures = 0L;
    }

    private int read;
    private int write;
    private boolean valid;
    private long captures;

    public record Resolution(int width, int height) {}

    /** Preserve aspect while bounding the number of copied screen pixels. */
    public static Resolution resolution(int width, int height) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        // A 3840×2160 request has four times the cap's pixels, which gives a scale of 0.5 and a
        // result of 1920×1080; smaller requests keep a scale of 1.
        double scale = Math.min(1.0D, Math.sqrt((double) MAX_PIXELS / ((double) width * height)));
        return new Resolution(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
    }

    public SpiritFeedbackView() {
        write = 1;
    }
}

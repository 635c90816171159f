package com.cyrivan.game.end;

import java.util.Locale;
import java.util.OptionalInt;

/** Normalizes the pupil colour of the End form appearance. */
public final class EndEyeColor {
    /** Purple pupil colour used when none has been chosen. */
    public static final int DEFAULT = 0xCC55FF;

    private EndEyeColor() {
    }

    /**
     * Drops the top byte, so 0xFF28CC87 becomes 0x28CC87.
     */
    public static int sanitize(int packedRgb) {
        return packedRgb & 0x00FFFFFF;
    }

    /**
     * Always gives six upper-case digits, so 0xABCD gives "00ABCD".
     */
    public static String hex(int eyeColor) {
        return String.format(Locale.ROOT, "%06X", sanitize(eyeColor));
    }

    public static OptionalInt parse(String hex) {
        // Needs exactly six hex digits with no prefix, in either case, and null is rejected. Six
        // digits fit in 24 bits, so parseInt cannot overflow.
        if (hex == null || !hex.matches("[0-9a-fA-F]{6}")) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(Integer.parseInt(hex, 16));
    }

    /**
     * Turns a pixel into a grey of its brightest colour channel while keeping its alpha.
     * Fully transparent pixels become zero.
     */
    public static int neutralMask(int abgr) {
        // The unsigned shift keeps alpha in 0..255 with no sign extension.
        int alpha = abgr >>> 24;
        if (alpha == 0) {
            return 0x00000000;
        }
        // For example, 0x80204060 gives 0x60 and then 0x80606060. The result is grey, so channel
        // order does not matter.
        int brightness = Math.max(abgr & 0xFF, Math.max((abgr >>> 8) & 0xFF, (abgr >>> 16) & 0xFF));
        return (alpha << 24) | (brightness << 16) | (brightness << 8) | brightness;
    }
}

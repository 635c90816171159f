/*
 * Immutable description of a Leviathan's look: variant, base pattern, three colours, per-pixel
 * texture edits and a display name. Every constructor and factory passes through the compact
 * constructor. It replaces unknown variants and patterns with blue, forces colours opaque,
 * deduplicates and caps pixel edits, and cleans the name, so every instance holds normalised
 * values. withName and the factories return new instances instead of mutating.
 */
package com.cyrivan.game.water.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;

public record WaterLeviathanAppearance(
        String variant,
        String basePattern,
        int hideColor,
        int scaleColor,
        int glowColor,
        List<PixelEdit> pixelEdits,
        String name
) {
    /**
     * Width and height of the texture in pixels. Edits outside 0 to 1023 on either axis are
     * dropped, and this value is also the row stride of the pixel key.
     */
    public static final int TEXTURE_SIZE = 1024;
    public static final int MAX_PIXEL_EDITS = 4096;
    public static final int MAX_NAME_LENGTH = 32;
    /**
     * Colours are ARGB ints with full alpha.
     */
    public static final int DEFAULT_HIDE_COLOR = 0xFF173E79;
    public static final int DEFAULT_SCALE_COLOR = 0xFF07173E;
    public static final int DEFAULT_GLOW_COLOR = 0xFF68FFF2;

    public WaterLeviathanAppearance {
        variant = sanitizeVariant(variant);
        basePattern = sanitizeBasePattern(basePattern);
        hideColor = opaque(hideColor);
        scaleColor = opaque(scaleColor);
        glowColor = opaque(glowColor);
        pixelEdits = sanitizePixelEdits(pixelEdits);
        name = sanitizeName(name);
    }

    public WaterLeviathanAppearance(
            String variant,
            String basePattern,
            int hideColor,
            int scaleColor,
            int glowColor,
            List<PixelEdit> pixelEdits
    ) {
        this(variant, basePattern, hideColor, scaleColor, glowColor, pixelEdits, "");
    }

    public WaterLeviathanAppearance(
            String variant,
            String basePattern,
            int hideColor,
            int scaleColor,
            int glowColor
    ) {
        this(variant, basePattern, hideColor, scaleColor, glowColor, List.of());
    }

    /**
     * Returns this same instance when the cleaned name already matches, so setting an equal name
     * allocates nothing.
     */
    public WaterLeviathanAppearance withName(String value) {
        String safe = sanitizeName(value);
        return name.equals(safe)
                ? this
                : new WaterLeviathanAppearance(
                        variant, basePattern, hideColor, scaleColor, glowColor, pixelEdits, safe);
    }

    public static String sanitizeName(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int offset = 0;
        while (offset < value.length()) {
            int codePoint = value.codePointAt(offset);
            offset += Character.charCount(codePoint);
            // Drops control characters, format characters and the chat formatting prefix
            // character.
            if (Character.isISOControl(codePoint)
                    || Character.getType(codePoint) == Character.FORMAT
                    || codePoint == ChatFormatting.PREFIX_CODE) {
                continue;
            }
            // The limit counts UTF-16 chars, not code points, so a character outside the basic
            // plane uses two of the 32. Once one no longer fits, the rest of the input is
            // discarded.
            if (result.length() + Character.charCount(codePoint) > MAX_NAME_LENGTH) {
                break;
            }
            result.appendCodePoint(codePoint);
        }
        // Whitespace is stripped after truncation, so the result can be shorter than 32 chars.
        return result.toString().strip();
    }

    /**
     * The variant doubles as the base pattern. So preset("custom") yields variant custom on a blue
     * base, and an unknown name yields blue on blue.
     */
    public static WaterLeviathanAppearance preset(String variant) {
        return new WaterLeviathanAppearance(
                variant, variant, DEFAULT_HIDE_COLOR, DEFAULT_SCALE_COLOR, DEFAULT_GLOW_COLOR, List.of());
    }

    public static WaterLeviathanAppearance custom(
            String basePattern,
            int hideColor,
            int scaleColor,
            int glowColor
    ) {
        return new WaterLeviathanAppearance(
                "custom",
                basePattern, hideColor, scaleColor, glowColor);
    }

    public static WaterLeviathanAppearance custom(
            String basePattern,
            int hideColor,
            int scaleColor,
            int glowColor,
            List<PixelEdit> pixelEdits
    ) {
        return new WaterLeviathanAppearance(
                "custom",
                basePattern, hideColor, scaleColor, glowColor, pixelEdits);
    }

    public boolean custom() {
        return "custom".equals(variant);
    }

    public static String sanitizeVariant(String value) {
        return switch (value == null ? "" : value) {
            case "abyss",
                 "pale",
                 "custom" -> value;
            default -> "blue";
        };
    }

    public static String sanitizeBasePattern(String value) {
        return switch (value == null ? "" : value) {
            case "abyss",
                 "pale" -> value;
            default -> "blue";
        };
    }

    /**
     * Keeps the RGB bits and sets alpha to 0xFF: 0x80ABCDEF becomes 0xFFABCDEF.
     */
    private static int opaque(int color) {
        return 0xFF000000 | (color & 0x00FFFFFF);
    }

    /**
     * A later edit to the same pixel wins and counts as newest. Past 4096 distinct pixels, the
     * earliest-inserted one is evicted, so the last 4096 pixels touched survive.
     */
    private static List<PixelEdit> sanitizePixelEdits(List<PixelEdit> edits) {
        if (edits == null || edits.isEmpty()) {
            return List.of();
        }
        Map<Integer, PixelEdit> byPixel = new LinkedHashMap<>();
        for (PixelEdit edit : edits) {
            if (edit == null || edit.x() < 0 || edit.x() >= TEXTURE_SIZE
                    || edit.y() < 0 || edit.y() >= TEXTURE_SIZE) {
                continue;
            }
            // Row-major index, unique for in-range coordinates: x 5, y 2 gives 2*1024+5 = 2053.
            int key = edit.y() * TEXTURE_SIZE + edit.x();
            // Removing first moves a repeated pixel to the end of the insertion order, which put
            // alone would not do.
            byPixel.remove(key);
            byPixel.put(key, new PixelEdit(edit.x(), edit.y(), edit.color()));
            if (byPixel.size() > MAX_PIXEL_EDITS) {
                Integer oldest = byPixel.keySet().iterator().next();
                byPixel.remove(oldest);
            }
        }
        return List.copyOf(new ArrayList<>(byPixel.values()));
    }

    public record PixelEdit(int x, int y, int color) {
        public PixelEdit {
            color = opaque(color);
        }
    }
}

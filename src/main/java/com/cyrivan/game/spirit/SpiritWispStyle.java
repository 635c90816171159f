package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;

/** Per-faith colour palette for wisps. */
public final class SpiritWispStyle {
    private static final GodType[] FAITHS = GodType.values();

    private SpiritWispStyle() {}

    public static GodType faith(int id) {
        // An out-of-range id falls back to PLANT, which shares the default wisp colour.
        return id >= 0 && id < FAITHS.length ? FAITHS[id] : GodType.PLANT;
    }

    public static int bodyColor(GodType faith) {
        // Plant and missing faiths use the default green wisp colour.
        return faith == null || faith == GodType.PLANT ? 0x5AEB80 : FaithColors.rgb(faith);
    }

    public static int sparkleColor(GodType faith, boolean pearl) {
        int rgb = bodyColor(faith);
        // Sparkles blend the body colour toward white, pearl ones much further;
        // alpha is intentionally outside this opaque three-channel color.
        double white = pearl ? 0.70D : 0.20D;
        // For example, 0x5AEB80 at 0.20 gives r 123, g 239, b 153; the fractions are truncated.
        int r = (int) (((rgb >> 16) & 255) * (1D - white) + 255D * white);
        int g = (int) (((rgb >> 8) & 255) * (1D - white) + 255D * white);
        int b = (int) ((rgb & 255) * (1D - white) + 255D * white);
        return (r << 16) | (g << 8) | b;
    }
}

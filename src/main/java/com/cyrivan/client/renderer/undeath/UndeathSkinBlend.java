/*
 * Recolours one packed pixel (red in the low byte, alpha in the high byte), keeping alpha and
 * leaving fully transparent pixels unchanged.
 */
package com.cyrivan.client.renderer.undeath;

public final class UndeathSkinBlend {
    private UndeathSkinBlend() {
    }

    public static int soulRgb(int color) {
        if (color >>> 24 == 0) {
            return color;
        }
        int red = color & 0xff;
        int green = color >>> 8 & 0xff;
        int blue = color >>> 16 & 0xff;
        // Weights sum to 256, so light ranges 0 to 255; black gives shade 0.55, i.e. tint (133,
        // 126, 140).
        int light = (red * 54 + green * 183 + blue * 19 + 128) >>> 8;
        double shade = 0.55 + 0.45 * light / 255.0;
        red = (int) Math.round(242 * shade);
        green = (int) Math.round(229 * shade);
        blue = (int) Math.round(255 * shade);
        return color & 0xff000000 | blue << 16 | green << 8 | red;
    }

    public static int decayRgb(int color) {
        if (color >>> 24 == 0) {
            return color;
        }
        int red = color & 0xff;
        int green = color >>> 8 & 0xff;
        int blue = color >>> 16 & 0xff;
        int light = (red * 54 + green * 183 + blue * 19 + 128) >>> 8;
        int ashRed = (light * 88 + 50) / 100 + 8;
        int ashGreen = (light * 92 + 50) / 100 + 10;
        int ashBlue = (light * 86 + 50) / 100 + 9;
        // Mixes 45% original with 55% ash grey. Pure red becomes (146, 33, 30), and ash never
        // exceeds 245, so channels stay within a byte.
        red = (red * 45 + ashRed * 55 + 50) / 100;
        green = (green * 45 + ashGreen * 55 + 50) / 100;
        blue = (blue * 45 + ashBlue * 55 + 50) / 100;
        return color & 0xff000000 | blue << 16 | green << 8 | red;
    }
}

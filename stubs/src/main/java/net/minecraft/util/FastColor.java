// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.util;

/** Packed colour helpers. */
public class FastColor {
    public static class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c & 0xFF; }
        /**
         * Each channel is masked to 8 bits, so color(255, 300, 0, 0) stores red as 44; the game's
         * method shifts the raw ints, so such values spill into the next channel.
         */
        public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF); }
        public static int color(int r, int g, int b) { return color(255, r, g, b); }
        public static int color(int a, int rgb) { return (a & 0xFF) << 24 | (rgb & 0xFFFFFF); }
        public static int colorFromFloat(float a, float r, float g, float b) { return color(as8(a), as8(r), as8(g), as8(b)); }
        public static int opaque(int c) { return c | 0xFF000000; }
        public static int transparent(int c) { return c & 0x00FFFFFF; }
        public static int multiply(int a, int b) { return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255); }
        public static int lerp(float t, int a, int b) { return color(Mth.lerpInt(t, alpha(a), alpha(b)), Mth.lerpInt(t, red(a), red(b)), Mth.lerpInt(t, green(a), green(b)), Mth.lerpInt(t, blue(a), blue(b))); }
        public static int as8(float v) { return Mth.floor(v * 255.0F); }
    }

    public static class ABGR32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c >> 16 & 0xFF; }
        public static int color(int a, int b, int g, int r) { return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | (r & 0xFF); }
    }
}

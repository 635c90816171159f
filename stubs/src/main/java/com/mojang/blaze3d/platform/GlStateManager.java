// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** Raw GL state calls; the stand-in keeps the bound texture and does nothing else. */
public class GlStateManager {
    private static int activeTexture;
    private static final int[] boundTextures = new int[12];
    private static int nextId = 1;

    public static void _activeTexture(int texture) { activeTexture = texture - GlConst.GL_TEXTURE0; }
    public static void _bindTexture(int texture) {
        if (activeTexture >= 0 && activeTexture < boundTextures.length) boundTextures[activeTexture] = texture;
    }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
    public static int _genTexture() { return nextId++; }
    public static int glGenFramebuffers() { return nextId++; }

    public enum SourceFactor { CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_ALPHA_SATURATE, SRC_COLOR, ZERO }

    public enum DestFactor { CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO }
}

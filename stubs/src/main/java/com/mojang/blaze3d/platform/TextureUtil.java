// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** Texture allocation; the stand-in has no GPU, so this only hands out ids. */
public class TextureUtil {
    public static int generateTextureId() { return GlStateManager._genTexture(); }
    public static void prepareImage(int id, int width, int height) {}
    public static void prepareImage(int id, int mipmapLevel, int width, int height) {}
    public static void prepareImage(NativeImage.InternalGlFormat format, int id, int mipmapLevel, int width, int height) {}
}

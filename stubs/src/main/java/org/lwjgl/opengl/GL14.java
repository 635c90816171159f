// Stand-in of the host (LWJGL's GL14): the blend function, kept by GL11.
package org.lwjgl.opengl;

public class GL14 {
    public static final int GL_BLEND_DST_RGB = 32968, GL_BLEND_SRC_RGB = 32969, GL_BLEND_DST_ALPHA = 32970, GL_BLEND_SRC_ALPHA = 32971;

    public static void glBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL11.STATE.put(GL_BLEND_SRC_RGB, srcRgb); GL11.STATE.put(GL_BLEND_DST_RGB, dstRgb);
        GL11.STATE.put(GL_BLEND_SRC_ALPHA, srcAlpha); GL11.STATE.put(GL_BLEND_DST_ALPHA, dstAlpha);
    }
}

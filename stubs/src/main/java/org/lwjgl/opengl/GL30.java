// Stand-in of the host (LWJGL's GL30): framebuffer binds, kept by GL11; a blit draws nothing.
package org.lwjgl.opengl;

public class GL30 {
    public static final int GL_READ_FRAMEBUFFER = 36008, GL_DRAW_FRAMEBUFFER = 36009, GL_FRAMEBUFFER = 36160,
            GL_DRAW_FRAMEBUFFER_BINDING = 36006, GL_READ_FRAMEBUFFER_BINDING = 36010;

    public static void glBindFramebuffer(int target, int framebuffer) {
        if (target != GL_READ_FRAMEBUFFER) GL11.STATE.put(GL_DRAW_FRAMEBUFFER_BINDING, framebuffer);
        if (target != GL_DRAW_FRAMEBUFFER) GL11.STATE.put(GL_READ_FRAMEBUFFER_BINDING, framebuffer);
    }
    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {}
}

// Stand-in of the host (LWJGL's GL13): the constants called, and the active texture unit kept by GL11.
package org.lwjgl.opengl;

public class GL13 {
    public static final int GL_TEXTURE0 = 33984, GL_ACTIVE_TEXTURE = 34016, GL_SAMPLES = 32937;

    public static void glActiveTexture(int texture) { GL11.STATE.put(GL_ACTIVE_TEXTURE, texture); }
}

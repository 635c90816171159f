// Stand-in of the host (LWJGL's GL11): there is no GL context here; the state set is kept and read back.
package org.lwjgl.opengl;

import java.util.HashMap;
import java.util.Map;

/** The GL state the game and the mods set and query: capabilities, parameters, viewport, clear colour. */
public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 256, GL_COLOR_BUFFER_BIT = 16384, GL_LEQUAL = 515, GL_ALWAYS = 519, GL_LESS = 513;
    public static final int GL_FRONT = 1028, GL_BACK = 1029, GL_CULL_FACE = 2884, GL_CULL_FACE_MODE = 2885, GL_DEPTH_TEST = 2929,
            GL_DEPTH_WRITEMASK = 2930, GL_DEPTH_FUNC = 2932, GL_VIEWPORT = 2978, GL_BLEND = 3042, GL_COLOR_CLEAR_VALUE = 3106,
            GL_TEXTURE_2D = 3553, GL_TEXTURE_BINDING_2D = 32873, GL_LINEAR = 9729, GL_ONE = 1, GL_ZERO = 0, GL_SRC_ALPHA = 770, GL_ONE_MINUS_SRC_ALPHA = 771;
    static final Map<Integer, Integer> STATE = new HashMap<>(Map.of(GL_DEPTH_WRITEMASK, 1, GL_CULL_FACE_MODE, GL_BACK, GL_DEPTH_FUNC, GL_LESS,
            GL14.GL_BLEND_SRC_RGB, GL_ONE, GL14.GL_BLEND_SRC_ALPHA, GL_ONE, GL13.GL_ACTIVE_TEXTURE, GL13.GL_TEXTURE0));
    private static final int[] viewport = new int[4];
    private static final float[] clearColor = new float[4];

    public static void glEnable(int cap) { STATE.put(cap, 1); }
    public static void glDisable(int cap) { STATE.put(cap, 0); }
    public static boolean glIsEnabled(int cap) { return glGetInteger(cap) != 0; }
    public static boolean glGetBoolean(int name) { return glGetInteger(name) != 0; }
    public static int glGetInteger(int name) {
        if (name == GL_TEXTURE_BINDING_2D) return STATE.getOrDefault(GL_TEXTURE_BINDING_2D + glGetInteger(GL13.GL_ACTIVE_TEXTURE), 0);
        return STATE.getOrDefault(name, 0);
    }
    /**
     * The name is ignored in this stub and the viewport is always copied, unlike OpenGL, which
     * fills the array with whichever parameter is named.
     */
    public static void glGetIntegerv(int name, int[] out) { System.arraycopy(viewport, 0, out, 0, 4); }
    /**
     * The name is ignored here too and the clear colour is always returned, where OpenGL returns
     * the value of the named parameter.
     */
    public static void glGetFloatv(int name, float[] out) { System.arraycopy(clearColor, 0, out, 0, 4); }
    public static void glCullFace(int mode) { STATE.put(GL_CULL_FACE_MODE, mode); }
    public static void glDepthFunc(int func) { STATE.put(GL_DEPTH_FUNC, func); }
    public static void glDepthMask(boolean flag) { STATE.put(GL_DEPTH_WRITEMASK, flag ? 1 : 0); }
    public static void glViewport(int x, int y, int width, int height) { viewport[0] = x; viewport[1] = y; viewport[2] = width; viewport[3] = height; }
    public static void glClearColor(float r, float g, float b, float a) { clearColor[0] = r; clearColor[1] = g; clearColor[2] = b; clearColor[3] = a; }
}

// Stand-in of the host (LWJGL's GLFW): there is no window here; the mouse buttons are those the launcher holds.
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

/** The key and button codes called, and the mouse buttons held down. */
public class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0, GLFW_MOUSE_BUTTON_RIGHT = 1, GLFW_MOUSE_BUTTON_MIDDLE = 2;
    public static final int GLFW_KEY_SPACE = 32, GLFW_KEY_SLASH = 47, GLFW_KEY_1 = 49, GLFW_KEY_A = 65, GLFW_KEY_B = 66, GLFW_KEY_C = 67,
            GLFW_KEY_D = 68, GLFW_KEY_E = 69, GLFW_KEY_F = 70, GLFW_KEY_K = 75, GLFW_KEY_Q = 81, GLFW_KEY_R = 82, GLFW_KEY_S = 83,
            GLFW_KEY_T = 84, GLFW_KEY_V = 86, GLFW_KEY_W = 87, GLFW_KEY_X = 88, GLFW_KEY_Z = 90, GLFW_KEY_TAB = 258, GLFW_KEY_F5 = 294,
            GLFW_KEY_LEFT_SHIFT = 340, GLFW_KEY_LEFT_CONTROL = 341;
    private static final Set<Integer> buttonsDown = new HashSet<>();

    /** The launcher's mouse: a button goes down or up. */
    public static void setMouseButton(int button, boolean down) { if (down) buttonsDown.add(button); else buttonsDown.remove(button); }
    public static int glfwGetMouseButton(long window, int button) { return buttonsDown.contains(button) ? GLFW_PRESS : GLFW_RELEASE; }
}

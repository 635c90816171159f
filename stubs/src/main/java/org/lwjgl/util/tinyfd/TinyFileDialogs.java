// Stand-in of the host (LWJGL's tinyfd): there is no desktop here; a file dialog answers the path the console gave (file PATH), else is cancelled.
package org.lwjgl.util.tinyfd;

import org.lwjgl.PointerBuffer;

public class TinyFileDialogs {
    private static String answer;

    /** The path the next file dialog answers (the launcher's "file PATH"). */
    public static void setAnswer(String path) { answer = path; }
    private static String take() { String path = answer; answer = null; return path; }

    public static String tinyfd_openFileDialog(CharSequence title, CharSequence defaultPath, PointerBuffer filterPatterns, CharSequence filterDescription,
            boolean allowMultipleSelects) { return take(); }
    public static String tinyfd_saveFileDialog(CharSequence title, CharSequence defaultPath, PointerBuffer filterPatterns, CharSequence filterDescription) {
        return take();
    }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** Uploads and draws meshes; the stand-in draws nothing and closes the mesh. */
public class BufferUploader {
    public static void reset() {}
    public static void invalidate() {}
    public static void drawWithShader(MeshData mesh) { if (mesh != null) mesh.close(); }
    public static void draw(MeshData mesh) { if (mesh != null) mesh.close(); }
}

// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** How translucent primitives are sorted (nothing is drawn in the stand-in). */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);
    VertexSorting ORTHOGRAPHIC_Z = vertices -> new int[vertices.length];

    int[] sort(org.joml.Vector3f[] vertices);

    static VertexSorting byDistance(float x, float y, float z) { return vertices -> new int[vertices.length]; }
}

/*
 * Builds and draws one triangle mesh for a SpiritHyperform surface per call. All 6144 grid
 * vertices are first transformed into view space and stored in the shared VIEW arrays. Every
 * triangle of the fixed CORNERS topology is then scored by summed view depth, ORDER is sorted by
 * that score, and triangles are emitted in that order. Color comes from the view-space normal and
 * alpha from the form's fourth coordinate; when parameterized is set, grid texture coordinates are
 * added too. The static arrays are overwritten on each call, so one draw must finish before the
 * next begins.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritHyperform;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.IntArrays;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Depth-sorted triangle mesh over the 96 by 64 vertex grid of a hyperform surface. */
final class SpiritSurfaceMesh {
    /**
     * Two triangles per grid cell: 96 * 64 * 2.
     */
    private static final int TRIANGLES = 12288;
    /**
     * Three vertex indices per triangle; the grid never changes, so this is built once.
     */
    private static final int[] CORNERS = topology();
    private static final int[] ORDER = new int[TRIANGLES];
    private static final float[] DEPTH = new float[TRIANGLES];
    /**
     * Rows 0-2 hold the view-space position and rows 3-5 the unit view-space normal, one column
     * per vertex.
     */
    private static final float[][] VIEW = new float[6][6144];

    private SpiritSurfaceMesh() {}

    static void draw(
        PoseStack stack, Vec3 camera, SpiritHyperform form, float partial, boolean parameterized
    ) {
        var position = new Vector3f();
        var normal = new Vector3f();
        Matrix4f pose = stack.last().pose();
        for (int vertex = 0; vertex < 6144; vertex++) {
            // The position is the form center minus the camera plus the scaled form coordinate,
            // then taken through the pose matrix.
            pose.transformPosition(
                (float) (form.center().x - camera.x + form.coordinate(0, vertex, partial) * form.scale()),
                (float) (form.center().y - camera.y + form.coordinate(1, vertex, partial) * form.scale()),
                (float) (form.center().z - camera.z + form.coordinate(2, vertex, partial) * form.scale()),
                position
            );
            // transformDirection ignores translation, so normals only pick up the pose's rotation
            // and scale; they are renormalized below.
            pose.transformDirection(
                (float) form.normal(0, vertex, partial),
                (float) form.normal(1, vertex, partial),
                (float) form.normal(2, vertex, partial),
                normal
            );
            // A near-zero normal cannot be normalized, so it is replaced by +Y.
            if (normal.lengthSquared() < 1.0e-12F) normal.set(0.0F, 1.0F, 0.0F);
            else normal.normalize();
            VIEW[0][vertex] = position.x;
            VIEW[1][vertex] = position.y;
            VIEW[2][vertex] = position.z;
            VIEW[3][vertex] = normal.x;
            VIEW[4][vertex] = normal.y;
            VIEW[5][vertex] = normal.z;
        }
        for (int triangle = 0; triangle < TRIANGLES; triangle++) {
            int base = triangle * 3;
            ORDER[triangle] = triangle;
            // Sum of the three corner view-space z values; dividing by 3 would not change the
            // order.
            DEPTH[triangle] = VIEW[2][CORNERS[base]] + VIEW[2][CORNERS[base + 1]] + VIEW[2][CORNERS[base + 2]];
        }
        // The ascending sort puts the most negative view z first, so with view space looking down
        // -Z the farthest triangles are emitted first for blending.
        IntArrays.quickSort(ORDER, (a, b) -> Float.compare(DEPTH[a], DEPTH[b]));
        var format = parameterized
            ? DefaultVertexFormat.POSITION_TEX_COLOR
            : DefaultVertexFormat.POSITION_COLOR;
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, format);
        for (int triangle : ORDER) {
            for (int corner = 0; corner < 3; corner++) {
                int vertex = CORNERS[triangle * 3 + corner];
                VertexConsumer point = builder.addVertex(VIEW[0][vertex], VIEW[1][vertex], VIEW[2][vertex]);
                if (parameterized) {
                    // base is the triangle's first corner, which is its grid cell's own corner;
                    // indices decode as u * 64 + v.
                    int base = CORNERS[triangle * 3];
                    int u = vertex / 64;
                    int v = vertex % 64;
                    // Seam triangles that wrap back to index 0 take the far texture edge.
                    if (base / 64 == 95 && u == 0) {
                        u = 96;
                    }
                    if (base % 64 == 63 && v == 0) {
                        v = 64;
                    }
                    point.setUv(u / 96.0F, v / 64.0F);
                }
                // Normal components map from -1..1 to 0..255 (-1 gives 0, 0 gives 127, 1 gives
                // 255). Alpha is 0.65 plus 0.35 times coordinate 3, so 0 gives 165 and 1 gives
                // 255.
                point.setColor(
                    (int) ((VIEW[3][vertex] * 0.5F + 0.5F) * 255.0F),
                    (int) ((VIEW[4][vertex] * 0.5F + 0.5F) * 255.0F),
                    (int) ((VIEW[5][vertex] * 0.5F + 0.5F) * 255.0F),
                    (int) ((0.65 + 0.35 * form.coordinate(3, vertex, partial)) * 255.0)
                );
            }
        }
        MeshData mesh = builder.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * Walks every (u, v) cell and splits its quad a, b, c, d into triangles a, b, c and a, c, d.
     * At u = 95 or v = 63 the +1 neighbours come from SpiritHyperform.vertex, which is what the
     * seam handling in draw relies on.
     */
    private static int[] topology() {
        int[] triangles = new int[TRIANGLES * 3];
        int cursor = 0;
        for (int u = 0; u < 96; u++) {
            for (int v = 0; v < 64; v++) {
                int a = SpiritHyperform.vertex(u, v);
                int b = SpiritHyperform.vertex(u + 1, v);
                int c = SpiritHyperform.vertex(u + 1, v + 1);
                int d = SpiritHyperform.vertex(u, v + 1);
                triangles[cursor++] = a; triangles[cursor++] = b; triangles[cursor++] = c;
                triangles[cursor++] = a; triangles[cursor++] = c; triangles[cursor++] = d;
            }
        }
        return triangles;
    }
}

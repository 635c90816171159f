/*
 * Draws the wayfarer spirits into one blended triangle batch, farthest first. Each spirit gets a
 * model transform made from a camera-relative translation with a small bob, a rotation from the
 * mesh's -Z front to its facing, and a scale by width, height and length. Its body, two animated
 * fins and, where visible from the camera, two eyes are then emitted. The single fin mesh is
 * rewritten by update before each fin, so its vertices must be emitted before the next update.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritDreamMesh;
import com.cyrivan.game.spirit.SpiritWayfarerBody;
import com.cyrivan.game.spirit.SpiritWayfarerFins;
import com.cyrivan.game.spirit.SpiritWayfarers;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws the wayfarer spirits as translucent bodies with fins and eyes. */
final class SpiritWayfarerRenderer {
    private static final List<SpiritDreamMesh.Triangle> BODY = SpiritWayfarerBody.MESH;
    /**
     * One mutable instance reused for every fin of every spirit.
     */
    private static final SpiritWayfarerFins.Mesh FIN = new SpiritWayfarerFins.Mesh();
    /**
     * Built once and scaled per eye below.
     */
    private static final List<SpiritDreamMesh.Triangle> EYE = SpiritDreamMesh.ellipsoid(6, 4);

    private SpiritWayfarerRenderer() {
    }

    static void render(PoseStack pose, Camera camera, float partialTick, long gameTime,
            SpiritWayfarers wayfarers) {
        ArrayList<SpiritWayfarers.Spirit> sorted = new ArrayList<>(wayfarers.spirits());
        // Farthest first, so nearer spirits blend over farther ones.
        sorted.sort(Comparator.comparingDouble(
                (SpiritWayfarers.Spirit spirit) -> spirit.position(partialTick).distanceToSqr(camera.getPosition())).reversed());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        try {
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            for (SpiritWayfarers.Spirit spirit : sorted) {
                Vec3 position = spirit.position(partialTick);
                Vec3 direction = spirit.facing(partialTick);
                // The phase offset of 1.7 comes from the spirit's index in the unsorted list, so
                // each spirit keeps its offset whatever the draw order; the bob stays within
                // ±0.025 blocks.
                double clock = (gameTime + partialTick) * 0.065
                        + wayfarers.spirits().indexOf(spirit) * 1.7;
                double bob = Math.sin(clock * 0.45) * 0.025;
                // Turn the body's -Z front toward the facing direction.
                Quaternionf facing = new Quaternionf().rotationTo(
                        0, 0, -1, (float) direction.x, (float) direction.y, (float) direction.z);
                Matrix4f transform = new Matrix4f(pose.last().pose())
                        .translate((float) (position.x - camera.getPosition().x),
                                (float) (position.y - camera.getPosition().y + bob),
                                (float) (position.z - camera.getPosition().z))
                        .rotate(facing).scale((float) spirit.width(), (float) spirit.height(),
                                (float) spirit.length());
                double range = position.distanceTo(camera.getPosition());
                // Fully visible up to 28 blocks, fading to zero at 36, and also zero within 0.25
                // blocks, reaching full at 0.75; at 32 blocks with opacity 1, alpha is 220 × 0.5 =
                // 110.
                double visibility = Math.max(0, Math.min(1, (36 - range) / 8))
                        * Math.max(0, Math.min(1, (range - 0.25) / 0.5));
                int alpha = (int) (220 * spirit.opacity() * visibility);
                draw(builder, transform, BODY, spirit.color(), alpha);
                // Inverting the full transform and taking its translation gives the camera's
                // position in the spirit's unscaled model space, which decides each eye's
                // visibility.
                Vector3f local = new Matrix4f(transform).invert().getTranslation(new Vector3f());
                double finClock = (gameTime + partialTick) * 0.14
                        + wayfarers.spirits().indexOf(spirit) * 1.7;
                // Side -1 and side 1 give the two fins and the two eyes.
                for (int fin = -1; fin <= 1; fin += 2) {
                    // Fins are drawn at 70% of the body alpha.
                    fin(builder, transform, finClock, fin, spirit.color(), (int) (alpha * 0.7));
                    if (SpiritWayfarerBody.eyeVisible(local.x(), local.y(), local.z(), fin)) {
                        Vec3 center = SpiritWayfarerBody.eyeCenter(fin);
                        Matrix4f eyeTransform = new Matrix4f(transform)
                                .translate((float) center.x, (float) center.y, (float) center.z)
                                .scale(0.018f, 0.026f, 0.018f);
                        draw(builder, eyeTransform, EYE, 0x151515, alpha);
                    }
                }
            }
            MeshData output = builder.build();
            if (output != null) {
                BufferUploader.drawWithShader(output);
            }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    private static void draw(BufferBuilder builder, Matrix4f transform, List<SpiritDreamMesh.Triangle> mesh,
            int color, int alpha) {
        for (var face : mesh) {
            SpiritDreamClient.triangle(builder, transform, Vec3.ZERO, face, color, alpha);
        }
    }

    private static void fin(BufferBuilder builder, Matrix4f transform, double clock, int side,
            int color, int alpha) {
        FIN.update(clock, side);
        // Each index entry names a fin vertex, so shared vertices are emitted once per triangle;
        // shade darkens the colour channels and the vertex opacity scales the alpha.
        for (int offset = 0; offset < SpiritWayfarerFins.indexCount(); offset++) {
            int index = SpiritWayfarerFins.vertexAt(offset);
            float shade = FIN.shade(index);
            builder.addVertex(transform, (float) FIN.x(index), (float) FIN.y(index), (float) FIN.z(index))
                    .setColor((int) (((color >> 16) & 255) * shade), (int) (((color >> 8) & 255) * shade),
                            (int) ((color & 255) * shade), (int) (alpha * FIN.opacity(index)));
        }
    }
}

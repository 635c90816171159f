/*
 * Draws the fracture rim of the hyperform's sanctuary as a triangle list of position-color
 * vertices, where each rim vertex is turned about the vertical axis by the sanctuary's motion at
 * the given tick, scaled by the form's scale and placed relative to the camera. Gray shade comes
 * from the vertex's fourth component and alpha from fade. Blend, cull, depth mask and shader are
 * saved first and restored in a finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritFractureRim;
import com.cyrivan.game.spirit.SpiritHyperform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;

/** Draws the sanctuary's fracture rim, turned and scaled with the hyperform. */
final class SpiritFractureRimRenderer {
    private SpiritFractureRimRenderer() {}

    static void draw(PoseStack stack, Vec3 camera, SpiritHyperform form, float fade, double ticks) {
        ShaderInstance previousShader = RenderSystem.getShader();
        boolean blending = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        SpiritFractureRim rim = form.sanctuary().rim();
        var offset = form.center().subtract(camera);
        // Rotate the rim about the vertical axis with the sanctuary's motion.
        var motion = form.sanctuary().motion(ticks);
        double cosine = Math.cos(motion.turn());
        double sine = Math.sin(motion.turn());
        double scale = form.scale();
        try {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            // Depth is written only when the rim is essentially opaque, so a fading rim does not
            // hide what is drawn behind it.
            RenderSystem.depthMask(fade >= 0.999F);
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            // The rim's vertices are consumed as a plain triangle list, so each consecutive group
            // of three forms one triangle.
            for (int vertex = 0; vertex < rim.vertices(); vertex++) {
                double lx = rim.component(vertex, 0);
                double ly = rim.component(vertex, 1);
                double lz = rim.component(vertex, 2);
                // The fourth component is a gray level; 0.5 gives 127 for red, green and blue.
                int shade = (int) (rim.component(vertex, 3) * 255);
                // Rotation about the vertical axis; with a turn of π/2, local (1, 0, 0) becomes tx
                // 0 and tz 1, while y is only scaled.
                double tx = lx * cosine - lz * sine;
                double tz = lx * sine + lz * cosine;
                buffer.addVertex(stack.last().pose(),
                        (float) (offset.x + tx * scale),
                        (float) (offset.y + ly * scale),
                        (float) (offset.z + tz * scale))
                        .setColor(shade, shade, shade, (int) (fade * 255));
            }
            // buildOrThrow throws for a rim with no vertices; the finally block still restores the
            // caller's state.
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            RenderSystem.depthMask(depthWrite);
            if (blending) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            if (culling) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            RenderSystem.setShader(() -> previousShader);
        }
    }
}

/*
 * Draws every spirit light in a swarm as a flat glow facing the camera, all in one triangle batch.
 * Each light is faded out near the eye and with distance, and skipped if it is too dim. Otherwise
 * SpiritLightGlow.emit supplies its vertices in the light's own plane through a callback that
 * writes them into the shared buffer. All blend, depth and shader state that the method changes is
 * read first and restored in the finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritLightGlow;
import com.cyrivan.game.spirit.SpiritLights;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Draws spirit lights as additive camera-facing glows. */
final class SpiritLightRenderer {
    private SpiritLightRenderer() {}

    static void render(PoseStack stack, Vec3 eye, Quaternionf camera,
                       float partial, SpiritLights swarm) {
        ShaderInstance previous = RenderSystem.getShader();
        // Additive glow; the previous blend, depth and shader state is
        // restored afterwards.
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // The four separate blend factors are read so that the blend function set below can be
        // undone.
        int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        // Depth testing stays on so solid geometry hides the glows, while depth writes are off so
        // the glows never hide each other.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        GlStateManager._blendFuncSeparate(770, 1, 1, 1);
        try {
            var buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
            for (SpiritLights.Light light : swarm.lights()) {
                Vec3 at = light.position(partial);
                double range = at.distanceTo(eye);
                // Lights right at the eye fade out so they never cover the view.
                double gate = Math.clamp((range - 0.2) / 0.6, 0.0, 1.0);
                // The distance fade is 1 up to 24 blocks and 0 at 32 and beyond; the near gate
                // gives a light 0.5 blocks away (0.5 - 0.2) / 0.6 = 0.5.
                double brightness = light.brightness(partial)
                    * (Math.clamp((32.0 - range) / 8.0, 0.0, 1.0) * gate);
                // Lights below 0.005 brightness add no vertices to the batch.
                if (brightness < 0.005)
                    continue;
                // Translating to the camera-relative light position and then applying the camera
                // rotation makes the glow's (u, v) plane face the viewer.
                Matrix4f pose = new Matrix4f(stack.last().pose())
                    .translate((float) (at.x - eye.x), (float) (at.y - eye.y),
                               (float) (at.z - eye.z))
                    .rotate(camera);
                // emit decides the glow's shape and passes each vertex's plane coordinates, a
                // packed colour and an alpha; the callback unpacks the RGB and scales alpha by
                // 255.
                SpiritLightGlow.emit(light.color(), brightness,
                    (u, v, color, alpha) -> buffer.addVertex(pose,
                        (float) u, (float) v, 0.0f).setColor(
                        (color >> 16) & 0xFF, (color >> 8) & 0xFF,
                        color & 0xFF, (int) (alpha * 255.0f)));
            }
            // One draw covers all the lights, and build gives null when no light added any
            // vertices.
            MeshData mesh = buffer.build();
            if (mesh != null)
                BufferUploader.drawWithShader(mesh);
        } finally {
            GlStateManager._blendFuncSeparate(
                srcRgb, dstRgb, srcAlpha, dstAlpha);
            RenderSystem.depthMask(depthWrite);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.setShader(() -> previous);
        }
    }
}

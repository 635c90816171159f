/*
 * Draws one Great Spirit as a vapour mesh with two small eyes. render fades the spirit by camera
 * distance, advances and view-sorts the shared MESH, builds a camera-relative pose turned to the
 * spirit's facing, and fills a triangle buffer for the custom shader that registerShader loads. A
 * second pass draws the eyes from the EYE ellipsoid with the position-colour shader. The shader,
 * blend flag and depth-write mask found on entry are put back in a finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritDreamMesh;
import com.cyrivan.game.spirit.SpiritGreatSpirit;
import com.cyrivan.game.spirit.SpiritGreatSpiritMesh;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/** Draws the Great Spirit as a deforming, lit vapour mesh. */
final class SpiritGreatSpiritRenderer {
    /**
     * One mesh instance serves every call, so update and sortForView overwrite its state each
     * frame, and its vertex data is read right after.
     */
    private static final SpiritGreatSpiritMesh MESH =
        new SpiritGreatSpiritMesh();
    private static final List<SpiritDreamMesh.Triangle> EYE =
        SpiritDreamMesh.ellipsoid(10, 6);
    /**
     * Set by the registration callback; it stays null until the shader has loaded, and render
     * draws nothing while it is null.
     */
    private static ShaderInstance shader;

    private SpiritGreatSpiritRenderer() {}

    /**
     * A loading failure is rethrown as UncheckedIOException because this method does not declare
     * the checked IOException.
     */
    static void registerShader(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("cyrivan",
                    "spirit_great_spirit"), DefaultVertexFormat.POSITION_TEX_COLOR),
                value -> shader = value);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not load great spirit vapour",
                failure);
        }
    }

    static void render(PoseStack stack, Vec3 camera, float partial,
                       SpiritGreatSpirit spirit) {
        if (shader == null)
            return;
        var position = spirit.position(partial);
        var forward = spirit.facing(partial);
        double distance = position.distanceTo(camera);
        // Fade is full up to 56 blocks and falls linearly to zero at 70, then scales by the
        // spirit's opacity: at 63 blocks, (70 - 63) / 14 = 0.5.
        double fade = Math.clamp((70.0 - distance) / 14.0, 0.0, 1.0)
            * spirit.opacity();
        if (fade <= 0.0)
            return;
        double ticks = spirit.animationTime(partial);
        MESH.update(ticks, spirit.phase());
        // Turns the mesh's local -Z axis onto the facing vector, so the mesh's front points where
        // the spirit faces.
        var orientation = new org.joml.Quaternionf().rotationTo(0.0f, 0.0f,
            -1.0f, (float) forward.x, (float) forward.y, (float) forward.z);
        Matrix4f pose = new Matrix4f(stack.last().pose()).translate(
            (float) (position.x - camera.x), (float) (position.y - camera.y),
            (float) (position.z - camera.z)).rotate(orientation);
        // The inverse rotation moves the camera's offset from the spirit into mesh space; the
        // LocalCamera uniform and the eye visibility test both work in that space.
        var localCamera = new org.joml.Quaternionf(orientation).conjugate()
            .transform(new org.joml.Vector3f(
                (float) (camera.x - position.x),
                (float) (camera.y - position.y),
                (float) (camera.z - position.z)));
        // The third row of the pose gives each local axis's share of view depth, which the mesh
        // uses to order its triangles by depth.
        MESH.sortForView(pose.m02(), pose.m12(), pose.m22());
        // The shader, blend flag and depth-write mask are captured before anything changes so the
        // finally block can restore them.
        var previous = RenderSystem.getShader();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth writes off, the translucent vapour does not block its own later triangles or
        // the eyes drawn after it.
        RenderSystem.depthMask(false);
        try {
            RenderSystem.setShader(() -> shader);
            shader.safeGetUniform("WhalePose").set(pose);
            // Both flow phases are wrapped into [-π, π] by IEEEremainder so the float uniform
            // keeps its precision as ticks grows; the two rates, 0.008 and 0.0031 per tick, share
            // the spirit's phase offset.
            shader.safeGetUniform("FlowPhase").set(
                (float) Math.IEEEremainder(ticks * 0.008
                    + spirit.phase(), Math.PI * 2.0),
                (float) Math.IEEEremainder(ticks * 0.0031
                    + spirit.phase(), Math.PI * 2.0));
            shader.safeGetUniform("LocalCamera").set(localCamera);
            var buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_TEX_COLOR);
            int color = spirit.color();
            for (int triangle = 0;
                 triangle < SpiritGreatSpiritMesh.TRIANGLES; triangle++) {
                for (int corner = 0; corner < 3; corner++) {
                    int vertex = MESH.sortedVertex(triangle, corner);
                    // The light factor is 0.5 + 0.5 * shade, so a shade of 0 still leaves half
                    // brightness.
                    float light = 0.5f + 0.5f * MESH.shade(vertex);
                    // Each channel is a pale base of 174 plus 29% of the spirit colour: a channel
                    // of 255 gives 174 + 73.95 = 247.95 before light, and a channel of 0 gives
                    // 174.
                    int r = (int) ((174.0 + ((color >> 16) & 0xFF) * 0.29) * light);
                    int g = (int) ((174.0 + ((color >> 8) & 0xFF) * 0.29) * light);
                    int b = (int) ((174.0 + (color & 0xFF) * 0.29) * light);
                    // The u coordinate carries the vertex's material value for the shader, and v
                    // is always 0.
                    buffer.addVertex(MESH.x(vertex), MESH.y(vertex),
                        MESH.z(vertex)).setUv(MESH.material(vertex), 0.0f)
                        .setColor(r, g, b, (int) (255.0
                            * fade * MESH.opacity(vertex)));
                }
            }
            var mesh = buffer.build();
            // build returns null when no vertices were added, and the draw is skipped in that
            // case.
            if (mesh != null)
                BufferUploader.drawWithShader(mesh);
            // The eyes use the built-in position-colour shader, with vertices written by
            // SpiritDreamClient.triangle.
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            var eyes = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
            // side takes -1 and then 1, one value per eye; an eye that is not visible from the
            // local camera position is skipped.
            for (int side = -1; side <= 1; side += 2) {
                if (!MESH.eyeVisible(localCamera.x, localCamera.y,
                                     localCamera.z, side))
                    continue;
                // The eye sits 7 units along the mesh's forward (-Z) axis at the mesh's eye
                // offsets, and the ellipsoid is scaled by 0.17, 0.14 and 0.27 on x, y and z.
                Matrix4f eye = new Matrix4f(pose).translate(
                    (float) MESH.eyeX(side), (float) MESH.eyeY(), -7.0f)
                    .scale(0.17f, 0.14f, 0.27f);
                for (var triangle : EYE)
                    SpiritDreamClient.triangle(eyes, eye, Vec3.ZERO,
                        triangle, 0x55585B, (int) (170.0 * fade));
            }
            var eyeMesh = eyes.build();
            if (eyeMesh != null)
                BufferUploader.drawWithShader(eyeMesh);
        } finally {
            // This runs even if drawing throws; the blend function stays at the default set above.
            RenderSystem.depthMask(depthWrite);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.setShader(() -> previous);
        }
    }
}

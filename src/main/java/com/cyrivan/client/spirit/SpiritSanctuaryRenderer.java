/*
 * Draws a spirit sanctuary in two layers: a blended interference layer over the captured exterior
 * view, then the recursive interior from SpiritRecursiveInteriorRenderer. The interference layer
 * puts the form's ripple strips and its sanctuary triangles into one triangle buffer, rotating,
 * scaling and offsetting each vertex from the form's center, and draws them in a single call.
 * registerShader also registers the interior renderer's shader, so one event handler loads both.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritFractureRipples;
import com.cyrivan.game.spirit.SpiritHyperform;
import com.cyrivan.game.spirit.SpiritSanctuary;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.lwjgl.opengl.GL11;

public final class SpiritSanctuaryRenderer {
    /**
     * Loaded by the registration callback; while null, draw skips the interference layer but still
     * draws the interior.
     */
    private static ShaderInstance shader;

    private SpiritSanctuaryRenderer() {
    }

    /**
     * Registers the interior shader first, then this one with position, texture and colour per
     * vertex; a resource failure is rethrown unchecked.
     */
    static void registerShader(RegisterShadersEvent event) {
        SpiritRecursiveInteriorRenderer.registerShader(event);
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath(
                            "cyrivan",
                            "spirit_sanctuary"
                    ),
                    DefaultVertexFormat.POSITION_TEX_COLOR
            ), loaded -> shader = loaded);
        } catch (IOException exception) {
            throw new UncheckedIOException(
                    "Could not load spirit fault interference",
                    exception
            );
        }
    }

    static void draw(
            PoseStack poseStack,
            Vec3 camera,
            SpiritHyperform form,
            float atmosphere,
            int color,
            double ticks,
            boolean interiorVisible
    ) {
        // The exterior view is captured only when the interior is visible and the shader is
        // loaded; zero means no texture and skips the interference layer.
        int exterior = interiorVisible && shader != null
                ? SpiritMirrorExteriorView.capture()
                : 0;
        if (exterior != 0) {
            interference(
                    poseStack,
                    camera,
                    form,
                    atmosphere,
                    ticks,
                    exterior
            );
        }
        // The interior is drawn in every case, after the interference layer; it makes its own
        // checks on its shader and atmosphere.
        SpiritRecursiveInteriorRenderer.draw(
                poseStack,
                camera,
                form,
                atmosphere,
                color,
                ticks
        );
    }

    /**
     * Draws blended triangles without depth writes, textured with the exterior capture and faded
     * by atmosphere, then restores culling, blending, depth writes, the shader and texture unit 0
     * from values read before any change.
     */
    private static void interference(
            PoseStack poseStack,
            Vec3 camera,
            SpiritHyperform form,
            float atmosphere,
            double ticks,
            int exterior
    ) {
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWrite = GL11.glGetBoolean(
                GL11.GL_DEPTH_WRITEMASK
        );
        SpiritSanctuary sanctuary = form.sanctuary();
        Vec3 center = form.center().subtract(camera);
        double turn = sanctuary.motion(ticks).turn();
        double cos = Math.cos(turn);
        double sin = Math.sin(turn);
        try {
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, exterior);
            shader.safeGetUniform("SanctuaryFade").set(atmosphere);
            // The phase is offset by the genome's phase and wrapped into -pi..pi by IEEEremainder,
            // keeping it in float range over long game times.
            shader.safeGetUniform("FaultPhase").set(
                    (float) Math.IEEEremainder(
                            ticks * 0.007 + sanctuary.genome().phase(),
                            Math.PI * 2.0
                    )
            );
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_TEX_COLOR
            );
            SpiritFractureRipples ripples = sanctuary.ripples();
            for (int band = 0; band < ripples.strips(); band++) {
                // Two triangles per strip quad: corners 0-1-2 and 0-2-3.
                for (int corner = 0; corner < 6; corner++) {
                    int index = corner < 3
                            ? corner
                            : corner == 3 ? 0 : corner == 4 ? 2 : 3;
                    rippleVertex(
                            builder,
                            poseStack,
                            center,
                            cos,
                            sin,
                            form.scale(),
                            ripples,
                            band,
                            index
                    );
                }
            }
            for (int triangle = 0;
                 triangle < sanctuary.triangleCount();
                 triangle++) {
                int a = sanctuary.corner(triangle, 0);
                int b = sanctuary.corner(triangle, 1);
                int c = sanctuary.corner(triangle, 2);
                // Skips triangles whose corner values at index 6, used below as alpha, sum to
                // exactly zero, such as all three corners at zero.
                if (sanctuary.component(a, 6)
                        + sanctuary.component(b, 6)
                        + sanctuary.component(c, 6) == 0.0F) {
                    continue;
                }
                for (int corner = 0; corner < 3; corner++) {
                    int index = corner == 0 ? a : corner == 1 ? b : c;
                    double x = sanctuary.component(index, 0);
                    double y = sanctuary.component(index, 1);
                    double z = sanctuary.component(index, 2);
                    // Alpha is truncated toward zero: 0.5 gives 127, 1.0 gives 255.
                    int alpha = (int) (
                            sanctuary.component(index, 6) * 255.0F
                    );
                    // Uses the same rotation as the ripple strips; the texture coordinates take
                    // the unrotated local x and y.
                    builder.addVertex(
                            poseStack.last().pose(),
                            (float) (
                                    center.x + (x * cos - z * sin)
                                            * form.scale()
                            ),
                            (float) (center.y + y * form.scale()),
                            (float) (
                                    center.z + (x * sin + z * cos)
                                            * form.scale()
                            )
                    ).setUv((float) x, (float) y)
                            .setColor(255, 255, 255, alpha);
                }
            }
            // build returns null when neither loop added a vertex, and the draw is then skipped.
            MeshData data = builder.build();
            if (data != null) {
                BufferUploader.drawWithShader(data);
            }
        } finally {
            RenderSystem.depthMask(depthWrite);
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderTexture(0, previousTexture);
        }
    }

    /**
     * Emits one ripple corner, rotated about the vertical axis by the frame's turn, scaled and
     * offset from the center, with the strip's fixed UV for that corner.
     */
    private static void rippleVertex(
            BufferBuilder builder,
            PoseStack poseStack,
            Vec3 center,
            double cos,
            double sin,
            double scale,
            SpiritFractureRipples ripples,
            int band,
            int corner
    ) {
        double x = ripples.component(band, corner, 0);
        double y = ripples.component(band, corner, 1);
        double z = ripples.component(band, corner, 2);
        // Colour carries only a per-strip green value, (band * 73 + 19) & 255 since + binds
        // tighter than &: band 0 gives 19, band 1 gives 92, band 4 gives 311 & 255 = 55; red and
        // blue are zero and alpha is full.
        builder.addVertex(
                poseStack.last().pose(),
                (float) (
                        center.x + (x * cos - z * sin) * scale
                ),
                (float) (center.y + y * scale),
                (float) (
                        center.z + (x * sin + z * cos) * scale
                )
        ).setUv(
                SpiritFractureRipples.u(corner),
                SpiritFractureRipples.v(corner)
        ).setColor(
                0,
                band * 73 + 19 & 255,
                0,
                255
        );
    }
}

/*
 * Draws the terrain's landform or veil surfaces, then overlays every terrain patch's dust motes as
 * small view-facing quads in one blended draw with the dust shader. registerShader registers six
 * other spirit renderers' shaders before this one's dust shader, whose load callback fills the
 * static field. render does nothing at all, including the landform and veil, until that shader has
 * loaded. Blend, depth-write and shader state are changed for the motes and reset in a finally
 * block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritTerrainTrace;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** Draws the dust motes of the visible terrain patches. */
public final class SpiritTerrainTraceRenderer {
    /**
     * Null until the shader-registration callback assigns it.
     */
    private static ShaderInstance dust;

    private SpiritTerrainTraceRenderer() {}

    /**
     * Returns null while the dust shader has not loaded.
     */
    static ShaderInstance dustShader() {
        return dust;
    }

    /**
     * An IOException from this renderer's own shader is rethrown unchecked so registration fails
     * loudly instead of leaving the field null.
     */
    static void registerShader(RegisterShadersEvent event) {
        SpiritCurrentTrailRenderer.registerShader(event);
        SpiritTerrainVeilRenderer.registerShader(event);
        SpiritTerrainLandformRenderer.registerShader(event);
        SpiritTerrainCloudRenderer.registerShader(event);
        SpiritGreatSpiritRenderer.registerShader(event);
        SpiritWraithFrondRenderer.registerShader(event);
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_terrain_dust"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> dust = loaded);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not load spirit terrain dust", failure);
        }
    }

    static void render(PoseStack pose, Vec3 camera, double ticks, SpiritDreamScene scene) {
        if (dust == null) {
            return;
        }
        // The landform renderer's result picks the surface: when it reports false, the veil is
        // drawn instead, and either one goes down before the motes so they blend over it.
        if (!SpiritTerrainLandformRenderer.render(pose, camera, ticks, scene)) {
            SpiritTerrainVeilRenderer.render(pose, camera, ticks, scene);
        }
        // Saved so the finally block can put back whatever shader was active.
        ShaderInstance previousShader = RenderSystem.getShader();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth writes are off so translucent motes do not hide one another or geometry drawn
        // later.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(() -> dust);
        try {
            BufferBuilder builder = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            var point = new Vector3d();
            var local = new Vector3f();
            // Camera-relative positions go through this matrix into view space, where the corner
            // offsets below run along the screen axes and the quads face the camera.
            var matrix = pose.last().pose();
            for (var entry : scene.terrain.entrySet()) {
                int tint = scene.terrainColor(entry.getKey());
                // Each channel is lifted by 24 and capped, so a channel of 240 becomes 255 rather
                // than 264.
                int red = Math.min(255, ((tint >> 16) & 0xff) + 24);
                int green = Math.min(255, ((tint >> 8) & 0xff) + 24);
                int blue = Math.min(255, (tint & 0xff) + 24);
                var patch = entry.getValue();
                for (var mote : patch.motes()) {
                    patch.position(mote, ticks, point);
                    var dx = point.x - camera.x;
                    var dy = point.y - camera.y;
                    var dz = point.z - camera.z;
                    var distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Full strength up to 32 blocks, then linear to zero at 44; at 38 blocks this
                    // gives (44 - 38) / 12 = 0.5.
                    var vanish = Math.min(1.0, Math.max(0.0, (44.0 - distance) / 12.0));
                    // Motes right next to the camera fade out.
                    var outside = Math.min(1.0, Math.max(0.0, (distance - 0.3) / 1.2));
                    // Peak alpha is 30, scaled by both fades, the mote's own opacity and a flicker
                    // between 0.76 and 1.0; with vanish 0.5 and everything else 1 at flicker 1.0,
                    // alpha is 15.
                    var alpha = (int) (30.0 * (vanish * outside) * patch.opacity(mote)
                            * (0.88 + 0.12 * Math.sin(ticks * 0.016 + mote.phase())));
                    // Nearly invisible motes add no vertices.
                    if (alpha < 2) {
                        continue;
                    }
                    matrix.transformPosition((float) dx, (float) dy, (float) dz, local);
                    // Base size runs from 0.028 to 0.046 depending on phase, and grows 2.5% per
                    // block of distance, so at 40 blocks a mote is twice its near size.
                    var size = (float) ((0.028 + 0.018 * (0.5 + 0.5 * Math.sin(mote.phase())))
                            * (1.0 + distance * 0.025));
                    builder.addVertex(local.x - size, local.y - size, local.z).setUv(0, 0)
                            .setColor(red, green, blue, alpha);
                    builder.addVertex(local.x + size, local.y - size, local.z).setUv(1, 0)
                            .setColor(red, green, blue, alpha);
                    builder.addVertex(local.x + size, local.y + size, local.z).setUv(1, 1)
                            .setColor(red, green, blue, alpha);
                    builder.addVertex(local.x - size, local.y + size, local.z).setUv(0, 1)
                            .setColor(red, green, blue, alpha);
                }
            }
            // A builder that received no vertices yields no mesh, so the draw is skipped then.
            var output = builder.build();
            if (output != null) {
                BufferUploader.drawWithShader(output);
            }
        } finally {
            // Depth writes and blending are set to on and off here rather than to their earlier
            // values.
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }
}

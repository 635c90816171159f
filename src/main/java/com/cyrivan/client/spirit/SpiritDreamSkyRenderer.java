/*
 * Registers the mod's spirit shaders and draws the dream sky in one pass: a 64-by-32 backdrop grid
 * and 135 brush strokes, batched into a single triangle buffer and drawn with the brush shader.
 * render does nothing until the registration callback has stored the shader. It then advances the
 * sky, so the uniforms and the per-vertex reads use this frame's values. Vertices are built from
 * the sky's accessors, and a finally block sets the shader, depth and blend state back afterwards.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritDreamCurrents;
import com.cyrivan.game.spirit.SpiritDreamSky;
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

import org.joml.Matrix4f;

/** Draws the dream sky backdrop and its brush strokes with the procedural brush shader. */
public final class SpiritDreamSkyRenderer {
    private SpiritDreamSkyRenderer() {}

    /**
     * Corner c maps to column offset c/2 and row offset c%2, so 0,1,2 and 2,1,3 form two triangles
     * covering a cell's (0,0),(0,1),(1,0),(1,1) corners.
     */
    private static final int[] CORNERS = {0, 1, 2, 2, 1, 3};
    /**
     * Indexed by layer 0..2 in the uniform loop, so the order must match the layer index passed to
     * sky.anchor and sky.phase.
     */
    private static final String[] ANCHORS = {"NearAnchor", "MiddleAnchor", "FarAnchor"};
    private static final String[] PHASES = {"NearPhase", "MiddlePhase", "FarPhase"};
    /**
     * Stays null until the load callback runs; render returns early while it is null.
     */
    private static ShaderInstance brush;

    /** A missing brush shader fails at registration. */
    public static void registerShader(RegisterShadersEvent event) {
        // The other spirit renderers register their shaders through the same event.
        SpiritBodyWindow.registerShader(event);
        SpiritTerrainTraceRenderer.registerShader(event);
        SpiritHyperformRenderer.registerShader(event);
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_brush"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> brush = loaded);
        } catch (IOException failure) {
            // Wrapped as unchecked so that a failed load propagates out of the event handler
            // instead of leaving brush null.
            throw new UncheckedIOException("Could not load the procedural spirit brush shader", failure);
        }
    }

    /** Depth is ignored; stroke quads whose corners all have zero elevation fade are skipped. */
    static void render(PoseStack stack, Vec3 camera, SpiritDreamSky sky, double ticks,
                       SpiritDreamCurrents currents, Vec3 origin) {
        if (brush == null) return;
        // Saved so that the finally block can put it back.
        ShaderInstance oldShader = RenderSystem.getShader();
        sky.update(ticks, camera);
        // The sky is drawn behind everything without testing or writing depth.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> brush);
        // For example, 20000 ticks gives a shader time of 10.0.
        brush.safeGetUniform("BrushTime").set((float) (ticks * 0.0005));
        brush.safeGetUniform("WeatherOffset").set((float) sky.weather().x, (float) sky.weather().y, (float) sky.weather().z);
        for (int l = 0; l < 3; l++) {
            brush.safeGetUniform(ANCHORS[l]).set((float) sky.anchor(l, 0), (float) sky.anchor(l, 1),
                    (float) sky.anchor(l, 2), (float) sky.anchor(l, 3));
            brush.safeGetUniform(PHASES[l]).set((float) sky.phase(l, 0), (float) sky.phase(l, 1),
                    (float) sky.phase(l, 2), (float) sky.phase(l, 3));
        }
        try {
            int tint = currents.sample(origin, (long) ticks).color();
        Matrix4f pose = stack.last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Each channel is 235 plus at most 255*0.078≈19.9, so it stays within 235..254; a channel
        // of 128 gives 235+9.98, truncated to 244.
        int r = (int) (235 + ((tint >> 16) & 255) * 0.078);
        int g = (int) (235 + ((tint >> 8) & 255) * 0.078);
        int b = (int) (235 + (tint & 255) * 0.078);
        for (int row = 0; row < 32; row++) {
            for (int col = 0; col < 64; col++) {
                // Rows hold 65 vertices (64 cells plus one edge), so the top-left vertex of cell
                // (row 2, col 3) is 2*65+3=133.
                int a = row * 65 + col;
                for (int corner : CORNERS) {
                    int index = a + (corner / 2) + (corner % 2) * 65;
                    // Backdrop positions are scaled by 0.125; u runs from -2 to -1 across the
                    // columns and v from 0 to 1 down the rows.
                    buffer.addVertex(pose, (float) (sky.backdropX(index) * 0.125), (float) (sky.backdropY(index) * 0.125),
                            (float) (sky.backdropZ(index) * 0.125))
                            .setUv(-2 + (index % 65) / 64f, (index / 65) / 32f)
                            .setColor(r, g, b, 255);
                }
            }
        }
        // Each stroke owns 51 vertices, 17 steps of 3 across, giving 16 segments of 2 quads.
        for (int stroke = 0; stroke < 135; stroke++) {
            // For example, pigment 0.5 gives alpha 105 before the per-vertex fade.
            int alpha = (int) (sky.pigment(stroke) * 210);
            float shade = sky.shade(stroke);
            for (int step = 0; step < 16; step++) {
                for (int across = 0; across < 2; across++) {
                    int a = step * 3 + across;
                    int first = stroke * 51 + a;
                    // The vertex at the same across position one step further on, so a quad uses
                    // first, first+1, second and second+1.
                    int second = first + 3;
                    // A quad is dropped only when all four of its corners are fully faded.
                    if (sky.elevationFade(first) == 0 && sky.elevationFade(first + 1) == 0
                            && sky.elevationFade(second) == 0 && sky.elevationFade(second + 1) == 0) continue;
                    for (int corner : CORNERS) {
                        // The index within the stroke: u adds step/16 to the stroke's seed offset,
                        // and v is across/2 (0, 0.5 or 1).
                        int local = a + (corner / 2) + (corner % 2) * 3;
                        int index = stroke * 51 + local;
                        // Stroke positions are made camera-relative and scaled by 0.01.
                        buffer.addVertex(pose, (float) ((sky.x(index) - camera.x) * 0.01),
                                (float) ((sky.y(index) - camera.y) * 0.01),
                                (float) ((sky.z(index) - camera.z) * 0.01))
                                .setUv(sky.brushSeed(stroke) * 2 + (local / 3) / 16f, (local % 3) / 2f)
                                .setColor((int) (r * shade), (int) (g * shade), (int) (b * shade),
                                        (int) (alpha * sky.elevationFade(index)));
                    }
                }
            }
        }
            // Guarded because build can yield no mesh when nothing was added.
            MeshData mesh = buffer.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            // Runs even when sampling or building throws, so a failed frame does not leave depth
            // off or blending on.
            RenderSystem.setShader(() -> oldShader);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }
}

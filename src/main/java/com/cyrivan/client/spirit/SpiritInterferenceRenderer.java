/*
 * Draws one interference hyperform as a cube around its centre, with the wave look left to its own
 * shader. draw loads the form's wave genome, balance, phases, camera-relative offset and scale
 * into uniforms. It then emits the six faces of a cube with half-size 1.25 times the form's scale,
 * with culling off, and restores culling afterwards.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritHyperform;
import com.mojang.blaze3d.systems.RenderSystem;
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

import org.lwjgl.opengl.GL11;

/** Renders Spiritual Interference as a shaded wave volume. */
public final class SpiritInterferenceRenderer {
    private static ShaderInstance shader;
    /**
     * Each face lists four corner indices in which bit 0 selects +x, bit 1 +y and bit 2 +z; index
     * 6, for example, is (-1.25, +1.25, +1.25) before scaling.
     */
    private static final int[][] FACES = {
        {0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4},
        {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}
    };

    private SpiritInterferenceRenderer() {}

    static void registerShader(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("cyrivan",
                    "spirit_interference"), DefaultVertexFormat.POSITION_TEX_COLOR),
                loaded -> shader = loaded);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load spiritual interference", e);
        }
    }

    /**
     * When called from SpiritHyperformRenderer.render, blending is already on and depth writes are
     * off; this method changes only the shader and culling, and it leaves its own shader set.
     */
    static void draw(PoseStack stack, Vec3 camera, float partial,
            SpiritHyperform form, float fade, int color, double ticks) {
        if (shader == null)
            return;
        var field = form.interference();
        var g = field.genome();
        double phase = field.phase(ticks);
        double k = field.balance(ticks);
        RenderSystem.setShader(() -> shader);
        shader.safeGetUniform("WaveTint").set(
            ((color >> 16) & 0xFF) / 255.0f, ((color >> 8) & 0xFF) / 255.0f,
            (color & 0xFF) / 255.0f);
        shader.safeGetUniform("WaveFade").set(fade);
        // The genome's three wave numbers are each scaled by the balance k at this time, so all
        // three stretch or shrink together.
        shader.safeGetUniform("WaveNumbers").set((float) (g.first() * k),
            (float) (g.second() * k), (float) (g.third() * k));
        shader.safeGetUniform("WaveSources").set((float) g.sourceU(),
            (float) g.sourceV(), (float) g.otherU(), (float) g.otherV());
        // The three phases advance at 1, 0.91 and 0.63 times the base phase, and each is wrapped
        // into [-π, π].
        shader.safeGetUniform("WavePhase").set(reduce(phase), reduce(phase * 0.91),
            reduce(phase * 0.63));
        // The camera-relative centre feeds both the VolumeOffset uniform and every vertex
        // position.
        Vec3 offset = form.center().subtract(camera);
        shader.safeGetUniform("VolumeOffset").set(
            (float) offset.x, (float) offset.y, (float) offset.z);
        shader.safeGetUniform("VolumeScale").set((float) form.scale());
        // Culling off so the volume shows from inside as well as outside.
        boolean culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        RenderSystem.disableCull();
        try {
            var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
            for (var face : FACES) {
                for (int corner : face) {
                    // The corner bits pick the sign on each axis: corner 5 (binary 101) gives x =
                    // +1.25, y = -1.25, z = +1.25.
                    float x = (corner & 1) == 0 ? -1.25f : 1.25f;
                    float y = (corner & 2) == 0 ? -1.25f : 1.25f;
                    float z = (corner & 4) == 0 ? -1.25f : 1.25f;
                    // The colour channels carry the corner's side on each axis, 0 for negative and
                    // 255 for positive; alpha is always 255 and UV is always zero.
                    buffer.addVertex(stack.last().pose(),
                            (float) offset.x + x * (float) form.scale(),
                            (float) offset.y + y * (float) form.scale(),
                            (float) offset.z + z * (float) form.scale())
                        .setUv(0.0f, 0.0f).setColor(x < 0 ? 0 : 255, y < 0 ? 0 : 255,
                            z < 0 ? 0 : 255, 255);
                }
            }
            var mesh = buffer.build();
            if (mesh != null)
                BufferUploader.drawWithShader(mesh);
        } finally {
            // Culling is turned back on only if it was on before.
            if (culling)
                RenderSystem.enableCull();
        }
    }

    /**
     * Wraps a phase into [-π, π]; for example, 7.0 becomes 7.0 - 2π ≈ 0.717.
     */
    private static float reduce(double phase) {
        return (float) Math.IEEEremainder(phase, Math.PI * 2.0);
    }
}

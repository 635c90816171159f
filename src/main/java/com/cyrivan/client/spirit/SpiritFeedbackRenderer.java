/*
 * Renders a full-screen pass with the caller's shader into one of two offscreen targets, while the
 * other target's color and depth are bound as shader textures 0 and 1, so the shader can read an
 * earlier interior result. The shared SpiritFeedbackView decides which target index is read and
 * which is written, whether a prior result is valid, and is told through copied() after each
 * completed draw. Targets are created lazily at the size given by SpiritFeedbackView.resolution,
 * rebuilt when the window size changes, and freed by reset() or after a failure. render captures
 * framebuffer bindings, viewport, clear color, depth, blend and cull state, shader and texture
 * bindings before touching anything, and restores them in its finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.CyriVan;
import com.cyrivan.game.spirit.SpiritFeedbackView;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Renders the spirit interior into one of two offscreen targets while sampling the other,
 * restoring the previous GL state afterwards.
 */
final class SpiritFeedbackRenderer {
    /**
     * Shared read/write bookkeeping; every texture lookup and every target choice in this class
     * goes through it.
     */
    private static final SpiritFeedbackView state = new SpiritFeedbackView();
    /**
     * Either null or two entries; null before the first render, after a resize and after
     * releaseTargets().
     */
    private static TextureTarget[] targets;
    /**
     * Set only by the failure path in render and cleared only by reset(), so one failure stops all
     * later passes until then.
     */
    private static boolean disabled;

    private SpiritFeedbackRenderer() {}

    /**
     * Yields 0, the GL name for no texture, while targets are missing or no valid result exists,
     * so the shader never samples a stale or uncreated target.
     */
    static int texture() {
        return targets == null || !state.valid() ? 0 : targets[state.read()].getColorTextureId();
    }

    static int depthTexture() {
        return targets == null || !state.valid() ? 0 : targets[state.read()].getDepthTextureId();
    }

    static void render(ShaderInstance shader, Vec3 camera) {
        if (disabled) return;
        Window window = Minecraft.getInstance().getWindow();
        // Target size is derived from the window's pixel size, not from the current framebuffer.
        var size = SpiritFeedbackView.resolution(window.getWidth(), window.getHeight());
        // Only both dimensions of target 0 are compared, since both targets are always created
        // together at the same size; the very first call has no targets and so is never a resize.
        boolean resized = targets != null
                && (targets[0].width != size.width() || targets[0].height != size.height());
        // While paused, with a valid result and an unchanged size, the last result is kept as is
        // and no GL state is read or changed.
        if (!resized && state.valid() && Minecraft.getInstance().isPaused()) return;
        // All state is captured before the try block so that finally restores exactly what the
        // caller had, even when an exception is thrown early.
        int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int activeSlot = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int sampledColor = RenderSystem.getShaderTexture(0);
        int sampledDepth = RenderSystem.getShaderTexture(1);
        ShaderInstance previousShader = RenderSystem.getShader();
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int[] viewport = new int[4];
        float[] clearColor = new float[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
        try {
            // Destroying both targets and invalidating the view means this frame reads texture 0
            // and reports FeedbackReady as 0.
            if (resized) {
                for (TextureTarget target : targets) if (target != null) target.destroyBuffers();
                targets = null;
                state.invalidate();
            }
            if (targets == null) targets = new TextureTarget[2];
            // Fills only null slots, so existing targets survive and both are allocated with a
            // depth attachment and linear filtering.
            for (int index = 0; index < targets.length; index++) {
                if (targets[index] != null) continue;
                targets[index] = new TextureTarget(size.width(), size.height(), true, Minecraft.ON_OSX);
                targets[index].setFilterMode(GL11.GL_LINEAR);
            }
            // Bound before the write target is chosen; on a first or invalidated frame both
            // samplers get 0.
            RenderSystem.setShaderTexture(0, texture());
            RenderSystem.setShaderTexture(1, depthTexture());
            RenderSystem.setShader(() -> shader);
            shader.safeGetUniform("InteriorPass").set(1f);
            shader.safeGetUniform("InteriorFade").set(1f);
            // Lets the shader tell a real earlier result from the empty textures bound when the
            // view is invalid.
            shader.safeGetUniform("FeedbackReady").set(state.valid() ? 1f : 0f);
            shader.safeGetUniform("InteriorEye").set((float) camera.x, (float) camera.y, (float) camera.z);

            // bindWrite(true) also sets the viewport to the target's size, which is why the
            // viewport is saved and restored.
            targets[state.write()].bindWrite(true);
            RenderSystem.enableDepthTest();
            // Depth test on with GL_ALWAYS and writes enabled, so every fragment passes and stores
            // its depth, replacing whatever the target held.
            RenderSystem.depthFunc(GL11.GL_ALWAYS);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            // Two triangles cover clip space from -1 to 1; the UVs copy the positions, so they run
            // from -1 to 1 rather than 0 to 1.
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX);
            buffer.addVertex(-1f, -1f, 0f).setUv(-1f, -1f);
            buffer.addVertex(1f, -1f, 0f).setUv(1f, -1f);
            buffer.addVertex(1f, 1f, 0f).setUv(1f, 1f);
            buffer.addVertex(-1f, -1f, 0f).setUv(-1f, -1f);
            buffer.addVertex(1f, 1f, 0f).setUv(1f, 1f);
            buffer.addVertex(-1f, 1f, 0f).setUv(-1f, 1f);
            MeshData mesh = buffer.build();
            // The view is advanced only after an actual draw; a null mesh leaves it untouched.
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
                state.copied();
            }
        } catch (RuntimeException exception) {
            // Stay disabled until reset() instead of failing again every frame.
            disabled = true;
            // Invalidation plus releasing the targets makes texture() and depthTexture() return 0
            // while disabled.
            state.invalidate();
            releaseTargets();
            CyriVan.LOGGER.warn("Spirit interior feedback disabled for this visit", exception);
        } finally {
            // Runs after success, after the early-return-free failure path and after any
            // exception, putting the caller's bindings back in place.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            RenderSystem.depthMask(depthMask);
            RenderSystem.depthFunc(depthFunction);
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            RenderSystem.setShaderTexture(0, sampledColor);
            RenderSystem.setShaderTexture(1, sampledDepth);
            RenderSystem.setShader(() -> previousShader);
            GlStateManager._activeTexture(activeSlot);
            GlStateManager._bindTexture(binding);
        }
    }

    /**
     * Clears the disabled flag and the view and frees the targets; the next render recreates both
     * targets from scratch.
     */
    static void reset() {
        disabled = false;
        state.reset();
        releaseTargets();
    }

    /**
     * The field is cleared before destruction so no later call can reach the released targets;
     * destruction runs immediately on the render thread, otherwise it is queued there with
     * recordRenderCall.
     */
    private static void releaseTargets() {
        TextureTarget[] old = targets;
        targets = null;
        if (old == null) return;
        Runnable release = () -> {
            for (TextureTarget target : old) if (target != null) target.destroyBuffers();
        };
        if (RenderSystem.isOnRenderThread()) release.run();
        else RenderSystem.recordRenderCall(release::run);
    }
}

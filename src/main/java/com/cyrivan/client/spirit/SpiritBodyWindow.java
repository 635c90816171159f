/*
 * Renders the world a second time from the player's body into an offscreen texture and draws it as
 * a disc on a return gate, with a fading rim and a full-screen overlay as the camera enters. begin
 * creates the gate, observe and crosses forward to it, capture fills frame during rendering, draw
 * composites it, and reset discards it all. State is static and shared; capturing is set only
 * while capture's nested render runs, and any capture failure sets unavailable until reset.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.CyriVan;
import com.cyrivan.game.spirit.SpiritFeedbackView;
import com.cyrivan.game.spirit.SpiritReturnGate;
import com.cyrivan.mixin.client.SpiritBodyHandsAccess;
import com.cyrivan.mixin.client.SpiritCameraPoseAccess;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/// Renders the live view from the body into a window drawn on the return gate.
public final class SpiritBodyWindow {
    /**
     * Two triangles per quad (0,1,2 then 0,2,3); in the rim, indices below 2 take the first angle
     * and 0 and 3 the inner radius, while on screen 0 and 3 are left and indices below 2 are
     * bottom.
     */
    private static final int[] CORNERS = {0, 1, 2, 0, 2, 3};
    /**
     * One camera reused for every capture and repositioned by setup each time.
     */
    private static final Camera BODY_CAMERA = new Camera();
    private static SpiritReturnGate gate;
    private static TextureTarget frame;
    private static ShaderInstance shader;
    private static boolean capturing;
    private static boolean returning;
    private static boolean unavailable;
    /**
     * reset restores this together with clearing frame, and the throttle only reads it once a
     * frame exists.
     */
    private static long lastCapture = Long.MIN_VALUE;

    private SpiritBodyWindow() {}

    /**
     * Reports whether the body-view render inside capture is in progress.
     */
    public static boolean capturing() {
        return capturing;
    }

    static void begin(Vec3 body, float yaw) {
        gate = new SpiritReturnGate(body, yaw);
    }

    static void observe(Vec3 eye) {
        if (gate != null) gate.observe(eye);
    }

    /**
     * A crossing counts only once a frame has been captured.
     */
    static boolean crosses(Vec3 from, Vec3 to) {
        return frame != null && gate != null && gate.crosses(from, to);
    }

    /**
     * Once set, capture and draw ignore departure, distance, facing and the mirror check, and draw
     * uses full immersion; only reset clears it.
     */
    static void returning() {
        returning = true;
    }

    /**
     * The shader is stored through the load callback; until it arrives, capture and draw return
     * early. A load failure is rethrown unchecked.
     */
    static void registerShader(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("cyrivan",
                            "spirit_return_window"), DefaultVertexFormat.POSITION_TEX_COLOR),
                    loaded -> shader = loaded);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not load spirit return window", failure);
        }
    }

    static void capture(DeltaTracker delta, Camera spirit, Matrix4f view) {
        Minecraft mc = Minecraft.getInstance();
        // Returns early on a nested call while already capturing, after a failure, before setup,
        // or inside the mirror unless returning.
        if (capturing || unavailable || gate == null || shader == null || mc.level == null || mc.player == null
                || SpiritDreamClient.mirrorInside() && !returning) return;
        if (!gate.departed() && !returning) return;
        Vec3 towards = gate.center().subtract(spirit.getPosition());
        double distance = towards.lengthSqr();
        // Outside the return, captures happen only within 18 blocks (324 squared) and, beyond 1
        // block, only when the gate lies within about 84 degrees of the look direction (dot at
        // least 0.1).
        if (!returning && (distance > 18 * 18
                || distance > 1 && towards.normalize().dot(new Vec3(spirit.getLookVector())) < 0.1)) return;
        long tick = mc.level.getGameTime();
        // With a frame present, pause freezes it, and beyond 4 blocks captures are throttled to
        // one per 3 game ticks; for example, a capture at tick 100 allows the next at 103.
        if (frame != null && (mc.isPaused() || distance > 4 * 4 && tick - lastCapture < 3)) return;
        Vec3 body = SpiritDreamVisitClient.tetherAnchor();
        if (body == null) return;
        // All GL and RenderSystem state the nested level render can change is saved here and
        // restored in finally, so the main frame carries on unchanged.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int texture = RenderSystem.getShaderTexture(0);
        ShaderInstance previous = RenderSystem.getShader();
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        float[] color = RenderSystem.getShaderColor().clone();
        float[] fogColor = RenderSystem.getShaderFogColor().clone();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        FogShape fogShape = RenderSystem.getShaderFogShape();
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        RenderSystem.backupProjectionMatrix();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            capturing = true;
            float partial = delta.getGameTimeDeltaPartialTick(false);
            SpiritCameraPoseAccess pose = (SpiritCameraPoseAccess) BODY_CAMERA;
            // Current and previous eye heights both get the standing height, so the interpolated
            // height equals it exactly.
            float height = mc.player.getEyeHeight(Pose.STANDING);
            pose.cyrivan$eyeHeight(height);
            pose.cyrivan$oldEyeHeight(height);
            CameraType type = mc.options.getCameraType();
            BODY_CAMERA.setup(mc.level, mc.player, !type.isFirstPerson(), type.isMirrored(), partial);
            // Only first person moves the camera to the body's eye; other views keep the position
            // setup computed from the player.
            if (type.isFirstPerson()) pose.cyrivan$place(body.x, body.y + height, body.z);
            // The view matrix holds only the inverse camera rotation, because level rendering
            // works in camera-relative positions.
            Matrix4f bodyView = new Matrix4f().rotation(new Quaternionf(
                    BODY_CAMERA.rotation()).conjugate());
            mc.levelRenderer.prepareCullFrustum(BODY_CAMERA.getPosition(), bodyView, projection);
            mc.levelRenderer.renderLevel(delta, false, BODY_CAMERA, mc.gameRenderer,
                    mc.gameRenderer.lightTexture(), bodyView, projection);
            // Depth is cleared after the world so the hands draw over it.
            RenderSystem.depthMask(true);
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            ((SpiritBodyHandsAccess) mc.gameRenderer).cyrivan$renderBodyHands(BODY_CAMERA, partial, new Matrix4f(bodyView));
            // Whatever framebuffer the level render left bound becomes the copy source.
            int source = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            // A multisampled source throws into the catch below, disabling the window for the
            // visit.
            if (GL11.glGetInteger(GL13.GL_SAMPLES) > 0) throw new IllegalStateException("Multisampled body-window copy is unsupported");
            SpiritFeedbackView.Resolution size = SpiritFeedbackView.resolution(viewport[2], viewport[3]);
            // The frame is rebuilt whenever the target resolution changes, for example after a
            // window resize.
            if (frame != null && (frame.width != size.width() || frame.height != size.height())) {
                frame.destroyBuffers();
                frame = null;
            }
            if (frame == null) {
                frame = new TextureTarget(size.width(), size.height(), false, Minecraft.ON_OSX);
                frame.setFilterMode(GL11.GL_LINEAR);
            }
            SpiritMirrorExteriorView.copyInto(frame, source, viewport);
            lastCapture = tick;
        } catch (RuntimeException failure) {
            // Any runtime failure switches the live window off until reset, so a broken capture is
            // not retried every frame.
            unavailable = true;
            CyriVan.LOGGER.warn("Live body window unavailable for this spirit visit", failure);
        } finally {
            capturing = false;
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogShape(fogShape);
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShader(() -> previous);
            GlStateManager._activeTexture(active);
            GlStateManager._bindTexture(binding);
            // The frustum and the entity and block-entity dispatchers are prepared again for the
            // spirit camera, since the body render aimed them at BODY_CAMERA.
            mc.levelRenderer.prepareCullFrustum(spirit.getPosition(), view, projection);
            mc.getEntityRenderDispatcher().prepare(mc.level, spirit, mc.crosshairPickEntity);
            mc.getBlockEntityRenderDispatcher().prepare(mc.level, spirit, mc.hitResult);
        }
    }

    static void draw(PoseStack stack, Camera camera) {
        // Uses the same visibility gating as capture, plus a captured frame.
        if (gate == null || shader == null || frame == null || SpiritDreamClient.mirrorInside()
                && !returning) return;
        if (!gate.departed() && !returning) return;
        ShaderInstance previous = RenderSystem.getShader();
        int texture = RenderSystem.getShaderTexture(0);
        // Saves the enable flags, depth mask and viewport so finally can restore them exactly.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        try {
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, frame.getColorTextureId());
            // Vertex UVs are all zero, so where the frame is sampled comes from the shader and
            // this viewport uniform rather than from vertex data.
            shader.safeGetUniform("WindowViewport").set(viewport[0], viewport[1],
                    viewport[2], viewport[3]);
            shader.safeGetUniform("ScreenPass").set(0.0f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            BufferBuilder window = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            // A fan of 64 triangles from the gate center, each spanning π/32 radians, covers the
            // full circle at radius factor 1.0.
            for (int index = 0; index < 64; index++) {
                double first = index * Math.PI / 32;
                double second = (index + 1) * Math.PI / 32;
                point(window, stack, camera, gate.center(), 1.0f);
                point(window, stack, camera, gate.point(first, 1.0), 1.0f);
                point(window, stack, camera, gate.point(second, 1.0), 1.0f);
            }
            BufferUploader.drawWithShader(window.buildOrThrow());
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            // The rim writes no depth, so the translucent ring does not hide what lies behind it.
            RenderSystem.depthMask(false);
            BufferBuilder rim = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_COLOR);
            for (int index = 0; index < 64; index++) {
                double first = index * Math.PI / 32;
                double second = (index + 1) * Math.PI / 32;
                for (int corner : CORNERS) {
                    boolean inner = corner == 0 || corner == 3;
                    // Each segment is a quad from radius factor 1 to 1.08, with inner vertices at
                    // alpha 150 and outer at 0, fading the rim outward.
                    Vec3 p = gate.point(corner < 2 ? first : second, inner ? 1 : 1.08)
                            .subtract(camera.getPosition());
                    rim.addVertex(stack.last().pose(), (float) p.x, (float) p.y, (float) p.z)
                            .setColor(212, 231, 224, inner ? 150 : 0);
                }
            }
            BufferUploader.drawWithShader(rim.buildOrThrow());
            RenderSystem.setShader(() -> shader);
            // immersion sets the overlay's alpha; for example, 0.5 gives 127, and at 0 the pass is
            // skipped.
            float immersion = returning ? 1.0f : gate.immersion(camera.getPosition());
            if (immersion > 0.0f) {
                shader.safeGetUniform("ScreenPass").set(1.0f);
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                BufferBuilder full = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                        DefaultVertexFormat.POSITION_TEX_COLOR);
                for (int i : CORNERS) {
                    // Positions are ±1 and skip the pose matrix, unlike the disc vertices;
                    // ScreenPass 1 marks this pass for the shader.
                    float x = (i == 0 || i == 3) ? -1 : 1;
                    float y = i < 2 ? -1 : 1;
                    full.addVertex(x, y, 0.0f).setUv(0.0f, 0.0f)
                            .setColor(255, 255, 255, (int) (255 * immersion));
                }
                BufferUploader.drawWithShader(full.buildOrThrow());
            }
        } finally {
            // Setting ScreenPass back to 0 keeps the next disc draw in world mode even if this
            // pass threw.
            shader.safeGetUniform("ScreenPass").set(0.0f);
            RenderSystem.depthMask(write);
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShader(() -> previous);
        }
    }

    /**
     * Makes the position camera-relative before the pose matrix, the same way the rim vertices are
     * built.
     */
    private static void point(BufferBuilder out, PoseStack stack, Camera camera, Vec3 p,
                              float alpha) {
        Vec3 offset = p.subtract(camera.getPosition());
        out.addVertex(stack.last().pose(), (float) offset.x, (float) offset.y, (float) offset.z)
                .setUv(0.0f, 0.0f).setColor(255, 255, 255, (int) (255 * alpha));
    }

    /**
     * Clears every flag and drops the frame; its GL buffers are freed at once on the render thread
     * or otherwise queued to it.
     */
    static void reset() {
        gate = null;
        capturing = false;
        returning = false;
        unavailable = false;
        lastCapture = Long.MIN_VALUE;
        TextureTarget old = frame;
        frame = null;
        if (old != null) {
            if (RenderSystem.isOnRenderThread()) old.destroyBuffers();
            else RenderSystem.recordRenderCall(old::destroyBuffers);
        }
    }
}

/*
 * Renders the interior mesh of a spirit sanctuary with one shared shader, in two modes. draw sets
 * the shader's matrix, balance and energy uniforms and asks SpiritFeedbackRenderer to render from
 * the eye in the mesh's local space. It then draws the deformed, rotated and scaled interior mesh
 * textured with that feedback image, and finishes with the fracture rim. drawInside does the same
 * setup for a passage, covers the screen with the feedback image and its depth, then draws the
 * passage's mesh with the captured exterior view. Both save the GL and RenderSystem state they
 * change and restore it in a finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritHyperform;
import com.cyrivan.game.spirit.SpiritMirrorPassage;
import com.cyrivan.game.spirit.SpiritMirrorView;
import com.cyrivan.game.spirit.SpiritRecursiveInterior;
import com.cyrivan.game.spirit.SpiritRefractionEnergy;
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
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

final class SpiritRecursiveInteriorRenderer {
    /**
     * Scratch buffer of transformed vertex positions, one row per axis, shared by every draw call.
     * transform overwrites it for one mesh entry at a time, so an entry's vertex count must stay
     * within 561 and its triangles must be emitted before the next entry is transformed.
     */
    private static final float[][] POINTS = new float[3][561];
    /**
     * Set by the registration callback and null until resources load; both draw methods return
     * without drawing while it is null.
     */
    private static ShaderInstance shader;

    private SpiritRecursiveInteriorRenderer() {
    }

    /**
     * Clears the feedback and exterior-view renderers' state, then registers the interior shader
     * with position and texture coordinates; the callback stores the loaded instance in the static
     * field.
     */
    static void registerShader(RegisterShadersEvent event) {
        try {
            SpiritFeedbackRenderer.reset();
            SpiritMirrorExteriorView.reset();
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath(
                            "cyrivan",
                            "spirit_recursive_interior"
                    ),
                    DefaultVertexFormat.POSITION_TEX
            ), loaded -> shader = loaded);
        } catch (IOException exception) {
            // The ShaderInstance constructor throws a checked IOException, which is rethrown
            // unchecked with a message naming what failed.
            throw new UncheckedIOException("Could not load the recursive spirit interior", exception);
        }
    }

    /**
     * Draws the interior mesh at the form's center with the feedback image as texture, faded by
     * atmosphere; nothing is drawn when atmosphere is zero or below or the shader is missing.
     */
    static void draw(
            PoseStack poseStack,
            Vec3 camera,
            SpiritHyperform form,
            float atmosphere,
            int color,
            double ticks
    ) {
        if (shader == null || atmosphere <= 0.0F) {
            return;
        }
        SpiritSanctuary sanctuary = form.sanctuary();
        SpiritRecursiveInterior mesh = sanctuary.interior();
        // Motion and its turn angle are computed once per call, so transform reuses cos and sin
        // for every vertex instead of recomputing them.
        SpiritSanctuary.Motion motion = sanctuary.motion(ticks);
        double cos = Math.cos(motion.turn());
        double sin = Math.sin(motion.turn());
        Vector3f point = new Vector3f();
        Vector3f normal = new Vector3f(0.0F, 1.0F, 0.0F);
        Vec3 center = form.center().subtract(camera);
        // The shader, texture unit 0, depth-write mask and cull flag are read before any change so
        // the finally block can put them back, including after the early return when no feedback
        // texture exists.
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        energyMaterial(ticks);
        try {
            SpiritMirrorView.Interior view = SpiritMirrorView.interior(
                    RenderSystem.getProjectionMatrix(),
                    RenderSystem.getModelViewMatrix(),
                    poseStack.last().pose(),
                    center,
                    form.scale(),
                    motion.turn(),
                    sanctuary.balance(ticks)
            );
            Vector3f localEye = view.eye();
            shader.safeGetUniform("InteriorClipToLocal").set(view.clipToLocal());
            // The inverse is taken on a copy because JOML's invert changes the matrix it is called
            // on, so the view's own matrix stays unchanged.
            shader.safeGetUniform("InteriorLocalToClip").set(
                    new Matrix4f(view.clipToLocal()).invert()
            );
            shader.safeGetUniform("MirrorBalance").set(
                    (float) sanctuary.balance(ticks)
            );
            // The feedback pass renders from the eye in the mesh's local space, using the uniforms
            // just set on the same shader.
            SpiritFeedbackRenderer.render(shader, new Vec3(
                    localEye.x,
                    localEye.y,
                    localEye.z
            ));
            int feedbackTexture = SpiritFeedbackRenderer.texture();
            // A zero texture handle means the feedback pass produced nothing; returning inside try
            // still runs the restore in finally.
            if (feedbackTexture == 0) {
                return;
            }
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, feedbackTexture);
            // The shared shader is switched to its mesh mode explicitly, because drawInside uses
            // the same instance with the screen flag raised.
            shader.safeGetUniform("InteriorPass").set(0.0F);
            shader.safeGetUniform("InteriorScreenPass").set(0.0F);
            shader.safeGetUniform("InteriorFade").set(atmosphere);
            // Depth is written only once the interior is fully faded in: atmosphere 1.0 writes
            // depth, while 0.5 draws without occluding what follows.
            RenderSystem.depthMask(atmosphere >= 0.999F);
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_TEX
            );
            // For each entry, transform fills POINTS with that entry's vertices and the triangle
            // loop reads them by entry-local corner index, so the two must stay paired in this
            // order.
            for (int entry = 0; entry < mesh.entries(); entry++) {
                transform(
                        mesh,
                        entry,
                        motion,
                        cos,
                        sin,
                        form.scale(),
                        center,
                        point,
                        normal
                );
                for (int slot = 0; slot < mesh.triangles(entry) * 3; slot++) {
                    int index = mesh.corner(entry, slot);
                    builder.addVertex(
                            poseStack.last().pose(),
                            POINTS[0][index],
                            POINTS[1][index],
                            POINTS[2][index]
                    ).setUv(0.0F, 0.0F);
                }
            }
            // build returns null when no vertex was added, for example a mesh with no entries, and
            // the upload is then skipped.
            MeshData data = builder.build();
            if (data != null) {
                BufferUploader.drawWithShader(data);
            }
            // The rim is drawn while this method's state changes are still in effect; the finally
            // block restores them after it.
            SpiritFractureRimRenderer.draw(
                    poseStack,
                    camera,
                    form,
                    atmosphere,
                    ticks
            );
        } finally {
            RenderSystem.depthMask(depthWrite);
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderTexture(0, previousTexture);
        }
    }

    /**
     * Draws the view from inside a passage and returns whether it did. It returns false with
     * nothing drawn if the shader is missing, the exterior capture yields no texture, or the
     * feedback pass yields no colour or depth texture; GL state is read only after those checks,
     * so restoring happens only once drawing begins.
     */
    static boolean drawInside(
            PoseStack poseStack,
            Vec3 camera,
            SpiritMirrorPassage passage,
            int portalColor,
            double gameTime
    ) {
        if (shader == null) {
            return false;
        }
        int exterior = SpiritMirrorExteriorView.capture();
        if (exterior == 0) {
            return false;
        }
        SpiritHyperform form = passage.form();
        SpiritSanctuary.Motion motion = form.sanctuary().motion(gameTime);
        SpiritMirrorView.Interior view = SpiritMirrorView.interior(
                RenderSystem.getProjectionMatrix(),
                RenderSystem.getModelViewMatrix(),
                poseStack.last().pose(),
                form.center().subtract(camera),
                form.scale(),
                motion.turn(),
                form.sanctuary().balance(gameTime)
        );
        shader.safeGetUniform("InteriorClipToLocal").set(view.clipToLocal());
        shader.safeGetUniform("InteriorLocalToClip").set(
                new Matrix4f(view.clipToLocal()).invert()
        );
        shader.safeGetUniform("MirrorBalance").set(
                (float) form.sanctuary().balance(gameTime)
        );
        energyMaterial(gameTime);
        Vector3f eye = view.eye();
        SpiritFeedbackRenderer.render(
                shader,
                new Vec3(eye.x, eye.y, eye.z)
        );
        int feedback = SpiritFeedbackRenderer.texture();
        int feedbackDepth = SpiritFeedbackRenderer.depthTexture();
        if (feedback == 0 || feedbackDepth == 0) {
            return false;
        }
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        // Texture unit 1 is saved as well, because this path binds the feedback depth texture
        // there.
        int previousDepthTexture = RenderSystem.getShaderTexture(1);
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthWrite = GL11.glGetBoolean(
                GL11.GL_DEPTH_WRITEMASK
        );
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        try {
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, feedback);
            RenderSystem.setShaderTexture(1, feedbackDepth);
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            RenderSystem.enableDepthTest();
            // Depth test on with GL_ALWAYS plus depth writes lets the quad overwrite every pixel's
            // colour and depth, whatever was there before.
            RenderSystem.depthFunc(GL11.GL_ALWAYS);
            RenderSystem.depthMask(true);
            shader.safeGetUniform("InteriorPass").set(0.0F);
            shader.safeGetUniform("InteriorScreenPass").set(1.0F);
            shader.safeGetUniform("InteriorFade").set(1.0F);
            // Full-screen quad in clip space that writes the feedback image and its depth.
            BufferBuilder screen = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_TEX
            );
            // These vertices take no pose matrix, unlike the mesh below, because their coordinates
            // are already the screen corners.
            screen.addVertex(-1.0F, -1.0F, 0.0F).setUv(0.0F, 0.0F);
            screen.addVertex(1.0F, -1.0F, 0.0F).setUv(0.0F, 0.0F);
            screen.addVertex(1.0F, 1.0F, 0.0F).setUv(0.0F, 0.0F);
            screen.addVertex(-1.0F, -1.0F, 0.0F).setUv(0.0F, 0.0F);
            screen.addVertex(1.0F, 1.0F, 0.0F).setUv(0.0F, 0.0F);
            screen.addVertex(-1.0F, 1.0F, 0.0F).setUv(0.0F, 0.0F);
            BufferUploader.drawWithShader(screen.buildOrThrow());
            // The mesh pass then samples the captured exterior on unit 0 and depth-tests normally
            // against the depth the quad just wrote.
            shader.safeGetUniform("InteriorScreenPass").set(0.0F);
            RenderSystem.setShaderTexture(0, exterior);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            // The passage is updated for this time before point is read, so every vertex comes
            // from the same update.
            passage.update(gameTime);
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_TEX
            );
            SpiritRecursiveInterior mesh = form.sanctuary().interior();
            for (int entry = 0; entry < mesh.entries(); entry++) {
                for (int slot = 0; slot < mesh.triangles(entry) * 3; slot++) {
                    // Passage points are world positions, made camera-relative by subtracting the
                    // camera just as draw offsets its center.
                    Vec3 relative = passage.point(
                            entry,
                            mesh.corner(entry, slot)
                    ).subtract(camera);
                    builder.addVertex(
                            poseStack.last().pose(),
                            (float) relative.x,
                            (float) relative.y,
                            (float) relative.z
                    ).setUv(0.0F, 0.0F);
                }
            }
            BufferUploader.drawWithShader(builder.buildOrThrow());
            SpiritFractureRimRenderer.draw(
                    poseStack,
                    camera,
                    form,
                    1.0F,
                    gameTime
            );
            return true;
        } finally {
            // The screen flag is cleared even if the quad draw throws, so later draws with the
            // shared shader do not stay in screen mode.
            shader.safeGetUniform("InteriorScreenPass").set(0.0F);
            RenderSystem.depthMask(depthWrite);
            RenderSystem.depthFunc(depthFunction);
            if (depthTest) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            RenderSystem.setShader(() -> previousShader);
            RenderSystem.setShaderTexture(0, previousTexture);
            RenderSystem.setShaderTexture(1, previousDepthTexture);
        }
    }

    /**
     * Sets the shared energy uniforms: a fixed tint split into red, green and blue bytes scaled to
     * 0..1, a phase that cycles with time, and three source positions.
     * SpiritRefractionEnergy.sources() must return at least three entries.
     */
    private static void energyMaterial(double ticks) {
        int color = 16773304;
        shader.safeGetUniform("InteriorTint").set(
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F
        );
        // IEEEremainder wraps the phase into -pi..pi so it keeps float precision over long times;
        // at ticks 1000, 12 minus two full turns of about 12.566 gives about -0.566.
        shader.safeGetUniform("RefractionPhase").set(
                (float) Math.IEEEremainder(ticks * 0.012, Math.PI * 2.0)
        );
        List<Vec3> sources = SpiritRefractionEnergy.sources();
        Vec3 first = sources.get(0);
        Vec3 second = sources.get(1);
        Vec3 third = sources.get(2);
        shader.safeGetUniform("EnergySourceA").set(
                (float) first.x,
                (float) first.y,
                (float) first.z
        );
        shader.safeGetUniform("EnergySourceB").set(
                (float) second.x,
                (float) second.y,
                (float) second.z
        );
        shader.safeGetUniform("EnergySourceC").set(
                (float) third.x,
                (float) third.y,
                (float) third.z
        );
    }

    /**
     * Loads each vertex of one entry, deforms it with the frame's motion, then writes its
     * camera-relative position into POINTS at the same vertex index.
     */
    private static void transform(
            SpiritRecursiveInterior mesh,
            int entry,
            SpiritSanctuary.Motion motion,
            double cos,
            double sin,
            double scale,
            Vec3 center,
            Vector3f point,
            Vector3f normal
    ) {
        for (int vertex = 0; vertex < mesh.vertices(entry); vertex++) {
            point.set(
                    mesh.component(entry, vertex, 0),
                    mesh.component(entry, vertex, 1),
                    mesh.component(entry, vertex, 2)
            );
            // The normal is reset to straight up before every call, so each vertex is deformed
            // from the same starting normal whatever the previous call left in it.
            SpiritSanctuary.deform(
                    point,
                    normal.set(0.0F, 1.0F, 0.0F),
                    motion
            );
            // Example: with turn pi/2 (cos 0, sin 1), a deformed point (1, y, 0) lands at center
            // plus (0, y, 1) times scale.
            double x = point.x;
            double y = point.y;
            double z = point.z;
            // Rotate around the vertical axis, then scale and place relative to the camera.
            POINTS[0][vertex] = (float) (
                    center.x + (x * cos - z * sin) * scale
            );
            POINTS[1][vertex] = (float) (center.y + y * scale);
            POINTS[2][vertex] = (float) (
                    center.z + (x * sin + z * cos) * scale
            );
        }
    }
}

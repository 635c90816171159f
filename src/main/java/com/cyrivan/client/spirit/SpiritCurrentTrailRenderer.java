/*
 * Renders each spirit current trail as a camera-facing ribbon. For each trail it samples 16
 * control points at the partial tick, evaluates 31 curve points relative to the camera, builds
 * side vectors and writes quads into one shared buffer, which a single draw call sends out. The
 * draw uses the shader stored by registerShader's callback. Static scratch arrays are overwritten
 * for each trail in turn. GL blend, cull and depth-write state and the previous shader are saved
 * and restored in a finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritDreamCurrentTrails;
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
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;

/** Renders spirit current trails as camera-facing filament ribbons in one draw. */
public final class SpiritCurrentTrailRenderer {
    /**
     * Null until the registration callback runs; render draws nothing before then.
     */
    private static ShaderInstance shader;
    private static final Vec3[] CONTROL = new Vec3[16];
    /**
     * 31 curve samples, made camera-relative during render.
     */
    private static final Vector3d[] PATH = vectors();
    private static final Vector3d[] SIDES = vectors();
    /**
     * Cumulative arc length at each sample, used for the texture V coordinate.
     */
    private static final float[] LENGTH = new float[31];
    /**
     * Width at each sample, taken at trail parameter i * 0.5, so sample 30 maps to 15.0, the last
     * control index.
     */
    private static final double[] WIDTH = widths();
    private static final int[] ALPHA = new int[31];
    private static final int[] COLOR = new int[31];
    private static final Vector3d TANGENT = new Vector3d();
    private static final Vector3d VIEW = new Vector3d();

    private SpiritCurrentTrailRenderer() {
    }

    private static Vector3d[] vectors() {
        Vector3d[] result = new Vector3d[31];
        for (int i = 0; i < result.length; i++) result[i] = new Vector3d();
        return result;
    }

    private static double[] widths() {
        double[] result = new double[31];
        for (int i = 0; i < result.length; i++) result[i] = SpiritDreamCurrentTrails.width(i * 0.5);
        return result;
    }

    /**
     * Loads the cyrivan:spirit_current_filament shader for position, texture and colour vertices;
     * an IO failure is rethrown unchecked.
     */
    static void registerShader(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_current_filament"),
                            DefaultVertexFormat.POSITION_TEX_COLOR),
                    loaded -> shader = loaded);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not load spirit current filaments", failure);
        }
    }

    static void render(PoseStack stack, Vec3 camera, SpiritDreamCurrentTrails trails,
            float partial, double ticks) {
        if (shader == null) return;
        // The prior shader and GL flags are captured so that the finally block can restore them.
        ShaderInstance previous = RenderSystem.getShader();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Blended and double-sided, with no depth writes, so the translucent ribbons show from
        // either side without blocking what is drawn later.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        try {
            RenderSystem.setShader(() -> shader);
            // Wrapped into [-pi, pi] to keep float precision at large tick counts, e.g. 1000 ticks
            // gives 25 - 8pi, about -0.13.
            shader.safeGetUniform("FlowPhase").set((float) Math.IEEEremainder(ticks * 0.025, Math.TAU));
            // One buffer collects every trail, so all ribbons share one draw call.
            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            int identity = 0;
            for (SpiritDreamCurrentTrails.Trail trail : trails.trails()) {
                for (int i = 0; i < CONTROL.length; i++) CONTROL[i] = trail.point(i, partial);
                for (int i = 0; i < PATH.length; i++) {
                    SpiritDreamCurrentTrails.curve(CONTROL, i, PATH[i]);
                    PATH[i].sub(camera.x, camera.y, camera.z);
                    LENGTH[i] = i == 0 ? 0.0F
                            : LENGTH[i - 1] + (float) PATH[i].distance(PATH[i - 1]);
                }
                // Builds each sample's side vector, fade and colour from the finished path.
                for (int i = 0; i < PATH.length; i++) {
                    // Billboard the ribbon around its travelling direction so it faces the camera.
                    TANGENT.set(PATH[Math.min(i + 1, PATH.length - 1)])
                            .sub(PATH[Math.max(0, i - 1)]);
                    // Points from the sample toward the camera, which sits at the origin after the
                    // camera offset.
                    VIEW.set(PATH[i]).negate();
                    TANGENT.cross(VIEW, SIDES[i]);
                    // A zero cross product, where the tangent is empty or aligned with the view,
                    // reuses the previous side, or straight up at the first sample.
                    if (SIDES[i].lengthSquared() < 1.0e-12) {
                        if (i == 0) SIDES[i].set(0.0, 1.0, 0.0);
                        else SIDES[i].set(SIDES[i - 1]);
                    } else SIDES[i].normalize();
                    // Flipped to match the previous side, so the ribbon doesn't twist at sign
                    // changes.
                    if (i > 0 && SIDES[i].dot(SIDES[i - 1]) < 0.0) SIDES[i].negate();
                    double distance = PATH[i].length();
                    // Fades in from 0.5 to 1.7 blocks and out from 8 to 40; e.g. 1.1 gives 0.5,
                    // and 24 gives 1 - 0.5 = 0.5.
                    double visibility = Math.clamp((distance - 0.5) / 1.2, 0.0, 1.0)
                            * (1.0 - Math.clamp((distance - 8.0) / 32.0, 0.0, 1.0));
                    // Peak alpha 140, scaled by visibility and the trail's opacity at that
                    // parameter.
                    ALPHA[i] = (int) (140.0 * visibility * trail.opacity(i * 0.5));
                    // Samples map to control colours by rounding i * 0.5, e.g. sample 7 gives 3.5,
                    // which rounds to 4, capped at 15.
                    COLOR[i] = trail.color((int) Math.round(Math.min(15.0, i * 0.5)));
                }
                // A distinct phase per trail index is added to V, so trails don't flow in step.
                float phase = identity++ * 2.3999631F;
                // Emit one quad per path segment, skipping degenerate segments.
                for (int i = 1; i < PATH.length; i++) {
                    // Segments whose ends coincide would give zero-area quads and are skipped.
                    if (PATH[i].distanceSquared(PATH[i - 1]) < 1.0e-12) continue;
                    // Corners go left and right at the start, then right and left at the end,
                    // giving one quad's winding.
                    vertex(buffer, stack.last().pose(), i - 1, -1, phase);
                    vertex(buffer, stack.last().pose(), i - 1, 1, phase);
                    vertex(buffer, stack.last().pose(), i, 1, phase);
                    vertex(buffer, stack.last().pose(), i, -1, phase);
                }
            }
            // Null when no vertices were added, e.g. with no trails, so nothing is drawn.
            MeshData mesh = buffer.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            RenderSystem.depthMask(depthWrite);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.setShader(() -> previous);
        }
    }

    /**
     * Offsets the sample by its width along the side vector; U is 0 or 1 across the ribbon and V
     * runs 2 per block of length, shifted by the trail phase.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f pose, int i, int side, float phase) {
        Vector3d p = PATH[i];
        Vector3d normal = SIDES[i];
        double width = WIDTH[i] * side;
        int color = COLOR[i];
        buffer.addVertex(
                        pose,
                        (float) (p.x + normal.x * width),
                        (float) (p.y + normal.y * width),
                        (float) (p.z + normal.z * width))
                .setUv(side < 0 ? 0.0F : 1.0F, LENGTH[i] * 2.0F + phase)
                .setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, ALPHA[i]);
    }
}

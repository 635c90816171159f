/*
 * Draws a population of wraith fronds with a custom shader as translucent, animated meshes.
 * registerShader must run during shader registration to load the shader into a static field; until
 * then render draws nothing. Each render call sorts the fronds back to front and sets blending
 * with no culling or depth writes. For each visible frond it updates one of two shared meshes,
 * sorts that mesh's triangles for the view and draws them, then restores the saved state.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritWraithFrondMesh;
import com.cyrivan.game.spirit.SpiritWraithFrondStroke;
import com.cyrivan.game.spirit.SpiritWraithFronds;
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
import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

final class SpiritWraithFrondRenderer {
    /**
     * Two shared mesh levels, HIGH for fronds nearer than 22 blocks and LOW beyond; each is
     * overwritten per frond, so fronds are built and drawn one at a time.
     */
    private static final SpiritWraithFrondMesh HIGH =
        new SpiritWraithFrondMesh(true);
    private static final SpiritWraithFrondMesh LOW =
        new SpiritWraithFrondMesh(false);
    /**
     * Reused sort buffer, emptied after every render so it keeps no fronds between frames.
     */
    private static final ArrayList<SpiritWraithFronds.Frond>
        ORDERED = new ArrayList<>(3);
    private static ShaderInstance shader;

    /**
     * A failed load throws UncheckedIOException; the shader field is set only by the callback once
     * loading completes.
     */
    static void registerShader(RegisterShadersEvent event) {
        try {
            event.registerShader(
                new ShaderInstance(
                    event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath(
                        "cyrivan",
                        "spirit_wraith_frond"
                    ),
                    DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL
                ),
                loaded -> shader = loaded
            );
        } catch (IOException error) {
            throw new UncheckedIOException(
                "Could not load Wraith Frond tissue",
                error
            );
        }
    }

    static void reset() {
        ORDERED.clear();
    }

    static void render(
        PoseStack stack,
        Vec3 camera,
        float time,
        SpiritWraithFronds population
    ) {
        if (shader == null) {
            return;
        }
        ORDERED.clear();
        ORDERED.addAll(population.fronds());
        // Farthest first, so translucent fronds blend back to front
        ORDERED.sort(Comparator.<SpiritWraithFronds.Frond>comparingDouble(
            frond -> frond.position(time).distanceToSqr(camera)
        ).reversed());
        ShaderInstance previous = RenderSystem.getShader();
        boolean blending = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthWriting = GL11.glGetBoolean(
            GL11.GL_DEPTH_WRITEMASK
        );
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(() -> shader);
        // PixelScale is 2 divided by the window height times the projection's vertical scale m11,
        // with m11 floored at 0.01; a 1080-pixel window with m11 of 2 gives about 0.000926.
        shader.safeGetUniform("PixelScale").set(
            2.0F / (
                Minecraft.getInstance().getWindow().getHeight()
                    * Math.max(
                        0.01F,
                        Math.abs(
                            RenderSystem.getProjectionMatrix().m11()
                        )
                    )
            )
        );
        try {
            for (SpiritWraithFronds.Frond frond : ORDERED) {
                Vec3 position = frond.position(time);
                double distance = position.distanceTo(camera);
                // Illumination is full up to 33 blocks, falls linearly to 0 at 45, and scales the
                // frond's opacity; at 39 blocks it is half. Fronds at 0 or less are skipped.
                double illumination = frond.opacity()
                    * Math.clamp((45.0 - distance) / 12.0, 0.0, 1.0);
                if (illumination <= 0.0) {
                    continue;
                }
                double animation = frond.animationTicks(time);
                double angle = frond.turn(animation);
                double cosine = Math.cos(angle);
                double sine = Math.sin(angle);
                // Local frame: camera-relative position, then the frond's Y turn, then its uniform
                // scale.
                Matrix4f pose = new Matrix4f(stack.last().pose())
                    .translate(
                        (float) (position.x - camera.x),
                        (float) (position.y - camera.y),
                        (float) (position.z - camera.z)
                    )
                    .rotateY((float) angle)
                    .scale((float) frond.scale());
                // The camera enters that frame by dividing by scale and applying the inverse of
                // the pose's Y rotation to x and z, so the shader can compare it with mesh
                // positions directly.
                Vec3 local = camera.subtract(position).scale(
                    1.0 / frond.scale()
                );
                shader.safeGetUniform("FrondPose").set(pose);
                shader.safeGetUniform("LocalCamera").set(
                    new Vector3f(
                        (float) (cosine * local.x - sine * local.z),
                        (float) local.y,
                        (float) (sine * local.x + cosine * local.z)
                    )
                );
                shader.safeGetUniform("FlowPhase").set(
                    (float) SpiritWraithFrondStroke.cycle(
                        animation,
                        frond.phase()
                    )
                );
                SpiritWraithFrondMesh mesh = distance < 22.0
                    ? HIGH
                    : LOW;
                // Travel is multiplied by 5, divided by the frond's scale, and put through the
                // same inverse rotation as the camera before it drives the mesh update.
                Vec3 drift = frond.travel(time).scale(
                    5.0 / frond.scale()
                );
                mesh.update(
                    animation,
                    frond.phase(),
                    cosine * drift.x - sine * drift.z,
                    drift.y,
                    sine * drift.x + cosine * drift.z
                );
                // m02, m12 and m22 form the row of the pose that gives view-space depth for a
                // local point, which sortForView uses to order triangles.
                mesh.sortForView(
                    pose.m02(),
                    pose.m12(),
                    pose.m22()
                );
                BufferBuilder out = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL
                );
                int base = frond.color();
                // Colour is a pale base of 202 per channel plus 18 percent of the frond's own
                // channel: 0xFF0000 gives 247, 202, 202.
                int red = 202
                    + (int) ((base >> 16 & 0xff) * 0.18);
                int green = 202
                    + (int) ((base >> 8 & 0xff) * 0.18);
                int blue = 202
                    + (int) ((base & 0xff) * 0.18);
                for (int triangle = 0;
                    triangle < mesh.triangleCount();
                    triangle++) {
                    for (int corner = 0; corner < 3; corner++) {
                        int index = mesh.sortedVertex(
                            triangle,
                            corner
                        );
                        // u carries the mesh u plus the material index in steps of 2, and the
                        // normal slot carries the strand direction in x and z with y 0, for the
                        // shader to read.
                        out.addVertex(
                            mesh.x(index),
                            mesh.y(index),
                            mesh.z(index)
                        ).setUv(
                            mesh.material(index) * 2 + mesh.u(index),
                            mesh.v(index)
                        ).setColor(
                            red,
                            green,
                            blue,
                            (int) (255.0 * illumination)
                        ).setNormal(
                            mesh.strandX(index),
                            0.0F,
                            mesh.strandZ(index)
                        );
                    }
                }
                MeshData geometry = out.build();
                if (geometry != null) {
                    BufferUploader.drawWithShader(geometry);
                }
            }
        } finally {
            // Restore runs even if a draw throws, and ORDERED is emptied so no frond references
            // remain.
            RenderSystem.depthMask(depthWriting);
            if (blending) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (culling) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            RenderSystem.setShader(() -> previous);
            ORDERED.clear();
        }
    }

    private SpiritWraithFrondRenderer() {}
}

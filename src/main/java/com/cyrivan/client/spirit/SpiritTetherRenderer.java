/*
 * Draws the tether as a chain of flat, alternately turned rings running from a point one block
 * above the recorded anchor to the camera. When a mirror entrance exists, render draws only the
 * body-to-mirror part and renderInside draws the mirror-to-camera part. Both parts take
 * visibility, tension and radius from the full body-to-camera tether distance, so their opacity
 * matches. segment places each ring along the curve from SpiritDreamTether.point, orients and
 * scales it to its span, and submits all rings in one triangle draw.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritDreamMesh;
import com.cyrivan.game.spirit.SpiritDreamTether;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Joins the physical body and the spirit with a chain of links. */
final class SpiritTetherRenderer {
    /**
     * Built once when the class loads and shared by every link.
     */
    private static final List<SpiritDreamMesh.Triangle> LINK = link();

    private SpiritTetherRenderer() {
    }

    static void render(PoseStack pose, Camera camera) {
        Vec3 physical = SpiritDreamVisitClient.tetherAnchor();
        if (physical == null) {
            return;
        }
        // The tether starts one block above the recorded anchor.
        Vec3 body = physical.add(0, 1, 0);
        Vec3 spirit = camera.getPosition();
        // The whole tether's length, not just this segment's, drives fading and tension.
        double total = SpiritDreamClient.tetherDistance(body, spirit);
        Vec3 mirror = SpiritDreamClient.mirrorEntrance();
        segment(pose, camera, body, mirror == null ? spirit : mirror, total);
    }

    /** Draws the part of the tether from the mirror entrance to the spirit. */
    static void renderInside(PoseStack pose, Camera camera) {
        Vec3 physical = SpiritDreamVisitClient.tetherAnchor();
        Vec3 mirror = SpiritDreamClient.mirrorEntrance();
        if (physical == null || mirror == null) {
            return;
        }
        Vec3 spirit = camera.getPosition();
        // Uses the same one-block lift as render so both parts get the same total.
        double total = SpiritDreamClient.tetherDistance(physical.add(0, 1, 0), spirit);
        segment(pose, camera, mirror, spirit, total);
    }

    private static void segment(
            PoseStack pose,
            Camera camera,
            Vec3 body,
            Vec3 spirit,
            double total) {
        double range = SpiritCultivationClient.range();
        double length = body.distanceTo(spirit);
        double visibility = SpiritDreamTether.visibility(total, range);
        if (visibility <= 0) {
            return;
        }
        // Higher tension makes the tether more opaque.
        double tension = SpiritDreamTether.tension(total, range);
        // With visibility 1, alpha runs from 80 plus 150 times tension; a tension of 0.5 gives
        // 155.
        int alpha = (int) (visibility * (80 + 150 * tension));
        int links = SpiritDreamTether.links(length);
        // Scale the radius by this segment's share of the whole tether length.
        double linkRadius = total > 1.0E-8 ? range * length / total : range;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        try {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            Matrix4f basis = new Matrix4f();
            Matrix4f transform = new Matrix4f();
            for (int index = 0; index < links; index++) {
                // Link i spans fractions i/links to (i+1)/links, so neighbouring links share
                // endpoints.
                Vec3 from = SpiritDreamTether.point(body, spirit, (double) index / links, linkRadius);
                Vec3 to = SpiritDreamTether.point(body, spirit, (double) (index + 1) / links, linkRadius);
                Vec3 direction = to.subtract(from);
                double linkLength = direction.length();
                // Links with no length give no direction to orient by.
                if (linkLength < 0.000001) {
                    continue;
                }
                direction = direction.scale(1 / linkLength);
                // The side axis is perpendicular to the link and world up; for a vertical link
                // that cross product vanishes, so the z axis is used instead.
                Vec3 side = direction.cross(new Vec3(0, 1, 0));
                if (side.lengthSqr() < 0.000001) {
                    side = direction.cross(new Vec3(0, 0, 1));
                }
                side = side.normalize();
                // Every other link is turned a quarter around its axis.
                if ((index & 1) != 0) {
                    side = direction.cross(side).normalize();
                }
                Vec3 up = direction.cross(side);
                // JOML's mCR setters fill column C, so the ring's local x axis maps onto the link
                // direction, y onto side and z onto up.
                basis.identity()
                        .m00((float) direction.x).m01((float) direction.y).m02((float) direction.z)
                        .m10((float) side.x).m11((float) side.y).m12((float) side.z)
                        .m20((float) up.x).m21((float) up.y).m22((float) up.z);
                Vec3 center = from.lerp(to, 0.5).subtract(camera.getPosition());
                // Uniform scaling by the link length makes the ring, 1.3 units wide along its
                // axis, overlap its neighbours by about 30%.
                transform.set(pose.last().pose())
                        .translate((float) center.x, (float) center.y, (float) center.z)
                        .mul(basis).scale((float) linkLength);
                for (var face : LINK) {
                    SpiritDreamClient.triangle(builder, transform, Vec3.ZERO, face, 0xD8D8D8, alpha);
                }
            }
            MeshData output = builder.build();
            if (output != null) {
                BufferUploader.drawWithShader(output);
            }
        } finally {
            // Depth writes and blending are set to on and off rather than to their earlier values.
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /**
     * The ring's x radius shrinks from 0.65 to 0.53 and its y radius from 0.32 to 0.20 as v goes
     * from 0 to 1, with z fixed at zero so the ring is flat; the list is copied to an immutable
     * one.
     */
    private static List<SpiritDreamMesh.Triangle> link() {
        var mesh = new ArrayList<SpiritDreamMesh.Triangle>();
        // Thin elliptical ring that narrows along v.
        SpiritDreamMesh.surface(mesh, 12, 1, 1, (uValue, vValue) -> {
            double angle = uValue * Math.PI * 2;
            return new Vec3(Math.cos(angle) * (0.65 - 0.12 * vValue), Math.sin(angle) * (0.32 - 0.12 * vValue), 0);
        });
        return List.copyOf(mesh);
    }
}

/*
 * Draws flora gathering sites in two batched meshes: first every site's SpiritFloraBlossom petals
 * as one triangle mesh with the blossom shader, then stream, heart and invitation motes for all
 * sites as one camera-facing quad mesh with the terrain-trace dust shader. The blossom shader is
 * loaded during shader registration, and rendering does nothing until it has arrived or when the
 * site list is empty. Before emitting petals, each blossom is updated from the site's response,
 * strength, growth and organization and then sorted by camera direction. All positions are made
 * camera-relative by subtracting the camera position, and cull, blend, depth mask and shader are
 * restored in a finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritCallingInvitation;
import com.cyrivan.game.spirit.SpiritFloraBlossom;
import com.cyrivan.game.spirit.SpiritFloraGatherings;
import com.cyrivan.game.spirit.SpiritMoteMotion;
import com.cyrivan.game.spirit.SpiritTerrainClearance;
import com.cyrivan.game.spirit.SpiritTerrainLandforms;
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

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Draws the flora gathering blossoms as one triangle mesh, farthest site first, followed by
 * their dust motes as a single quad mesh.
 */
public final class SpiritFloraGatheringRenderer {
    /**
     * Stored by the registration callback; stays null until shaders are registered, which render
     * checks first.
     */
    private static ShaderInstance petals;

    private SpiritFloraGatheringRenderer() {}

    static ShaderInstance petalShader() { return petals; }

    static void registerShader(RegisterShadersEvent event) {
        try {
            // The callback assigns the field once the shader is accepted; a resource failure is
            // rethrown unchecked, so loading does not continue silently without the shader.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath(
                            "cyrivan", "spirit_flora_blossom"), DefaultVertexFormat.POSITION_TEX_COLOR),
                    shader -> petals = shader);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not load spirit blossom", exception);
        }
    }

    static void render(PoseStack stack, Vec3 camera, float partialTick, long gameTime,
            List<SpiritFloraGatherings.Site> gatherings) {
        // Overload with an empty clearance, used when there is no terrain band to constrain
        // invitation motes.
        render(stack, camera, partialTick, gameTime, gatherings, SpiritTerrainClearance.EMPTY);
    }

    static void render(PoseStack stack, Vec3 camera, float partialTick, long gameTime,
            List<SpiritFloraGatherings.Site> gatherings, SpiritTerrainClearance clearance) {
        if (petals == null || gatherings.isEmpty()) return;
        var previousShader = RenderSystem.getShader();
        boolean culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blending = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Time in ticks including the partial tick, for example gameTime 100 and partialTick 0.25
        // give 100.25.
        double time = gameTime + partialTick;
        try {
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Petals are sorted back to front, so the blended triangles must not write depth.
            RenderSystem.depthMask(false);
            RenderSystem.setShader(() -> petals);
            // IEEEremainder wraps the phase into roughly -π to π, keeping float precision as time
            // grows; time 500 gives 7.5 rad, which becomes 7.5 - 2π ≈ 1.217.
            petals.safeGetUniform("BlossomPhase")
                    .set((float) Math.IEEEremainder(time * 0.015, Math.PI * 2));
            var buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
            // With one site or three or more, list order is used as is; with two, if site 0 is
            // nearer, index 0 maps to site 1 and index 1 to site 0.
            for (int index = 0; index < gatherings.size(); index++) {
                // With two sites, draw the farther one first.
                int site = gatherings.size() == 2 && gatherings.get(0).center().distanceToSqr(camera)
                        < gatherings.get(1).center().distanceToSqr(camera) ? 1 - index : index;
                var gathering = gatherings.get(site);
                var blossom = gathering.blossom();
                double calling = gathering.response(partialTick);
                // The stronger of the site's own response and the calling welcome drives the blossom.
                double response = Math.max(calling, SpiritCallingClient.welcome(gathering, partialTick));
                // The blossom's state is updated before sorting and emitting, with strength scaled
                // by growth; strength 0.5 and growth 0.8 pass 0.4.
                blossom.update(time, response, gathering.strength(partialTick) * gathering.growth(partialTick),
                        gathering.organization(partialTick));
                float fade = fade(gathering, camera, partialTick);
                // Camera-relative centre; the per-vertex offsets below are added to it so large
                // world coordinates stay out of float math.
                var offset = gathering.center().subtract(camera);
                // Far to near from the camera.
                blossom.sortPetals(-offset.x, -offset.y, -offset.z);
                // A fixed 3024 triangles are emitted per blossom, in the order sortPetals left,
                // each looked up through renderTriangleAt and expanded into three corners.
                for (int triangleIndex = 0; triangleIndex < 3024; triangleIndex++) {
                    for (int corner = 0; corner < 3; corner++) {
                        int triangle = blossom.renderTriangleAt(triangleIndex);
                        int vertex = SpiritFloraBlossom.vertexAt(triangle, corner);
                        // Color brightens with response: 0.5 gives (190, 236, 196), while alpha
                        // comes only from fade, so fade 0.5 gives 127.
                        buffer.addVertex(stack.last().pose(),
                                (float) (offset.x + blossom.component(vertex, 0)),
                                (float) (offset.y + blossom.component(vertex, 1)),
                                (float) (offset.z + blossom.component(vertex, 2)))
                                .setUv(SpiritFloraBlossom.u(vertex), SpiritFloraBlossom.v(vertex))
                                .setColor(170 + (int) (response * 40), 236,
                                        186 + (int) (response * 20), (int) (fade * 255));
                    }
                }
            }
            // One draw covers every site's petals; build returns null when no vertices were added.
            MeshData blossomMesh = buffer.build();
            if (blossomMesh != null) BufferUploader.drawWithShader(blossomMesh);
            // Motes are drawn after the petals, still with blending on and depth writes off from
            // the setup above.
            dust(stack, camera, partialTick, time, gatherings, clearance);
        } finally {
            RenderSystem.depthMask(depthMask);
            if (culling) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blending) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            RenderSystem.setShader(() -> previousShader);
        }
    }

    private static void dust(PoseStack stack, Vec3 camera, float partialTick, double time,
            List<SpiritFloraGatherings.Site> gatherings, SpiritTerrainClearance clearance) {
        // Reuses the terrain trace renderer's dust shader; without it the motes are skipped, but
        // the petals are already drawn.
        var shader = SpiritTerrainTraceRenderer.dustShader();
        if (shader == null) return;
        RenderSystem.setShader(() -> shader);
        var buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Scratch vector reused by every mote() call to hold the view-space position.
        var view = new Vector3f();
        for (var gathering : gatherings) {
            var model = gathering.blossom();
            var offset = gathering.center().subtract(camera);
            double calling = gathering.response(partialTick);
            double response = Math.max(calling, SpiritCallingClient.welcome(gathering, partialTick));
            double strength = gathering.strength(partialTick);
            gathering.organization(partialTick);
            float fade = fade(gathering, camera, partialTick);

            // -1 is never a real group, so the pulse is computed for the first mote.
            int group = -1;
            double flight = 1.0;
            // 376 stream motes; group / 3 is integer division, so groups 0 to 2 share one pulse
            // index.
            for (int moteIndex = 0; moteIndex < 376; moteIndex++) {
                if (group != model.streamGroup(moteIndex)) {
                    group = model.streamGroup(moteIndex);
                    // Recompute the flight pulse only when the stream group changes.
                    flight = SpiritMoteMotion.pulse(time, group / 3);
                }
                float moteX = (float) (offset.x + model.stream(moteIndex, 0));
                float moteY = (float) (offset.y + model.stream(moteIndex, 1));
                float moteZ = (float) (offset.z + model.stream(moteIndex, 2));
                // Distance to the camera, since the mote coordinates are already camera-relative.
                double distance = Math.sqrt(moteX * moteX + moteY * moteY + moteZ * moteZ);
                // A base size of 0.023, plus up to 0.006 varying by mote index, plus 0.0003 per
                // block of distance; at 20 blocks that adds 0.006.
                float size = (float) (0.023 + 0.006
                        * (0.5 + 0.5 * Math.sin(moteIndex * 2.3999632297))
                        + distance * 0.0003);
                // Stream groups fade in at staggered thresholds as strength rises.
                double reveal = Math.clamp((0.15 + 0.85 * strength
                        - (group * 13 % 24) / 24.0)
                        / 0.15, 0, 1);
                // For group 1, (13 % 24) / 24 ≈ 0.542, so reveal rises from 0 at strength ≈ 0.461
                // to 1 at ≈ 0.637; the last factor fades motes closer than 0.6 blocks to the
                // camera.
                int alpha = (int) (fade * reveal * model.streamOpacity(moteIndex) * flight
                        * (105 + response * 30) * Math.min(1, distance / 0.6));
                mote(buffer, stack, view, moteX, moteY, moteZ,
                        size, 0xd2ebdc, alpha);
            }
            // Heart motes: a faint wide halo under a brighter core.
            for (int center = 0; center < 55; center++) {
                float moteX = (float) (offset.x + model.heart(center, 0));
                float moteY = (float) (offset.y + model.heart(center, 1));
                float moteZ = (float) (offset.z + model.heart(center, 2));
                float size = (float) (0.035 + model.scale() * 0.005);
                // Pulse ranges from 0.8 to 1.0, with each centre phase-shifted by 0.15 rad.
                double pulse = 0.9 + 0.1 * Math.sin(time * 0.015 - center * 0.15);
                mote(buffer, stack, view, moteX, moteY, moteZ, size * 2f,
                        0xb4e9c3, (int) (fade * pulse * 35));
                mote(buffer, stack, view, moteX, moteY, moteZ, size, 0xe1f7d9,
                        (int) (fade * pulse * (145 + response * 45)));
            }
            // Invitation motes between the soul and an inviting site, kept inside the terrain clearance.
            var soul = SpiritCallingClient.soul(partialTick);
            // Skipped without a soul position or when the site is not inviting.
            if (SpiritCallingClient.inviting(gathering) && soul != null) {
                // The distance from the soul to the centre feeds the invitation opacity.
                double range = soul.distanceTo(gathering.center());
                for (int mote = 0; mote < 48; mote++) {
                    double cycle = SpiritCallingInvitation.phase(mote, time);
                    var point = SpiritCallingInvitation.point(soul, gathering.center(), cycle, mote);
                    // The clearance band is looked up by horizontal position; if it is narrower
                    // than 0.4, for example floor 10 and ceiling 10.3, then 10.2 > 10.1 and the
                    // mote is skipped, since Math.clamp throws when its minimum exceeds its
                    // maximum.
                    SpiritTerrainLandforms.Clearance band = clearance.at(point.x, point.z);
                    if (band.floor() + 0.2
                            > band.ceiling() - 0.2) {
                        continue;
                    }
                    // Keeps the mote at least 0.2 above the floor and 0.2 below the ceiling.
                    double height = Math.clamp(point.y,
                            band.floor() + 0.2,
                            band.ceiling() - 0.2);
                    int alpha = (int) (fade * SpiritCallingInvitation.opacity(cycle, range)
                            * SpiritMoteMotion.pulse(time, 0) * 95);
                    // Invitation points are in world coordinates, so the camera is subtracted here
                    // rather than via offset.
                    mote(buffer, stack, view,
                            (float) (point.x - camera.x), (float) (height - camera.y),
                            (float) (point.z - camera.z), 0.028f, 0xd2ebdc, alpha);
                }
            }
        }
        // One draw covers the motes of every site; a null mesh means nothing was emitted.
        MeshData mesh = buffer.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * Scales the site's opacity by distance: full within 34 blocks, linear to zero at 44, so 39
     * blocks gives 0.5.
     */
    private static float fade(SpiritFloraGatherings.Site gathering, Vec3 camera, float partialTick) {
        return gathering.opacity(partialTick) * (float) Math.clamp(
                (44.0 - gathering.center().distanceTo(camera))
                        / 10.0, 0, 1);
    }

    /**
     * Square mote: the same half-size is used on both axes.
     */
    private static void mote(BufferBuilder buffer, PoseStack stack, Vector3f view,
            float x, float y, float z, float size, int rgb, int alpha) {
        mote(buffer, stack, view, x, y, z, size, size, rgb, alpha);
    }

    private static void mote(BufferBuilder buffer, PoseStack stack, Vector3f view,
            float x, float y, float z, float sizeX, float sizeY, int rgb, int alpha) {
        // Expand the quad in view space so it faces the camera.
        stack.last().pose().transformPosition(x, y, z, view);
        // Unpacks 0xRRGGBB, so 0xd2ebdc yields red 210, green 235, blue 220.
        int red = rgb >> 16 & 0xff;
        int green = rgb >> 8 & 0xff;
        int blue = rgb & 0xff;
        // Vertices are added without the pose matrix because the centre was already transformed;
        // the four corners go around the square with UVs from 0 to 1.
        buffer.addVertex(view.x - sizeX, view.y - sizeY, view.z)
                .setUv(0, 0).setColor(red, green, blue, alpha);
        buffer.addVertex(view.x + sizeX, view.y - sizeY, view.z)
                .setUv(1, 0).setColor(red, green, blue, alpha);
        buffer.addVertex(view.x + sizeX, view.y + sizeY, view.z)
                .setUv(1, 1).setColor(red, green, blue, alpha);
        buffer.addVertex(view.x - sizeX, view.y + sizeY, view.z)
                .setUv(0, 1).setColor(red, green, blue, alpha);
    }

}

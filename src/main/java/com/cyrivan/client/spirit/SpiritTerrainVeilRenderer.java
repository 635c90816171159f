/*
 * Draws the floor and ceiling veil meshes of every terrain patch as one batch of camera-relative
 * quads with the veil shader. Meshes are built lazily per patch and kept in an access-ordered map
 * of at most 128 entries, so the least recently drawn patch is evicted first. Before the draw, the
 * view matrix, a wrapped and seed-shifted camera origin, two wrapped animation phases and the
 * camera entity's offset are uploaded as uniforms. The previous blend, cull, depth-write and
 * shader state is read beforehand and restored in a finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritTerrainTrace;
import com.cyrivan.game.spirit.SpiritTerrainVeil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.lwjgl.opengl.GL11;

/** Draws the cached floor and ceiling veil meshes of the terrain patches in one shader draw. */
public final class SpiritTerrainVeilRenderer {
    private static final int MAXIMUM_MESHES = 128;
    private static ShaderInstance shader;
    /**
     * The true access-order flag makes each get move its entry to the end, so pollFirstEntry
     * removes the least recently used mesh.
     */
    private static final LinkedHashMap<SpiritTerrainTrace.Patch, SpiritTerrainVeil.Mesh> CACHE =
            new LinkedHashMap<>(128, 0.75F, true);

    private SpiritTerrainVeilRenderer() {}

    static void registerShader(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_terrain_veil"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
        } catch (IOException failure) {
            throw new UncheckedIOException("Could not load spirit terrain veil", failure);
        }
    }

    /**
     * Drops all meshes so each patch is rebuilt on its next render.
     */
    static void reset() {
        CACHE.clear();
    }

    static void render(PoseStack pose, Vec3 camera, double ticks, SpiritDreamScene scene) {
        if (shader == null || scene.terrain.isEmpty()) {
            return;
        }
        var previous = RenderSystem.getShader();
        // Queried straight from GL so the finally block restores the exact earlier state.
        var blend = GL11.glIsEnabled(GL11.GL_BLEND);
        var cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        var depth = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so veil quads show from above and below.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(() -> shader);
        shader.safeGetUniform("VeilView").set(pose.last().pose());
        var seed = scene.terrainVeilSeed();
        // Move large coordinates into the wrap period before uploading to GLSL.
        shader.safeGetUniform("VeilOrigin").set(
                (float) Math.IEEEremainder(camera.x, 8192.0) + (float) (seed & 1023L),
                (float) Math.IEEEremainder(camera.y, 8192.0) + (float) ((seed >>> 10) & 1023L),
                (float) Math.IEEEremainder(camera.z, 8192.0) + (float) ((seed >>> 20) & 1023L));
        // Both phases are wrapped into [-π, π] to keep float precision as ticks grow, and advance
        // at different rates.
        shader.safeGetUniform("VeilPhase").set(
                (float) Math.IEEEremainder(ticks * 0.003, Math.PI * 2.0),
                (float) Math.IEEEremainder(ticks * 0.00137, Math.PI * 2.0));
        // The camera entity's position relative to the camera, or zero when there is no camera
        // entity.
        var local = Minecraft.getInstance().getCameraEntity();
        var offset = local == null ? Vec3.ZERO : local.position().subtract(camera);
        shader.safeGetUniform("SoulOffset").set((float) offset.x, (float) offset.y, (float) offset.z);
        try {
            var patches = new ArrayList<>(scene.terrain.entrySet());
            // Sorted by descending distance so far patches are emitted first and nearer
            // translucent quads blend over them.
            patches.sort(Comparator.comparingDouble(
                    (Map.Entry<BlockPos, SpiritTerrainTrace.Patch> entry) -> distance(entry.getKey(), entry.getValue(), camera)).reversed());
            var builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            for (var entry : patches) {
                // The lookup also marks this patch as most recently used.
                var mesh = CACHE.get(entry.getValue());
                if (mesh == null) {
                    mesh = SpiritTerrainVeil.create(entry.getKey().getX(), entry.getKey().getZ(), entry.getValue());
                    // Evicting before insertion keeps the cache at 128 entries or fewer.
                    if (CACHE.size() >= MAXIMUM_MESHES) {
                        CACHE.pollFirstEntry();
                    }
                    CACHE.put(entry.getValue(), mesh);
                }
                int tint = scene.terrainColor(entry.getKey());
                // The surface farther from the camera is emitted first; with a floor at 64, a
                // ceiling at 90 and the camera at 70, floorFirst is false, so the ceiling goes
                // before the floor, and a non-finite ceiling always puts the floor first.
                var floorFirst = !Double.isFinite(mesh.ceilingHeight())
                        || Math.abs(camera.y - mesh.floorHeight()) > Math.abs(camera.y - mesh.ceilingHeight());
                surface(builder, camera, mesh, tint, !floorFirst);
                surface(builder, camera, mesh, tint, floorFirst);
            }
            var output = builder.build();
            if (output != null) {
                BufferUploader.drawWithShader(output);
            }
        } finally {
            RenderSystem.depthMask(depth);
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.setShader(() -> previous);
        }
    }

    /**
     * Squared distance from the camera to the centre of an 8-block patch cell, so x index 2 gives
     * a centre x of 20. The height comes from sample 4 when it is known; otherwise dy is zero. The
     * result is only compared, so the square root is skipped.
     */
    private static double distance(BlockPos position, SpiritTerrainTrace.Patch patch, Vec3 camera) {
        var dx = position.getX() * 8.0 + 4.0 - camera.x;
        var vertical = patch.sample(4).known()
                ? patch.sample(4).height() : camera.y;
        var dy = vertical - camera.y;
        var dz = position.getZ() * 8.0 + 4.0 - camera.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static void surface(
            BufferBuilder builder,
            Vec3 camera,
            SpiritTerrainVeil.Mesh mesh,
            int tint,
            boolean ceiling) {
        // Layers are walked 0 to 3 when the camera is on the near side of this surface (at or
        // below a ceiling, at or above a floor), otherwise 3 to 0; the mesh must hold at least
        // four layers.
        var nearestFirst = ceiling ? camera.y <= mesh.ceilingHeight() : camera.y >= mesh.floorHeight();
        for (var index = 0; index < 4; index++) {
            var layer = mesh.layers().get(nearestFirst ? index : 3 - index);
            for (var quad : ceiling ? layer.ceiling() : layer.floor()) {
                vertex(builder, camera, quad.a(), quad, tint);
                vertex(builder, camera, quad.b(), quad, tint);
                vertex(builder, camera, quad.c(), quad, tint);
                vertex(builder, camera, quad.d(), quad, tint);
            }
        }
    }

    private static void vertex(
            BufferBuilder builder,
            Vec3 camera,
            SpiritTerrainVeil.Vertex point,
            SpiritTerrainVeil.Quad quad,
            int tint) {
        // The UV slots carry the quad's height and direction for the shader, not texture
        // coordinates, and alpha is opacity times 255, so 0.5 becomes 127.
        builder.addVertex((float) (point.x() - camera.x), (float) (point.y() - camera.y),
                        (float) (point.z() - camera.z))
                .setUv(quad.height(), quad.direction())
                .setColor(tint >> 16 & 255, tint >> 8 & 255, tint & 255, (int) (255 * quad.opacity()));
    }
}

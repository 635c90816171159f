/*
 * Draws the dream scene's terrain patches as translucent landform surfaces with a custom shader.
 * Each render call drops cached meshes whose patch or any of its eight neighbours changed, and
 * recomputes the terrain's world bounds. It then visits patches nearest first, building at most
 * four new meshes, and collects every non-empty surface into a list sorted farthest first. Drawing
 * runs in two passes over that list: layer-0 surfaces with depth writes, then all other layers
 * without. The caller's shader, blend, cull and depth-mask state is restored afterwards. Nothing
 * is drawn until registerShader has loaded the shader, and reset empties all shared static state.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritTerrainLandforms;
import com.cyrivan.game.spirit.SpiritTerrainMist;
import com.cyrivan.game.spirit.SpiritTerrainTrace;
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
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.lwjgl.opengl.GL11;

/**
 * Renders the Spirit's terrain landform meshes, building a few cached meshes
 * per frame and drawing their surfaces back to front.
 */
public final class SpiritTerrainLandformRenderer {
    private static ShaderInstance shader;
    /**
     * Patches beyond this count that have no mesh are skipped entirely for the frame, not drawn,
     * and are picked up on later frames.
     */
    private static final int MAX_MESH_BUILDS_PER_FRAME = 4;
    private record Cached(int x, int z, SpiritTerrainLandforms.Mesh mesh,
            SpiritTerrainTrace.Patch[] neighbours, double formedAt) {}
    /**
     * Access-ordered, so each get in render refreshes an entry and pollFirstEntry evicts the least
     * recently used one; the 128-entry cap is enforced by hand before each put.
     */
    private static final LinkedHashMap<SpiritTerrainTrace.Patch, Cached> CACHE =
            new LinkedHashMap<>(128, 0.75F, true);
    /**
     * Compared by identity with scene.terrain, so pruning and the bounds scan run only when a new
     * map instance arrives.
     */
    private static Map<BlockPos, SpiritTerrainTrace.Patch> lastTerrain = Map.of();
    /**
     * World-space bounds of all terrain cells; each cell spans 8 blocks.
     */
    private static double minX, minZ, maxX, maxZ;
    private record Draw(SpiritTerrainLandforms.Surface surface, int cellX, int cellZ,
                        int[] pigments, double distance, float reveal) {}
    private static final ArrayList<Draw> ORDERED = new ArrayList<>();
    private static final ArrayList<Map.Entry<BlockPos, SpiritTerrainTrace.Patch>> PENDING = new ArrayList<>();
    private SpiritTerrainLandformRenderer() {}

    static void registerShader(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("cyrivan",
                            "spirit_terrain_landform"),
                    DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL),
                    loaded -> shader = loaded);
        } catch (IOException failure) {
            throw new UncheckedIOException(
                    "Could not load spirit landforms", failure);
        }
    }

    static void reset() {
        CACHE.clear();
        ORDERED.clear();
        PENDING.clear();
        lastTerrain = Map.of();
    }

    static boolean render(PoseStack stack, Vec3 camera, double ticks,
                          SpiritDreamScene scene) {
        if (shader == null || scene.terrain.isEmpty()) return false;
        if (lastTerrain != scene.terrain) {
            // An entry is dropped when its cell now holds a different patch object, or when any
            // neighbour differs from the one recorded at build time, since the mesh is built from
            // the whole terrain map.
            CACHE.entrySet().removeIf(cachedEntry -> scene.terrain.get(new BlockPos(
                    cachedEntry.getValue().x(), 0, cachedEntry.getValue().z()))
                    != cachedEntry.getKey() || changed(cachedEntry.getValue(),
                    scene.terrain));
            // Example: cells with x from -2 to 1 give minX = -16 and maxX = 1*8+8 = 16.
            minZ = Double.POSITIVE_INFINITY; minX = Double.POSITIVE_INFINITY;
            maxZ = Double.NEGATIVE_INFINITY; maxX = Double.NEGATIVE_INFINITY;
            for (BlockPos cell : scene.terrain.keySet()) {
                minX = Math.min(minX, cell.getX() * 8.0);
                minZ = Math.min(minZ, cell.getZ() * 8.0);
                maxX = Math.max(maxX, cell.getX() * 8.0
                        + 8.0);
                maxZ = Math.max(maxZ, cell.getZ() * 8.0
                        + 8.0);
            }
            lastTerrain = scene.terrain;
        }
        ORDERED.clear();
        PENDING.clear();
        PENDING.addAll(scene.terrain.entrySet());
        // Sorts by squared horizontal distance from the camera to each cell centre (offset 4), so
        // the per-frame build budget is spent on the nearest patches.
        PENDING.sort(Comparator.comparingDouble(pending -> {
            double dx = pending.getKey().getX() * 8.0
                    + 4.0 - camera.x;
            double dz = pending.getKey().getZ() * 8.0
                    + 4.0 - camera.z;
            return dx * dx + dz * dz;
        }));
        int builds = 0;
        for (var entry : PENDING) {
            Cached mesh = CACHE.get(entry.getValue());
            if (mesh == null) {
                if (builds >= MAX_MESH_BUILDS_PER_FRAME) continue;
                builds++;
                int x = entry.getKey().getX(), z = entry.getKey().getZ();
                mesh = new Cached(x, z, SpiritTerrainLandforms.create(
                        x, z, entry.getValue(), scene.terrain),
                        neighbours(scene.terrain, x, z), ticks);
                // Evicting before the put keeps the cache at no more than 128 entries.
                if (CACHE.size() >= 128) CACHE.pollFirstEntry();
                CACHE.put(entry.getValue(), mesh);
            }
            double dx = entry.getKey().getX() * 8.0
                    + 4.0 - camera.x;
            double dz = entry.getKey().getZ() * 8.0
                    + 4.0 - camera.z;
            for (var surface : mesh.mesh().surfaces()) {
                if (surface.quads().isEmpty()) continue;
                double dy = surface.height() - camera.y;
                // Squared 3D distance that uses each surface's height, so stacked layers of one
                // cell sort separately.
                double distance = dx * dx + dy * dy + dz * dz;
                ORDERED.add(new Draw(surface, entry.getKey().getX(),
                        entry.getKey().getZ(), scene.terrainPigments(entry.getKey()),
                        distance, SpiritTerrainLandforms.reveal(ticks, mesh.formedAt())));
            }
        }
        PENDING.clear();
        // Farthest first, so blended surfaces are composited back to front.
        ORDERED.sort(Comparator.comparingDouble(Draw::distance).reversed());
        // Captured here and restored in the finally block, so other rendering sees unchanged GL
        // state even if drawing throws.
        ShaderInstance previous = RenderSystem.getShader();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);
        shader.safeGetUniform("LandView").set(stack.last().pose());
        shader.safeGetUniform("LandMistLevel").set((float) (
                scene.terrainMistLevel() - camera.y));
        shader.safeGetUniform("LandWindow").set(
                (float) (minX - camera.x), (float) (minZ - camera.z),
                (float) (maxX - camera.x), (float) (maxZ - camera.z));
        long seed = scene.terrainVeilSeed();
        // Camera coordinates are wrapped into about ±4096 to keep float precision. Three 10-bit
        // fields of the seed, each 0 to 1023, are added to them.
        shader.safeGetUniform("LandOrigin").set(
                (float) Math.IEEEremainder(camera.x, 8192) + (seed & 1023L),
                (float) Math.IEEEremainder(camera.y, 8192) + ((seed >>> 10) & 1023L),
                (float) Math.IEEEremainder(camera.z, 8192) + ((seed >>> 20) & 1023L));
        // Both phases are wrapped into [-π, π] so they stay precise as ticks grow.
        shader.safeGetUniform("LandPhase").set(
                (float) Math.IEEEremainder(ticks * 0.0025, Math.PI * 2),
                (float) Math.IEEEremainder(ticks * 0.00113, Math.PI * 2));
        try {
            // The core pass writes depth, so the later non-core layers are depth-tested against it
            // without overwriting it.
            RenderSystem.depthMask(true);
            draw(camera, true);
            RenderSystem.depthMask(false);
            draw(camera, false);
        } finally {
            RenderSystem.depthMask(depthWrite);
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.setShader(() -> previous);
            ORDERED.clear();
        }
        return true;
    }

    /**
     * Fills neighbours row by row, with dz as the outer loop and the centre skipped. Index 0 is
     * (-1,-1), 3 is (-1,0), 4 is (+1,0) and 7 is (+1,+1); absent cells stay null.
     */
    private static SpiritTerrainTrace.Patch[] neighbours(
            Map<BlockPos, SpiritTerrainTrace.Patch> terrain, int x, int z) {
        SpiritTerrainTrace.Patch[] result = new SpiritTerrainTrace.Patch[8];
        int i = 0;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if (dx != 0 || dz != 0) result[i++] = terrain.get(new BlockPos(x + dx, 0, z + dz));
        }
        return result;
    }

    /**
     * Must walk the same order as neighbours so that index i refers to the same offset.
     */
    private static boolean changed(Cached cached,
            Map<BlockPos, SpiritTerrainTrace.Patch> terrain) {
        int i = 0;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if (dx == 0 && dz == 0) continue;
            if (cached.neighbours()[i++] != terrain.get(new BlockPos(
                    cached.x() + dx, 0, cached.z() + dz))) return true;
        }
        return false;
    }

    private static void draw(Vec3 camera, boolean core) {
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
        for (Draw draw : ORDERED) {
            SpiritTerrainLandforms.Surface surface = draw.surface();
            // With core true, only layer 0 is emitted; with core false, every other layer is.
            if ((surface.layer() == 0) != core) continue;
            for (SpiritTerrainLandforms.Quad quad : surface.quads()) {
                vertex(buffer, camera, quad.a(), draw);
                vertex(buffer, camera, quad.b(), draw);
                vertex(buffer, camera, quad.c(), draw);
                vertex(buffer, camera, quad.d(), draw);
            }
        }
        MeshData mesh = buffer.build();
        // A null build result, when no vertices were added, is skipped.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void vertex(BufferBuilder buffer, Vec3 camera,
            SpiritTerrainLandforms.Vertex vertex, Draw draw) {
        SpiritTerrainLandforms.Surface surface = draw.surface();
        int pigment = draw.pigments()[SpiritTerrainMist.index(vertex.x(), vertex.z(),
                draw.cellX(), draw.cellZ())];
        // Positions are made camera-relative. The sign of U marks ceilings, and its size grows
        // with water: water 1 gives 1.5. V is layer + 0.30*(1 - fade*reveal), so fade 1 with
        // reveal 0 gives layer+0.30 and reveal 1 gives layer. Pigment is unpacked as RGBA from the
        // high byte down.
        buffer.addVertex((float) (vertex.x() - camera.x),
                (float) (vertex.y() - camera.y), (float) (vertex.z() - camera.z))
                .setUv((surface.ceiling() ? -1F : 1F) * (1F + vertex.water() * 0.5F),
                        surface.layer() + 0.30F * (1F - vertex.fade() * draw.reveal()))
                .setColor((pigment >>> 24) & 255, (pigment >>> 16) & 255,
                        (pigment >>> 8) & 255, pigment & 255)
                .setNormal(vertex.nx(), vertex.ny(), vertex.nz());
    }
}

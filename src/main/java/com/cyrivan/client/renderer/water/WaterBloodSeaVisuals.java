/*
 * Tracks Blood Seas reported by server packets and draws them on the client as a red tint over the
 * water inside each sea. Each packet creates or refreshes a View keyed by its owner's UUID. render
 * picks up to eight nearby seas and scans a cube around each one's center into a Mesh of
 * water-surface quads and small underwater wisps. The scan is spread over several frames, and at
 * most one scan step runs per game tick across all seas. Ability-water blocks and the tinted
 * meshes go into one entity-translucent batch. Each public entry calls prepare first, which clears
 * all state when the client level changes and drops expired seas with their meshes and builders.
 */
package com.cyrivan.client.renderer.water;

import com.cyrivan.game.water.WaterBloodSeaLogic;
import com.cyrivan.network.water.WaterBloodSeaPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client-only Blood Sea surfaces and wisps, scanned from the local level around each sea's center. */
public final class WaterBloodSeaVisuals {
    /**
     * until is the game tick the sea ends and updated is the tick of the last packet. born is the
     * tick of the first packet, and refreshes keep it so the fade-in does not restart.
     */
    private record View(Vec3 center, long until, long updated, long born, Set<BlockPos> abilityWater) {}
    private record Surface(BlockPos pos, float height, int light) {}
    private record Wisp(Vec3 position, int light) {}
    /**
     * built is the game tick when the scan finished; render starts a new scan once the mesh is 10
     * ticks old.
     */
    private record Mesh(List<Surface> surfaces, List<Wisp> wisps, long built) {}
    /**
     * SEAS, MESHES and BUILDERS are all keyed by owner UUID, and prepare keeps only MESHES and
     * BUILDERS entries whose key is still in SEAS.
     */
    private static final Map<UUID, View> SEAS = new HashMap<>();
    private static final Map<UUID, Mesh> MESHES = new HashMap<>();
    private static final Map<UUID, Builder> BUILDERS = new HashMap<>();

    /** Partial Blood Sea volume scanned by the client, spread over multiple frames. */
    private static final class Builder {
        final Vec3 center;
        /**
         * betweenClosed yields one reused mutable position, so advance stores cursor.immutable()
         * rather than the cursor itself.
         */
        final Iterator<BlockPos> cursors;
        final List<Surface> surfaces = new ArrayList<>();
        final List<Wisp> wisps = new ArrayList<>();

        Builder(Vec3 center) {
            this.center = center;
            BlockPos origin = BlockPos.containing(center);
            // An extent of 18 gives a 37×37×37 cube of 50653 positions. At 4096 per call, advance
            // completes on its 13th call, so a full scan takes at least 13 game ticks.
            int extent = (int) Math.ceil(18.0);
            this.cursors = BlockPos.betweenClosed(origin.offset(-extent, -extent, -extent),
                    origin.offset(extent, extent, extent)).iterator();
        }
    }
    private static final int SCAN_BUDGET = 4096;
    private static ClientLevel currentLevel;
    /**
     * Holds the game tick of the last scan step, which limits scanning to one builder step per
     * tick across all seas.
     */
    private static long lastMeshTick = Long.MIN_VALUE;
    private static final RenderType TYPE = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);

    private WaterBloodSeaVisuals() {}

    /** Clears local visual state. */
    public static void reset() {
        SEAS.clear();
        MESHES.clear();
        BUILDERS.clear();
        currentLevel = null;
        lastMeshTick = Long.MIN_VALUE;
    }

    private static void prepare(ClientLevel level) {
        if (currentLevel != level) {
            reset();
            currentLevel = level;
        }
        if (level == null) return;
        long now = level.getGameTime();
        // A sea expires at its until tick, or when no packet has refreshed it for 30 ticks,
        // whichever comes first.
        SEAS.entrySet().removeIf(entry -> now >= entry.getValue().until()
                || now - entry.getValue().updated() >= 30);
        MESHES.keySet().retainAll(SEAS.keySet());
        BUILDERS.keySet().retainAll(SEAS.keySet());
    }

    /** Adds or removes one owner-specific Blood Sea packet. */
    public static void accept(WaterBloodSeaPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        prepare(level);
        // prepare still runs for packets from another dimension so expiry stays current, but such
        // packets change nothing.
        if (level == null || !level.dimension().location().equals(packet.dimension())) return;
        // A remaining time of zero means the sea has ended, so its view, mesh and any partial scan
        // are dropped together.
        if (packet.remaining() == 0) {
            SEAS.remove(packet.owner());
            MESHES.remove(packet.owner());
            BUILDERS.remove(packet.owner());
            return;
        }
        View old = SEAS.get(packet.owner());
        // New owners are refused once 32 seas are tracked, but existing owners can still refresh.
        if (old == null && SEAS.size() >= 32) return;
        long now = level.getGameTime();
        SEAS.put(packet.owner(), new View(packet.center(), now + packet.remaining(), now,
                old == null ? now : old.born(), Set.copyOf(packet.abilityWater())));
    }

    /** Whether the given owner currently has a Blood Sea known to this client. */
    public static boolean active(java.util.UUID owner) {
        prepare(Minecraft.getInstance().level);
        return currentLevel != null && SEAS.containsKey(owner);
    }

    /**
     * Follows the owner at mid-body height when that player is loaded in the level; otherwise
     * falls back to the last center sent by a packet.
     */
    private static Vec3 center(java.util.UUID owner, View view, float partial) {
        Player player = currentLevel.getPlayerByUUID(owner);
        return player == null ? view.center()
                : player.getPosition(partial).add(0, player.getBbHeight() * 0.5, 0);
    }

    /**
     * Multiplies three factors, each clamped to 0..1: a one-block fade just inside radius 18, a
     * 10-tick fade-in after born, and a 10-tick fade-out before until. For example, at distance
     * 17.5 (0.5), 5 ticks after born (0.5) and long before the end (1), the result is 0.25.
     */
    private static float strength(Vec3 center, Vec3 point, View view) {
        double distance = center.distanceTo(point);
        float edge = Mth.clamp((float) (18.0 - distance), 0, 1);
        long now = currentLevel.getGameTime();
        return edge * Mth.clamp((now - view.born()) / 10f, 0, 1)
                * Mth.clamp((view.until() - now) / 10f, 0, 1);
    }

    /** Apply the crimson tint when the camera itself is immersed in Blood Sea water. */
    public static boolean applyFogColor(ViewportEvent.ComputeFogColor event) {
        prepare(Minecraft.getInstance().level);
        if (currentLevel == null || event.getCamera().getFluidInCamera() != FogType.WATER) return false;
        float amount = 0;
        BlockPos cameraPos = BlockPos.containing(event.getCamera().getPosition());
        for (Map.Entry<java.util.UUID, View> entry : SEAS.entrySet()) {
            // Standing in an ability-water block gives the full tint; otherwise the strength at
            // the camera is used, and the strongest of all seas wins.
            amount = Math.max(amount, entry.getValue().abilityWater().contains(cameraPos) ? 1 : strength(
                    center(entry.getKey(), entry.getValue(), (float) event.getPartialTick()),
                    event.getCamera().getPosition(), entry.getValue()));
        }
        if (amount <= 0) return false;
        // Each channel is blended toward dark crimson by amount; for example, red 0.1 at amount
        // 0.5 becomes 0.26.
        event.setRed(Mth.lerp(amount, event.getRed(), 0.42f));
        event.setGreen(Mth.lerp(amount, event.getGreen(), 0.015f));
        event.setBlue(Mth.lerp(amount, event.getBlue(), 0.04f));
        return true;
    }

    /** Draws the nearest Blood Sea surfaces and wisps in one translucent pass. */
    public static void render(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        prepare(minecraft.level);
        if (currentLevel == null || SEAS.isEmpty()) return;
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long now = currentLevel.getGameTime();
        // Keeps seas whose center is within 64 blocks of the camera (compared squared, 4096),
        // nearest first, and at most 8 of them.
        List<Map.Entry<java.util.UUID, View>> nearby = SEAS.entrySet().stream()
                .filter(entry -> center(entry.getKey(), entry.getValue(), partial).distanceToSqr(camera) <= 64 * 64)
                .sorted(Comparator.comparingDouble(entry -> center(entry.getKey(), entry.getValue(), partial)
                                .distanceToSqr(camera)))
                .limit(8)
                .toList();
        if (nearby.isEmpty()) return;
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(ResourceLocation.withDefaultNamespace("block/water_still"));
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(TYPE);
        PoseStack poses = event.getPoseStack();
        // The push is matched by the pop in finally, so an exception thrown while drawing cannot
        // leave the pose stack unbalanced.
        poses.pushPose();
        try {
            for (Map.Entry<java.util.UUID, View> entry : nearby) {
                Vec3 center = center(entry.getKey(), entry.getValue(), partial);
                Mesh mesh = MESHES.get(entry.getKey());
                // Starts or continues a scan when the mesh is missing or stale, unless some sea
                // already scanned this tick. Until the new scan finishes, the stale mesh keeps
                // being drawn. A builder keeps the center it was created with, even if the owner
                // moves mid-scan.
                if ((mesh == null || now - mesh.built() >= 10) && lastMeshTick != now) {
                    Builder builder = BUILDERS.computeIfAbsent(entry.getKey(), ignored -> new Builder(center));
                    if (advance(builder)) {
                        mesh = new Mesh(List.copyOf(builder.surfaces), List.copyOf(builder.wisps), now);
                        MESHES.put(entry.getKey(), mesh);
                        BUILDERS.remove(entry.getKey());
                    }
                    // Set even when the scan is unfinished, so any remaining builders wait for the
                    // next tick.
                    lastMeshTick = now;
                }
                // Ability water is drawn whether or not a mesh exists yet.
                for (BlockPos pos : entry.getValue().abilityWater()) renderAbilityWater(consumer, poses.last(), sprite, pos, camera);
                if (mesh == null) continue;
                for (Surface surface : mesh.surfaces()) {
                    BlockPos pos = surface.pos();
                    // These positions are skipped because renderAbilityWater already draws their
                    // full faces.
                    if (entry.getValue().abilityWater().contains(pos)) continue;
                    float alpha = strength(center, Vec3.atCenterOf(pos), entry.getValue()) * 0.90f;
                    // The mesh can be up to 10 ticks old or more, so each block is checked again
                    // and skipped if it is unloaded or no longer water.
                    if (alpha <= 0 || !currentLevel.hasChunkAt(pos)
                            || !currentLevel.getFluidState(pos).is(FluidTags.WATER)) continue;
                    // Coordinates are relative to the camera, and the top sits 0.004 above the
                    // fluid height so it draws over the vanilla water surface rather than
                    // flickering against it.
                    float x = (float) (pos.getX() - camera.x), y = (float) (pos.getY() + surface.height() + 0.004 - camera.y),
                            z = (float) (pos.getZ() - camera.z);
                    vertex(consumer, poses.last(), sprite, x, y, z, 0, 0, alpha, surface.light());
                    vertex(consumer, poses.last(), sprite, x, y, z + 1, 0, 1, alpha, surface.light());
                    vertex(consumer, poses.last(), sprite, x + 1, y, z + 1, 1, 1, alpha, surface.light());
                    vertex(consumer, poses.last(), sprite, x + 1, y, z, 1, 0, alpha, surface.light());
                }
                // Each wisp is a camera-facing billboard 0.9 blocks wide, made of four quads that
                // spread out from a shared center. The center vertex has full alpha and the outer
                // vertices have zero, so the wisp fades out radially.
                for (Wisp cloud : mesh.wisps()) {
                    Vec3 wisp = cloud.position();
                    BlockPos pos = BlockPos.containing(wisp);
                    if (!currentLevel.hasChunkAt(pos) || !currentLevel.getFluidState(pos).is(FluidTags.WATER)) continue;
                    float alpha = strength(center, wisp, entry.getValue()) * 0.12f;
                    if (alpha <= 0) continue;
                    poses.pushPose();
                    poses.translate(wisp.x - camera.x, wisp.y - camera.y, wisp.z - camera.z);
                    poses.mulPose(event.getCamera().rotation());
                    for (int quadrant = 0; quadrant < 4; quadrant++) {
                        float sx = (quadrant & 1) == 0 ? 0.45f : -0.45f, sy = (quadrant & 2) == 0 ? 0.45f : -0.45f;
                        vertex(consumer, poses.last(), sprite, 0, 0, 0, 0.5f, 0.5f, alpha, cloud.light());
                        vertex(consumer, poses.last(), sprite, sx, 0, 0, 1, 0.5f, 0f, cloud.light());
                        vertex(consumer, poses.last(), sprite, sx, sy, 0, 1, 1, 0, cloud.light());
                        vertex(consumer, poses.last(), sprite, 0, sy, 0, 0.5f, 1, 0, cloud.light());
                    }
                    poses.popPose();
                }
            }
            // The shared buffer is flushed once, after all seas have been written.
            buffers.endBatch(TYPE);
        } finally {
            poses.popPose();
        }
    }

    /** Advances a bounded scan and returns whether the mesh is complete. */
    private static boolean advance(Builder builder) {
        for (int scanned = 0; scanned < SCAN_BUDGET && builder.cursors.hasNext(); scanned++) {
            BlockPos cursor = builder.cursors.next();
            // Positions rejected by WaterBloodSeaLogic.contains or in unloaded chunks still count
            // toward the budget. Water in blocks that have a collision shape is excluded.
            if (!WaterBloodSeaLogic.contains(builder.center, Vec3.atCenterOf(cursor))
                    || !currentLevel.hasChunkAt(cursor)) continue;
            FluidState fluid = currentLevel.getFluidState(cursor);
            if (!fluid.is(FluidTags.WATER)
                    || !currentLevel.getBlockState(cursor).getCollisionShape(currentLevel, cursor).isEmpty()) continue;
            // A surface is recorded only for water directly below air, up to 2048 per mesh, with
            // its fluid height and light taken at scan time.
            if (builder.surfaces.size() < 2048 && currentLevel.hasChunkAt(cursor.above())
                    && currentLevel.getBlockState(cursor.above()).isAir()) {
                builder.surfaces.add(new Surface(cursor.immutable(), fluid.getHeight(currentLevel, cursor),
                        LevelRenderer.getLightColor(currentLevel, cursor)));
            }
            // The modular hash picks one of every 389 consecutive x positions in each row. Only
            // water with more water above is used, so wisps stay submerged, with a limit of 64 per
            // mesh.
            if (builder.wisps.size() < 64
                    && Math.floorMod(cursor.getX() + cursor.getY() * 3 + cursor.getZ() * 7, 389) == 0
                    && currentLevel.getFluidState(cursor.above()).is(FluidTags.WATER)) {
                builder.wisps.add(new Wisp(Vec3.atCenterOf(cursor),
                        LevelRenderer.getLightColor(currentLevel, cursor)));
            }
        }
        return !builder.cursors.hasNext();
    }

    /**
     * Surface quads and wisps use an upward normal.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite,
            float x, float y, float z, float u, float v, float alpha, int light) {
        vertex(consumer, pose, sprite, x, y, z, u, v, alpha, light, Direction.UP);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite,
            float x, float y, float z, float u, float v, float alpha, int light, Direction normal) {
        // Every vertex gets the same crimson color, with alpha mapped from 0..1 to 0..255, so any
        // tint comes from the vertex color over the sprite.
        consumer.addVertex(pose, x, y, z)
                .setColor(215, 10, 28, Math.round(alpha * 255))
                .setUv(sprite.getU(u), sprite.getV(v))
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, normal.getStepX(), normal.getStepY(), normal.getStepZ());
    }

    /**
     * Matches WAVE_FACES index by index. There is no DOWN entry, so bottom faces are never drawn.
     */
    private static final Direction[] WAVE_NORMALS = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /**
     * Each face lists four unit-cube corners; renderAbilityWater scales the y value by the fluid
     * height, so tops sit at the water level.
     */
    private static final int[][][] WAVE_FACES = {
            {{0,1,0},{0,1,1},{1,1,1},{1,1,0}}, {{0,0,0},{0,1,0},{1,1,0},{1,0,0}},
            {{1,0,1},{1,1,1},{0,1,1},{0,0,1}}, {{0,0,1},{0,1,1},{0,1,0},{0,0,0}},
            {{1,0,0},{1,1,0},{1,1,1},{1,0,1}}};

    /** Renders the exposed faces of ability water with the still water sprite. */
    private static void renderAbilityWater(VertexConsumer consumer, PoseStack.Pose pose,
            TextureAtlasSprite sprite, BlockPos pos, Vec3 camera) {
        if (!currentLevel.hasChunkAt(pos)) return;
        FluidState fluid = currentLevel.getFluidState(pos);
        if (!fluid.is(FluidTags.WATER)
                || !currentLevel.getBlockState(pos).getCollisionShape(currentLevel, pos).isEmpty()) {
            return;
        }
        float height = fluid.getHeight(currentLevel, pos);
        int light = LevelRenderer.getLightColor(currentLevel, pos);
        for (int face = 0; face < WAVE_FACES.length; face++) {
            Direction normal = WAVE_NORMALS[face];
            BlockPos neighbor = pos.relative(normal);
            // A face is drawn only toward a loaded neighbor that is not water, so faces between
            // two water blocks are skipped.
            if (!currentLevel.hasChunkAt(neighbor) || currentLevel.getFluidState(neighbor).is(FluidTags.WATER)) continue;
            int[][] corners = WAVE_FACES[face];
            for (int corner = 0; corner < 4; corner++) {
                int[] point = corners[corner];
                // Each corner is pushed 0.004 out along the face normal. The texture coordinates
                // run (0,0), (0,1), (1,1), (1,0) in corner order.
                vertex(consumer, pose, sprite,
                        (float) (pos.getX() + point[0] + normal.getStepX() * 0.004 - camera.x),
                        (float) (pos.getY() + point[1] * height + normal.getStepY() * 0.004 - camera.y),
                        (float) (pos.getZ() + point[2] + normal.getStepZ() * 0.004 - camera.z),
                        corner >= 2 ? 1 : 0, corner == 1 || corner == 2 ? 1 : 0,
                        0.9f, light, normal);
            }
        }
    }
}
